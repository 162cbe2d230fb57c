/*
 * Plain mutable record of the player panel values received from the server. Song progress and
 * duration start at -1, which AimpState reads as "not provided" and replaces with its own values.
 * Equality and hash code use only the playing, radio, capture, repeat, shuffle, volume, playlist
 * and track fields. States differing only in the exiting flag, progress or duration therefore
 * compare equal.
 */
package com.pelmeren.aimp.rc.aimp.storage;

/**
 * Stores AIMP state data about panel: playing state, volume,
 * shuffle and so on.
 */
public class PanelState {
	private  boolean mPlaying;
	private  boolean mExiting;
	private  boolean mRadio;
	private  boolean mRadioCapture;
	private  boolean mRepeat;
	private  boolean mShuffle;
	private  int mVolume;
	private  long mPlaylistId;
	private  int mTrackId;
	/**
	 * Stays -1 until a value is set; AimpState.setSongProgress writes here too.
	 */
	private int mSongProgress = -1;
    private int mSongDuration = -1;

	public PanelState() {}

	public boolean isPlaying() {
		return mPlaying;
	}
	/**
	 * Compares the same eight fields that hashCode mixes, so equal states always hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PanelState that = (PanelState) o;

		if (mPlaying != that.mPlaying) return false;
		if (mPlaylistId != that.mPlaylistId) return false;
		if (mRadio != that.mRadio) return false;
		if (mRadioCapture != that.mRadioCapture) return false;
		if (mRepeat != that.mRepeat) return false;
		if (mShuffle != that.mShuffle) return false;
		if (mTrackId != that.mTrackId) return false;
		if (mVolume != that.mVolume) return false;

		return true;
	}
	
	@Override
	public int hashCode() {
		int result = (mPlaying ? 1 : 0);
		result = 31 * result + (mRadio ? 1 : 0);
		result = 31 * result + (mRadioCapture ? 1 : 0);
		result = 31 * result + (mRepeat ? 1 : 0);
		result = 31 * result + (mShuffle ? 1 : 0);
		result = 31 * result + mVolume;
		// Folds the long into an int by XOR of its two 32-bit halves, as Long.hashCode does. For
		// example, a playlist id of 2^32+3 gives 1 XOR 3 = 2.
		result = 31 * result + (int) (mPlaylistId ^ (mPlaylistId >>> 32));
		result = 31 * result + mTrackId;
		return result;
	}


	public void setPlaying(boolean aPlaying) {
		this.mPlaying = aPlaying;
	}
	
	public boolean isExiting() {
		return mExiting;
	}

	public void setExiting(boolean aExiting) {
		this.mExiting = aExiting;
	}

	public boolean isRadio() {
		return mRadio;
	}

	public void setRadio(boolean aRadio) {
		this.mRadio = aRadio;
	}

	public boolean isRadioCapture() {
		return mRadioCapture;
	}

	public void setRadioCapture(boolean aRadioCapture) {
		this.mRadioCapture = aRadioCapture;
	}
	
	public boolean isRepeat() {
		return mRepeat;
	}
	
	public void setRepeat(boolean aRepeat) {
		this.mRepeat = aRepeat;
	}
	
	public boolean isShuffle() {
		return mShuffle;
	}
	
	public void setShuffle(boolean aShuffle) {
		this.mShuffle = aShuffle;
	}
	
	public int getVolume() {
		return mVolume;
	}
	
	public void setVolume(int aVolume) {
		this.mVolume = aVolume;
	}
	
	public long getPlaylistId() {
		return mPlaylistId;
	}

	public void setPlaylistId(long aPlaylistId) {
		this.mPlaylistId = aPlaylistId;
	}

	public int getTrackId() {
		return mTrackId;
	}

	public void setTrackId(int aTrackId) {
		this.mTrackId = aTrackId;
	}

	public int getSongProgress() {
		return mSongProgress;
	}

	public void setSongProgress(int aSongProgress) {
	    this.mSongProgress = aSongProgress;
	}
	
    public int getSongDuration() {
		return mSongDuration;
	}

	public void setSongDuration(int aSongDuration) {
	    this.mSongDuration = aSongDuration;
	}
}
