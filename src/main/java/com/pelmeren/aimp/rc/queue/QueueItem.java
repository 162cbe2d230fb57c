package com.pelmeren.aimp.rc.queue;

import com.pelmeren.aimp.rc.aimp.storage.Song;

public class QueueItem {

	private static final String EMPTY = "";

	/**
	 * Marks a song that has no queue entry.
	 */
	public static final int POSITION_NONE = Integer.MAX_VALUE;

	private long mPlaylistId;
	private int mInListIndex;
	/**
	 * Encoding: the first entry's 1-based position, negated once the song is queued more than
	 * once. For example, queue position 2 is stored as 3; a second entry turns it into -3,
	 * labelled "[3+]".
	 */
	private int mQueueIndex = POSITION_NONE;
	private int mEntriesCount;
	private int mSongId;


	/**
	 * @return The 0-based index of the song within the original playlist.
	 */
	public int getInListIndex() {
		return mInListIndex;
	}

	/**
	 * @return The id of the playlist for which this info was calculated.
	 */
	public long getPlaylistId() {
		return mPlaylistId;
	}

	private int getQueuedIndex() {
		// Drops the multi-entry sign and returns to 0-based, so both 3 and -3 give 2.
		return Math.abs(mQueueIndex) - 1;
	}

	public void clearPosition() {
		mQueueIndex = POSITION_NONE;
	}

	/**
	 * @return The queue index formatted as string, or a special "+" suffix in case multiple entries exist in the queue.
	 */
	public String getQueueLabel() {
		return mQueueIndex == POSITION_NONE ? EMPTY :
			mQueueIndex > 0 ? String.format("[%d]", getQueuedIndex() + 1) : String.format("[%d+]", getQueuedIndex() + 1);
	}

	public int getSongId() {
		return mSongId;
	}

	public QueueItem() {

	}

	public QueueItem(int songId, long playlistId, int queuePosition) {
		mSongId = songId;
		mPlaylistId = playlistId;
		setQueuedIndex(queuePosition);
	}

	public QueueItem(Song song, long playlistId, int queuePosition) {
		this(song.getId(), playlistId, queuePosition);
	}

	public void setInListIndex(int inListIndex) {
		mInListIndex = inListIndex;
	}

	public void setPlaylistId(long playlistId) {
		mPlaylistId = playlistId;
	}

	/**
	 * @return The number of times this song is present in the queue.
	 */
	public int getEntriesCount() {
		return mEntriesCount;
	}

	/**
	 * Registers another queue entry for this song, or clears all entries when 'POSITION_NONE' is passed.<br/>
	 * The first entry stores the 1-based position; any further entry negates it to mark multiple entries.
	 * @param queuePosition The 0-based queue position of the new entry, or 'POSITION_NONE'.
	 */
	public final void setQueuedIndex(int queuePosition) {
		if(queuePosition == POSITION_NONE) {
			mQueueIndex = POSITION_NONE;
			mEntriesCount = 0;
		} else {
			if (mQueueIndex == POSITION_NONE) {
				mQueueIndex = queuePosition + 1;
			} else if (mQueueIndex > 0) {
				// The value is negated only once. Later entries just raise the count, so the sign
				// stays negative.
				mQueueIndex *= -1;
			}
			mEntriesCount++;
		}
	}

	public void setSongId(int songId) {
		mSongId = songId;
	}

}
