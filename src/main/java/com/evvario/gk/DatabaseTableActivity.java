/*
 * Shows every row of one table from another app's SQLite database. onCreate builds the file path
 * from the package and database extras, opens the file for reading through su, and reads the named
 * table read-only. It binds one "column = value" line per row to a ListView made in code. onStop
 * sets the file back to 660. Without extras the screen finishes at once.
 */
package com.evvario.gk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class DatabaseTableActivity extends gkActivity {

    /**
     * Set in onCreate and read again in onStop, which restores the mode of this same file.
     */
    private String DB_FILEPATH = "";
    ArrayList<String> tableRows = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView lvTableRows = new ListView(this);
        setContentView(lvTableRows);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        String table = extras.getString(Utils.EXTRA_DATABASE_TABLE);
        // For package com.example.db and database shop.db this is <data
        // dir>/data/com.example.db/databases/shop.db.
        DB_FILEPATH = Environment.getDataDirectory().toString() + "/data/" + extras.getString(Utils.EXTRA_PACKAGE_NAME)
                + "/" + Utils.DATABASES + "/" + extras.getString(Utils.EXTRA_DATABASE_NAME);

        Utils.chmodAsRoot("664", DB_FILEPATH);
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_FILEPATH, null, SQLiteDatabase.OPEN_READONLY);
            // A table name can't be a parameter: quoted as an SQL identifier
            Cursor c = db.rawQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\"", null);
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // A row (1, 'tea') of columns id and name gives "id = 1, name = tea"; an SQL
                    // NULL comes back from getString as null and is appended as the text null.
                    row.append(i > 0 ? ", " : "").append(c.getColumnName(i)).append(" = ").append(c.getString(i));
                }
                tableRows.add(row.toString());
            }
            c.close();
            db.close();
        } catch (SQLiteException ignored) {
        }

        lvTableRows.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, tableRows));
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.chmodAsRoot("660", DB_FILEPATH);
    }
}
