/*
 * Serializable track model for a playlist entry. equals and hashCode use index and duration, and
 * they also use title, artist and album unless duration is exactly 0. Genre, track number,
 * favorite, folder name, position and owner never affect equality. A duration of 0 or less is
 * treated as radio by isRadio and getDurationText, and position doubles as the playlist id.
 */
package com.pelmeren.aimp.rc.model;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.Serializable;

public class Track2 implements Serializable {
    private int index;
    private String title;
    private String artist;
    protected String album;
    protected String genre;
    protected int trackNumber;

    private boolean favorite;

    private String folderName;
    /**
     * Both default to -1 until set, so a new track counts as radio.
     */
    private int duration = -1;
    private int position = -1;

    private RepeatInfo owner;

    public Track2() {
    }

    public Track2(String title, String artist) {
        this.title = title;
        this.artist = artist;
    }

    public void setOwner(RepeatInfo owner) {
        this.owner = owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Track2)) return false;
        Track2 track2 = (Track2) o;
        if (index != track2.index) return false;
        if (duration != track2.duration) return false;
        // With duration 0 the text fields are skipped, so two tracks with index 3, duration 0 and
        // different titles are equal; a duration of -1 still compares them.
        if (duration != 0 && (album != null ? !album.equals(track2.album) : track2.album != null)) return false;
        if (duration != 0 && (artist != null ? !artist.equals(track2.artist) : track2.artist != null)) return false;
        if (duration != 0 && (title != null ? !title.equals(track2.title) : track2.title != null)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = index;
        // Text hashes are dropped for duration 0 to match equals, so equal objects share a hash.
        result = 31 * result + (duration != 0 && title != null ? title.hashCode() : 0);
        result = 31 * result + (duration != 0 && artist != null ? artist.hashCode() : 0);
        result = 31 * result + duration;
        result = 31 * result + (duration != 0 && album != null ? album.hashCode() : 0);
        return result;
    }

    public String getDurationText() {
        if (duration <= 0) {
            return "Radio";
        } else {
            // formatElapsedTime takes seconds, so 185 gives 03:05.
            return DateUtils.formatElapsedTime(duration);
        }
    }

    public boolean hasOwner() {
        return owner != null;
    }

    public RepeatInfo getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return getDisplayName() + ", " + index;
    }

    public String getDisplayName() {
        String trackLabel;
        // With artist "A" and title "T" this gives "A - T"; an empty artist returns the title as
        // is, possibly null.
        if (!TextUtils.isEmpty(artist)) {
            if (!TextUtils.isEmpty(title)) {
                trackLabel = artist + " - " + title;
            } else {
                trackLabel = artist;
            }
        } else {
            trackLabel = title;
        }
        return trackLabel;
    }

    public boolean isRadio() {
        // Goes through getDuration, so it matches the same rule of 0 or less used by
        // getDurationText.
        return getDuration() <= 0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    // The playlist id is kept in position.
    public void setPlaylistId(int playlistId) {
        setPosition(playlistId);
    }

    /**
     * Setting a position overwrites the playlist id and the other way round, since both share one
     * field.
     */
    public int getPlaylistId() {
        return getPosition();
    }
}
