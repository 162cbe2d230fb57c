/*
 * Serves two kinds of query through one ContentProvider. URIs under "table" read and write a
 * single SQLite favourites table, while the "aimp" URI searches the in-memory AimpState for tracks
 * by artist and title. Requests are classified by the static UriMatcher; favourites work goes
 * through the FavouritesHelper database, and writes notify observers afterwards. The AimpState is
 * shared statically and must be passed in through setAimpState before any "aimp" query, or query
 * throws.
 */
package com.pelmeren.aimp.rc.favorites;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.Playlist;
import com.pelmeren.aimp.rc.aimp.storage.Song;
import com.pelmeren.aimp.rc.aimp.storage.location.TrackLocationInfo;

import java.util.ArrayList;

public class FavoritesProvider extends ContentProvider {
    private static final String CONTENT_PREFIX = "content://";
    /**
     * The authority is the class's fully qualified name, and all three URI patterns are registered
     * under it.
     */
    public static final String AUTHORITY = FavoritesProvider.class.getName();
    private static final String TABLE_NAME = "favs_table";
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_PREFIX
            + AUTHORITY + "/" + "table");
    private static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.aimp.rc.favourites";
    private static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.aimp.rc.track_info";
    /**
     * Match codes from mUriMatcher: whole table, single row, and in-memory search.
     */
    private static final int FAVOURITES = 0;
    private static final int FAVOURITES_ID = 1;
    private static final int AIMP = 2;
    public static final Uri CONTENT_AIMP_URI = Uri.parse(CONTENT_PREFIX
            + AUTHORITY + "/" + "aimp");

    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    private FavouritesHelper mOpenHelper;
    
    /**
     * Static, so one state serves every provider instance; it stays null until setAimpState is
     * called.
     */
    private static AimpState mAimpState;
    
    public static final class Track implements BaseColumns {
    	public static final String TRACK_ID = "track_id";
    	public static final String TITLE = "title";
    	public static final String ARTIST = "artist";
    	public static final String TRACK_FREQ = "frequency";
    }
    
    public static final class Aimp {
    	public static final String SEARCH_LIST_NAME = "list_name";
    	public static final String SEARCH_LIST_INDEX = "list_index";
    	public static final String SEARCH_TRACK_INDEX = "track_index";
    }
    
    /**
     * The column order matches the rows built in getTrackOccurrences: row counter, playlist index,
     * track index, playlist title.
     */
    public static final String[] SEARCH_COLUMNS = new String[]{BaseColumns._ID,
    														   Aimp.SEARCH_LIST_INDEX, 
    														   Aimp.SEARCH_TRACK_INDEX, 
    														   Aimp.SEARCH_LIST_NAME};
    
    static {
        mUriMatcher.addURI(AUTHORITY, "table", FAVOURITES);
        // "#" matches only a numeric segment, so "table/7" is a single row and "table/abc" matches
        // nothing.
        mUriMatcher.addURI(AUTHORITY, "table/#", FAVOURITES_ID);
        mUriMatcher.addURI(AUTHORITY, "aimp", AIMP);
    }
    
    private static class FavouritesHelper extends SQLiteOpenHelper {
		public static final int DATABASE_VERSION = 1;
		public static final String DATABASE_NAME = "Favs.db";

		private static final String COMMA_SEP = ", ";
		private static final String INT_TYPE = " INTEGER";
		private static final String TEXT_TYPE = " TEXT";
		
		/**
		 * _id is INTEGER PRIMARY KEY, so SQLite fills it with the row id when an insert leaves it
		 * out.
		 */
		private static final String SQL_CREATE_ENTRIES =
		    "CREATE TABLE " + TABLE_NAME + " (" +
		    Track._ID + INT_TYPE + " PRIMARY KEY" + COMMA_SEP +
		    Track.TRACK_ID + INT_TYPE + COMMA_SEP +
		    Track.TITLE + TEXT_TYPE + COMMA_SEP +
		    Track.ARTIST + TEXT_TYPE + COMMA_SEP +
		    Track.TRACK_FREQ + INT_TYPE +
		     " )";
		
		private FavouritesHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_ENTRIES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}
    
	@Override
	public boolean onCreate() {
		// Only creates the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new FavouritesHelper(getContext());
		return true;
	}

	/**
	 * Matches both fields as case-insensitive substrings and records (playlist index, position in
	 * playlist). An empty artist or title matches every value of that field; for example, artist
	 * "" and title "love" finds every song whose title contains "love".
	 */
	private ArrayList<TrackLocationInfo> findMatches(String artist, String title) {
		ArrayList<TrackLocationInfo> trackLocations = new ArrayList<TrackLocationInfo>();
		int i = 0;
		for (Playlist pl : mAimpState.getPlaylists()) {
			int j = 0;
			for (Song s : pl.getSongs()) {
				if (s.getTitle().toLowerCase().contains(title.toLowerCase()) && 
					s.getArtist().toLowerCase().contains(artist.toLowerCase())) {
					trackLocations.add(new TrackLocationInfo(i, j));
				}
				j++;
			}
			i++;
		}
		return trackLocations;
	}
    
	/**
	 * Numbers the rows from 0 in match order for _id, and looks up each playlist title again by
	 * the matched list index.
	 */
	private Cursor getTrackOccurrences(String artist, String title) {
		MatrixCursor cursor = new MatrixCursor(SEARCH_COLUMNS);
		int i = 0;
		for (TrackLocationInfo iinf : findMatches(artist, title)) {
			cursor.addRow(new Object[] {i++,
										iinf.getListIndex(),
										iinf.getIndex(),
										((Playlist) mAimpState.getPlaylists().get(iinf.getListIndex())).getTitle()});
		}
		return cursor;
	}

	public static void setAimpState(AimpState aimpState) {
		mAimpState = aimpState;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		// Unmatched URIs are not rejected; they fall through to the table query with the caller's
		// selection.
		switch (mUriMatcher.match(uri)) {
		case FAVOURITES:
			// Do nothing
			break;
		case FAVOURITES_ID:
			// A null selection becomes "" before the id clause is joined to it, so "table/7" with
			// no selection queries "_id = 7".
			if (selection == null) {
	            selection = "";
	        }
			selection = DatabaseUtils.concatenateWhere(Track._ID + " = "
	                + uri.getLastPathSegment(), selection);
			break;
		case AIMP:
			if (mAimpState == null) {
				throw new IllegalStateException("You must set AimpState object first!");
			}
			// selectionArgs must be exactly [artist, title]; projection, selection and sortOrder
			// are ignored for this URI.
			if (selectionArgs.length != 2) {
				throw new IllegalArgumentException("You must specify artist and title!");
			}
			cursor = getTrackOccurrences(selectionArgs[0], selectionArgs[1]);
			return cursor;
		default:
			break;
		}
		cursor = mOpenHelper.getReadableDatabase().query(TABLE_NAME, projection, selection,
				selectionArgs, null, null, sortOrder);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Only the two table URIs have a type; "aimp" and unknown URIs throw.
		String contentType = null;
		switch (mUriMatcher.match(uri)) {
		case FAVOURITES:
			contentType = CONTENT_TYPE;
			break;
		case FAVOURITES_ID:
			contentType = CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return contentType;
	}
	
	/**
	 * Accepts only the whole-table URI, so insert and update reject single-row and "aimp" URIs.
	 */
	private void checkForTable(Uri uri) {
		if (mUriMatcher.match(uri) != FAVOURITES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkForTable(uri);
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure. A positive id gives the new row's URI, such
		// as "table/12", and observers of that URI are notified.
		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
	        getContext().getContentResolver().notifyChange(noteUri, null);
	        return noteUri;
		}
        throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (mUriMatcher.match(uri)) {
		case FAVOURITES:
			//Do nothing
			break;
		// Joins the URI's row id to any caller selection with AND. Other URIs delete with the
		// selection as given, and a null selection there removes every row.
		case FAVOURITES_ID:
			selection = DatabaseUtils.concatenateWhere(
	                Track._ID + " = " + ContentUris.parseId(uri), selection);
			break;
		}
		
		int count = mOpenHelper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
		// Observers of the given URI are notified even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		checkForTable(uri);
		int count = mOpenHelper.getWritableDatabase().update(TABLE_NAME, values, selection, selectionArgs);
		// Notifies on the whole-table URI after every update, whatever the count.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
