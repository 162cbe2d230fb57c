/*
 * Snapshot of the player panel: playback flags, volume, the active playlist and track, and
 * optional progress and duration. AimpState delegates its flag accessors here and prefers this
 * object's progress and duration over the song's own. equals compares only the fields that
 * describe the panel's settings and position, so snapshots can be told apart by those alone. The
 * default -1 for progress and duration means the panel has not reported them.
 */
package com.pelmeren.aimp.rc.aimp;

public class PanelState {
    private boolean mPlaying;
    private boolean mExiting;
    private boolean mRadio;
    private boolean mRadioCapture;
    private boolean mRepeat;
    private boolean mShuffle;
    private int mVolume;
    private long mPlaylistId;
    private int mTrackId;
    /**
     * -1 means not reported, which makes AimpState.getSongProgress use its own copy.
     */
    private int mSongProgress = -1;
    /**
     * -1 means not reported, which makes AimpState.getSongDuration use the current song's
     * duration.
     */
    private int mSongDuration = -1;

    /**
     * Compares eight fields; exiting, progress and duration are left out, so two snapshots that
     * differ only in progress are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof PanelState) {
            PanelState panelState = (PanelState) o;
            ret = (isPlaying() == panelState.isPlaying()
                    && isRadio() == panelState.isRadio()
                    && isRadioCapture() == panelState.isRadioCapture()
                    && isRepeat() == panelState.isRepeat()
                    && isShuffle() == panelState.isShuffle()
                    && getVolume() == panelState.getVolume()
                    && getPlaylistId() == panelState.getPlaylistId()
                    && getTrackId() == panelState.getTrackId()
            );
        }
        return ret;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setPlaying(boolean aPlaying) {
        mPlaying = aPlaying;
    }

    public boolean isExiting() {
        return mExiting;
    }

    public void setExiting(boolean aExiting) {
        mExiting = aExiting;
    }

    public boolean isRadio() {
        return mRadio;
    }

    public void setRadio(boolean aRadio) {
        mRadio = aRadio;
    }

    public boolean isRadioCapture() {
        return mRadioCapture;
    }

    public void setRadioCapture(boolean aRadioCapture) {
        mRadioCapture = aRadioCapture;
    }

    public boolean isRepeat() {
        return mRepeat;
    }

    public void setRepeat(boolean aRepeat) {
        mRepeat = aRepeat;
    }

    public boolean isShuffle() {
        return mShuffle;
    }

    public void setShuffle(boolean aShuffle) {
        mShuffle = aShuffle;
    }

    public int getVolume() {
        return mVolume;
    }

    public void setVolume(int aVolume) {
        mVolume = aVolume;
    }

    public long getPlaylistId() {
        return mPlaylistId;
    }

    public void setPlaylistId(long aPlaylistId) {
        mPlaylistId = aPlaylistId;
    }

    public int getTrackId() {
        return mTrackId;
    }

    public void setTrackId(int aTrackId) {
        mTrackId = aTrackId;
    }

    public int getSongProgress() {
        return mSongProgress;
    }

    public void setSongProgress(int aSongProgress) {
        mSongProgress = aSongProgress;
    }

    public int getSongDuration() {
        return mSongDuration;
    }

    public void setSongDuration(int aSongDuration) {
        mSongDuration = aSongDuration;
    }
}
