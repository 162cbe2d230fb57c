/*
 * Supplies search suggestions by scanning every playlist in the app's AimpState for songs whose
 * title or artist contains the query, ignoring case. query builds a MatrixCursor over COLUMNS with
 * one row per match, and each row's intent data encodes the song's playlist and position. getType,
 * insert, update and delete all throw.
 */
package com.pelmeren.aimp.rc;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pelmeren.aimp.rc.aimp.AimpState;
import com.pelmeren.aimp.rc.aimp.Playlist;
import com.pelmeren.aimp.rc.aimp.Song;

import java.util.ArrayList;

public class SuggestionProvider extends ContentProvider {
	
	public static final String LIST_ID_STRING = "list_id";
	public static final String SONG_INDEX_INT = "song_index";
	
	private static final String TAG = "SuggestionProvider";
	/**
	 * Column order must match the order of values that createRow returns.
	 */
	private static final String[] COLUMNS = new String[] { 
			BaseColumns._ID,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_ICON_1,
			SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA
	};

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The typed text arrives as the first selection argument; null or empty text, like a
		// missing AimpState, returns a null cursor instead of an empty one.
		String query = selectionArgs[0];
		if (query == null || query.length() == 0) return null;
		
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		
		// Relies on the provider's context being the AimpRc instance; any other context makes this
		// cast throw.
		AimpRc applicationContext = (AimpRc) getContext();
		AimpState state = applicationContext.getAimpState();
		
		if (state == null) return null;
		
		ArrayList<SongPosInfo> matches = findMatches(query, state);
		// Row ids run 0, 1, 2 in the order the matches were found.
		int id = 0;
		for (SongPosInfo match : matches) {
			cursor.addRow(createRow(id++, match.song.getTitle(), match.song.getArtist(), match.listIndex, match.songIndex));
		}
				
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Intent data joins the two indices with a space: the sixth song of the third playlist gives
	 * "2 5".
	 */
	private Object[] createRow(Integer id, String text1, String text2, int listIndex, int songListId) {
		return new Object[] {
				id,
				text1,
				text2,
				R.drawable.song_white,
				SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT,
				listIndex+" "+songListId
		};
		
	}
	
	/**
	 * Both counters advance for every song and playlist, not only for matches, so the indices are
	 * positions in the original lists: a match on the third song of the first playlist is recorded
	 * as 0 and 2.
	 */
	private ArrayList<SongPosInfo> findMatches(String query, AimpState aimpState) {
		ArrayList<SongPosInfo> matches = new ArrayList<SuggestionProvider.SongPosInfo>();
		int listIndex = 0;
		for (Playlist list : aimpState.getPlaylists()) {
			int songIndex = 0;
			for (Song song : list.getSongs()) {
				if (song.getTitle().toLowerCase().contains(query.toLowerCase())
						|| song.getArtist().toLowerCase().contains(query.toLowerCase())) {
					matches.add(new SongPosInfo(listIndex, songIndex, song));
				}
				songIndex++;
			}
			listIndex++;
		}
		return matches;
	}
	
	/**
	 * Pairs a matched song with its playlist index and its index within that playlist.
	 */
	private static class SongPosInfo {
		
		public int listIndex;
		public int songIndex;
		public Song song;

		public SongPosInfo(int listIndex, int songIndex, Song song) {
			this.listIndex = listIndex;
			this.songIndex = songIndex;
			this.song = song;
		}
		
	}
	

}
