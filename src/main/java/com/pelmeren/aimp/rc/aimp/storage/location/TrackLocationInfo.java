/*
 * Mutable holder for a track's position: playlist index, index within that playlist, and
 * optionally the Song itself. Fields are never checked against a playlist here.
 */
package com.pelmeren.aimp.rc.aimp.storage.location;

import com.pelmeren.aimp.rc.aimp.storage.Song;

public class TrackLocationInfo {

    private Song mSong;

    private int mListIndex;
    private int mIndex;

    public TrackLocationInfo(Song song, int listIndex, int index) {
        mSong = song;
        mListIndex = listIndex;
        mIndex = index;
    }

    /**
     * Leaves song null and both indexes at 0; meant for subclasses that fill their own fields.
     */
    protected TrackLocationInfo() {
    }

    public TrackLocationInfo(int listIndex, int index) {
        // Position only; the song stays null until setSong is called.
        this(null, listIndex, index);
    }

    public Song getSong() {
        return mSong;
    }

    public void setSong(Song song) {
        mSong = song;
    }

    public int getListIndex() {
        return mListIndex;
    }

    public void setListIndex(int listIndex) {
        mListIndex = listIndex;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

}
