/*
 * Singleton over the SQLite table of connection profiles, with an in-memory list that mirrors the
 * table. init must be called once with a Context; get returns null until then. Each insert, update
 * or delete runs against the database, then syncProfiles reloads the whole list. List positions
 * therefore follow query order, and the stored default-profile index refers to them.
 * ProfileOpenHelper creates the schema and migrates older versions, moving the version 1 default
 * mark into Preferences.
 */
package com.pelmeren.aimp.rc.settings.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelmeren.aimp.rc.settings.profiles.ConnectionProfile;

import java.util.ArrayList;
import java.util.List;

public class ProfilesDatabase {

	private static final String TAG = ProfilesDatabase.class.getSimpleName();

	private static ProfilesDatabase mInstance;

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers.
	 */
	public static final int DB_VERSION = 3;
	public static final String DB_NAME = "PrefDB";
	public static final String TABLE_NAME = "prefTable";

	/**
	 * The column names must match the COL_ constants, which syncProfiles uses to find columns.
	 */
	private static final String CREATE_STATEMENT = ("create table prefTable "
			+ "(_id integer primary key," + "name text," + "ip text,"
			+ "port integer, " + "auth_name text," + "auth_pass text);");

	public static final String COL_PORT = "port";
	public static final String COL_AUTH_NAME = "auth_name";
	public static final String COL_AUTH_PASS = "auth_pass";
	public static final String COL_NAME = "name";
	public static final String COL_IP = "ip";
	public static final String COL_ID = "_id";

	private ProfileOpenHelper mHelper;
	/**
	 * The same list instance is cleared and refilled on every sync, so callers of getProfiles see
	 * later changes in it.
	 */
	private List<ConnectionProfile> mProfiles = new ArrayList<ConnectionProfile>();

	public static ProfilesDatabase get() {
		return mInstance;
	}

	public static void init(Context context) {
		if(mInstance == null) {
			mInstance = new ProfilesDatabase(context.getApplicationContext());
		}
	}

    private ProfilesDatabase(Context context) {
        mHelper = new ProfileOpenHelper(context);
        syncProfiles();
    }

	public void close() {
		mHelper.close();
	}

	public ConnectionProfile getDefaultProfile() {
		ConnectionProfile profile = null;
		try {
			// The index from Preferences is used directly as a list position. An index past the
			// end, including on an empty table, gives null instead of an exception.
			profile = mProfiles.get(Preferences.get().getDefaultProfileIndex());
		} catch (IndexOutOfBoundsException e) {} // silence, profile = null
		return profile;
	}

	public ConnectionProfile getProfile(int index) {
		return mProfiles.get(index);
	}

	public List<ConnectionProfile> getProfiles() {
		return mProfiles;
	}

	public int getCount() {
		return mProfiles.size();
	}

	public void addProfile(ContentValuesInterface valuesConvertable) {
		addProfile(valuesConvertable.toContentValues());
	}

	public void updateProfile(ConnectionProfile oldProfile, ContentValuesInterface valuesConvertable) {
		int id = oldProfile.getDatabaseId();
		ContentValues cv = valuesConvertable.toContentValues();
		// Matches on _id and expects exactly one changed row; any other count throws before the
		// cache is reloaded.
		int updatedCount = mHelper.getWritableDatabase().update(TABLE_NAME, cv, "_id = ?",  new String []{String.valueOf(id)});
		if(updatedCount != 1) {
			throw new RuntimeException("Error while updating profile, updated count is not 1: " + updatedCount);
		}
		syncProfiles();
	}

	public void removeProfiles(List<ConnectionProfile> profiles) {
		// Each row is deleted by its database id, then the cache is reloaded once for the whole
		// batch.
		for (ConnectionProfile profile : profiles) {
			int id = profile.getDatabaseId();
			removeProfile(id);
		}
		syncProfiles();
	}

	public void removeProfile(ConnectionProfile profile) {
		int id = profile.getDatabaseId();
		int deleteCount = removeProfile(id);
		if(deleteCount != 1) {
			throw new RuntimeException("Error while deleting profile.");
		}
		syncProfiles();
	}

	private Cursor getProfilesCursor() {
		return mHelper.getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);
	}

	private void addProfile(ContentValues cv) {
		// SQLite's insert returns -1 on failure, which becomes a RuntimeException here.
		long id = mHelper.getReadableDatabase().insert(TABLE_NAME, null, cv);
		if(id != -1) {
			syncProfiles();
		} else {
			throw new RuntimeException("Error while adding profile.");
		}
	}

	private int removeProfile(int id) {
		int deleteCount = mHelper.getReadableDatabase().delete(TABLE_NAME, "_id = ?",  new String []{String.valueOf(id)});
		if(deleteCount != 1) {
			throw new RuntimeException("Error while deleting profile.");
		}
		return deleteCount;
	}

	private void syncProfiles() {
		// The list is cleared before the query, so if the query fails the cache is left empty.
		mProfiles.clear();
		Cursor profilesCursor = getProfilesCursor();
		try {
			// Column positions are looked up by name once per sync, so physical column order does
			// not matter.
			int portIndex = profilesCursor.getColumnIndex(COL_PORT);
			int ipIndex = profilesCursor.getColumnIndex(COL_IP);
			int nameIndex = profilesCursor.getColumnIndex(COL_NAME);
			int authNameIndex = profilesCursor.getColumnIndex(COL_AUTH_NAME);
			int authPassIndex = profilesCursor.getColumnIndex(COL_AUTH_PASS);
			int idIndex = profilesCursor.getColumnIndex(COL_ID);

			if(profilesCursor.moveToFirst()) {
				do {
					ConnectionProfile connectionProfile = new ConnectionProfile(profilesCursor.getString(ipIndex),
							profilesCursor.getInt(portIndex), profilesCursor.getString(nameIndex),
							profilesCursor.getString(authNameIndex), profilesCursor.getString(authPassIndex));
					// Keeps the row id so updateProfile and removeProfile can target this row
					// later.
					connectionProfile.setDatabaseId(profilesCursor.getInt(idIndex));
					mProfiles.add(connectionProfile);
				} while (profilesCursor.moveToNext());
			}
		} finally {
			closeCursor(profilesCursor);
		}
	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	private static class ProfileOpenHelper extends SQLiteOpenHelper {

		private ProfileOpenHelper(Context context) {
			super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_STATEMENT);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// From version 1 only the first block runs. Its table rebuild uses CREATE_STATEMENT,
			// which already includes auth_name and auth_pass. From version 2 only the second block
			// runs and adds those columns.
			if (oldVersion == 1 && newVersion >= 2) {
				// convert isdef default profile index to pref
				Preferences preferences = Preferences.get();
				SharedPreferences prefs = preferences.getSharedPreferences();
				// Must run before dropIsDefColumn, since it reads the isdef column that the
				// rebuild removes.
				preferences.setDefaultProfileIndex(getSupportDefaultProfileIndex(db));
				// drop isdef column; the table is recreated with the current schema
				dropIsDefColumn(db);
				// clean old prefs
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("auto_boot_index");
				editor.remove("last_update_showed");
				editor.remove("default_ip");
				editor.remove("default_port");
				editor.remove("acra.lastVersionNr");
				editor.remove("acra.disable");
				editor.remove("auto_boot_index");
				editor.apply();
			}
			if (oldVersion == 2 && newVersion >= 3) {
				db.execSQL("ALTER TABLE prefTable ADD COLUMN auth_name text;");
				db.execSQL("ALTER TABLE prefTable ADD COLUMN auth_pass text;");
			}
		}

		/**
		 * look for {@code isdef} column in version 1 of database
		 * @return index of the default profile, or of the last profile if none is marked
		 */
		@Deprecated
		public int getSupportDefaultProfileIndex(SQLiteDatabase db) {
			Cursor profilesCursor = null;
			int adapterDefaultIndex = -1;
			try {
				// The isdef column exists only in the version 1 table, so this is valid only
				// before the rebuild.
				profilesCursor = db.query(TABLE_NAME, null, null, null, null, null, null);
				int isDefIndex = profilesCursor.getColumnIndex("isdef");
				int idIndex = profilesCursor.getColumnIndex(COL_ID);

				// Stops at the first row with nonzero isdef, otherwise ends at the last row. For
				// example, isdef set on the second row gives 2, then the method returns 1.
				if(profilesCursor.moveToFirst()) {
					int isDef;
					do {
						isDef = profilesCursor.getInt(isDefIndex);
						// getPosition counts from 0, so this is 1-based. An empty table leaves the
						// value at -1, so the method returns -2, and getDefaultProfile later
						// yields null for it.
						adapterDefaultIndex = profilesCursor.getPosition() + 1;
					} while (profilesCursor.moveToNext() && isDef == 0);
				}
			} finally {
				if (profilesCursor != null) {
					profilesCursor.close();
				}
			}
			// ListView items are indexed from 0, rows here from 1, so fix it
			return adapterDefaultIndex - 1;
		}

		@Deprecated
		private void dropIsDefColumn(SQLiteDatabase db) {
			// Copies four columns through a temporary table, drops and recreates prefTable, then
			// copies them back. The auth columns in the rebuilt table start as null.
			String[] statements = {
					String.format("CREATE TEMPORARY TABLE %s(%s, %s, %s, %s);",
							"temp_table", "_id", "name", "ip", "port"),

					String.format("INSERT INTO %s SELECT %s, %s, %s, %s FROM %s;",
							"temp_table", "_id", "name", "ip", "port", "prefTable"),

					String.format("DROP TABLE %s;", "prefTable"),
					CREATE_STATEMENT,

					String.format("INSERT INTO %s SELECT %s, %s, %s, %s FROM %s;",
							"prefTable", "_id", "name", "ip", "port", "temp_table")
			};
			// Run in array order; each step depends on the one before.
			for (String statement : statements) {
				db.execSQL(statement);
			}
		}
	}

}
