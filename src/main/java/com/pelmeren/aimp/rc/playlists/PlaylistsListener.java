/*
 * Callback the host activity must implement; PlaylistFragment calls onHidePlaylists when the
 * current playlist's playing track is clicked.
 */
package com.pelmeren.aimp.rc.playlists;

public interface PlaylistsListener {
    void onHidePlaylists();
}
