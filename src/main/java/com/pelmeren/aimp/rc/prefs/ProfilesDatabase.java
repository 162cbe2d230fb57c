package com.pelmeren.aimp.rc.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

/**
 * SQLite store of connection profiles. The profile flagged in isdef is also mirrored to default
 * shared preferences as an ip and port pair.
 */
public class ProfilesDatabase extends SQLiteOpenHelper {

    private static final String TAG = ProfilesDatabase.class.getSimpleName();

    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "PrefDB";
    public static final String DEFAULT_IP_PREF = "default_ip";
    public static final String DEFAULT_PORT_PREF = "default_port";
    public final static int DEFAULT_PORT = 3333;

    public final static String TABLE_NAME = "prefTable";
    public final static String COL_ID = "_id";
    public final static String COL_NAME = "name";
    public final static String COL_IP = "ip";
    public final static String COL_PORT = "port";
    public final static String COL_ISDEF = "isdef";

    private static ProfilesDatabase mInstance;

    /**
     * Not synchronized, and the first caller's application context is kept, so later context
     * arguments are ignored.
     */
    public static ProfilesDatabase getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new ProfilesDatabase(context);
        }
        return mInstance;
    }

    private Context mContext;

    private ProfilesDatabase(Context context) {
        // The helper gets the application context, so the open database does not hold on to a
        // short-lived component.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        mContext = context.getApplicationContext();
    }

    public void setProfilePrefs(final AppPrefs prefs) {
        prefs.setProfiles(RequestAllDbData());
        prefs.setDefaultProfileIndex(getDefaultProfileIndex());
    }

    /**
     * Returns every row in no explicit order. The caller owns the cursor and must close it.
     */
    public Cursor RequestAllDbData() {
        return getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);
    }

    /**
     * Get DB rows count
     *
     * @return rows count in a DB table: {@link #TABLE_NAME}
     */
    public int RequestAllDbDataCount() {
        Cursor cursor = null;
        try {
            cursor = RequestAllDbData();

            return cursor.getCount();
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Get string value from DB from row index
     *
     * @param ColName    Column name to read from
     * @param Row_Number value id to read from[_id column]
     * @return String value from database row with {@link #COL_ID} = Row_Number
     */
    public String readStringField(String ColName, int Row_Number) {
        Cursor cursor = null;
        String name;
        try {
            cursor = getDatabaseField(ColName, Row_Number);
            // Requires exactly one row with this _id. For a missing id the cursor is null and
            // reading it throws.
            name = cursor.getString(cursor.getColumnIndex(ColName));
        } finally {
            closeCursor(cursor);
        }
        return name;
    }

    /**
     * Get Cursor with a specified column and row
     *
     * @param columnName column to read from
     * @param rowIndex   row to read from
     * @return Cursor with the given column, positioned on the row with {@link #COL_ID} = rowIndex,
     * or null if there is not exactly one such row
     */
    private Cursor getDatabaseField(final String columnName, final int rowIndex) {
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[]{columnName},
                COL_ID + " = ?", new String[]{String.valueOf(rowIndex)}, null, null, null);
        // Because _id is the primary key, the count here is only 0 or 1.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
        } else {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Get int value from DB from row index
     *
     * @param ColName    Column name to read from
     * @param Row_Number value id to read from [_id column]
     * @return int value from database row with {@link #COL_ID} = Row_Number
     */
    public int readIntField(String ColName, int Row_Number) {
        Cursor cursor = null;
        int value;
        try {
            cursor = getDatabaseField(ColName, Row_Number);
            value = cursor.getInt(cursor.getColumnIndex(ColName));
        } finally {
            closeCursor(cursor);
        }
        return value;
    }

    /**
     * Get default profile index. <br/>
     * Default means that it will be chosen as default
     * in connection dialog, and will have an isDef flag set.
     *
     * @return DefaultProfileIndex
     */
    public int getDefaultProfileIndex() {
        //Read DB and get default profile position
        int defProfileId = -1;
        Cursor cursor = null;
        try {
            cursor = RequestAllDbData();
            // The loop records each row's _id and stops after the first row whose isdef is
            // non-zero. With no flagged row, it ends on the last row's _id.
            final int isDefDbIndex = cursor.getColumnIndex(COL_ISDEF);
            final int idIndex = cursor.getColumnIndex(COL_ID);
            if (cursor.moveToFirst()) {
                int isDef;
                do {
                    isDef = cursor.getInt(isDefDbIndex);
                    defProfileId = cursor.getInt(idIndex);
                } while (cursor.moveToNext() && isDef == 0);
            }
        } finally {
            closeCursor(cursor);
        }
        // Converts the 1-based _id into a 0-based position, assuming ids are 1..n. Flagged _id 3
        // gives 2. An empty table gives -1 - 1 = -2.
        return defProfileId - 1;
    }

    /**
     * Puts Default Profile to shared preferences
     *
     * @param ProfileRow Number of DB string representing profile to set as Default
     */
    private void writeDefaultIpPref(int ProfileRow) {
        //Write New chosen Default profile to shared preferences
        SharedPreferences SharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor SharedPrefEditor = SharedPrefs.edit();
        // ProfileRow is an _id value, and that row must exist or the read throws.
        String Ip = readStringField(COL_IP, ProfileRow);
        int Port = readIntField(COL_PORT, ProfileRow);
        SharedPrefEditor.putString(DEFAULT_IP_PREF, Ip);
        SharedPrefEditor.putInt(DEFAULT_PORT_PREF, Port);
        // commit() writes synchronously, so the new default is on disk before this returns.
        SharedPrefEditor.commit();
    }

    /**
     * Puts Default Profile to shared preferences
     *
     * @param ip   default ip
     * @param port default port
     */
    private void writeDefaultIpPref(String ip, int port) {
        //Write New chosen Default profile to shared preferences
        SharedPreferences SharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor SharedPrefEditor = SharedPrefs.edit();
        SharedPrefEditor.putString(DEFAULT_IP_PREF, ip);
        SharedPrefEditor.putInt(DEFAULT_PORT_PREF, port);
        SharedPrefEditor.commit();
    }

    /**
     * Checks if a profile with the given name exists
     *
     * @param Name String to look for
     * @return true if a profile with this name is in the table
     */
    public boolean isNameExists(final String Name) {
        boolean isEmpty;
        Cursor cursor = null;
        try {
            // An empty table answers false without running the name query.
            if (RequestAllDbDataCount() == 0) {
                return false;
            }
            cursor = getReadableDatabase().query(TABLE_NAME,
                    new String[]{COL_NAME}, COL_NAME + " = ?",
                    new String[]{Name}, null, null, null);
            // True when at least one row has exactly this name.
            isEmpty = cursor.getCount() != 0;
        } finally {
            closeCursor(cursor);
        }
        return isEmpty;
    }

    /**
     * True when any profile has exactly this ip string. The port is not compared.
     */
    public boolean isItemKnown(final String ip) {
        boolean isEmpty;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_NAME,
                    new String[]{COL_IP}, COL_IP + " = ?",
                    new String[]{ip}, null, null, null);
            isEmpty = cursor.getCount() != 0;
        } finally {
            closeCursor(cursor);
        }
        return isEmpty;
    }

    /**
     * Closes a cursor if it was opened
     *
     * @param cursor A cursor to close
     */
    private void closeCursor(final Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Add profile to database
     *
     * @param cv           Values to put in the database
     * @param IsSetToDefault true if the new profile should be set as default
     * @return {@link #COL_ID} value of the new profile, or -1 when it was not inserted
     */
    public int addProfile(final ContentValues cv, boolean IsSetToDefault) {
        //Insert the new profile
        if (getWritableDatabase().insert(TABLE_NAME, null, cv) != -1) {
            //Get our new item id
            int NewProfileRow, NewProfileId;
            Cursor dbCursor = null;
            try {
                // Takes the _id from the last row of the full query and treats it as the row just
                // inserted.
                dbCursor = RequestAllDbData();
                dbCursor.moveToLast();
                NewProfileRow = dbCursor.getColumnIndex(COL_ID);
                NewProfileId = dbCursor.getInt(NewProfileRow);
                //Check if it should be set to default
                CheckDefaults(NewProfileId, IsSetToDefault);
                return NewProfileId;
            } finally {
                closeCursor(dbCursor);
            }
        }
        return -1;
    }

    /**
     * Remove the profile with the given id from database
     *
     * @param Ids {@link #COL_ID} value of the profile to remove
     * @return number of records which were deleted
     */
    public int removeProfile(int Ids) {
        // Returns 0 when no row has this _id. Remaining ids keep their gaps until reAssignIds
        // runs, and the index-based callers expect ids 1..n.
        return getWritableDatabase().delete(TABLE_NAME, COL_ID + " = ?", new String[]{String.valueOf(Ids)});
    }

    /**
     * ReAssign _id column values in the database
     * to provide [1..n] indices
     */
    public void reAssignIds() {
        // Renumbers rows to consecutive ids, for example 1, 2, 5 becomes 1, 2, 3. With rows in
        // ascending _id order, each new id is at most the old one and no other row holds it, so
        // the primary key never collides.
        Cursor dbCursor = null;
        try {
            dbCursor = RequestAllDbData();
            int CursorColId = dbCursor.getColumnIndex(COL_ID);
            // On an empty table this move fails and the count check skips the loop.
            dbCursor.moveToFirst();
            int id = 1;
            ContentValues cv = new ContentValues();
            if (dbCursor.getCount() != 0) {
                do {
                    cv.clear();
                    cv.put(COL_ID, id++);
                    getWritableDatabase().update(TABLE_NAME, cv,
                            COL_ID + " = ?", new String[]{String.valueOf(dbCursor.getInt(CursorColId))});
                } while (dbCursor.moveToNext());
            }
        } finally {
            closeCursor(dbCursor);
        }
    }

    /**
     * Sets item by Row Number as default
     *
     * @param Index Number of row in DB table
     * @return true if a profile was set to be default
     */
    public boolean setItemToBeDefault(final int Index) {
        //Clear all other IsDef columns
        ContentValues cv = new ContentValues();
        // Clears every other row first so that at most one row stays flagged. If Index matches no
        // row, no default remains and false is returned.
        cv.put(COL_ISDEF, 0);
        getWritableDatabase().update(TABLE_NAME, cv,
                COL_ID + " != ?", new String[]{String.valueOf(Index)});
        //Set New IsDef column for specified item, id = Specified index
        cv.clear();
        cv.put(COL_ISDEF, 1);
        int Updated = getWritableDatabase().update(TABLE_NAME, cv,
                COL_ID + " = ?", new String[]{String.valueOf(Index)});
        //If it was set
        if (Updated != 0) {
            // Shared preferences change only when the target row actually existed.
            writeDefaultIpPref(Index);
            return true;
        }
        return false;
    }

    /**
     * Check item for default state.
     * <br/>
     * If the table is empty -> clear default shared prefs
     * <br/>
     * If there is only one item -> set it to default
     * <br/>
     * If there is not exactly one default item -> set the first one to default
     *
     * @param NewProfileIndex New profile row in the DB
     * @param IsSetToDefault  true if set to Default
     */
    public void CheckDefaults(int NewProfileIndex, boolean IsSetToDefault) {
        //Check if it's one and only value had appeared
        int rowCount = RequestAllDbDataCount();
        if (rowCount == 0) {
            // With no profiles, the stored defaults become an empty ip and port -1.
            writeDefaultIpPref("", -1);
        } else if (rowCount == 1) {
            // Assumes the single remaining row has _id 1, as reAssignIds leaves it.
            setItemToBeDefault(1);
        } else if (IsSetToDefault) {
            setItemToBeDefault(NewProfileIndex);
        } else {
            Cursor cursor = null;
            try {
                cursor = getReadableDatabase().query(TABLE_NAME,
                        new String[]{COL_ISDEF}, COL_ISDEF + " = ?",
                        new String[]{String.valueOf(1)}, null, null, null);
                // Zero or several flagged rows both fall back to making _id 1 the default.
                if (cursor.getCount() != 1) {
                    setItemToBeDefault(1);
                }
            } finally {
                closeCursor(cursor);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An integer primary key aliases the rowid, so inserts without _id get the next id
        // automatically. isdef holds 0 or 1.
        db.execSQL("create table " + TABLE_NAME + " ("
                + COL_ID + " integer primary key,"
                + COL_NAME + " text,"
                + COL_IP + " text,"
                + COL_PORT + " integer,"
                + COL_ISDEF + " integer"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Plain mutable holder for one profile's ip, port and name.
     */
    public static class ConnectionProfile {
        private String mIp;
        private int mPort;
        private String mName;

        public ConnectionProfile(String ip, int port, String name) {
            this.mIp = ip;
            this.mPort = port;
            this.mName = name;
        }

        public String getIp() {
            return mIp;
        }

        public void setIp(String ip) {
            mIp = ip;
        }

        public int getPort() {
            return mPort;
        }

        public void setPort(int port) {
            mPort = port;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }
    }
}
