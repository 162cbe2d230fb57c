/*
 * Indexes one playlist list two ways: a HashMap by id for getById and the list itself for
 * order-based positions. The map is filled once in the constructor, so later changes to the list
 * don't reach getById; with duplicate ids the map keeps the last playlist, while indexOfId finds
 * the first.
 */
package com.pelmeren.aimp.rc.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.pelmeren.aimp.rc.sync.LoadException;

public class PlaylistMap implements Stateful {
	private Map<Integer, Playlist> playlistsById;
	private List<Playlist> playlists;

	public PlaylistMap(List<Playlist> playlists) {
		this.playlists = playlists;
		playlistsById = new HashMap<>();
		for (Playlist p : playlists) {
			playlistsById.put(p.getId(), p);
		}
	}

	public Playlist getById(int id) {
		return playlistsById.get(id);
	}

	public int indexOfId(int id) throws LoadException {
		for (int i = 0; i < playlists.size(); i++) {
			if (id == playlists.get(i).getId()) {
				return i;
			}
		}
		throw new LoadException(String.format("Unable to find index of playlist [%d] in playlists:\n%s", id, playlists));
	}

	public List<Playlist> getAll() {
		return playlists;
	}
}
