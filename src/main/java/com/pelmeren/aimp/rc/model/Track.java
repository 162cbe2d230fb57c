/*
 * Full metadata for the playing track, extending Track2 with cover URI, date, sample rate,
 * bitrate, rating, file size and an unknown flag. unknownTrack() builds the placeholder that
 * PlaybackState2.isUnavailable detects, and the alias methods at the end map descriptive names
 * onto stored fields.
 */
package com.pelmeren.aimp.rc.model;

public class Track extends Track2 {
	private String	coverUri;
	private String	date;
	private int		sampleRate;
	private int		bitrate;
	private int		rating;
	private long fileSize;

	private boolean	unknown;

	public Track(String artist, String title) {
		super(artist, title);
	}

	/**
	 * Text fields become empty strings and numeric ones 0; coverUri stays null and fileSize 0.
	 */
	public static Track unknownTrack() {
		Track result = new Track("Unknown", "Unknown");
		result.unknown = true;
		result.album = "";
		result.genre = "";
		result.date = "";
		result.trackNumber = 0;
		result.sampleRate = 0;
		result.bitrate = 0;
		result.rating = 0;
		return result;
	}

	public boolean isUnknown() { return unknown; }

	public String getCoverUri() {
		return coverUri;
	}

	public void setCoverUri(String coverUri) {
		this.coverUri = coverUri;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	/**
	 * Widens the stored long to a double.
	 */
	public double getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	// Named accessors: rating holds the user's rating; the channel count is kept in trackNumber,
	// the playlist id in position.
	public String getYear() { return getDate(); }
	public int getChannels() { return getTrackNumber(); }
	public void setDurationSeconds(int seconds) { setDuration(seconds); }
	public void setUserRating(int rating) { setRating(rating); }
	public int getRatingValue() { return getRating(); }
	public void applyRating(int rating) { setRating(rating); }
	/**
	 * Returns the inherited index, which RepeatInfo.setId also writes and PlaybackState2 matches
	 * against file positions.
	 */
	public int getId() { return getIndex(); }
	public int getListId() { return getPosition(); }
}
