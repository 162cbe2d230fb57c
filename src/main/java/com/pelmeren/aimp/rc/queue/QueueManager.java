/*
 * Keeps the play queue as an ordered song list, a per-playlist list of the same songs and a
 * running total duration. Each queued song carries a QueueItem with its queue position, entry
 * count and index in its playlist, and adding, removing and clearing keep that entry in step with
 * the lists. A song may appear several times. Removal drops every occurrence and subtracts its
 * duration once per occurrence. setQueue rebuilds everything from a list of QueueItems, finding
 * each song in its playlist by id.
 */
package com.pelmeren.aimp.rc.queue;

import android.text.format.DateUtils;

import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.Playlist;
import com.pelmeren.aimp.rc.aimp.storage.PlaylistsHolder;
import com.pelmeren.aimp.rc.aimp.storage.Song;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueueManager {

	private PlaylistsHolder mPlaylistsHolder;

	private List<Song> mQueue = new ArrayList<>();
	private Map<Playlist, List<Song>> mQueueMap = new HashMap<>();
	/**
	 * Sum over every entry, repeats counted each time; formatElapsedTime reads it as seconds.
	 */
	private int mDuration;

	public QueueManager(AimpState aimpState) {
		mPlaylistsHolder = aimpState;
	}

	public Song addSong(QueueItem queueItem) {
		// Integer.MAX_VALUE means the position is unknown, so the overload searches the playlist
		// by song id.
		return addSong(queueItem, mPlaylistsHolder.getPlaylist(queueItem.getPlaylistId()), Integer.MAX_VALUE);
	}

	public Song addSong(QueueItem queueItem, Playlist playlist, int inListPosition) {
		if (inListPosition == Integer.MAX_VALUE) {
			inListPosition = findSongPosition(playlist, queueItem.getSongId());
		}
		Song song = playlist.getSongs().get(inListPosition);
		queueItem.setInListIndex(inListPosition);
		// The entry is attached to the song instance held by the playlist, which other code reads
		// through isQueued and getQueueEntry.
		song.setQueueEntry(queueItem);
		mDuration += song.getDuration();
		getMappedFor(playlist).add(song);
		mQueue.add(song);
		return song;
	}

	/**
	 * Resets the queue positions of all songs to match their order in the queue.
	 */
	public void alignPositions() {
		for (int i = 0; i < mQueue.size(); i++) {
			// 1st clear, 2nd - set
			Song item = mQueue.get(i);
			// Clearing first resets the count and the sign. Without it, setQueuedIndex on a queued
			// entry would negate the value instead of storing position i.
			// Only the first occurrence of a song is cleared; later ones count as extra entries.
			if (mQueue.indexOf(item) == i) {
				item.getQueueEntry().setQueuedIndex(QueueItem.POSITION_NONE);
			}
			item.getQueueEntry().setQueuedIndex(i);
		}
	}

	public List<Song> asList() {
		// Returns the live list, not a copy.
		return mQueue;
	}

	private void checkEntry(Song song) {
		if (song.getQueueEntry() == null) {
			throw new IllegalStateException("No queue data for track to remove.");
		}
	}

	private void clearQueue() {
		for (Song song : mQueue) {
			song.setQueueEntry(null);
		}
		mQueue.clear();
		mDuration = 0;
		mQueueMap.clear();
	}

	public void enqueueTrack(Song song, long playlistId, int inListIndex) {
		enqueueTrack(song, mPlaylistsHolder.getPlaylist(playlistId), inListIndex);
	}

	public void enqueueTrack(Song song, Playlist playlist, int inListIndex) {
		// next position with which song should be added
		int newIndex = getSize();
		if (song.isQueued()) {
			// A repeat entry negates the stored position, e.g. first queued at 2 gives 3, then -3,
			// and the label becomes "[3+]".
			song.getQueueEntry().setQueuedIndex(newIndex);
		} else {
			QueueItem queueItem = new QueueItem(song, playlist.getId(), getSize());
			queueItem.setInListIndex(inListIndex);
			song.setQueueEntry(queueItem);
		}
		mDuration += song.getDuration();
		getMappedFor(playlist).add(song);
		mQueue.add(song);
	}

	private int findSongPosition(Playlist playlist, int songId) {
		for (int i = 0; i < playlist.getSongs().size(); i++) {
			if (playlist.getSongs().get(i).getId() == songId) {
				return i;
			}
		}
		// Reached only when no song in the playlist has this id.
		throw new IllegalStateException("Unable to find queued track!");
	}

	public int getDuration() {
		return mDuration;
	}

	public String getFormattedDuration() {
		return DateUtils.formatElapsedTime(getDuration());
	}

	private List<Song> getMappedFor(Playlist playlist) {
		List<Song> singleListQueue = mQueueMap.get(playlist);
		if (singleListQueue == null) {
			singleListQueue = new ArrayList<>();
			mQueueMap.put(playlist, singleListQueue);
		}
		return singleListQueue;
	}

	public List<Song> getQueueForPlaylist(long playlistId) {
		return getQueueForPlaylist(mPlaylistsHolder.getPlaylist(playlistId));
	}

	public List<Song> getQueueForPlaylist(Playlist playlist) {
		return getMappedFor(playlist);
	}

	public int getSize() {
		return mQueue.size();
	}

	public void removeSong(Song song) {
		try {
			checkEntry(song);
		} catch (IllegalStateException ignored) {
			// song is not queued
			return;
		}
		// The playlist is found through the id stored in the song's queue entry.
		removeSong(song, mPlaylistsHolder.getPlaylist(song.getQueueEntry().getPlaylistId()));
	}

	public void removeSong(Song song, Playlist playlist) {
		checkEntry(song);
		song.setQueueEntry(null);
		// remove every occurrence of the song
		while (getMappedFor(playlist).remove(song)) ;
		int songDuration = song.getDuration();
		// Subtracting per removal keeps the total right when a song was queued more than once.
		while (mQueue.remove(song)) {
			mDuration -= songDuration;
		}
	}

	public void setQueue(List<QueueItem> queueItemList) {
		mDuration = 0;
		// Also detaches entries from the previous songs and empties the per-playlist lists.
		clearQueue();
		for (QueueItem queueItem : queueItemList) {
			addSong(queueItem);
		}
	}
}
