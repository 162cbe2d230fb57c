/*
 * Basic track model: title, artist, duration, numeric id, album, genre, folder name and an
 * optional queue entry. A duration of zero or less marks a stream, which drives both isStream and
 * the "Radio" label from getFormattedLength. Equality and hashing use id, title, artist, duration
 * and album only.
 */
package com.pelmeren.aimp.rc.aimp.storage;

import android.text.format.DateUtils;

import com.pelmeren.aimp.rc.queue.QueueItem;

public class Song {
    private String mFolderName;
    private String mTitle;
    private String mArtist;
    /**
     * -1 until a duration is set, so a song built without one counts as a stream.
     */
    private int mDuration = -1;
    private int mId;
    private String mAlbum;
    private String mGenre;
    /**
     * Non-null while the song is in the queue; isQueued only checks this reference.
     */
    private QueueItem mQueueEntry = null;

    public Song() {
    }

    public Song(String title, String artist) {
        mTitle = title;
        mArtist = artist;
    }

    public QueueItem getQueueEntry() {
        return mQueueEntry;
    }

    public void setQueueEntry(QueueItem queueEntry) {
        mQueueEntry = queueEntry;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Song)) return false;

        Song song = (Song) o;

        // Folder name, genre and queue entry are ignored, so the same track compares equal whether
        // or not it is queued.
        return mDuration == song.mDuration && mId == song.mId && !(mAlbum != null ? !mAlbum.equals(song.mAlbum) : song.mAlbum != null) && !(mArtist != null ? !mArtist.equals(song.mArtist) : song.mArtist != null) && !(mTitle != null ? !mTitle.equals(song.mTitle) : song.mTitle != null);

    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, except that equals has no counterpart for this
        // order; any field added to equals must be added here too to keep equal songs hashing
        // alike.
        int result = mId;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mArtist != null ? mArtist.hashCode() : 0);
        result = 31 * result + mDuration;
        result = 31 * result + (mAlbum != null ? mAlbum.hashCode() : 0);
        return result;
    }

    public String getFormattedLength() {
        // DateUtils.formatElapsedTime takes seconds, so a duration of 125 shows as "02:05"; zero
        // or negative gives "Radio".
        return mDuration <= 0? "Radio" : DateUtils.formatElapsedTime(mDuration);
    }

    public boolean isQueued() {
        return mQueueEntry != null;
    }

    @Override
    public String toString() {
        // Null artist or title appear as the text "null".
        return mArtist + " - " + mTitle;
    }

    public boolean isStream() {
        return getDuration() <= 0;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String aTitle) {
        mTitle = aTitle;
    }

    public void setFolderName(String folderName){
        mFolderName = folderName;
    }

    public String getFolderName(){
        return mFolderName;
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

    public void setId(int id) {
        mId = id;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public String getGenre() {
        return mGenre;
    }

    public void setGenre(String genre) {
        mGenre = genre;
    }

}
