/*
 * Holds the client's view of the player: the loaded playlists, the current song's details, the
 * panel flags and the play queue, and works out where the current song sits in its playlist. The
 * playlist list is static, so every instance shares it, and ReceivedSongInfo.reCalculateListIndex
 * reads it too. setCurrentSong finds the song's position through the panel's playlist id, so
 * setPlaylists and setPanelState must run before it. Duration and progress take the panel's value
 * first and fall back to the song's or a local value when the panel holds -1. Replacing the
 * playlists, panel state or current song records the time of the change.
 */
package com.pelmeren.aimp.rc.aimp;

import java.util.ArrayList;
import java.util.Iterator;

public class AimpState {
    private static final String TAG = AimpState.class.getSimpleName();
    /**
     * Static and shared by all instances; null until setPlaylists is called, and every lookup
     * below walks this same list.
     */
    private static ArrayList<Playlist> mPlaylists;
    private ReceivedSongInfo mCurrentSong;
    private PanelState mPanelState;
    /**
     * Position of the current song inside its playlist's songs, or -1 when it was not found.
     */
    private int mSongIndex = -1;
    /**
     * Local copy of progress, read only when the panel state reports -1.
     */
    private int mSongProgress;
    /**
     * Wall-clock milliseconds of the last updateTime call.
     */
    private long mUpdateTime;
    private QueueManager mQueueManager = new QueueManager();
    private CoverArt mCoverArt;

    /**
     * Called by setCurrentSong, setPanelState and setPlaylists, but not by the smaller setters
     * below.
     */
    public void updateTime() {
        mUpdateTime = System.currentTimeMillis();
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    /**
     * Linear scan that returns the first playlist with a matching id, or null when none matches;
     * for ids [3, 8] and id 8 it returns the second playlist.
     */
    public static Playlist getPlaylistById(long id) {
        Playlist list = null;
        for (Playlist playlist : mPlaylists) {
            if (id == playlist.getId()) {
                list = playlist;
                break;
            }
        }
        return list;
    }

    /**
     * Unlike getPlaylistById, this never returns a miss value: it throws IllegalStateException
     * when no playlists are loaded and RuntimeException when the id is absent. For ids [3, 8] and
     * id 8 it returns 1.
     */
    public static int getPlaylistIndexById(long id) {
        if (mPlaylists == null) {
            throw new IllegalStateException("mPlaylists == null. Unable to find " +
                    "playlist's index.");
        }

        for (int i = 0; i < mPlaylists.size(); i++) {
            if (id == mPlaylists.get(i).getId()) {
                return i;
            }
        }
        throw new RuntimeException("Unable to find playlist's index (id = " + id + " between "
                + mPlaylists);
    }

    /**
     * Rethrows an out-of-range index with its own message and the original one appended, so
     * callers still catch IndexOutOfBoundsException.
     */
    public ArrayList<Song> getSongsFromList(int index) {
        ArrayList<Song> songs;
        try {
            songs = mPlaylists.get(index).getSongs();
        } catch (IndexOutOfBoundsException ex) {
            throw new IndexOutOfBoundsException("Asked for non-existing list!" + ex.getMessage());
        }
        return songs;
    }

    /**
     * SongId is used as a position in the list's songs, not matched against Song.getId.
     */
    public Song getSong(int listIndex, int SongId) {
        return mPlaylists.get(listIndex).getSongs().get(SongId);
    }

    /**
     * Resolves the panel's playlist id to a position, so both the panel state and the playlists
     * must already be set.
     */
    public int getListIndex() {
        return getPlaylistIndexById(getPlaylistId());
    }


    /**
     * Matches the song by id within the panel's playlist; if that playlist's songs have ids 7, 12
     * and 30 and the song's id is 12, mSongIndex becomes 1.
     */
    public void setCurrentSong(ReceivedSongInfo aCurrentSong) {
        mCurrentSong = aCurrentSong;
        // searching index of the current song
        int i = 0;
        // Reset first so that a miss leaves -1 rather than the previous song's index.
        mSongIndex = -1;
        // Throws from getListIndex when the panel's playlist id is not among the loaded playlists.
        // If no id matches, mSongIndex stays -1.
        for (Song songs : getSongsFromList(getListIndex())) {
            if (getCurrentSong().getId() == songs.getId()) {
                mSongIndex = i;
                break;
            }
            i++;
        }
        updateTime();
    }

    /**
     * Panel value wins unless it is -1; with panel -1 and a song duration of 240 the result is
     * 240.
     */
    public int getSongDuration() {
        return (mPanelState.getSongDuration() != -1) ? mPanelState.getSongDuration() :
                mCurrentSong.getDuration();
    }

    /**
     * Writes both sources, so getSongDuration returns the new value whichever one it reads.
     */
    public void setSongDuration(int aDuration) {
        mCurrentSong.setDuration(aDuration);
        mPanelState.setSongDuration(aDuration);
    }

    /**
     * Synchronized together with setSongProgress, so a read cannot fall between the two writes
     * there. With a panel value of 95 the result is 95, whatever mSongProgress holds.
     */
    public synchronized int getSongProgress() {
        return (mPanelState.getSongProgress() != -1) ? mPanelState.getSongProgress() :
                mSongProgress;
    }

    public synchronized void setSongProgress(int aSongProgress) {
        mSongProgress = aSongProgress;
        mPanelState.setSongProgress(aSongProgress);
    }

    public PanelState getPanelState() {
        return mPanelState;
    }

    /**
     * Replaces the whole object, so values set earlier through setPlaying, setVolume and the
     * others on the old object are not carried over.
     */
    public void setPanelState(PanelState aPanelState) {
        mPanelState = aPanelState;
        updateTime();
    }

    public ArrayList<Playlist> getPlaylists() {
        return mPlaylists;
    }

    public void setPlaylists(ArrayList<Playlist> aPlaylists) {
        mPlaylists = aPlaylists;
        updateTime();
    }

    public ReceivedSongInfo getCurrentSong() {
        return mCurrentSong;
    }

    public QueueManager getQueueManager() {
        return mQueueManager;
    }

    /**
     * This and the panel accessors below delegate to mPanelState and need setPanelState to have
     * been called first.
     */
    public boolean isPlaying() {
        return mPanelState.isPlaying();
    }

    public void setPlaying(boolean aPlaying) {
        mPanelState.setPlaying(aPlaying);
    }

    public boolean isExiting() {
        return mPanelState.isExiting();
    }

    public void setExiting(boolean aExiting) {
        mPanelState.setExiting(aExiting);
    }

    public boolean isRadio() {
        return mPanelState.isRadio();
    }

    public void setRadio(boolean aRadio) {
        mPanelState.setRadio(aRadio);
    }

    public boolean isRadioCapture() {
        return mPanelState.isRadioCapture();
    }

    public void setRadioCapture(boolean aRadioCapture) {
        mPanelState.setRadioCapture(aRadioCapture);
    }

    public boolean isRepeat() {
        return mPanelState.isRepeat();
    }

    public void setRepeat(boolean aRepeat) {
        mPanelState.setRepeat(aRepeat);
    }

    public boolean isShuffle() {
        return mPanelState.isShuffle();
    }

    public void setShuffle(boolean aShuffle) {
        mPanelState.setShuffle(aShuffle);
    }

    public int getVolume() {
        return mPanelState.getVolume();
    }

    public void setVolume(int aVolume) {
        mPanelState.setVolume(aVolume);
    }

    public long getPlaylistId() {
        return mPanelState.getPlaylistId();
    }

    public void setPlaylistId(long aPlaylistId) {
        mPanelState.setPlaylistId(aPlaylistId);
    }

    public int getTrackId() {
        return mPanelState.getTrackId();
    }

    public void setTrackId(int aTrackId) {
        mPanelState.setTrackId(aTrackId);
    }

    /**
     * This and the song accessors below delegate to mCurrentSong and need setCurrentSong to have
     * been called first.
     */
    public String getFormattedLength() {
        return mCurrentSong.getFormattedLength();
    }

    public String getTitle() {
        return mCurrentSong.getTitle();
    }

    public void setTitle(String aTitle) {
        mCurrentSong.setTitle(aTitle);
    }

    public String getArtist() {
        return mCurrentSong.getArtist();
    }

    public void setArtist(String aArtist) {
        mCurrentSong.setArtist(aArtist);
    }

    public long getListId() {
        return mCurrentSong.getListId();
    }

    public void setListId(long aListId) {
        mCurrentSong.setListId(aListId);
    }

    public int getSongId() {
        return mCurrentSong.getId();
    }

    public void setSongId(int aSongId) {
        mCurrentSong.setId(aSongId);
    }

    public String getAlbum() {
        return mCurrentSong.getAlbum();
    }

    public void setAlbum(String aAlbum) {
        mCurrentSong.setAlbum(aAlbum);
    }

    public String getGenre() {
        return mCurrentSong.getGenre();
    }

    public void setGenre(String aGenre) {
        mCurrentSong.setGenre(aGenre);
    }

    public int getRating() {
        return mCurrentSong.getRating();
    }

    public void setRating(int aRating) {
        mCurrentSong.setRating(aRating);
    }

    /**
     * Writes only the song's field; getListIndex does not read it back, since it computes the
     * index from the panel's playlist id.
     */
    public void setListIndex(int aListIndex) {
        mCurrentSong.setListIndex(aListIndex);
    }

    public int getSongIndex() {
        return mSongIndex;
    }

    public CoverArt getCoverArt() {
        return mCoverArt;
    }

    /**
     * Stored apart from the song and not stamped by updateTime.
     */
    public void setCoverArt(CoverArt coverArt) {
        mCoverArt = coverArt;
    }

    /**
     * @return The name of the received cover art picture, or null if there is no current song.
     */
    public String getCoverName() {
        return (mCurrentSong != null) ? mCurrentSong.getCoverName() : null;
    }

}
