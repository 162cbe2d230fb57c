/*
 * Track location that also stores the playlist id and song id, so the track can be found again by
 * identity and not only by position.
 */
package com.pelmeren.aimp.rc.aimp.storage.location;

import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.Playlist;

public class FullTrackLocationInfo extends TrackLocationInfo {

    private long mListId;
    private int mId;

    /**
     * Resolves both ids from the current state at construction, so the indexes must be valid for
     * the playlists and songs in aimpState at that moment.
     */
    public FullTrackLocationInfo(int listIndex, int index, AimpState aimpState) {
        super(listIndex, index);
        mListId = ((Playlist) aimpState.getPlaylists().get(listIndex)).getId();
        mId = aimpState.getSong(getListIndex(), getIndex()).getId();
    }

    /**
     * Uses the protected base constructor, leaving list index and index at 0 and song null.
     */
    public FullTrackLocationInfo(long listId, int id) {
        mListId = listId;
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public long getListId() {
        return mListId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setListId(long listId) {
        mListId = listId;
    }
}
