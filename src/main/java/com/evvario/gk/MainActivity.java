/*
 * Fills a ListActivity with the package names that getInstalledApplications(0) returns, unsorted
 * and in the PackageManager's order. The rows are the names themselves, so a tap needs only the
 * clicked item to build AppActivity's intent.
 */
package com.evvario.gk;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

// The launcher: lists the installed apps; a tap opens AppActivity for that package
public class MainActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> packages = new ArrayList<String>();
        for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
            packages.add(info.packageName);
        }
        setListAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, packages));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, AppActivity.class);
        // The cast holds because every adapter item is a package-name String.
        intent.putExtra(Utils.EXTRA_PACKAGE_NAME, (String) l.getItemAtPosition(position));
        startActivity(intent);
    }
}
