/*
 * Checks the grouping and sorting of a playlist page by running PlaylistGrouper on small track
 * lists and comparing a compact text form of its groups. group starts the grouper and waits for
 * its callback, then returns the groups it delivered. describe turns them into "name:titleNumber
 * ..." strings, which makes the expected order and numbering readable inside one assert.
 */
package com.pelmeren.aimp.rc.playlists;

import static org.junit.Assert.assertEquals;

import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.playlists.grouping.PlaylistGroup;
import com.pelmeren.aimp.rc.playlists.grouping.PlaylistGrouper;
import com.pelmeren.aimp.rc.playlists.grouping.TrackRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The grouping and sorting rules of a playlist page. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistGrouperTest {
    /**
     * One playlist shared by the tests in an instance; JUnit creates a new instance for every
     * test, so each test sets its own tracks.
     */
    private final Playlist playlist = new Playlist("p");

    @Test
    public void defaultFolderGroupingJoinsTracksOfOneFolderThatAreApart() {
        playlist.setTracks(Arrays.asList(track("a", "A"), track("b", "B"), track("c", "A")));
        List<PlaylistGroup> groups = group(PlaylistDivision.FOLDER, PlaylistSort.NONE);
        // One group per folder, tracks in playlist order, numbered group after group.
        assertEquals("A:a1 c2;B:b3", describe(groups));
        assertEquals(2, groups.get(0).getCount());
    }

    @Test
    public void groupsAreSortedInsideByTheSortKey() {
        playlist.setTracks(Arrays.asList(track("z", "A"), track("m", "B"), track("b", "A")));
        assertEquals("A:b1 z2;B:m3", describe(group(PlaylistDivision.FOLDER, PlaylistSort.TITLE)));
        // Without a division the single group has an empty name, which is why the text starts with
        // ":".
        assertEquals(":b1 m2 z3", describe(group(PlaylistDivision.NONE, PlaylistSort.TITLE)));
    }

    @Test
    public void noGroupingAndNoSortKeepThePlaylistAsOneUnnamedGroup() {
        playlist.setTracks(Arrays.asList(track("z", "A"), track("m", "B")));
        assertEquals(":z1 m2", describe(group(PlaylistDivision.NONE, PlaylistSort.NONE)));
    }

    /**
     * Every track shares the artist and album, so only the title and folder tell tracks apart for
     * grouping and sorting.
     */
    private Track2 track(String title, String folder) {
        Track2 t = new Track2(title, "artist");
        t.setFolderName(folder);
        t.setAlbum("album");
        return t;
    }

    /**
     * The grouper reports through a callback, so the result goes into a list that await polls
     * until it is non-empty; only the first delivery is returned.
     */
    private List<PlaylistGroup> group(PlaylistDivision division, PlaylistSort sort) {
        final List<List<PlaylistGroup>> result = new ArrayList<>();
        new PlaylistGrouper(playlist.getTracks(), division, sort, new PlaylistGrouper.GroupingCallback() {
            @Override
            public void onGroupsReady(List<PlaylistGroup> groups) {
                result.add(groups);
            }
        }).start();
        Connected.await(() -> !result.isEmpty());
        return result.get(0);
    }

    /** "name:title+number ...;name:..." */
    private String describe(List<PlaylistGroup> groups) {
        StringBuilder b = new StringBuilder();
        for (PlaylistGroup g : groups) {
            b.append(b.length() > 0 ? ";" : "").append(g.getName()).append(":");
            for (TrackRef ref : g.getTracks()) {
                // Each track is resolved against the playlist to get its title; the group holds
                // only a reference and its number.
                b.append(ref.resolveTrack(playlist).getTitle()).append(ref.getNumber()).append(" ");
            }
            // Drops the trailing space after the last track; for a group with no tracks it would
            // drop the colon instead.
            b.setLength(b.length() - 1);
        }
        return b.toString();
    }
}
