/*
 * Contract for looking up playlists by numeric id, finding an id's position in the ordered list,
 * or reading the whole list.
 */
package com.pelmeren.aimp.rc.aimp.storage;

import com.pelmeren.aimp.rc.aimp.PlaylistNotFoundException;

import java.util.List;

public interface PlaylistsHolder {
    public Playlist getPlaylist(long aPlaylistId);

    public int getPlaylistIndexById(long aPlaylistId) throws PlaylistNotFoundException;

    public List<Playlist> getPlaylists();
}
