/*
 * Shows the favourites table as an expandable list. Each group is one stored track (title and
 * artist), and its children are the places in the currently loaded playlists where a matching song
 * appears. Children are built on demand: FavsAdapter.getChildrenCursor calls getTrackOccurrences,
 * which scans every playlist through findMatches and wraps the hits in an in-memory MatrixCursor.
 * Tapping a child asks the controller to play that song and closes the screen. A long press
 * remembers the group's row id so the context menu can delete it, and the options menu can empty
 * the whole table. The row count taken at creation lets onDestroy send a refresh broadcast only
 * when that count has changed.
 */
package com.pelmeren.aimp.rc.activities.favorites;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.Playlist;
import com.pelmeren.aimp.rc.aimp.Song;
import com.pelmeren.aimp.rc.interfaces.Indicatable;
import com.pelmeren.aimp.rc.remote.onResultListener;

import java.util.ArrayList;

public class FavsActivity extends ExpandableListActivity implements Indicatable
{
	/**
	 * Pairs a playlist's position in getPlaylists() with a song's position in that playlist's
	 * getSongs(). Both are list positions, not ids.
	 */
	private class TrackInfo
	{
		private int listIndex;
		private int track_index;
		
		public TrackInfo(int list, int index)
		{
			listIndex = list;
			track_index = index;
		}
	}
	
	private class FavsAdapter extends SimpleCursorTreeAdapter
	{
		public FavsAdapter(Context context, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo,
				int childLayout, String[] childFrom, int[] childTo)
		{
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		}

		/**
		 * Builds a new child cursor from the group row's title and artist each time the adapter
		 * asks, so the children reflect the playlists as they are at that moment.
		 */
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor)
		{
			int titleInd = groupCursor.getColumnIndex(FavsContract.Columns.TRACK_TITLE);
			int artistInd = groupCursor.getColumnIndex(FavsContract.Columns.TRACK_ARTIST);
			return getTrackOccurrences(groupCursor.getString(artistInd), groupCursor.getString(titleInd));
		}
	}
	
	/**
	 * Column names of the child MatrixCursor. SEARCH_LIST_NAME supplies the child row's text, and
	 * the two index columns are read back in onChildClick.
	 */
	private static final String SEARCH_LIST_INDEX = "list_index";
	private static final String SEARCH_LIST_NAME = "list_name";
	private static final String SEARCH_TRACK_INDEX = "track_index";
	
	/**
	 * The _ID column is filled with a running counter in getTrackOccurrences, which gives each
	 * child row its own id within its group.
	 */
	private static final String[] COLUMNS = {FavsContract.Columns._ID, SEARCH_LIST_INDEX, SEARCH_TRACK_INDEX,
		SEARCH_LIST_NAME, };
	
	private SQLiteDatabase mFavourites;
	/**
	 * Table _id of the group picked for context-menu deletion. It is set in onCreateContextMenu
	 * and reset to -1 when the menu closes.
	 */
	private long mDeleteId = -1;
	/**
	 * Row count of the table when the screen opened. onDestroy compares it with the current count.
	 */
	private int mStartingSize;
	private SimpleCursorTreeAdapter mAdapter;
	private AimpRc mAimpRc;

	/**
	 * Matching is a case-insensitive substring test on both fields, so a stored title "love"
	 * matches "Lovesong". A hit at song 4 of playlist 1 becomes TrackInfo(1, 4). Results come in
	 * playlist order, then song order.
	 */
	private ArrayList<TrackInfo> findMatches(String artist, String title)
	{
		ArrayList<TrackInfo> result = new ArrayList<FavsActivity.TrackInfo>();
		int i = 0;
		for (Playlist list : mAimpRc.getAimpState().getPlaylists())
		{
			int k = 0;
			for (Song track : list.getSongs())
			{
				if (track.getTitle().toLowerCase().contains(title.toLowerCase()) &&
						track.getArtist().toLowerCase().contains(artist.toLowerCase()))
				{
					result.add(new TrackInfo(i, k));
				}
				k++;
			}
			i++;
		}
		return result;
	}

	private Cursor getFavsData()
	{
		return mFavourites.query(FavsContract.TABLE_NAME, null, null, null, null, null, null);
	}

	/**
	 * Swapping in a fresh cursor redraws the list. The adapter closes the cursor it replaces, so the
	 * activity stops managing that one and manages the fresh one.
	 */
	private void refreshFavsData()
	{
		Cursor fresh = getFavsData();
		startManagingCursor(fresh);
		stopManagingCursor(mAdapter.getCursor());
		mAdapter.changeCursor(fresh);
	}
	
	/**
	 * Each match becomes one row: a running _ID starting at 0, the two positions, and the playlist
	 * title, looked up again by its position.
	 */
	private Cursor getTrackOccurrences(String artist, String title)
	{
		MatrixCursor result = new MatrixCursor(COLUMNS);
		int i = 0;
		ArrayList<TrackInfo> indexes = findMatches(artist, title);
		for (TrackInfo track : indexes)
		{
			Object[] row =
			{
				i++,
				track.listIndex,
				track.track_index,
				mAimpRc.getAimpState().getPlaylists().get(track.listIndex).getTitle()				
			};
			result.addRow(row);
		}
		return result;
	}
	
	/**
	 * getChild returns the child cursor already moved to the clicked row, so its columns are read
	 * directly. The two stored positions are turned back into the song id and playlist id that
	 * playTrack takes, and the screen closes right after the request is sent.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		MatrixCursor cursor = (MatrixCursor) getExpandableListAdapter().getChild(groupPosition, childPosition);
		int listInd = cursor.getColumnIndex(SEARCH_LIST_INDEX);
		int trackInd = cursor.getColumnIndex(SEARCH_TRACK_INDEX);
		
		Song track = mAimpRc.getAimpState().getSongsFromList(cursor.getInt(listInd)).get(cursor.getInt(trackInd));
		mAimpRc.getController().playTrack(track.getId(),
				mAimpRc.getAimpState().getPlaylists().get(cursor.getInt(listInd)).getId(),
				new onResultListener<String>(this));
		finish();
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_favs_delete:
				// mDeleteId is the favourites table _id of the long-pressed row's group, captured
				// when the context menu was opened.
				mFavourites.delete(FavsContract.TABLE_NAME, FavsContract.Columns._ID + " = ?",
						new String[] { String.valueOf(mDeleteId) });
				refreshFavsData();
				break;
			default:
				break;
		}
		return false;
	}
	
	@Override
	public void onContextMenuClosed(Menu menu)
	{
		mDeleteId = -1;
		super.onContextMenuClosed(menu);
	}

	/**
	 * The favourites cursor is managed by the activity and handed to the adapter.
	 * registerForContextMenu sends long presses on any row to onCreateContextMenu.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favs);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mAimpRc = (AimpRc) getApplication();
		mFavourites = FavsHelper.getFavourites(getApplicationContext());
		Cursor data = getFavsData();
		//noinspection deprecation
		startManagingCursor(data);

		String[] groupFrom = { FavsContract.Columns.TRACK_TITLE, FavsContract.Columns.TRACK_ARTIST };
		int[] groupTo = { android.R.id.text1, android.R.id.text2 };
		String[] childFrom = { SEARCH_LIST_NAME };
		int[] childTo = { android.R.id.text1 };
		// Taken before any deletion can happen on this screen. It is the baseline for the check in
		// onDestroy.
		mStartingSize = data.getCount();
		SimpleCursorTreeAdapter adapter = new FavsAdapter(this, data, R.layout.list_item_favs_title, groupFrom,
				groupTo, R.layout.list_item_favs, childFrom, childTo);
		mAdapter = adapter;
		setListAdapter(adapter);
		
		registerForContextMenu(getExpandableListView());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		// getPackedPositionGroup works for both group and child rows, so long-pressing a child
		// also selects its parent favourite for deletion.
		mDeleteId = mAdapter.getGroupId(ExpandableListView.getPackedPositionGroup(info.packedPosition));
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_context_favs, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_favs, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The broadcast goes out only when deletions changed the row count, for example 5 rows at
		// start and 3 now.
		if (mAdapter.getCursor().getCount() != mStartingSize)
		sendBroadcast(new Intent("com.pelmeren.aimp.rc.favs_refreshed"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_favs_clear:
				// The where clause "1" is true for every row, so the whole table is emptied. The
				// refresh then shows an empty list.
				mFavourites.delete(FavsContract.TABLE_NAME, "1", null);
				refreshFavsData();
				break;
			case android.R.id.home:
				this.finish();
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public void setRefreshing(boolean doRefresh)
	{
		setProgressBarIndeterminateVisibility(doRefresh);
	}
}
