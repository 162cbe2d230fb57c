/*
 * Holds one named run of tracks produced by PlaylistGrouper, with the track references in display
 * order and a counter the group header shows.
 */
package com.pelmeren.aimp.rc.playlists.grouping;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of tracks.
 */
public class PlaylistGroup {
    private String name;
    /**
     * Starts at 1 because a group is created for its first track; the grouper increments it for
     * each further track.
     */
    private int count = 1;
    private List<TrackRef> tracks = new ArrayList<TrackRef>();

    public PlaylistGroup(String name) {
        this.name = name;
    }

    public List<TrackRef> getTracks() {
        return tracks;
    }

    public void incrementCount() {
        ++count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void addTrack(TrackRef trackRef) {
        tracks.add(trackRef);
    }
}
