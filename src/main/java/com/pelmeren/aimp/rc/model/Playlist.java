package com.pelmeren.aimp.rc.model;

import java.io.Serializable;
import java.util.List;

public class Playlist implements Serializable {
	private int				position;

	private List<Track2>	tracks;
	private String			name;
	private int				id;
	private long			crc;

	private boolean			loaded;
	private boolean			readonly;

	public Playlist(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Playlist playlist = (Playlist)o;

		// crc, id and name must match.
		if (crc != playlist.crc) return false;
		if (id != playlist.id) return false;
		if (name != null ? !name.equals(playlist.name) : playlist.name != null) return false;
		// tracks are compared only when both sides are loaded equally
		return hasTracks() != playlist.hasTracks() || (tracks != null ? tracks.equals(playlist.tracks) : playlist.tracks == null);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit crc into an int by XOR-ing its high and low halves. The tracks stay out,
		// as equals can match a loaded playlist with an unloaded one.
		int result = (int)(crc ^ (crc >>> 32));
		result = 31 * result + id;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// This text appears in LoadException messages.
		return name + " (ID: " + id + " ,CRC32: " + crc + ")";
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public long getCrc() {
		return crc;
	}

	public void setCrc(long crc) {
		this.crc = crc;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<Track2> getTracks() {
		return tracks;
	}

	public void setTracks(List<Track2> tracks) {
		this.tracks = tracks;
	}

	public String getName() { return name; }

	/**
	 * True once a list is set, even an empty one. This is separate from the loaded flag.
	 */
	public boolean hasTracks() {
		return getTracks() != null;
	}
}
