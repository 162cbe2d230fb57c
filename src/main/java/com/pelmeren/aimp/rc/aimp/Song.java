/*
 * Base song record with title, artist, duration in seconds and an id, used for playlist entries
 * and extended by EnqueuedSong and ReceivedSongInfo.
 */
package com.pelmeren.aimp.rc.aimp;

import android.text.format.DateUtils;

public class Song {
    private String mTitle;
    private String mArtist;
    /**
     * -1 until set; getFormattedLength treats any value of 0 or less as a radio stream.
     */
    private int mDuration = -1;
    private int mId;

    public Song() { }

    public Song(String aTitle, String aArtist) {
        mTitle = aTitle;
        mArtist = aArtist;
    }

    public String getFormattedLength() {
        // A duration of 185 formats as "03:05", and a duration of 0 or -1 gives "Radio".
        return  (mDuration <= 0) ? "Radio" : DateUtils.formatElapsedTime(mDuration);
    }

    @Override
    public String toString() {
        // For artist "A" and title "B" this gives "A - B".
        return mArtist + " - " + mTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String aTitle) {
        mTitle = aTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String aArtist) {
        mArtist = aArtist;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int aDuration) {
        mDuration = aDuration;
    }

    public int getId() {
        return mId;
    }

    public void setId(int aId) {
        mId = aId;
    }

}
