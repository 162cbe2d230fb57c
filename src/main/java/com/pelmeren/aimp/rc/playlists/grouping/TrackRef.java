/*
 * Points to a track by its index in the playlist's unsorted track list and carries its 1-based
 * display number in sorted order; the track is looked up in whichever Playlist is passed to
 * resolveTrack.
 */
package com.pelmeren.aimp.rc.playlists.grouping;

import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.model.Track2;

/**
* Statically sorted track reference.
*/
public class TrackRef {
    private int index;
    private int number;

    public TrackRef(int index, int number) {
        this.index = index;
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public Track2 resolveTrack(Playlist playlist) {
        return playlist.getTracks().get(index);
    }
}
