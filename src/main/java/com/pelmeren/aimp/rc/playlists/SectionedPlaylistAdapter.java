/*
 * Groups the playlist's songs under a section name supplied by the grouping. It then flattens them
 * into one list in which a header row comes before each group's songs, for a list view with a
 * fast-scroll index. The constructor starts the grouping on a background task, and the callback
 * fires once the flattened list is ready. Group names are kept sorted. The index uses only the
 * uppercased first letter of each name, so several groups can share one index entry, which points
 * at the first of them. An empty group name holds uncategorized songs and is shown with a
 * localized title and a dash in the index.
 */
package com.pelmeren.aimp.rc.playlists;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.Song;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("ConstantConditions")
class SectionedPlaylistAdapter extends PlaylistAdapter implements SectionIndexer {
	/**
	 * View types for header rows and song rows; getViewTypeCount reports these two.
	 */
	private static final int TYPE_SECTION = 0;
	private static final int TYPE_DATA = 1;
	/**
	 * Returned by getTranslatedItemPosition when no row holds the requested song.
	 */
	public static final int NO_POSITION = -1;

	/**
	 * Index label that getSections shows in place of the empty section name.
	 */
	private final String NO_CATEGORY_LETTER = "-";
	private final String NO_CATEGORY_TITLE;
	/**
	 * Songs in original playlist order; getTranslatedItemPosition indexes into this list.
	 */
	private final List<Song> mPlaylistSongs;

	private Grouping mGrouping;
	/**
	 * Index letter to the flattened position of the first header with that letter, kept in sorted
	 * group order.
	 */
	private Map<String, Integer> mSectionPositionsMap;
	private List<String> mSections;
	private List<Item> mSectionedList;
	private Map<String, List<Song>> mGroupsMap;
	private SorterAsyncTask mSorterAsyncTask;
	/**
	 * True from onPreExecute until onPostExecute or onCancelled; while true, getCount returns 0 so
	 * the list reads no rows from fields still being rebuilt.
	 */
	private boolean mBeingProceed;

	private SectionedAdapterCallbacks mListener;

	public interface SectionedAdapterCallbacks {
		void onSectioningFinished(SectionedPlaylistAdapter adapter);
	}

	private interface Item {
		boolean isSection();
	}

	public SectionedPlaylistAdapter(Context context, PlaylistFragment fragment, Grouping grouping, AimpState aimpState, SectionedAdapterCallbacks listener) {
		super(context, fragment, aimpState);
		mPlaylistSongs = mPlaylist.getSongs();
		NO_CATEGORY_TITLE = context.getString(R.string.playlist_no_category);
		mGrouping = grouping;
		mListener = listener;
		updateSections();
	}

	private void updateSections() {
		mSorterAsyncTask = new SorterAsyncTask();
		mSorterAsyncTask.execute();
	}

	/**
	 * Cancels a running sort and drops the listener, so onPostExecute has nobody to notify.
	 */
	public void removeListener(){
		if(mBeingProceed) {
			mSorterAsyncTask.cancel(true);
		}
		mListener = null;
	}

	private static class SectionItem implements Item {
		private String mText;
		private int mSize;

		public SectionItem(String text, int size) {
			this.mText = text;
			this.mSize = size;
		}

		public String getText() {
			return mText;
		}

		public int getSize() {
			return mSize;
		}

		@Override
		public boolean isSection() {
			return true;
		}
	}

	private static class DataItem implements Item {
		private Song mSong;

		public DataItem(Song song) {
			this.mSong = song;
		}

		public Song getSong() {
			return mSong;
		}

		@Override
		public boolean isSection() {
			return false;
		}
	}

	@Override
	public Object[] getSections() {
		// Copies the section letters and swaps the empty name for a dash, e.g. ["", "A", "B"]
		// becomes ["-", "A", "B"].
		String[] sections = mSections.toArray(new String[0]);
		int noCategoryPosition = mSections.indexOf("");
		if (noCategoryPosition >= 0) {
			sections[noCategoryPosition] = NO_CATEGORY_LETTER;
		}
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		int position;
		// A section index outside the list, negative or past the end, falls back to the last
		// section's position.
		try {
			position = mSectionPositionsMap.get(mSections.get(section));
		} catch (IndexOutOfBoundsException e) {
			position = mSectionPositionsMap.get(mSections.get(mSections.size() - 1));
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		String section = getItemSectionName(position);
		// mSections follows group order, not letter order, so a linear search is used. A name that
		// is not found gives a negative result.
		int result = mSections.indexOf(section);
		return result;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be selected.
		return !mSectionedList.get(position).isSection();
	}

	@Override
	public int getItemViewType(int position) {
		return mSectionedList.get(position).isSection() ? TYPE_SECTION : TYPE_DATA;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Creates and registers an empty list the first time a group name is seen.
	 */
	private List<Song> getSongsFromSection(String group) {
		List<Song> groupList = mGroupsMap.get(group);
		if (groupList == null) {
			groupList = new ArrayList<>();
			mGroupsMap.put(group, groupList);
		}
		return groupList;
	}

	private String makeSectionName(String fullTitle) {
		// Takes the uppercased first character, e.g. "beatles" gives "B"; an empty name stays
		// empty.
		return !fullTitle.isEmpty() ? fullTitle.substring(0, 1).toUpperCase() : fullTitle;
	}

	private String getItemSectionName(int position) {
		String sectionName;
		if (getItemViewType(position) == TYPE_SECTION) {
			SectionItem item = (SectionItem) mSectionedList.get(position);
			sectionName = item.getText();
		} else {
			DataItem dataItem = (DataItem) mSectionedList.get(position);
			Song song = dataItem.getSong();
			// For song rows the group name is recomputed from the grouping rather than read from
			// the header.
			sectionName = mGrouping.getSectionName(song);
		}
		return makeSectionName(sectionName);
	}


	@Override
	protected void fillHolder(PlaylistsViewHolder holder, int position) {
		switch (getItemViewType(position)) {
			case TYPE_SECTION:
				SectionItem sectionItem = (SectionItem) mSectionedList.get(position);
				if (!sectionItem.getText().isEmpty()) {
					holder.title.setText(sectionItem.getText());
				} else {
					holder.title.setText(NO_CATEGORY_TITLE);
				}
				// The header subtitle shows how many songs the group holds.
				holder.subtitle.setText(String.valueOf(sectionItem.getSize()));
				break;
			case TYPE_DATA:
				DataItem dataItem = (DataItem) mSectionedList.get(position);
				fillHolderWithSong(holder, dataItem.getSong());
				holder.subtitle.setText(mGrouping.getDataItemSubTitle(dataItem.getSong()));
				break;
		}
	}

	@Override
	public int getCount() {
		return mBeingProceed ? 0 : mSectionedList.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemViewType(position) == TYPE_SECTION ? null : ((DataItem) mSectionedList.get(position)).getSong();
	}

	@Override
	public Song getTranslatedItem(int originalPosition) {
		int translatedPosition = getTranslatedItemPosition(originalPosition);
		if (getItemViewType(translatedPosition) == TYPE_SECTION) {
			return null;
		}
		return ((DataItem) mSectionedList.get(translatedPosition)).getSong();
	}

	@Override
	public int getTranslatedItemPosition(int originalPosition) {
		// Linear scan by reference, so the first row holding this same Song wins; e.g. original
		// [x, y] grouped as A:[y], B:[x] flattens to [A, y, B, x], and original 0 maps to 3.
		Song item = mPlaylistSongs.get(originalPosition);
		int i = 0;
		for (Item innerItem : mSectionedList) {
			if (!innerItem.isSection() && ((DataItem) innerItem).getSong() == item) {
				return i;
			}
			i++;
		}
		return NO_POSITION;
	}

	@Override
	public long getItemId(int position) {
		// Headers all report id 0; song rows use the song's id.
		return getItemViewType(position) == TYPE_SECTION ? 0 : ((DataItem) mSectionedList.get(position)).getSong().getId();
	}

	@Override
	protected void initHolder(PlaylistsViewHolder holder, View view, int position) {
		switch (getItemViewType(position)) {
			case TYPE_SECTION:
				holder.title = (TextView) view.findViewById(R.id.header_text);
				holder.subtitle = (TextView) view.findViewById(R.id.header_num);
				holder.layout = view;
				break;
			case TYPE_DATA:
				initHolder(holder, view);
				break;
		}
	}

	@Override
	protected View initItem(int position, ViewGroup listView) {
		// Headers inflate the separator layout; song rows return null here.
		return mSectionedList.get(position).isSection() ? mInflater.inflate(R.layout.separator_playlist, null) : null;
	}

	private class SorterAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Grouping must come first, since prepareSongs walks the map that sortSongs fills.
			sortSongs();
			prepareSongs();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mBeingProceed = true;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			mBeingProceed = false;
			if (mListener != null) {
				mListener.onSectioningFinished(SectionedPlaylistAdapter.this);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mBeingProceed = false;
		}

		private void prepareSongs() {
			// E.g. groups Abba (1 song), Air (2), Beck (1) give rows H0 s1 H2 s3 s4 H5 s6,
			// sections ["A","B"], A→0, B→5; Air shares "A" and adds no index entry.
			mSectionPositionsMap = new LinkedHashMap<>(mGroupsMap.size());
			mSections = new ArrayList<>();
			mSectionedList = new ArrayList<>();
			for (Map.Entry<String, List<Song>> entry : mGroupsMap.entrySet()) {
				String indexedSectionTitle = makeSectionName(entry.getKey());
				if (!mSectionPositionsMap.containsKey(indexedSectionTitle)) {
					mSectionPositionsMap.put(indexedSectionTitle, mSectionedList.size());
					mSections.add(indexedSectionTitle);
				}
				mSectionedList.add(new SectionItem(entry.getKey(), entry.getValue().size()));
				for (Song song : entry.getValue()) {
					mSectionedList.add(new DataItem(song));
				}
			}
		}

		private void sortSongs() {
			// The TreeMap orders groups by String natural ordering, which is case-sensitive, so
			// "Zed" sorts before "abba".
			mGroupsMap = new TreeMap<>();
			for (Song song : mPlaylistSongs) {
				getSongsFromSection(mGrouping.getSectionName(song)).add(song);
			}
		}
	}
}
