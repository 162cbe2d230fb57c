/*
 * The current song's full details as received, extending Song with album, genre, rating, audio
 * properties, cover name and the id of its playlist. reCalculateListIndex turns that playlist id
 * into a position in AimpState's shared playlist list. It implements Serializable with a fixed
 * version id.
 */
package com.pelmeren.aimp.rc.aimp;

import java.io.Serializable;

public class ReceivedSongInfo extends Song implements Serializable {
    /**
     * Fixed version id, so serialized data stays readable after this class is recompiled.
     */
    private static final long serialVersionUID = 3530451436538034774L;
    private String mAlbum;
    private String mGenre;
    private int mRating;
    private int mListIndex;
    /**
     * -1 until setListId is called.
     */
    private long mListId = -1;
    private String mCoverName;
    private String mYear;
    private int mSampleRate;
    private int mBitRate;
    private int mChannels;
    private double mSize;

    public ReceivedSongInfo(String aTitle, String aArtist) {
        super(aTitle, aArtist);
    }

    /**
     * Throws IllegalStateException when no playlists are loaded and RuntimeException when mListId
     * matches none of them, which includes the default -1 unless a playlist has id -1.
     */
    public void reCalculateListIndex() {
        mListIndex = AimpState.getPlaylistIndexById(mListId);
    }

    public long getListId() {
        return mListId;
    }

    public void setListId(long aListId) {
        mListId = aListId;
    }

    /**
     * @return The name of the received cover art picture.
     */
    public String getCoverName() {
        return mCoverName;
    }

    public void setCoverName(String aCoverName) {
        mCoverName = aCoverName;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String aAlbum) {
        mAlbum = aAlbum;
    }

    public String getGenre() {
        return mGenre;
    }

    public void setGenre(String aGenre) {
        mGenre = aGenre;
    }

    public int getRating() {
        return mRating;
    }

    public void setRating(int aRating) {
        mRating = aRating;
    }

    public int getListIndex() {
        return mListIndex;
    }

    public void setListIndex(int aListIndex) {
        mListIndex = aListIndex;
    }

    public String getYear() {
        return mYear;
    }

    public void setYear(String aYear) {
        mYear = aYear;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public void setSampleRate(int aSampleRate) {
        mSampleRate = aSampleRate;
    }

    public int getBitRate() {
        return mBitRate;
    }

    public void setBitRate(int aBitRate) {
        mBitRate = aBitRate;
    }

    public int getChannels() {
        return mChannels;
    }

    public void setChannels(int aChannels) {
        mChannels = aChannels;
    }

    public double getSize() {
        return mSize;
    }

    public void setSize(double aSize) {
        mSize = aSize;
    }

}
