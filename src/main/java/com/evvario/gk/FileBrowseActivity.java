/*
 * Browses another app's private data folder one level at a time, starting at <data
 * dir>/data/<package>. Each listing first opens the folder to 755 through su and records its path.
 * A tap on an entry ending in "/" lists that subfolder in the same view. onStop sets every
 * recorded folder to 751 in one su call. There is no way back up, and tapping a plain file does
 * nothing.
 */
package com.evvario.gk;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileBrowseActivity extends gkActivity {

    private File folder;
    /**
     * Grows by one path per listing, repeats included, and is read only by onStop.
     */
    private ArrayList<String> openedFolders = new ArrayList<String>();
    ArrayAdapter<String> fileAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView lvFiles = new ListView(this);
        setContentView(lvFiles);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        fileAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1);
        lvFiles.setAdapter(fileAdapter);
        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = fileAdapter.getItem(position);
                if (name.endsWith("/")) {
                    // File drops the trailing slash, so "files/" under the current folder resolves
                    // to that folder.
                    listFolder(new File(folder, name));
                }
            }
        });
        listFolder(new File(Environment.getDataDirectory().toString() + "/data/" + extras.getString(Utils.EXTRA_PACKAGE_NAME)));
    }

    // Lists a folder's files, folders ending in "/"
    private void listFolder(File newFolder) {
        folder = newFolder;
        openedFolders.add(folder.getPath());
        // The mode is changed before listFiles so that the folder can be read.
        Utils.chmodAsRoot("755", folder.getPath());

        fileAdapter.clear();
        File[] files = folder.listFiles();
        // listFiles gives null when the folder can't be read or is not a folder; the list is then
        // left empty.
        if (files != null) {
            // File compares by path, so entries come in case-sensitive name order, e.g. "files/"
            // before "readme".
            Arrays.sort(files);
            for (File file : files) {
                fileAdapter.add(file.getName() + (file.isDirectory() ? "/" : ""));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.chmodAsRoot("751", openedFolders.toArray(new String[0]));
    }
}
