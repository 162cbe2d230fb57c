package com.pelmeren.aimp.rc.api;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.model.CoverArt;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.model.PlayerFlags;
import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.model.PlaylistMap;
import com.pelmeren.aimp.rc.model.RepeatInfo;
import com.pelmeren.aimp.rc.model.Track;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.fragments.dialogs.WaitFragment;
import com.pelmeren.aimp.rc.scheduler.ScheduleState;
import com.pelmeren.aimp.rc.scheduler.TimerService;
import com.pelmeren.aimp.rc.util.DownReceiver;
import com.pelmeren.aimp.rc.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Refreshes the stored player state from the remote player in ordered steps, then stores the
 * changed data and broadcasts its events. Static flags keep start from launching a second task
 * while one is running.
 */
public class CheckerTask extends LoaderTask implements DownReceiver.DownListener
{
    private static final String TAG = "c";

    /**
     * Trigger reason for which only the list and player steps run.
     */
    private static final int TYPE_UNKNOWN = 0;

    /**
     * Trigger reason for which list changes are always reported.
     */
    private static final int TYPE_INVOKED_BY_USER = 1;

    /**
     * App context.
     */
    private Context context;

    /**
     * List of playlists, queue elements and timer details.
     */
    private PlaybackState2 playbackState;

    /**
     * Used to dispatch update events after checking.
     */
    private ArrayList<String> changedEvents = new ArrayList<>();

    /**
     * Template intent carrying the trigger reason, copied for every broadcast.
     */
    private Intent intent;

    /**
     * Tells {@link CheckerTask#onTaskFinished(Void)} that all steps ran
     * and their changes can be applied.
     */
    private boolean stepsRan;

    /**
     * Result of the connection check.
     */
    private boolean enabled;

    /**
     * List of steps to execute, each represents status refreshing queries.
     */
    private List<Step> steps;

    /**
     * Lookup built from the latest fetched playlists.
     */
    private PlaylistMap stateful;

    /**
     * Reason passed by the caller, see {@link #TYPE_UNKNOWN} and
     * {@link #TYPE_INVOKED_BY_USER}.
     */
    private int triggerReason;

    /**
     * Whether a wait dialog is shown while checking.
     */
    private boolean showProgress;

    /**
     * Fragment manager used to show the wait dialog.
     */
    private FragmentManager fragmentManager;


    /**
     * Source of the player data.
     */
    private AimpRemoteController dataSource;

    /**
     * Receiver of local broadcasts used for removing UI.
     */
    private DownReceiver downReceiver = new DownReceiver(this);

    /**
     * True while a task is loading data until it finishes or gets cancelled.
     */
    private static volatile boolean active;

    /**
     * Set when a cancel was requested; the finishing broadcast is then skipped.
     */
    private boolean cancelRequested;

    /**
     * True from {@link #onPreExecute} until the task finishes.
     */
    private static boolean running;

    /**
     * Set when a start is requested while a task is loading; the finishing
     * task then launches a new one instead of applying its results.
     */
    private static boolean restartPending;

    /**
     * Forces PlayerEventStep to report an update once.
     */
    private static boolean forceRefresh;



    /**
     * A null fragmentManager turns the wait dialog off. Every broadcast of this task copies this
     * template intent, so receivers can read "trigger_reason" and "is_checker".
     */
    private CheckerTask(FragmentManager fragmentManager, int reason)
    {
        intent = new Intent().putExtra("trigger_reason", reason);
        intent.putExtra("is_checker", true);
        this.triggerReason = reason;
        this.playbackState = AppContext.getPlaylistStore();
        this.dataSource = AppContext.getDataClient();
        this.context = AppContext.getContext();

        this.showProgress = fragmentManager != null;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Launches only when no task is running. While a task is loading, the request becomes a
     * restart when that task finishes. A request made while running but not loading, before
     * loading begins or after it ends, is dropped.
     */
    public static void start(FragmentManager fragmentManager, int triggerReason)
    {
        if (!running || active) {
            if (!running) launch(fragmentManager, triggerReason);
            else if (active) restartPending = true;
        }
    }


    @Override
    public void onDown(Intent intent)
    {
        // Set before cancelling so that finish skips the CHECKER_FINISHED broadcast.
        cancelRequested = true;
        cancel(true); // cancel task by request
    }

    private static void launch(
            FragmentManager fragmentManager, int triggerReason)
    {
        new CheckerTask(fragmentManager, triggerReason).execute();
    }


    /**
     * Populate {@link Step} collection according to trigger reason and
     * run every step. Timer and queue steps are added unless the reason
     * is {@link #TYPE_UNKNOWN}.
     */
    @Override
    protected void loadData()
    {
        // From here on, a start request turns into a pending restart instead of being dropped.
        active = true;

        enabled = dataSource.checkConnection(null);

        // With no connection no step is built and stepsRan stays false, so nothing is applied.
        // reportError also stays silent because enabled is false.
        if (!enabled) {
            failed = true; // prevent LoadingException from displaying
            return;
        }

        // This order is also the dispatch order in applyChanges, so LISTS_CHANGED goes out before
        // the player events.
        steps = new ArrayList<>();
        Collections.addAll(steps,
                new ListStep(), new PlayerEventStep());

        if (this.triggerReason != TYPE_UNKNOWN)
        {
            Collections.addAll(steps,
                   new TimerStep(), new QueueStep());
        }

        // Checked between steps so a cancel stops before the next query. A thrown cancel leaves
        // stepsRan false.
        for (Step step : steps) {
            throwIfCancelled();
            step.execute2();
        }

        setCancelOnDismiss(false);
        // Reached only when every step finished without throwing.
        stepsRan = true;
    }


    /**
     * One group of status queries. A step fetches its data in
     * {@link #execute2()} and, if it marked itself updated, stores the data
     * and yields its events in {@link #collectEvents()}.
     */
    private abstract class Step
    {
        /**
         * Broadcast actions sent by this step when it is updated.
         *
         * @return {@link java.util.List} of action {@link java.lang.String}s.
         */
        protected abstract List<String> getEvents();

        /**
         * Stores the fetched data and sends the step's broadcasts.
         */
        protected abstract void dispatch();

        /**
         * Fetches the step's data and decides whether it is updated.
         */
        public abstract void execute2();

        /**
         * @param updated {@code true} when the fetched data has to be
         * dispatched at the end of the task.
         */
        protected void setUpdated(boolean updated) { this.updated = updated; }

        /**
         * Indicate whether data previously fetched by this step
         * needs to be dispatched.
         *
         * @return <tt>true</tt> if the data has to be dispatched
         * otherwise <tt>false</tt>.
         */
        public boolean isUpdated() { return updated; }

        /**
         * Dispatches the data if updated and returns the events sent.
         *
         * @return the step's events, or an empty list if not updated.
         */
        public final List<String> collectEvents()
        {
            // Only updated steps store their data. TimerStep returns an empty event list, so it
            // adds no event names even when dispatched.
            if (isUpdated()) {
                dispatch();
                return getEvents();
            }
            return new ArrayList<>();
        }

        private boolean updated;
    }


    /**
     * Collects the player's queue. When dispatched, stores it and
     * broadcasts the queue change event.
     */
    private class QueueStep extends Step
    {

        /**
         * Current player queue entries.
         */
        private List<RepeatInfo> queueEntries;

        /** {@inheritDoc}  */
        @Override
        protected List<String> getEvents() { return events; }

        /** {@inheritDoc} */
        @Override
        protected void dispatch()
        {
            playbackState.setQueue(queueEntries);
            Utils.sendLocalBroadcast(
                    new Intent(intent).setAction("com.pelmeren.aimp.rc.events.QUEUE_CHANGED"), context);
        }

        /** {@inheritDoc} */
        @Override
        public void execute2()
        {
            throwIfCancelled();
            queueEntries = dataSource.getQueuedEntries(null);
            // A null queue becomes an empty list, so the stored queue is never null. This step
            // always reports an update.
            if (queueEntries == null) queueEntries = new ArrayList<RepeatInfo>();

            setUpdated(true);
        }

        private final List<String> events = Arrays.asList(
                "com.pelmeren.aimp.rc.events.QUEUE_CHANGED"
        );

    }


    /**
     * Collects the current information over user's timer settings.
     */
    private class TimerStep extends Step
    {
        /**
         * Current timer settings.
         */
        private ScheduleState scheduleState;

        /** {@inheritDoc} */
        @Override
        protected List<String> getEvents() { return events; }

        /** {@inheritDoc} */
        @Override
        protected void dispatch()
        {
            // Null when the plugin lacks timer support; then nothing is stored or applied.
            if (scheduleState != null) {
                playbackState.setTimer(scheduleState);
                TimerService.applyTimer(scheduleState, context);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void execute2()
        {
            // Without support scheduleState stays null, yet the step is still marked updated.
            if (dataSource.getPluginCapabilities(null).isSchedulerAvailable())
                scheduleState = dataSource.getTimer(null);
            setUpdated(true);
        }


        private final List<String> events = Arrays.asList(
        );

    }


    /**
     * Collects the player state and the current track. Reports an update
     * when either of them differs from the stored one or a refresh is forced.
     */
    private class PlayerEventStep extends Step
    {
        /**
         * Current track's full info.
         */
        private Track currentTrack;

        /**
         * Player control panel state.
         */
        private PlayerFlags playerFlags;

        /** {@inheritDoc} */
        @Override
        protected List<String> getEvents() { return events; }

        /** {@inheritDoc} */
        @Override
        protected void dispatch()
        {
            // Stored before broadcasting so receivers read the new flags and track.
            playbackState.setFlags(playerFlags);
            playbackState.setTrack(currentTrack);
            Utils.sendLocalBroadcast(
                    new Intent(intent).setAction("com.pelmeren.aimp.rc.events.OTHERS_CHANGED"), context);
            Utils.sendLocalBroadcast(
                    new Intent(intent).setAction("com.pelmeren.aimp.rc.events.SONG_PAUSED"), context);
            Utils.sendLocalBroadcast(
                    new Intent(intent).setAction("com.pelmeren.aimp.rc.events.SONG_CHANGED"), context);
        }

        /**
         * Get current player and track info.
         */
        @Override
        public void execute2()
        {
            throwIfCancelled();
            playerFlags = dataSource.getPlayerControlPanelState(null);

            throwIfCancelled();
            // Needs the flags' mode, so the flags must be fetched first.
            currentTrack = dataSource.getTrackInfo(playerFlags.getMode(), CoverArt.getDefaultHeight(), CoverArt.getDefaultWidth(), null);

            // With nothing stored yet, equals against null is false, so the first run always
            // reports a change.
            boolean songChanged = !playerFlags.equals(playbackState.getFlags()) ||
                    !currentTrack.equals(playbackState.getCurrentTrack());
            setUpdated(songChanged || forceRefresh);
            // The forced refresh is used up here, even if a later step throws and nothing is
            // dispatched.
            forceRefresh = false;
        }

        /**
         * List of resulting events on current player state.
         */
        private final List<String> events = Arrays.asList(
                "com.pelmeren.aimp.rc.events.SONG_CHANGED",
                "com.pelmeren.aimp.rc.events.SONG_PAUSED",
                "com.pelmeren.aimp.rc.events.OTHERS_CHANGED"
        );

    }


    /**
     * Fetches the playlists and refetches the tracks of loaded playlists
     * whose crc changed. When dispatched, stores the playlists and
     * broadcasts the lists change event.
     */
    private class ListStep extends Step
    {
        /**
         * Collection of parsed playlists.
         */
        private List<Playlist> playlists;

        /**
         * Ids of refetched playlists whose tracks kept title, artist and album.
         */
        private ArrayList<Integer> readdressIds;

        /**
         * Ids of playlists whose tracks were refetched.
         */
        private ArrayList<Integer> changedIds;

        /** {@inheritDoc} */
        @Override
        protected List<String> getEvents() { return events; }

        /** {@inheritDoc} */
        @Override
        protected void dispatch()
        {
            Intent push =  new Intent(intent).setAction("com.pelmeren.aimp.rc.events.LISTS_CHANGED");
            // Taken before setPlaylists so oldSize is the previous count. With 4 stored and 6
            // fetched, oldSize is 4 and newSize is 6.
            putSizeExtras(push);
            push.putIntegerArrayListExtra("readdress_list", readdressIds);
            push.putIntegerArrayListExtra("changed_list", changedIds);
            playbackState.setPlaylists(playlists);
            // Sent at once: the pages' adapters must hear of the new list before the next layout.
            Utils.sendLocalBroadcastSync(push, context);
        }

        /**
         * Puts the stored and the fetched playlist counts.
         */
        private void putSizeExtras(Intent push)
        {
            push.putExtra("oldSize", playbackState.getPlaylists().size());
            push.putExtra("newSize", playlists.size());
        }

        /** {@inheritDoc} */
        @Override
        public void execute2()
        {
            throwIfCancelled();
            boolean listAmountChanged = false;
            int playlistCount = 0;

            playlists = dataSource.getPlaylists(null, Utils.getSongComparator());
            playlistCount = playlists.size();

            // Only a shrinking count is caught here. Added playlists are caught below, because
            // their id has no stored playlist.
            if (playlistCount < playbackState.getPlaylists().size()) {
                listAmountChanged = true;
            }

            // update all playlists
            List<Integer> forMultipleUpdate = new ArrayList<Integer>();
            changedIds = new ArrayList<Integer>();
            readdressIds = new ArrayList<Integer>();

            // Once true, update stays true for the rest of the loop.
            boolean update = listAmountChanged;
            for (int i = 0; i < playlists.size(); i++)
            {
                Playlist newList = playlists.get(i);

                Playlist oldList = playbackState.getPlaylist(newList.getId());
                boolean listChanged = !newList.equals(oldList);

                if (update || listChanged) {
                    update = true;
                }

                // only playlists whose tracks were already loaded
                if (oldList != null && oldList.hasTracks())
                {
                    // crc not equal, update tracks
                    if (oldList.getCrc() != newList.getCrc())
                    {
                        // Only playlists that had tracks loaded and whose crc changed are
                        // refetched. Those with an unchanged crc reuse the stored tracks, and the
                        // rest stay without tracks.
                        throwIfCancelled();
                        List<Track2> updatedTracks = dataSource.loadPlaylistEntries(newList.getId(), null);
                        // same tracks in the same order
                        if (sameTracks(oldList.getTracks(), updatedTracks))
                            readdressIds.add(newList.getId());

                        // changedIds gets every refetched id, readdressIds only those whose title,
                        // artist and album sequence is unchanged. forMultipleUpdate holds
                        // positions in playlists, not ids.
                        newList.setTracks(updatedTracks);
                        forMultipleUpdate.add(i);
                        changedIds.add(newList.getId());
                        update = true;
                    }
                    else newList.setTracks(oldList.getTracks());
                }
            }

            // Set on the template intent, so every later copy carries it: LISTS_CHANGED, the
            // player events and CHECKER_FINISHED. LISTS_PRE_UPDATE is built fresh and does not.
            if (anyPlaylistKeepsOrder(forMultipleUpdate)) {
                intent.putExtra("possible_rds_update", true);
            }

            stateful = new PlaylistMap(playlists);
            boolean listsChanged = false;
            // User-invoked runs and reason -1 always report list changes, even when nothing
            // differs. LISTS_PRE_UPDATE is sent while loading, before the stored playlists are
            // replaced.
            if (update || triggerReason == TYPE_INVOKED_BY_USER || triggerReason == -1) {
                listsChanged = true;
                Intent push = new Intent("com.pelmeren.aimp.rc.LISTS_PRE_UPDATE");
                putSizeExtras(push);
                Utils.sendLocalBroadcast(push, context);
            }
            setUpdated(listsChanged);
        }

        /**
         * Compare if two track collections have the same tracks in the same order.
         *
         * @param left {@link java.util.List} of tracks.
         * @param right Target state to get compared against list passed by {@code left}.
         * @return True when lists contains the same tracks in same order otherwise False.
         */
        private boolean sameTracks(List<Track2> left, List<Track2> right)
        {
            // Different sizes never match, and two empty lists do. The loop stops at the first
            // mismatch.
            if (left.size() != right.size()) return false;
            boolean same = true;
            for (int i = 0; i < left.size() && same; i++)
            {
                same = sameTrackInfo(left.get(i), right.get(i));
            }
            return same;
        }

        /**
         * Compare track candidates by title, artist and album.
         *
         * @param left First candidate.
         * @param right Second candidate.
         * @return True when all three values are equal, otherwise False.
         */
        private boolean sameTrackInfo(Track2 left, Track2 right)
        {
            // TextUtils.equals treats two nulls as equal, so a tag missing on both sides matches.
            return TextUtils.equals(left.getTitle(), right.getTitle()) &&
                   TextUtils.equals(left.getArtist(), right.getArtist()) &&
                   TextUtils.equals(left.getAlbum(),  right.getAlbum());
        }

        /**
         * With an unchanged playlist count and one or two refetched
         * playlists, checks whether any of them kept its track indexes.
         *
         * @param forMultipleUpdate positions of the refetched playlists.
         *
         * @return True if one of them kept its track indexes.
         */
        private boolean anyPlaylistKeepsOrder(List<Integer> forMultipleUpdate)
        {
            // Compares by position across the fetched and stored lists, so the counts must be
            // equal. With 5 playlists on each side and positions [1, 3] refetched, playlists 1 and
            // 3 of each side are compared. Three or more refetched give false.
            if (playlists.size() != playbackState.getPlaylists().size() ||
                    forMultipleUpdate.size() == 0 || forMultipleUpdate.size() > 2) return false;
            for (int i : forMultipleUpdate) {
                // The fetched side already holds the refetched tracks.
                if (sameTrackOrder(playlists.get(i),
                        playbackState.getPlaylists().get(i)))
                    return true;
            }
            return false;
        }

        /**
         * Compare whether both playlists have loaded tracks with the same
         * index at each position.
         *
         * @param left {@link Playlist} playlist state.
         * @param right Target state to get compared against {@code left} object.
         * @return True when both have loaded tracks of the same count and indexes.
         */
        private boolean sameTrackOrder(Playlist left, Playlist right)
        {
            // Unloaded tracks on either side count as a different order.
            if (!left.hasTracks() || !right.hasTracks()) return false;
            if (left.getTracks().size() != right.getTracks().size()) return false;
            for (int i = 0; i < left.getTracks().size(); i++)
            {
                Track2 l = left.getTracks().get(i);
                Track2 r = right.getTracks().get(i);
                if (l.getIndex() != r.getIndex())
                    return false;
            }
            return true;
        }

        private final List<String> events = Arrays.asList(
                "com.pelmeren.aimp.rc.events.LISTS_CHANGED"
        );
    }


    @Override
    protected void onCancelled()
    {
        // A cancel drops any pending restart. A cancel that did not come through onDown still
        // sends CHECKER_FINISHED.
        try {
            downReceiver.unregister(context);
            finish(cancelRequested);
        } finally {
            active = false;
            restartPending = false;
        }
    }

    private void finish(boolean cancelled)
    {
        // Cleared before the cancelled check so a later start can launch even after a cancel.
        running = false;
        if (cancelled) return;
        if (isCheckerRunning()) getOwner().dismiss();

        // changedEvents is empty when the steps did not run or no step was updated.
        Intent finished = new Intent(intent);
        finished.setAction("com.pelmeren.aimp.rc.CHECKER_FINISHED");
        finished.putExtra("update_failed", failed);
        finished.putStringArrayListExtra("update_events", changedEvents);

        Utils.sendLocalBroadcast(finished, context);
    }






    private boolean isCheckerRunning()
    {
        return getOwner() != null && getOwner().isShowing();
    }

    private void applyChanges()
    {
        for (Step step : steps)
        {
            List<String> events = step.collectEvents();
            changedEvents.addAll(events);
        }
        playbackState.setReady(false);
    }

    @Override
    protected void reportError(LoadingException le)
    {
        // IOException causes, and errors after a failed connection check, are not reported.
        boolean failedAttempt = le.getCause() instanceof IOException;
        if (enabled && !failedAttempt) {
            super.reportError(le);
        }
    }























    @Override
    protected void onPostExecute(Void result)
    {
        onTaskFinished(result);
    }

    protected void onTaskFinished(Void result)
    {
        try {
            downReceiver.unregister(context);
            // This run is superseded: a new task starts with the same manager and reason, and this
            // run's results are neither applied nor broadcast.
            if (restartPending) {
                restartPending = false;
                launch(fragmentManager, triggerReason);
                return;
            }

            if (stepsRan) applyChanges();
            boolean showing = isCheckerRunning();
            finish(false);

            // The toast appears only when the wait dialog was showing; finish dismisses it.
            if (!showing) return;

            if (failed) Toast.makeText(context,
                    R.string.checker_not_updated, Toast.LENGTH_SHORT).show();
            else Toast.makeText(context,
                    R.string.checker_refreshed, Toast.LENGTH_SHORT).show();
        } finally {
            // Cleared even when a restart was launched; the new task sets it again when it starts
            // loading.
            active = false;
        }
    }


    @Override
    protected void onPreExecute()
    {
        // From here on start launches no other task.
        running = true;
        downReceiver.register(context);

        if (showProgress) {
            WaitFragment fragment = new WaitFragment();
            fragment.setMessage(context.getString(R.string.checker_refreshing));
            bindTo(fragment);

            try {
                fragment.show(fragmentManager, null);
                setOwner(fragment);
            } catch (IllegalStateException e){
                Utils.logException(e);
            }
        }

        Utils.sendLocalBroadcast(
                new Intent(intent).setAction("com.pelmeren.aimp.rc.CHECKER_STARTED"), context);
    }


    /**
     * The next PlayerEventStep reports an update even when nothing changed.
     */
    public static void setForceRefresh(boolean forceRefresh) {
        CheckerTask.forceRefresh = forceRefresh;
    }
}
