/*
 * Serializable value holding one stored favorite's row id, artist and title, so it can travel in
 * fragment arguments.
 */
package com.pelmeren.aimp.rc.favorites;

import java.io.Serializable;

public class FavoriteSong implements Serializable {
	int id;
	String artist;
	String title;

	public FavoriteSong(int id, String title, String artist) {
		this.id = id;
		this.title = title;
		this.artist = artist;
	}

	public String getArtist() {
		return artist;
	}

	public String getTitle() {
		return title;
	}

	public int getId() {
		return id;
	}
}
