/*
 * Playlist with a title, an id, a value printed as CRC32, and a song list that stays null until
 * set; the entry count treats a null list as zero. Equality and hashing cover all four fields, and
 * song lists are compared element by element through List.equals.
 */
package com.pelmeren.aimp.rc.aimp.storage;

import java.util.List;

/**
 * Represents AIMP playlist, its tracks and metadata
 */
public class Playlist {
	private long mCrc; 
	private long mId;
	
	private List<Song> mSongs;
	private String mTitle;
	
	public Playlist(String aTitle){
		this.mTitle = aTitle;
	}
	public long getCrc() {
		return mCrc;
	}
	
	public int getEntriesCount(){
		return mSongs == null ? 0 : mSongs.size();
	}
	
	public long getId() {
		return mId;
	}
	
	public List<Song> getSongs() {
		return mSongs;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setCrc(long aCrc) {
		this.mCrc = aCrc;
	}
	
	public void setId(long aId) {
		this.mId = aId;
	}
	
	public void setSongs(List<Song> aSongs) {
		this.mSongs = aSongs;
	}
	
	public void setTitle(String aTitle) {
		this.mTitle = aTitle;
	}
	@Override
	public String toString() {
		return mTitle + " (ID: " + mId + " ,CRC32: " + mCrc + ")";
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Playlist playlist = (Playlist) o;

		if (mCrc != playlist.mCrc) return false;
		if (mId != playlist.mId) return false;
		// Null-safe comparisons: two playlists whose song lists, or whose titles, are both null
		// count as equal on that field.
		if (mSongs != null ? !mSongs.equals(playlist.mSongs) : playlist.mSongs != null)
			return false;
		if (mTitle != null ? !mTitle.equals(playlist.mTitle) : playlist.mTitle != null)
			return false;

		return true;
	}
	@Override
	public int hashCode() {
		// Mixes the same four fields that equals compares, folding each long into an int by XOR of
		// its halves.
		int result = (int) (mCrc ^ (mCrc >>> 32));
		result = 31 * result + (int) (mId ^ (mId>>> 32));
		result = 31 * result + (mSongs != null ? mSongs.hashCode() : 0);
		result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
		return result;
	}
}
