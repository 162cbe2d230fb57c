/*
 * Holds a fixed list of playlists and answers lookups two ways: by id through a map built once in
 * the constructor, and by position through a linear scan of the list. Both views share the same
 * Playlist objects.
 */
package com.pelmeren.aimp.rc.aimp.storage;

import com.pelmeren.aimp.rc.aimp.PlaylistNotFoundException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimplePlaylistsHolder implements PlaylistsHolder {

    private List<Playlist> mPlaylists;
    private Map<Long, Playlist> mPlaylistsMap;

    /**
     * The list is kept by reference, not copied, so later changes to it show in getPlaylists and
     * getPlaylistIndexById but not in the id map. With duplicate ids the map keeps the last
     * playlist, while the index search finds the first.
     */
    public SimplePlaylistsHolder(List<Playlist> playlists) {
        mPlaylists = playlists;

        mPlaylistsMap = new HashMap<Long, Playlist>();
        for (Playlist playlist : playlists) {
            mPlaylistsMap.put(playlist.getId(), playlist);
        }
    }

    public Playlist getPlaylist(long aPlaylistId) {
        // Returns null for an id that was not in the list at construction.
        return mPlaylistsMap.get(aPlaylistId);
    }

    public int getPlaylistIndexById(long aPlaylistId) throws PlaylistNotFoundException {
        // Linear scan in list order; the exception message includes the whole list to help
        // diagnose a missing id.
        for (int i = 0; i < mPlaylists.size(); i++) {
            if (aPlaylistId == mPlaylists.get(i).getId()) {
                return i;
            }
        }
        throw new PlaylistNotFoundException(String.format("Unable to find index of playlist [%d] in playlists:\n%s", aPlaylistId, mPlaylists));
    }

    public List<Playlist> getPlaylists() {
        return mPlaylists;
    }

}
