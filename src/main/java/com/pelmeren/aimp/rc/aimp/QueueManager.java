/*
 * Keeps the play queue as a list of EnqueuedSong and lets callers add, remove or replace entries.
 * getQueue returns the live list, so changes made by callers show up here.
 */
package com.pelmeren.aimp.rc.aimp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A manager which manages queued songs.
 */
public class QueueManager {

    private List<EnqueuedSong> mQueue = new ArrayList<>();

    public void addSong(EnqueuedSong aSong) {
        mQueue.add(aSong);
    }

    public List<EnqueuedSong> getQueue() {
        return mQueue;
    }

    public void removeSong(EnqueuedSong aSong) {
        // Removes the first entry equal to aSong; Song and EnqueuedSong do not override equals, so
        // this matches by identity.
        mQueue.remove(aSong);
    }

    /**
     * Removes every entry whose id equals aSongId narrowed to int, so duplicates of the same id
     * all go.
     */
    public void removeSong(long aSongId) {
        Iterator<EnqueuedSong> iterator = mQueue.iterator();
        while (iterator.hasNext()) {
            EnqueuedSong song = iterator.next();
            if (song.getId() == (int) aSongId) {
                iterator.remove();
            }
        }
    }

    public void setQueue(List<EnqueuedSong> aQueue) {
        mQueue = aQueue;
    }
}
