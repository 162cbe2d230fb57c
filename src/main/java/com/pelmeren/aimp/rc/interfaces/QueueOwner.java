package com.pelmeren.aimp.rc.interfaces;

import com.pelmeren.aimp.rc.fragments.playlists.QueueEditor;

/**
 * Interface for owners of queue
 *
 */
public interface QueueOwner {
    /**
     * SingleListFragment casts its activity to this to start editing.
     */
    public QueueEditor getQueueEditor();
}
