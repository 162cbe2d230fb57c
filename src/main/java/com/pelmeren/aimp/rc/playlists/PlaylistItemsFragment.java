/*
 * Shows one player playlist as a grouped, expandable list of tracks, and lets the user play,
 * queue, favourite, download, delete or inspect a track from it. load() hands the playlist's
 * tracks to a PlaylistGrouper. Its callback builds a PlaylistsAdapter on a fresh
 * RecyclerViewExpandableItemManager, and applyAdapter() installs it, restores expanded groups and
 * scroll position, then drains pending actions. Work that needs the list, such as scrolls,
 * highlights and redraws after player, queue, song or preference events, goes through postAction,
 * which queues it while the view is gone, a load is running or the playlist has no tracks. A
 * generation counter drops grouping results from superseded loads, and the playlist is looked up
 * by listIndex in the shared player state.
 */
package com.pelmeren.aimp.rc.playlists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.EventBus;
import com.pelmeren.aimp.rc.LyricsActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.UpdateService;
import com.pelmeren.aimp.rc.api.CallableTask;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.billing.CallbackHolder;
import com.pelmeren.aimp.rc.binding.AbstractPlaylistBinding;
import com.pelmeren.aimp.rc.favorites.FavoritesDatabase;
import com.pelmeren.aimp.rc.fragments.PlayerFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.TrackInfoDialog;
import com.pelmeren.aimp.rc.playlists.grouping.PlaylistGroup;
import com.pelmeren.aimp.rc.playlists.grouping.PlaylistGrouper;
import com.pelmeren.aimp.rc.playlists.grouping.PlaylistsAdapter;
import com.pelmeren.aimp.rc.queue.playlist.PlaylistQueueController;
import com.pelmeren.aimp.rc.receivers.LocalReceiver;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;
import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.model.Track;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.model.range.Interval;
import com.pelmeren.aimp.rc.tracks.DeleteTrackDialog;
import com.pelmeren.aimp.rc.tracks.TrackDownloadDialog;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.views.PlaylistAdvancedRecyclerView;
import com.pluscubed.recyclerfastscroll.RecyclerFastScroller;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment for single playlist contents.
 */
public class PlaylistItemsFragment extends BaseFragment
        implements PlaylistsAdapter.ItemClickListener,
        PlayerEventReceiver.ListsListener,
        PlayerEventReceiver.QueueListener,
        PlaylistsAdapter.HeaderLongClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        PlayerEventReceiver.SongChangedListener {

    private static final String TAG = "f";
    /**
     * Bundle key for the expandable manager's saved state; written in onSaveInstanceState and read
     * back in onViewStateRestored to seed the next manager.
     */
    private static final String EXPANDABLE_MANAGER_TAG = "RecyclerViewExpandableItemManager";
    /**
     * Bundle key for listIndex; onCreate prefers the saved value over the "list_num" argument, so
     * a page keeps an index changed through setListIndex.
     */
    private static final String LIST_INDEX_TAG = "list_index";

    /**
     * Bumped by each load that reaches grouping; onGroupsReady compares its captured generation
     * with it, so with loads 3 and 4 in flight only the groups of load 4 are applied.
     */
    private int loadCounter;
    private PlaylistsAdapter adapter;
    private PlaylistAdvancedRecyclerView recyclerView;
    /**
     * True from the start of grouping until onGroupsReady of the current generation, or until
     * onDestroyView; while true, postAction queues instead of running.
     */
    private boolean loading;
    /**
     * The un-press runnable of the latest highlight, kept so cancelHighlight can remove it from
     * the recycler view's message queue.
     */
    private Runnable highlightReset;
    private PlaylistHost host;
    private PlaylistGrouper loader;
    private AbstractPlaylistBinding binding;
    private RecyclerViewExpandableItemManager expandableManager;
    /**
     * Set by onLibraryChanged; it makes the next onGroupsReady collect expanded group names and
     * applyAdapter re-expand the matching groups, after which it is cleared.
     */
    private boolean restoreSelection;
    /**
     * Position of the playlist in playerState.getPlaylists(); loadPlaylist reads the playlist at
     * this index.
     */
    private int listIndex;
    private int playlistId;
    private Playlist playlist;
    /**
     * Actions queued by postAction; runPendingActions runs them in insertion order once an adapter
     * is applied.
     */
    private List<PendingAction> pendingActions = new ArrayList<>();
    /**
     * Saved scroll position as a fraction of the scroll range, -1 meaning none; set by load when
     * the current track isn't on screen and consumed once in applyAdapter.
     */
    private float scrollFraction = -1;
    /**
     * Track index to bring into view after the next adapter is applied, -1 (NO_POSITION) meaning
     * none; applyAdapter uses it in preference to scrollFraction.
     */
    private int pendingScrollPosition = -1;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it spans the fragment's lifetime
     * rather than the view's and can fire while no view exists.
     */
    private LocalReceiver playlistLoadedReceiver = new LocalReceiver("playlist_loaded") {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistItemsFragment.this.onPlaylistLoaded(intent);
        }
    };
    private RecyclerFastScroller fastScroller;

    /**
     * A null track is ignored. Tapping the track that is playing in this playlist opens the player
     * through the host; any other track is sent to the player with client.play.
     */
    @Override
    public void onItemClick(final Track2 track, View view, int position) {
        if (track == null) {
            return;
        }
        final int trackId = track.getIndex();
        if (isPlayingPlaylist() && trackId == playerState.getCurrentTrackId()) {
            host.openPlayer();
        } else {
            UpdateService.acquire();
            client.play(trackId, new LifecycleTask<Interval>(getActivity(), getProgressView()) {

                @Override
                public void onStart() {
                    super.onStart();
                    // The adapter marks the track as the queue position as soon as the request
                    // starts; showError resets it to -1.
                    getAdapter().setQueuePosition(trackId);
                }

                @Override
                public void showError(Exception e) {
                    super.showError(e);
                    // Posted rather than run directly, so the reset waits in pendingActions while
                    // a load is running or the view is gone.
                    postAction(new PendingAction() {
                        @Override
                        public void run() {
                            getAdapter().setQueuePosition(-1);
                        }
                    });

                }
            });
        }
    }

    /**
     * Long-press shows a popup anchored at the bottom end of the row; every selection is reported
     * as consumed after handleTrackAction has run.
     */
    @Override
    public void onItemLongClick(final Track2 track, View view, final int position) {
        // Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(getContext(), view, Gravity.BOTTOM | Gravity.END);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleTrackAction(item, track, position);
                return true;
            }
        });
        // The menu is filled before show(), but the favourites items may still change afterwards
        // because buildFavoritesMenu settles them when its database lookup completes.
        buildTrackMenu(popup.getMenu(), position, track);
        popup.show();
    }

    /**
     * The popup carries only the group context menu, whose items are resolved by handleExpandMenu.
     */
    @Override
    public void onHeaderLongClick(final PlaylistGroup group, View view, final int position) {
        // Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(getContext(), view, Gravity.BOTTOM | Gravity.END);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleExpandMenu(item);
            }
        });
        getActivity().getMenuInflater().inflate(R.menu.fragment_context_playlists_group, popup.getMenu());
        popup.show();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // findListener's result is cast to PlaylistHost, so a host that doesn't implement it fails
        // here with a ClassCastException; onItemClick relies on host being set.
        host = (PlaylistHost) findListener(context);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The saved Parcelable, if any, becomes the initial state of the new expandable manager,
        // and load() runs before super.onViewStateRestored.
        load(null, savedInstanceState != null ?
                savedInstanceState.getParcelable(EXPANDABLE_MANAGER_TAG) : null);
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Requires the "list_num" argument, then picks listIndex and reads the playlist, so
        // playlist is non-null before any view callback; load, postAction and runPendingActions
        // dereference it.
        super.onCreate(savedInstanceState);
        Utils.requireKeys(getArguments(), "list_num");
        playlistLoadedReceiver.register(getContext());
        // A saved value of -1 counts as absent, and the argument is used instead.
        if (savedInstanceState != null && savedInstanceState.getInt(LIST_INDEX_TAG, -1) != -1) {
            listIndex = savedInstanceState.getInt(LIST_INDEX_TAG);
        } else {
            listIndex = getArguments().getInt("list_num");
        }
        loadPlaylist();
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The expansion state is saved only once a list has been built, because expandableManager
        // stays null until the first onGroupsReady.
        super.onSaveInstanceState(outState);
        outState.putInt(LIST_INDEX_TAG, listIndex);
        if (expandableManager != null) {
            outState.putParcelable(EXPANDABLE_MANAGER_TAG, expandableManager.getSavedState());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The event bus and preference subscriptions made here are undone in onDestroyView, tying
        // them to the view's lifetime.
        EventBus.getBus().register(this);
        Utils.getPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        binding = (AbstractPlaylistBinding) DataBindingUtil.bind(view);
        binding.playlistEmptyAddTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty-state button asks the parent PlaylistsFragment to upload a track.
                getPlaylistsFragment().uploadTrack(getFragmentManager(), null);
            }
        });
        binding.failedRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry requests the playlist again; the outcome arrives as a "playlist_loaded"
                // broadcast handled by onPlaylistLoaded.
                AppContext.getActivity().getUpdateService().loadPlaylist(getPlaylistId());
            }
        });
        fastScroller = binding.fastScroller;
        recyclerView = binding.playlistList;
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        recyclerView.bindViews(view);
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending un-press and any grouping in flight, and detaches the adapter from
        // the settings; loading is cleared only when an adapter existed.
        cancelHighlight();
        if (loader != null) {
            loader.cancel();
        }
        PlaylistsAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.unregisterListener();
            loading = false;
        }
        Utils.getPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here to pair with the registration in onCreate.
        playlistLoadedReceiver.unregister(getContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Expand and collapse all are handled here as well, but their result is ignored and super
        // decides the returned value.
        handleExpandMenu(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only for the expand-all and collapse-all items, and false for everything while
     * no list has been built yet.
     */
    protected boolean handleExpandMenu(MenuItem item) {
        if (expandableManager == null) {
            return false;
        }
        if (item.getItemId() == R.id.menu_expand_all) {
            expandableManager.expandAll();
            return true;
        } else if (item.getItemId() == R.id.menu_collapse_all) {
            expandableManager.collapseAll();
            return true;
        }
        return false;
    }

    @Override
    public void onListsChanged(Intent intent) {
        // Ignored when the view is gone or the player no longer has this playlist id. Otherwise
        // the playlist is re-read at listIndex and the list rebuilt, either always or, when the
        // broadcast carries "changed_list", only if that list holds this playlist's id.
        if (!isAttached()) {
            return;
        }
        if (!playerState.hasPlaylist(playlistId)) {
            return;
        }
        loadPlaylist();
        if (intent.hasExtra("changed_list")) {
            ArrayList<Integer> changedIds = intent.getIntegerArrayListExtra("changed_list");
            if (changedIds.contains(getPlaylistId())) {
                load(intent, null);
            }
        } else {
            load(intent, null);
        }
    }

    @Override
    public void onQueueChanged(Intent intent) {
        // Broadcasts flagged "is_checker" are skipped; the others redraw the rows once the list is
        // ready.
        if (!intent.getBooleanExtra("is_checker", false)) {
            postAction(new PendingAction() {
                @Override
                public void run() {
                    getAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Font size and single-line settings change the row layout, so the adapter is set again to
        // recreate the views; the track number setting only needs a redraw.
        if (key.equals(getString(R.string.key_playlists_decrease_font)) ||
                key.equals(getString(R.string.key_playlists_single_line))) {
            rebindAdapter();
        }
        if (key.equals(getString(R.string.key_playlists_track_nums))) {
            postAction(new PendingAction() {
                @Override
                public void run() {
                    getAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onSongChanged(Intent intent) {
        // Redraws the rows once the list is ready so they reflect the new song.
        postAction(new PendingAction() {
            @Override
            public void run() {
                PlaylistsAdapter adapter = getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public String toString() {
        return PlaylistItemsFragment.class.getSimpleName() + " [Index: " + listIndex + ", ID: " + playlistId + "]";
    }

    protected void onPlaylistLoaded(Intent intent) {
        // A missing id reads as 0. The local named success holds only whether the id matches; the
        // "playlist_success" extra then chooses between reloading and showing the failed state.
        boolean success = intent.getIntExtra("playlist_id", 0) == getPlaylistId();
        if (success) {
            if (intent.getBooleanExtra("playlist_success", false)) {
                reload();
            } else {
                showLoadFailed();
            }
        }
    }

    private void showLoadFailed() {
        recyclerView.setFailed(true);
    }

    @Subscribe
    public void onVersionEvent(CallbackHolder holder) {
        // reassess menus
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The list position is passed as the "list_num" argument, which onCreate requires.
     */
    public static PlaylistItemsFragment newInstance(int listNum) {
        PlaylistItemsFragment fragment = new PlaylistItemsFragment();
        Bundle args = new Bundle();
        args.putInt("list_num", listNum);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Routes row clicks and header long-clicks to this fragment; applyAdapter calls it unless the
     * parent is editing the queue, where the queue editor attaches the playlist instead.
     */
    public void registerListeners() {
        getAdapter().setClickListener(this);
        getAdapter().setHeaderLongClickListener(this);
    }

    /**
     * Null until applyAdapter first runs; load, canRefresh, postAction and the song-changed action
     * test for that.
     */
    public
    @NonNull
    PlaylistsAdapter getAdapter() {
        return adapter;
    }

    /**
     * Returns whatever the recycler view holds, which after applyAdapter is the expandable wrapper
     * rather than the PlaylistsAdapter.
     */
    public RecyclerView.Adapter<?> getRecyclerAdapter() {
        return getRecyclerView().getAdapter();
    }

    /**
     * Puts the adapter back into playlist mode and routes clicks to this fragment again.
     */
    public void switchToPlaylist() {
        getAdapter().setMode(PlaylistsAdapter.PlaylistMode.Playlist);
        registerListeners();
    }

    /**
     * Every division event triggers a full regrouping.
     */
    public void onPlaylistEvent(PlaylistDivision division) {
        reload();
    }

    public void onLibraryChanged(PlaylistSort sortMode) {
        // Only groups already shown can be restored.
        restoreSelection = getAdapter() != null;
        reload();
    }

    public void postAction(PendingAction action) {
        // Runs now only when attached, not loading, the playlist has tracks and this page has its
        // adapter (the playlist may have been loaded by another page); otherwise the action waits
        // for runPendingActions.
        if (isAttached() && !loading && playlist.hasTracks() && getAdapter() != null) {
            action.run();
        } else {
            pendingActions.add(action);
        }
    }

    /**
     * Runs only when no load is running and the playlist has tracks. The queue is copied and
     * cleared first, so an action that queues another during the run adds to the fresh list, not
     * the one being iterated.
     */
    public void runPendingActions() {
        if (!loading && playlist.hasTracks()) {
            List<PendingAction> actions = new ArrayList<>(pendingActions);
            pendingActions.clear();
            for (PendingAction pendingAction : actions) {
                pendingAction.run();
            }
        }
    }

    public void refreshIfNeeded() {
        // Scrolls to the current track only when the list is ready and this playlist is the one
        // playing.
        if (canRefresh() && isPlayingPlaylist()) {
            scrollToPosition(playerState.getCurrentTrackId());
        }
    }

    public void highlightItem(final int position) {
        postAction(new PendingAction() {
            @Override
            public void run() {
                // A negative id means the track isn't in any group, and then nothing is scrolled
                // or highlighted.
                final long h = getAdapter().getItemIdForTrack(position);
                if (h >= 0) {
                    queueScroll(position);
                    cancelHighlight();
                    // Posted to run after the current message, giving the queued scroll a chance
                    // to lay the rows out before the view holder is looked up.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            int flatPosition = expandableManager.getFlatPosition(h);
                            final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(
                                    flatPosition);
                            // The row may not be laid out yet when this runs; then it isn't highlighted.
                            if (holder == null) {
                                return;
                            }
                            holder.itemView.setPressed(true);
                            highlightReset = new Runnable() {
                                @Override
                                public void run() {
                                    holder.itemView.setPressed(false);
                                }
                            };
                            // The row stays pressed for 1000 ms before highlightReset releases it.
                            recyclerView.postDelayed(highlightReset, 1000);
                        }
                    });
                }
            }
        });
    }

    public void scrollToPosition(final int position) {
        postAction(new PendingAction() {
            @Override
            public void run() {
                // Looks up the track's packed id, expands its group and scrolls only when the row
                // lies outside the visible range, placing it getScrollOffset pixels below the top;
                // with rows 10 to 25 visible, a row at flat position 40 is scrolled to and one at
                // 18 isn't.
                long itemId = getAdapter().getItemIdForTrack(position);
                if (itemId == RecyclerView.NO_POSITION) {
                    return;
                }
                int groupId = RecyclerViewExpandableItemManager.getPackedPositionGroup(itemId);
                // The group is expanded before the flat position is read, because a child of a
                // collapsed group has no row in the list.
                expandableManager.expandGroup(groupId);
                int flatPosition = expandableManager.getFlatPosition(itemId);
                int first = getLayoutManager().findFirstVisibleItemPosition();
                int last = getLayoutManager().findLastVisibleItemPosition();
                if (itemId >= 0 && !Utils.isInRangeInclusive(flatPosition, first, last)) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).
                            scrollToPositionWithOffset(flatPosition, getScrollOffset());
                }
            }
        });
    }

    public void setListIndex(int listIndex) {
        // Only the field changes; the playlist isn't re-read until loadPlaylist runs from onCreate
        // or onListsChanged.
        this.listIndex = listIndex;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public int getListIndex() {
        return listIndex;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public
    @Nullable
    PlaylistsFragment getPlaylistsFragment() {
        // The parent supplies the group and sort modes for grouping and tells applyAdapter whether
        // the queue is being edited.
        return (PlaylistsFragment) getParentFragment();
    }

    public void queueScroll(final int position) {
        // When the list is ready, both this action and the scroll it posts run at once; otherwise
        // this one waits in pendingActions and posts the scroll when drained.
        postAction(new PendingAction() {
            @Override
            public void run() {
                scrollToPosition(position);
            }
        });
    }

    public void reload() {
        // Full regrouping with no broadcast intent and no saved expansion state.
        load(null, null);
    }

    public void load(@Nullable Intent intent, final Parcelable instanceState) {
        // playlist is not loaded
        if (!playlist.hasTracks()) {
            return;
        }
        if (intent != null) {
            // When an adapter is already set and the broadcast's "readdress_list" holds this
            // playlist's id, only the adapter's playlist is swapped and no regrouping happens.
            if (recyclerView.getAdapter() != null) {
                ArrayList<Integer> readdressList = intent.getIntegerArrayListExtra("readdress_list");
                if (readdressList != null && readdressList.contains(getPlaylistId())) {
                    getAdapter().setPlaylist(getPlaylist());
                    return;
                }
            }
        }
        // On the first build the scroll target is the current track if this playlist is playing.
        // On a rebuild the current track is kept in view if it's on screen, otherwise the relative
        // scroll is kept: offset 300 of range 1200 stores 0.25. A range of 0 with offset 0 gives
        // NaN, which fails applyAdapter's >= 0 test, so no scroll is restored.
        if (getAdapter() == null) {
            if (isPlayingPlaylist()) {
                pendingScrollPosition = playerState.getCurrentTrackId();
            } else {
                pendingScrollPosition = RecyclerView.NO_POSITION;
            }
        } else {
            if (isCurrentTrackVisible()) {
                pendingScrollPosition = playerState.getCurrentTrackId();
            } else {
                scrollFraction = (float) getRecyclerView().computeVerticalScrollOffset() /
                        getRecyclerView().computeVerticalScrollRange();
            }
        }
        loadCounter++;
        loading = true;
        getRecyclerView().setFailed(false);
        // Captured so the callback can tell whether a newer load started meanwhile.
        final int generation = loadCounter;
        loader = new PlaylistGrouper(getPlaylist().getTracks(), getPlaylistsFragment().getGroupMode(), getPlaylistsFragment().getSortMode(),
                new PlaylistGrouper.GroupingCallback() {
                    @Override
                    public void onGroupsReady(List<PlaylistGroup> groups) {
                        // A stale result, or one arriving without an activity, is dropped and
                        // loading is left as it is.
                        if (generation != loadCounter || getActivity() == null) {
                            return;
                        }
                        loading = false;
                        // With an activity but no view, loading is cleared and no adapter is
                        // built.
                        if (isAttached()) {
                            // Names of groups expanded under the old manager, collected before the
                            // manager is replaced so they can be matched after regrouping.
                            Set<String> visibleGroups = null;
                            if (restoreSelection) {
                                visibleGroups = new HashSet<>();
                                for (int i = 0; i < expandableManager.getGroupCount(); i++) {
                                    if (expandableManager.isGroupExpanded(i)) {
                                        visibleGroups.add(getAdapter().getGroups().get(i).getName());
                                    }
                                }
                            }
                            // instanceState is non-null only on the onViewStateRestored path,
                            // where it restores the saved expansion.
                            expandableManager = new RecyclerViewExpandableItemManager(instanceState);
                            // Groups start collapsed while restoring by name, expanded otherwise.
                            expandableManager.setDefaultGroupsExpandedState(!restoreSelection);
                            applyAdapter(new PlaylistsAdapter(getActivity().getBaseContext(),
                                            PlaylistItemsFragment.this, getPlaylistsFragment().getGroupMode(),  expandableManager, playerState, groups),
                                    visibleGroups);
                        }
                    }
                });
        loader.start();
    }

    public boolean canRefresh() {
        // True once an adapter exists, the view is present and no grouping is in flight.
        return isAttached() && getAdapter() != null && !loading;
    }

    public PlaylistAdvancedRecyclerView getRecyclerView() {
        return recyclerView;
    }

    private void cancelHighlight() {
        if (highlightReset != null) {
            recyclerView.removeCallbacks(highlightReset);
        }
    }

    private void loadPlaylist() {
        // Reads the playlist at listIndex from the shared player state and caches its id for the
        // comparisons in other methods.
        playlist = playerState.getPlaylists().get(listIndex);
        playlistId = playlist.getId();
    }

    private void rebindAdapter() {
        getRecyclerView().setFailed(false);
        // Setting the current adapter again makes RecyclerView discard and recreate its views, so
        // changed row layout settings take effect.
        getRecyclerView().setAdapter(getRecyclerAdapter());
    }

    private boolean isCurrentTrackVisible() {
        // False unless this playlist is playing. Otherwise it walks the visible positions, asks
        // the adapter for the track at each and stops at the first one whose index is the current
        // track id.
        if (!isPlayingPlaylist()) {
            return false;
        }
        LinearLayoutManager manager = getLayoutManager();
        int firstVisible = manager.findFirstVisibleItemPosition();
        int lastVisible = manager.findLastVisibleItemPosition();
        int currentTrackId = playerState.getCurrentTrackId();
        boolean visible = false;
        for (int i = firstVisible; i <= lastVisible && !visible; i++) {
            Track2 t = getAdapter().getTrack(i);
            if (t != null && t.getIndex() == currentTrackId) {
                visible = true;
            } else {
                visible = false;
            }
        }
        return visible;
    }

    private LinearLayoutManager getLayoutManager() {
        return (LinearLayoutManager) getRecyclerView().getLayoutManager();
    }

    private int getScrollOffset() {
        // Pixel offset from the top of the list at which a scrolled-to track is placed, read from
        // a dimension resource.
        return getResources().getDimensionPixelOffset(R.dimen.playlist_selection_from_top);
    }

    private void applyAdapter(PlaylistsAdapter adapter, Set<String> visibleGroups) {
        // The replaced adapter stops listening to the settings.
        if (this.adapter != null) {
            this.adapter.unregisterListener();
        }
        this.adapter = adapter;
        recyclerView.setFailed(false);
        // The PlaylistsAdapter is wrapped by the expandable manager for display, while the
        // recycler view is also given the unwrapped one through setOriginalAdapter.
        RecyclerView.Adapter wrapped = expandableManager.createWrappedAdapter(adapter);
        recyclerView.setOriginalAdapter(adapter);
        recyclerView.setAdapter(wrapped);
        fastScroller.attachRecyclerView(recyclerView);
        // bind callbacks and models
        if (!getPlaylistsFragment().isQueueEditing()) {
            registerListeners();
        } else {
            getPlaylistsFragment().getQueueEditor().attachPlaylist(this);
        }
        if (restoreSelection) {
            restoreSelection = false;
            // The item animator is removed while groups are re-expanded, so they appear at once.
            // visibleGroups is non-null here because onGroupsReady built it under the same
            // restoreSelection flag.
            RecyclerView.ItemAnimator animator = getRecyclerView().getItemAnimator();
            getRecyclerView().setItemAnimator(null);
            for (int i = 0; i < expandableManager.getGroupCount(); i++) {
                if (visibleGroups.contains(getAdapter().getGroups().get(i).getName())) {
                    expandableManager.expandGroup(i);
                }
            }
            getRecyclerView().setItemAnimator(animator);
        }
        // Each scroll target is reset after use, so it applies to a single adapter.
        if (pendingScrollPosition >= 0) {
            long id = getAdapter().getItemIdForTrack(pendingScrollPosition);
            int groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(id);
            if (groupPosition >= 0) {
                expandableManager.expandGroup(groupPosition);
            }
            int position = expandableManager.getFlatPosition(id);
            getLayoutManager().scrollToPositionWithOffset(position, getScrollOffset());
            pendingScrollPosition = RecyclerView.NO_POSITION;
        } else if (scrollFraction >= 0) {
            // Sum of the groups' child counts scaled by the saved fraction, e.g. a sum of 400 with
            // fraction 0.25 gives 100.
            int offset = 0;
            for (int i = 0; i < expandableManager.getGroupCount(); i++) {
                offset += expandableManager.getChildCount(i);
            }
            offset = (int) (offset * scrollFraction);
            getLayoutManager().scrollToPosition(offset);
            scrollFraction = -1;
        }
        // Queued actions run last, after expansion and scroll are settled.
        runPendingActions();
    }

    private void buildTrackMenu(Menu menu, final int position, @NonNull Track2 track) {
        getActivity().getMenuInflater().inflate(R.menu.fragment_context_single_list, menu);
        // The queue and favourites groups need an unlocked app plus their drawer setting;
        // favourites and the track group are hidden for radio tracks, and queue removal appears
        // only when the track has an owner.
        final boolean hasDevice = app.isUnlocked();
        final boolean showQueue = hasDevice && AppSettings.getInstance().isQueueInDrawer();
        final boolean showFavs = hasDevice && AppSettings.getInstance().isFavouritesInDrawer() && !track.isRadio();
        final boolean trackGroup = !track.isRadio();
        menu.setGroupVisible(R.id.queue_track_group, showQueue);
        menu.setGroupVisible(R.id.favs_track_group, showFavs);
        menu.setGroupVisible(R.id.track_group, trackGroup);

        boolean isReadonly = getPlaylist().isReadonly();
        // Delete is disabled when the playlist is read-only.
        menu.findItem(R.id.menu_delete_track).setEnabled(!isReadonly);
        menu.findItem(R.id.queue_option_remove).setVisible(track.hasOwner());
        if (showFavs) {
            buildFavoritesMenu(menu, track);
        }
        // The enable and disable items are driven by the track's isFavorite flag, which
        // toggleTrackEnabled also writes.
        final boolean enabled = track.isFavorite();
        menu.findItem(R.id.menu_enable_track).setVisible(!enabled);
        menu.findItem(R.id.menu_disable_track).setVisible(enabled);
    }

    private void buildFavoritesMenu(Menu menu, final Track2 track) {
        // Both favourites items start visible; when the database lookup completes, the one that
        // doesn't apply is hidden, possibly while the popup is already showing.
        final MenuItem add = menu.findItem(R.id.favs_add);
        final MenuItem remove = menu.findItem(R.id.favs_remove);
        // check for presence in favorites
        client.submitCall(new CallableTask<Boolean>(getActivity()) {
            @Override
            public Boolean execute() {
                return FavoritesDatabase.getInstance().isFavorite(track.getArtist(), track.getTitle());
            }

            @Override
            public void onSuccess(Boolean isFavorite) {
                if (isFavorite) {
                    add.setVisible(false);
                } else {
                    remove.setVisible(false);
                }
                super.onSuccess(isFavorite);
            }
        });
    }

    private boolean handleTrackAction(final MenuItem item, Track2 track, final int position) {
        // When the fragment is no longer added the click is not handled.
        if (!isAdded()) {
            return false;
        }
        // Ids outside these cases fall through, and the click is still reported as handled.
        switch (item.getItemId()) {
            case R.id.show_item_info:
                showTrackInfo(track);
                break;
            case R.id.queue_option_add:
                addToQueue(track, position);
                break;
            case R.id.queue_option_remove:
                removeFromQueue(track, position);
                break;
            case R.id.menu_lyrics_offline:
                showLyrics(track);
                break;
            case R.id.menu_delete_track:
                deleteTrack(track);
                break;
            case R.id.download_track:
                downloadTrack(track);
                break;
            case R.id.menu_enable_track:
            case R.id.menu_disable_track:
                toggleTrackEnabled(item, track);
                break;
            case R.id.favs_add:
            case R.id.favs_remove:
                toggleFavorite(item, track);
                break;
        }
        return true;
    }

    private void showLyrics(Track2 track) {
        LyricsActivity.start(getContext(), track.getIndex());
    }

    private void toggleTrackEnabled(MenuItem item, final Track2 track) {
        // The chosen item decides the new state; on success the track's local flag is updated and
        // the rows redrawn.
        final boolean enabled = item.getItemId() == R.id.menu_enable_track;
        AppContext.getDataClient().setTrackEnabled(new LifecycleTask<Void>(getActivity(), getProgressView()) {
            @Override
            public void onSuccess(Void aVoid) {
                super.onSuccess(aVoid);
                track.setFavorite(enabled);
                getAdapter().notifyDataSetChanged();
            }
        }, track.getIndex(), enabled);
    }

    private void toggleFavorite(final MenuItem item, final Track2 track) {
        // toggle favorites state
        client.submitCall(new CallableTask<Boolean>(getActivity()) {
            private int favoritesCount;

            @Override
            public Boolean execute() {
                boolean isAdd = item.getItemId() == R.id.favs_add;
                if (isAdd) {
                    FavoritesDatabase.getInstance().addFavorite(track.getArtist(), track.getTitle());
                } else {
                    FavoritesDatabase.getInstance().removeFavorite(track.getArtist(), track.getTitle());
                }
                // Counted inside execute() so notifyFavsChanged receives the total after the change.
                favoritesCount = FavoritesDatabase.getInstance().count();
                return isAdd;
            }

            @Override
            public void onSuccess(Boolean isFavorite) {
                if (playerState.getCurrentTrackId() == track.getIndex()) {
                    // notify player fragment
                    PlayerFragment fragment = (PlayerFragment) Utils.findSupportFragmentByTagOf(getParentFragment()
                                    .getFragmentManager(),
                            getString(R.string.fragment_tag_player));
                    if (fragment != null) {
                        fragment.setFavoriteState(isFavorite);
                    }
                }
                FavoritesDatabase.notifyFavsChanged(getActivity(), favoritesCount);
                super.onSuccess(isFavorite);
            }
        });
    }

    private void addToQueue(final Track2 track, int position) {
        // Enqueues the track by its index in the player.
        client.enqueueTrack(track.getIndex(), new LifecycleTask<Void>(getActivity(), getProgressView()) {
            @Override
            public void onSuccess(Void aVoid) {
                // Shown after a successful queue request while repeat is on.
                // isPaused() holds the player's repeat flag (see AimpRemoteController.parsePlayerState).
                if (playerState.isPaused()) {
                    PlaylistQueueController.showRepeatHint(getActivity());
                }
                super.onSuccess(aVoid);
            }
        });
    }

    private void removeFromQueue(Track2 track, int i) {
        // Removes the track from the play queue by its index, with no extra success handling.
        client.removeTrackFromPlayQueue(track.getIndex(), new LifecycleTask<Void>(getActivity(), getProgressView()));
    }

    private void deleteTrack(Track2 track) {
        // Deletion goes through DeleteTrackDialog, which gets the track index and the playlist id.
        DeleteTrackDialog.newInstance(track.getIndex(), getPlaylistId()).show(getFragmentManager(), null);
    }

    private void downloadTrack(Track2 track) {
        TrackDownloadDialog dialog = TrackDownloadDialog.newInstance(track.getIndex(), getPlaylistId());
        getActivity().getSupportFragmentManager().beginTransaction().add(dialog, null).commitNow();
        // The download starts once the dialog has been created.
        dialog.startDownload();
    }

    private void showTrackInfo(Track2 track) {
        // The dialog is shown first and filled when the info arrives; on error it is dismissed
        // before the error is shown.
        final TrackInfoDialog dialog = new TrackInfoDialog();
        dialog.show(getActivity().getSupportFragmentManager(), null);
        client.getPlaylistEntryInfo(track.getIndex(), new LifecycleTask<Track>(getActivity(), getProgressView()) {

            @Override
            public void onSuccess(Track result) {
                dialog.setTrack(result);
            }

            @Override
            public void showError(Exception e) {
                dialog.dismiss();
                super.showError(e);
            }
        });
    }

    private boolean isPlayingPlaylist() {
        // A player that doesn't play counts as not playing this playlist even when the id matches.
        return playlistId == playerState.getCurrentPlaylistId() && playerState.isPlaying();
    }

    private boolean isAttached() {
        // Attached here means only that the view exists, not that the fragment is attached to an
        // activity.
        return getView() != null;
    }

    /**
     * A unit of work that needs a built list; postAction runs it at once or queues it for
     * runPendingActions.
     */
    public interface PendingAction {
        void run();
    }

}
