/*
 * Mutable snapshot of the player control panel: playing, paused, stopped, shuffle, repeat and mute
 * flags, plus volume and four int slots in which -1 means unset. PlaybackState2 reads index as a
 * volume override, secondaryIndex as a play index and mode as the current track id. Equality and
 * hashing cover the play flags, volume, seek and mode.
 */
package com.pelmeren.aimp.rc.model;

public class PlayerFlags {
	private boolean	playing;

	private boolean	muted;

	private boolean	shuffle;
	private boolean	repeat;

	private boolean	paused;
	private boolean	stopped;

	private int		volume;
	/**
	 * index, secondaryIndex, seek and mode all start at -1, the unset value.
	 */
	private int index = -1;
	private int secondaryIndex = -1;
	private int seek = -1;
	private int mode = -1;


	/**
	 * muted, index and secondaryIndex are left out, so snapshots that differ only in those compare
	 * equal; hashCode uses the same set of fields to stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PlayerFlags that = (PlayerFlags)o;

		if (playing != that.playing) return false;
		if (seek != that.seek) return false;
		if (shuffle != that.shuffle) return false;
		if (repeat != that.repeat) return false;
		if (paused != that.paused) return false;
		if (stopped != that.stopped) return false;
		if (mode != that.mode) return false;
		return volume == that.volume;

	}

	@Override
	public int hashCode() {
		int result = (playing ? 1 : 0);
		result = 31 * result + (shuffle ? 1 : 0);
		result = 31 * result + (repeat ? 1 : 0);
		result = 31 * result + (paused ? 1 : 0);
		result = 31 * result + (stopped ? 1 : 0);
		result = 31 * result + volume;
		result = 31 * result + seek;
		result = 31 * result + mode;
		return result;
	}

	public boolean isPlaying() { return playing; }

	public void setPlaying(boolean playing) { this.playing = playing; }

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	/**
	 * seek has no getter here, so it only affects equals and hashCode.
	 */
	public void setSeek(int seek) { this.seek = seek; }

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getSecondaryIndex() {
		return secondaryIndex;
	}

	public void setSecondaryIndex(int secondaryIndex) {
		this.secondaryIndex = secondaryIndex;
	}
}
