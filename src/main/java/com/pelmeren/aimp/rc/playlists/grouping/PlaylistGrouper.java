/*
 * Turns a playlist's tracks into display groups. It sorts track indices by group key and then by
 * sort key, and walks them in that order, starting a new group whenever the group key changes.
 * When neither grouping nor sorting is chosen, the work runs synchronously inside start();
 * otherwise it runs on AsyncTask's thread pool, and the result reaches the callback from
 * onPostExecute on the main thread. cancel() stops a running task and drops the callback, so no
 * result is delivered afterwards.
 */
package com.pelmeren.aimp.rc.playlists.grouping;

import android.os.AsyncTask;

import com.pelmeren.aimp.rc.playlists.PlaylistDivision;
import com.pelmeren.aimp.rc.playlists.PlaylistSort;
import com.pelmeren.aimp.rc.model.Track2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import junit.framework.Assert;

/**
 * Handles sorting and grouping of playlist items.
 */
public class PlaylistGrouper {
    public interface GroupingCallback {
        void onGroupsReady(List<PlaylistGroup> result);
    }

    private List<PlaylistGroup> groups;
    private final PlaylistDivision groupBy;
    private final PlaylistSort sortBy;
    private List<Track2> tracks;
    private GroupingTask task;
    private GroupingCallback callback;
    /**
     * True only between onPreExecute and the end of the task, whether it finished or was
     * cancelled; cancel() checks it, so it skips the task on the synchronous path, where none is
     * created.
     */
    private boolean loading;

    private class GroupingTask extends AsyncTask<Void, Void, Void> {
        protected Void computeGroups(Void... params) {
            groups = buildGroups();
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return computeGroups(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
        }

        protected void finishLoading(Void v) {
            super.onPostExecute(v);
            loading = false;
            // The result is delivered only if cancel() has not cleared the callback in the
            // meantime.
            notifyCallback();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            loading = false;
        }

        @Override
        protected void onPostExecute(Void v) {
            finishLoading(v);
        }
    }

    public PlaylistGrouper(List<Track2> tracks, PlaylistDivision groupBy, PlaylistSort sortBy, GroupingCallback callback) {
        this.tracks = tracks;
        this.groupBy = groupBy;
        this.sortBy = sortBy;
        this.callback = callback;
    }

    /**
     * On the synchronous path the callback fires before start() returns, so the caller must
     * already be ready to receive groups.
     */
    public void start() {
        if (needsAsync()) {
            task = new GroupingTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            groups = buildGroups();
            notifyCallback();
        }
    }

    public void cancel() {
        if (loading) {
            task.cancel(true);
        }
        // Cleared even when no task runs, so any later notifyCallback does nothing.
        callback = null;
    }

    /**
     * With NONE for both grouping and sorting, nothing is sorted and the identity order is cheap
     * enough to build on the calling thread.
     */
    private boolean needsAsync() {
        return groupBy != PlaylistDivision.NONE || sortBy != PlaylistSort.NONE;
    }

    private List<PlaylistGroup> buildGroups() {
        List<Integer> indices = sortIndices(tracks);
        return groupTracks(tracks, indices);
    }

    private PlaylistGroup newGroup(String name, List<PlaylistGroup> groups) {
        PlaylistGroup group = new PlaylistGroup(name);
        groups.add(group);
        return group;
    }

    private List<PlaylistGroup> groupTracks(final List<Track2> tracks,final List<Integer> indices) {
        List<PlaylistGroup> result = new ArrayList<PlaylistGroup>();
        final boolean grouping = groupBy != PlaylistDivision.NONE;
        PlaylistGroup group = null;
        int trackCounter = 0;

        // if no grouping single "no category" is always created
        if (!grouping) {
            // Without grouping, every track lands in this single group with the empty name; its
            // count stays 1, since incrementCount is called only while grouping.
            group = newGroup("", result);
        }

        // sortIndices yields one index per track, so the sizes match; a mismatch fails here with
        // an AssertionFailedError.
        Assert.assertEquals(tracks.size(), indices.size());
        for (int i = 0; i < tracks.size(); i++) {
            int trackIndex = indices.get(i);
            // check if we need to create groups
            if (grouping) {
                Track2 track = tracks.get(trackIndex);
                // Groups form from consecutive equal keys, which is why sortIndices orders by
                // group key first. Keys A, A, B, A left unsorted would give three groups; sorted,
                // they give A with count 3 and B.
                String groupName = groupBy.getGroupKey(track);
                // if a group already exists
                if (group != null) {
                    // in case this track is inside of this group increment count
                    if (group.getName().equals(groupName)) {
                        group.incrementCount();
                    } else {
                        // otherwise create new group
                        group = newGroup(groupName, result);
                    }
                } else {
                    // if we encountered first track just create first group
                    group = newGroup(groupName, result);
                }
            }
            // trackCounter numbers tracks 1, 2, 3 and so on in sorted order across all groups, so
            // numbering carries on from one group into the next; trackIndex keeps the position in
            // the unsorted list.
            group.addTrack(new TrackRef(trackIndex, ++trackCounter));
        }
        return result;
    }

    private List<Integer> sortIndices(final List<Track2> tracks) {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            indices.add(i);
        }
        // Tracks are then shown in playlist order.
        if (!needsAsync()) {
            return indices;
        }
        // Collections.sort is stable, so tracks with equal keys keep their playlist order. Tracks
        // are ordered by group key first, so groupTracks sees each group's tracks side by side.
        Collections.sort(indices, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                if (groupBy != PlaylistDivision.NONE) {
                    int byGroup = groupBy.getGroupKey(tracks.get(a)).compareTo(groupBy.getGroupKey(tracks.get(b)));
                    // With no sort order chosen, tracks with equal group keys compare equal and
                    // keep playlist order; otherwise ties fall through to the sort key.
                    if (byGroup != 0 || sortBy == PlaylistSort.NONE) {
                        return byGroup;
                    }
                }
                return getKey(a).compareTo(getKey(b));
            }

            private String getKey(Integer index) {
                return sortBy.getSortKey(tracks.get(index));
            }
        });

        return indices;
    }

    private void notifyCallback() {
        if (callback != null) {
            callback.onGroupsReady(groups);
        }
    }
}
