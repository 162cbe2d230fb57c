/*
 * Holds the player's play queue and links its entries to playlist tracks. setItems replaces the
 * entry list and recomputes the summed duration, which getTotalDuration and getFormattedDuration
 * then report. refreshGroups clears every track's owner across the given playlists, then calls
 * linkTracks for each playlist so a track's owner points to the queue entry that matches its
 * playlist id and track index.
 */
package com.pelmeren.aimp.rc.queue;

import android.text.format.DateUtils;

import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.model.RepeatInfo;
import com.pelmeren.aimp.rc.model.Track2;

import java.util.ArrayList;
import java.util.List;

public class QueueState {
    /**
     * Kept by reference. getItems hands out this same list, so any caller that reorders it also
     * reorders the queue held here.
     */
    private List<RepeatInfo> items = new ArrayList<>();
    private int totalDuration;

    /**
     * The list is stored, not copied. The total is rebuilt from zero on every call, so it always
     * matches the list just set.
     */
    public void setItems(List<RepeatInfo> items) {
        this.items = items;
        totalDuration = 0;

        for (RepeatInfo item : items) {
            totalDuration += item.getDuration();
        }
    }

    /**
     * Attaches the queue entries of the given playlist to the tracks with the same index.
     */
    public void linkTracks(List<Track2> tracks, int playlistId) {
        // When several entries match the same track, each one overwrites the owner, so the last
        // matching entry wins. Tracks that match no entry keep whatever owner they already had.
        for (RepeatInfo item : items) {
            if (item.getPlaylistId() == playlistId) {
                for (Track2 track : tracks) {
                    if (item.getIndex() == track.getIndex()) {
                        track.setOwner(item);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Two passes are needed because linkTracks never clears owners. Without the first pass, a
     * track whose entry left the queue would keep pointing at it.
     */
    public void refreshGroups(List<Playlist> playlists) {
        for (Playlist playlist : playlists) {
            if (playlist.hasTracks()) {
                for (Track2 track : playlist.getTracks()) {
                    track.setOwner(null);
                }
            }
        }

        for (Playlist playlist : playlists) {
            if (playlist.hasTracks()) {
                linkTracks(playlist.getTracks(), playlist.getId());
            }
        }
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public int getItemCount() {
        return items.size();
    }

    public List<RepeatInfo> getItems() {
        return items;
    }

    /**
     * The sum is treated as seconds. For example, entries of 180 and 240 add up to 420, which
     * formats as "07:00".
     */
    public String getFormattedDuration() {
        return DateUtils.formatElapsedTime(getTotalDuration());
    }
}
