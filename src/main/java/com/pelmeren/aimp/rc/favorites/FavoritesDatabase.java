/*
 * Stores favorites as artist and title rows in a local SQLite table and offers the queries the
 * favorites screen needs. One shared instance is created by init with the application context and
 * reached through getInstance. Listeners learn about changes through notifyFavsChanged, which
 * sends the new row count as a local broadcast. Loading turns every row into a FavoriteSong
 * carrying its row id.
 */
package com.pelmeren.aimp.rc.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelmeren.aimp.rc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "Favs.db";

	/**
	 * Table containing all favorites. Columns:
	 * _id - integer, primary key
	 * track_id - integer
	 * title - text
	 * artist - text
	 * frequency - integer
	 */
	static final String FAVS_TABLE = "favs_table";
	private static final String ID = "_id";
	private static final String ARTIST = "artist";
	private static final String TITLE = "title";

	/**
	 * Broadcasts the new number of favorites.
	 */
	public static void notifyFavsChanged(Context context, int newSize) {
		Intent favsChangedIntent = new Intent("com.pelmeren.aimp.rc.events.FAVS_CHANGED");
		favsChangedIntent.putExtra("com.pelmeren.aimp.rc.FAVS_CHANGED.size", newSize);
		Utils.sendLocalBroadcast(favsChangedIntent, context);
	}

	private static final String createTableSql =
			String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER)", FAVS_TABLE, ID,
					"track_id", TITLE, ARTIST, "frequency");
	/**
	 * Stays null until init runs, so callers of getInstance depend on init having been called
	 * first.
	 */
	private static FavoritesDatabase instance;

	private FavoritesDatabase(Context context) {
		super(context, DB_NAME, null, 1);
	}

	public static void init(Context context) {
		// The application context is kept so the shared helper holds no activity.
		instance = new FavoritesDatabase(context.getApplicationContext());
	}

	public static FavoritesDatabase getInstance() {
		return instance;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	public void insertRow(ContentValues contentValues) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(FAVS_TABLE, null, contentValues);
	}

	public void deleteById(int id) {
		SQLiteDatabase db = getWritableDatabase();
		// Deletes at most the one row whose primary key matches; an unknown id deletes nothing.
		String where = DatabaseUtils.concatenateWhere(ID + " = " + id, null);
		db.delete(FAVS_TABLE, where, null);
	}

	public void addFavorite(String artist, String title) {
		ContentValues cv = new ContentValues();
		cv.put(ARTIST, artist);
		cv.put(TITLE, title);
		// Only artist and title are written, so track_id and frequency stay null and SQLite
		// assigns _id.
		getInstance().insertRow(cv);
	}

	public void removeFavorite(String artist, String title) {
		// Uses LIKE with bound arguments, and SQLite's LIKE ignores ASCII case, so 'muse' matches
		// 'Muse'. Every matching row is deleted, duplicates included.
		String where = String.format("%s LIKE ? AND %s LIKE ?", ARTIST, TITLE);
		String[] whereArgs = {artist, title};
		FavoritesDatabase.getInstance().getWritableDatabase().delete(FAVS_TABLE, where, whereArgs);
	}

	public boolean isFavorite(String artist, String title) {

		String[] columns = {ARTIST};
		String selection = String.format("%s LIKE ? AND %s LIKE ?", ARTIST, TITLE);
		String[] selectionArgs = {artist, title};
		Cursor c = getInstance().getReadableDatabase().query(FAVS_TABLE, columns, selection, selectionArgs,
				null, null, null);
		try {
			// Any matching row counts; the cursor is closed in finally even if counting throws.
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	public int count() {
		SQLiteDatabase db = getReadableDatabase();
		return Utils.countRows(db, FAVS_TABLE);
	}

	public List<FavoriteSong> loadAll() {
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = {ID, ARTIST, TITLE};
		Cursor cursor = db.query(FAVS_TABLE, columns, null, null, null, null, null);
		try {
			List<FavoriteSong> res = new ArrayList<>();
			// Positioning before the first row lets the loop's moveToNext visit every row,
			// starting at the first.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				int id = Utils.getIntColumn(cursor, ID);
				String artist = Utils.getStringColumn(cursor, ARTIST);
				String title = Utils.getStringColumn(cursor, TITLE);
				// The constructor takes title before artist.
				res.add(new FavoriteSong(id, title, artist));
			}
			return res;
		} finally {
			Utils.closeCursor(cursor);
		}
	}
}
