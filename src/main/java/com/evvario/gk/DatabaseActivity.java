/*
 * Lists the tables of one SQLite database owned by another app, named by the package and file in
 * the intent extras, and opens DatabaseTableActivity for the tapped table. Before opening the file
 * it loosens the modes of the database and its journal through a root shell, and onStop sets
 * tighter modes again. Table names are read once in onCreate from sqlite_master, then the
 * connection is closed.
 */
package com.evvario.gk;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DatabaseActivity extends gkActivity {

    private String APP_PACKAGE = "";
    private String APP_DATABASE = "";
    private ListView lvDatabaseTables;
    ArrayAdapter<String> databaseTableAdapter;
    /**
     * Filled once in onCreate; stays empty if opening or querying fails, which shows an empty
     * list.
     */
    ArrayList<String> databaseTables = new ArrayList<String>();
    SQLiteDatabase db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database);

        lvDatabaseTables = findViewById(R.id.lvDatabaseTables);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            APP_PACKAGE = extras.getString(Utils.EXTRA_PACKAGE_NAME);
            APP_DATABASE = extras.getString(Utils.EXTRA_DATABASE_NAME);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setSubtitle(APP_DATABASE);
                try {
                    actionBar.setIcon(Utils.appLogoResize(this, getPackageManager().getApplicationIcon(APP_PACKAGE)));
                    actionBar.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(APP_PACKAGE, 0)));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            finish();
        }

        // Permissions are loosened before openDatabase below, which needs to read and write the
        // file.
        runAsRoot(true);

        // Send an event hit
        ((gkApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.dbActivity))
                .setAction(APP_PACKAGE)
                .setLabel(APP_DATABASE)
                .build());

        // With package p and database d this is the data directory followed by /data/p/, the
        // DATABASES folder and /d.
        String DB_FILEPATH = Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.DATABASES + "/" + APP_DATABASE;
        try {
            // An SQLiteException from opening or querying is swallowed, leaving the table list
            // empty.
            db = SQLiteDatabase.openDatabase(DB_FILEPATH, null, SQLiteDatabase.OPEN_READWRITE);

            // sqlite_master has one row per schema object; the type filter keeps tables and drops
            // indexes, views and triggers.
            String selectQuery = "SELECT name FROM sqlite_master WHERE type='table'";
            Cursor c = db.rawQuery(selectQuery, null);
            if (c != null) {
                // moveToFirst is false for a database with no tables, so nothing is added.
                if (c.moveToFirst()) {
                    do {
                        databaseTables.add(c.getString(c.getColumnIndex("name")));
                    } while (c.moveToNext());
                }
                c.close();
            }
            db.close();
        } catch (SQLiteException ignored) {
        }

        databaseTableAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, databaseTables);
        lvDatabaseTables.setAdapter(databaseTableAdapter);

        lvDatabaseTables.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DatabaseActivity.this, DatabaseTableActivity.class);
                intent.putExtra(Utils.EXTRA_PACKAGE_NAME, APP_PACKAGE);
                intent.putExtra(Utils.EXTRA_DATABASE_NAME, APP_DATABASE);
                // The tapped row's text is the table name handed to the next screen.
                intent.putExtra(Utils.EXTRA_DATABASE_TABLE, databaseTableAdapter.getItem(position));
                startActivity(intent);
            }
        });
    }

    // Wraps a path in single quotes so the shell treats it as one literal argument
    private static String shellQuote(String path) {
        // For example it's.db becomes 'it'\''s.db'.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * Changes the modes of the database file and its -journal companion in one su shell: 664 and
     * 604 when opening, 660 and 600 when closing. It blocks until the shell exits and only prints
     * failures.
     */
    public void runAsRoot(boolean open) {
        String[] paths = {
                Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.DATABASES + "/" + APP_DATABASE,
                Environment.getDataDirectory().toString() + "/data/" + APP_PACKAGE + "/" + Utils.DATABASES + "/" + APP_DATABASE + "-journal"
        };

        Process p;
        try {
            p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            os.writeBytes("chmod" + (open ? " 664 " : " 660 ") + shellQuote(paths[0]) + "\n");
            os.writeBytes("chmod" + (open ? " 604 " : " 600 ") + shellQuote(paths[1]) + "\n");
            os.writeBytes("exit\n");
            os.writeBytes("exit\n");
            os.flush();
            p.waitFor();
            p.destroy();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs whenever this screen leaves view, including when DatabaseTableActivity opens on top
        // of it.
        runAsRoot(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; only the home-as-up arrow below is handled.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like back.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
