/*
 * Creates and migrates the SQLite database that holds connection profiles in prefTable. A fresh
 * install gets the full version 3 schema from onCreate. onUpgrade applies its steps in order. A
 * version 1 database first records its default profile position in preferences, is rebuilt without
 * its extra columns and has old preference keys cleared. It then gains the two credential columns,
 * as a version 2 database does.
 */
package com.pelmeren.aimp.rc.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelmeren.aimp.rc.util.Utils;

class ProfileDbHelper extends SQLiteOpenHelper {

    private Context appContext;

    public ProfileDbHelper(Context context) {
        // Raising the version number makes SQLiteOpenHelper call onUpgrade with the stored
        // version.
        super(context.getApplicationContext(), "PrefDB", null, 3);
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table prefTable " +
                        "(_id integer primary key," +
                        "name text," +
                        "ip text," +
                        "port integer, " +
                        "auth_name text," +
                        "auth_pass text" +
                        ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion >= 2) {
            SharedPreferences prefs = Utils.getPreferences(appContext);
            // Must run before rebuildTable, because the rebuilt table no longer has the isdef
            // column that this reads.
            int autoBootIndex = findAutoBootIndex(db);
            prefs.edit().putInt("default_profile_index", autoBootIndex).apply();
            rebuildTable(db);
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("auto_boot_index");
            edit.remove("last_update_showed");
            edit.remove("default_ip");
            edit.remove("default_port");
            edit.remove("acra.lastVersionNr");
            edit.remove("acra.disable");
            edit.remove("auto_boot_index");
            edit.apply();
        }
        if (oldVersion <= 2 && newVersion >= 3) {
            // DEFAULT '' fills existing rows with empty strings rather than null.
            db.execSQL("ALTER TABLE prefTable ADD COLUMN auth_name TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE prefTable ADD COLUMN auth_pass TEXT DEFAULT '';");
        }
    }

    @Deprecated
    public int findAutoBootIndex(SQLiteDatabase db) {
        Cursor query = null;
        // Example: rows with isdef 0, 1, 0 stop on the second row with result 2 and return 1;
        // three rows that are all 0 end with result 3 and return 2.
        int result = -1;
        try {
            query = db.query("prefTable", null, null, null, null, null, null);
            int isDefIndex = query.getColumnIndex("isdef");
            int idIndex = query.getColumnIndex("_id");
            if (query.moveToFirst()) {
                int isDef = 0;
                // Stops at the first row whose isdef is nonzero. If there is none, result holds
                // the last row's 1-based position.
                do {
                    isDef = query.getInt(isDefIndex);
                    result = query.getPosition() + 1;
                } while (query.moveToNext() && isDef == 0);
            }
        } finally {
            if (query != null) {
                query.close();
            }
        }
        // Converts the 1-based position to a 0-based index. An empty table gives -2.
        return result - 1;
    }

    @Deprecated
    private void rebuildTable(SQLiteDatabase db) {
        // Only these four columns are kept; the rows, with their _id values, pass through the
        // temporary table while prefTable is dropped and recreated.
        String fields = "_id, name, ip, port";
        String[] queries = {
                String.format("CREATE TEMPORARY TABLE %s(%s, %s, %s, %s);", "temp_table", "_id", "name", "ip", "port"),
                String.format("INSERT INTO %s SELECT %s FROM %s;", "temp_table", fields, "prefTable"),
                String.format("DROP TABLE %s;", "prefTable"),
                "create table prefTable (_id integer primary key, name text, ip text, port integer );",
                String.format("INSERT INTO %s SELECT %s FROM %s;", "prefTable", fields, "temp_table")
        };
        for (String query : queries) {
            db.execSQL(query);
        }
    }

}
