/*
 * A song copied into the play queue and tagged with the playlist it came from and its position in
 * the queue; QueueManager keeps lists of these.
 */
package com.pelmeren.aimp.rc.aimp;

public class EnqueuedSong extends Song {
    private long mPlaylistId;
    private int mQueueIndex;

    /**
     * Copies title, artist, duration and id; the queue index stays 0 until setQueueIndex is
     * called.
     */
    public EnqueuedSong(long aPlaylistId, Song aSong) {
        super(aSong.getTitle(), aSong.getArtist());
        setDuration(aSong.getDuration());
        setId(aSong.getId());
        mPlaylistId = aPlaylistId;
    }

    public EnqueuedSong() { }

    public long getPlaylistId() {
        return mPlaylistId;
    }

    public void setPlaylistId(long aPlaylistId) {
        mPlaylistId = aPlaylistId;
    }

    public int getQueueIndex() {
        return mQueueIndex;
    }

    public void setQueueIndex(int aQueueIndex) {
        mQueueIndex = aQueueIndex;
    }
}
