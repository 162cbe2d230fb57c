/*
 * Song with the extra metadata received for a track: cover, album, genre, rating, year, audio
 * format, size and two list ids. All extra fields are plain getters and setters, and the class
 * adds Java serialization on top of Song.
 */
package com.pelmeren.aimp.rc.aimp.storage;

import java.io.Serializable;

public class ReceivedSongInfo extends Song implements Serializable {

    /**
     * Only fields declared in this class are serialized; Song does not implement Serializable, so
     * on deserialization its fields are set by Song's no-argument constructor instead.
     */
    private static final long serialVersionUID = 3530451436538034774L;
    /**
     * Starts at Long.MAX_VALUE and keeps that value until setPendingListId is called; mListId
     * likewise starts at -1.
     */
    private long mPendingListId = Long.MAX_VALUE;
    private long mListId = -1;
    private String mCoverName;
    /**
     * This field hides Song's own album field, so the overridden accessors below never touch the
     * value that Song.equals and Song.hashCode compare.
     */
    private String mAlbum;
    private String mGenre;
    private int mRating;
    private String mYear;
    private int mSampleRate;
    private int mBitRate;
    private int mChannels;
    private long mSize;

    public ReceivedSongInfo(String title, String artist) {
        super(title, artist);
    }

    public void setPendingListId(long listId) {
        mPendingListId = listId;
    }

    public long getPendingListId() {
        return mPendingListId;
    }

    public long getListId() {
        return mListId;
    }

    public void setListId(long aListId) {
        mListId = aListId;
    }

    public String getCoverName() {
        return mCoverName;
    }

    public void setCoverName(String coverName) {
        mCoverName = coverName;
    }

    @Override
    public String getAlbum() {
        return mAlbum;
    }

    @Override
    public void setAlbum(String aAlbum) {
        mAlbum = aAlbum;
    }

    @Override
    public String getGenre() {
        return mGenre;
    }

    @Override
    public void setGenre(String aGenre) {
        mGenre = aGenre;
    }

    public int getRating() {
        return mRating;
    }

    public void setRating(int aRating) {
        mRating = aRating;
    }

    public String getYear() {
        return mYear;
    }

    public void setYear(String year) {
        mYear = year;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public int getBitRate() {
        return mBitRate;
    }

    public void setBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    public int getChannels() {
        return mChannels;
    }

    public void setChannels(int channels) {
        mChannels = channels;
    }

    /**
     * The long size is widened to double on return.
     */
    public double getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }
}
