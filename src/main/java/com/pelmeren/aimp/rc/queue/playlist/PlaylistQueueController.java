/*
 * Runs a queue-editing mode on top of the playlists pager. showToolbar has to run first, because
 * startQueue, finishQueue and updateTitle all use the toolbar it creates. startQueue registers the
 * event receiver, shows the toolbar and follows page changes. It also sets the visible page's
 * adapter to Queue mode with this controller as click listener. There, a tap enqueues a track and
 * a long press removes a linked entry. finishQueue undoes all of this: it reloads nearby pages,
 * hides the toolbar, broadcasts QUEUE_CHANGED, clears the active flag and unregisters the
 * receiver.
 */
package com.pelmeren.aimp.rc.queue.playlist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.ui.ToolbarVisibility;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.playlists.PlaylistItemsFragment;
import com.pelmeren.aimp.rc.playlists.PlaylistsFragment;
import com.pelmeren.aimp.rc.playlists.grouping.PlaylistsAdapter;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;
import com.pelmeren.aimp.rc.util.Utils;

public class PlaylistQueueController
        implements ViewPager.OnPageChangeListener, PlayerEventReceiver.QueueListener, PlaylistsAdapter.ItemClickListener {
    private PlaylistsFragment fragment;

    /**
     * The page currently in Queue mode. Queue callbacks turn its RecyclerView off and on.
     */
    PlaylistItemsFragment currentPlaylist;
    private Toolbar toolbar;
    private boolean active;
    private AimpRemoteController remote = AppContext.getDataClient();
    private PlaybackState2 playback = AppContext.getPlaylistStore();
    private PlayerEventReceiver queueSync;

    Context context = AppContext.getContext();

    /**
     * The receiver is registered by startQueue and unregistered by finishQueue, once per session.
     */
    public PlaylistQueueController(PlaylistsFragment fragment2) {
        fragment = fragment2;

        queueSync = new PlayerEventReceiver(this);
    }

    @Override
    public void onItemClick(Track2 track2, View view, int position) {
        addToQueue(track2.getIndex(), position, track2);
    }

    /**
     * Only tracks that have an owner, meaning a linked queue entry, can be removed. Long presses
     * on other tracks do nothing.
     */
    @Override
    public void onItemLongClick(Track2 track2, View view, int position) {
        if (track2.hasOwner()) {
            removeFromQueue(track2, position);
        }
    }

    /**
     * The page being left is reloaded through switchToPlaylist before the newly selected page is
     * set to Queue mode.
     */
    @Override
    public void onPageSelected(int position) {
        if (currentPlaylist != null) {
            refreshPlaylist(currentPlaylist);
        }

        currentPlaylist = fragment.getCurrentPlaylist();
        setupPlaylist(currentPlaylist);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * This method only starts the mode. It is ended by the toolbar's navigation button or by
     * stopQueue.
     */
    public void toggleQueue() {
        if (!isActive()) {
            startQueue();
        }
    }

    public void showToolbar() {
        createToolbar();
    }

    public static void showRepeatHint(Context context) {
        Toast.makeText(context, R.string.queue_repeat_hint, Toast.LENGTH_SHORT).show();
    }

    public void stopQueue() {
        finishQueue();
    }

    public boolean isActive() {
        return active;
    }

    public void attachPlaylist(PlaylistItemsFragment currentPlaylist) {
        setupPlaylist(currentPlaylist);
    }

    public void setupPlaylist(PlaylistItemsFragment currentPlaylist) {
        final PlaylistsAdapter adapter = currentPlaylist.getAdapter();
        adapter.setMode(PlaylistsAdapter.PlaylistMode.Queue);
        adapter.setClickListener(this);
    }

    public void refreshPlaylist(PlaylistItemsFragment currentPlaylist) {
        currentPlaylist.switchToPlaylist();
    }

    @Override
    public void onQueueChanged(Intent intent) {
        if (isActive()) {
            updateTitle();
        }
    }

    private void finishQueue() {
        // The page listener is removed first, so reloading the pages below cannot trigger
        // onPageSelected again.
        fragment.getViewPager().removeOnPageChangeListener(this);

        // Reloads only the pages the fragment reports as nearby. Other pages are left as they are.
        for (int i = 0; i < fragment.getViewPager().getAdapter().getCount(); i++) {
            if (fragment.isPageNearby(i)) {
                PlaylistItemsFragment pageFragment = fragment.getPlaylistAt(i);
                refreshPlaylist(pageFragment);
            }
        }

        if (!playback.isUnavailable()) {
            int trackIndex = playback.getTrackIndex();

            if (fragment.isPageNearby(trackIndex)) {
                PlaylistItemsFragment pageFragment = fragment.getPlaylistAt(trackIndex);
                pageFragment.refreshIfNeeded();
            }
        }

        // The hint shows only when repeat is on (isPaused() holds the repeat flag) and the queue
        // still has entries.
        if (playback.isPaused() && playback.getQueue().getItemCount() != 0) {
            showRepeatHint(context);
        }

        new ToolbarVisibility(toolbar).setVisibility(View.GONE);
        Utils.sendLocalBroadcast(new Intent("com.pelmeren.aimp.rc.events.QUEUE_CHANGED"), context);
        // Clearing the flag here makes late callback results stop turning the list back on,
        // because QueueTaskCallback checks active.
        active = false;
        queueSync.unregister(fragment.getContext());
    }

    private void startQueue() {
        // The receiver is registered before anything else, so queue events arriving from now on
        // update the title.
        queueSync.register(fragment.getContext());
        active = true;
        updateTitle();
        new ToolbarVisibility(toolbar).setVisibility(View.VISIBLE);
        fragment.getViewPager().addOnPageChangeListener(this);
        currentPlaylist = fragment.getCurrentPlaylist();
        // setupPlaylist runs through the fragment's postAction rather than being called directly
        // here.
        currentPlaylist.postAction(new PlaylistItemsFragment.PendingAction() {
            @Override
            public void run() {
                setupPlaylist(currentPlaylist);
            }
        });
    }

    private void createToolbar() {
        ((ViewStub) Utils.findActivityView(fragment.getActivity(), R.id.toolbar_queue_stub)).inflate();
        toolbar = Utils.findActivityView(fragment.getActivity(), R.id.toolbar_queue);
        toolbar.inflateMenu(R.menu.action_mode_playlists);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() != R.id.action_queue_info) {
                    return false;
                }

                showInfoDialog();
                return true;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishQueue();
            }
        });
        // The navigation button ends the mode, as its click listener above shows.
        toolbar.setNavigationIcon(R.drawable.ic_drawer_disconnect);
    }

    private void addToQueue(int trackIndex, int index, Track2 track2) {
        // Both the add and remove requests turn off the current page's list in onStart.
        // QueueTaskCallback turns it back on once the result arrives.
        remote.enqueueTrack(trackIndex, new QueueTaskCallback(context) {
            @Override
            public void onStart() {
                currentPlaylist.getRecyclerView().setEnabled(false);
                setMessagePrefix(PlaylistQueueController.this.context.getString(R.string.queue_prefix_not_added));
                super.onStart();
            }
        });
    }

    private void removeFromQueue(Track2 track2, int index) {
        remote.removeTrackFromPlayQueue(track2.getIndex(), new QueueTaskCallback(context) {
            @Override
            public void onStart() {
                currentPlaylist.getRecyclerView().setEnabled(false);
                setMessagePrefix(PlaylistQueueController.this.context.getString(R.string.queue_prefix_added));
                super.onStart();
            }
        });
    }

    private void showInfoDialog() {
        new QueueHintDialog().show(fragment.getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Builds the title from the size and the formatted duration. For example, 3 entries of 420
     * seconds in total give the queue_size text, then "3 (07:00).".
     */
    private void updateTitle() {
        int queueSize = playback.getQueue().getItemCount();

        if (queueSize == 0) {
            toolbar.setTitle(R.string.queue_title);
        } else {
            final String title
                    = String.format("%s %s (%s).", context.getString(R.string.queue_size), queueSize,
                    playback.getQueue().getFormattedDuration());
            toolbar.setTitle(title);
        }
    }

    /**
     * Re-enables the playlist list once a queue request has finished.
     */
    class QueueTaskCallback extends LifecycleTask {
        /**
         * Passes no progress view, so these requests rely on turning off the list instead.
         */
        public QueueTaskCallback(Context context2) {
            super(context2, null);
        }

        @Override
        public void onResult(Object result) {
            onTaskDone((Void)result);
        }

        public void onTaskDone(Void result) {
            // While the mode is off, the list is left as finishQueue set it.
            if (active) {
                currentPlaylist.getRecyclerView().setEnabled(true);
            }

            super.onResult(result);
        }
    }

    public static final class QueueHintDialog extends BaseDialogFragment2 {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setMessage(R.string.queue_hint)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
