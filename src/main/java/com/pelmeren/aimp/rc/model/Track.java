package com.pelmeren.aimp.rc.model;

public class Track extends Track2 {
	private String	artist2;
	private String	title2;
	private int		trackNumber2;
	private int		bitrate;
	private int		rating;
	private long duration2;

	private boolean	unknown;

	public Track(String artist, String title) {
		super(artist, title);
	}

	/**
	 * This is the only place that sets unknown, which isUnavailable checks.
	 */
	public static Track unknownTrack() {
		Track result = new Track("Unknown", "Unknown");
		result.unknown = true;
		result.album = "";
		result.genre = "";
		result.title2 = "";
		result.trackNumber = 0;
		result.trackNumber2 = 0;
		result.bitrate = 0;
		result.rating = 0;
		return result;
	}

	public boolean isUnknown() { return unknown; }

	public String getArtist2() {
		return artist2;
	}

	public void setArtist2(String artist2) {
		this.artist2 = artist2;
	}

	public String getTitle2() {
		return title2;
	}

	public void setTitle2(String title2) {
		this.title2 = title2;
	}

	public int getTrackNumber2() {
		return trackNumber2;
	}

	public void setTrackNumber2(int trackNumber2) {
		this.trackNumber2 = trackNumber2;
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
	 * Returns the stored long widened to double.
	 */
	public double getDuration2() {
		return duration2;
	}

	public void setDuration(long duration) {
		this.duration2 = duration;
	}

	// Named accessors over the fields above: artist2 holds the cover uri, title2 the date,
	// trackNumber2 the sample rate, rating the user's rating, duration2 the file size; the channel
	// count is kept in trackNumber, the playlist id in position.
	public void setCoverUri(String coverUri) { setArtist2(coverUri); }
	public String getDate() { return getTitle2(); }
	public String getYear() { return getTitle2(); }
	public int getSampleRate() { return getTrackNumber2(); }
	public int getChannels() { return getTrackNumber(); }
	public double getFileSize() { return getDuration2(); }
	public void setDurationSeconds(int seconds) { setDuration(seconds); }
	public void setUserRating(int rating) { setRating(rating); }
	public int getRatingValue() { return getRating(); }
	public void applyRating(int rating) { setRating(rating); }
	public int getId() { return getIndex(); }
	public int getListId() { return getPosition(); }
}
