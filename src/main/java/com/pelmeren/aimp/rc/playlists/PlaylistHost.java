package com.pelmeren.aimp.rc.playlists;

/**
 * Expose method to open player
 */
public interface PlaylistHost {
    /**
     * Called when the track already playing from this playlist is tapped.
     */
    void openPlayer();

}
