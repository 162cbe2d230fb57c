/*
 * A named playlist with an id, a checksum and its songs. Equality rests on the title, id, checksum
 * and song count, not on the songs themselves, and toString prints the title, id and checksum.
 */
package com.pelmeren.aimp.rc.aimp;

import java.util.ArrayList;

public class Playlist {
    private String mTitle;
    private long mId;
    private long mCrc;
    /**
     * Null until setSongs is called; getEntriesCount treats null as an empty list.
     */
    private ArrayList<Song> mSongs;

    public Playlist(String aTitle) {
        mTitle = aTitle;
    }

    /**
     * Calls equals on this object's title, so that title must not be null; two lists with the same
     * count but different songs compare equal when the other fields match.
     */
    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof Playlist) {
            Playlist list = (Playlist) o;
            ret = (getTitle().equals(list.getTitle()) &&
                    getId() == list.getId() &&
                    getEntriesCount() == list.getEntriesCount() &&
                    getCrc() == list.getCrc());
        }
        return ret;
    }

    @Override
    public String toString() {
        // For title "Rock", id 5 and CRC 99 this gives "Rock (ID: 5 ,CRC32: 99)".
        return mTitle + " (ID: " + mId + " ,CRC32: " + mCrc + ")";
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String aTitle) {
        mTitle = aTitle;
    }

    public long getId() {
        return mId;
    }

    public void setId(long aId) {
        mId = aId;
    }

    public int getEntriesCount() {
        return mSongs == null ? 0 : mSongs.size();
    }

    public long getCrc() {
        return mCrc;
    }

    public void setCrc(long aCrc) {
        mCrc = aCrc;
    }

    public ArrayList<Song> getSongs() {
        return mSongs;
    }

    public void setSongs(ArrayList<Song> aSongs) {
        mSongs = aSongs;
    }
}
