/*
 * A fragment that shows the player's playlists as ViewPager pages, one PlaylistItemsFragment each,
 * served by PlaylistsPagerAdapter, with an options menu to add, remove, rename, upload into, group
 * and sort them. Player events drive it: list changes refresh the adapter, and a local pre-update
 * broadcast keeps the current page inside the new list count. A song change runs the reload
 * requested after next or previous and, while the sliding panel is expanded, defers a scroll to
 * onStopped. Grouping and sort modes are read from preferences in onViewCreated, cached in fields,
 * and saved back when picked from the menu, with every child page told of the change. A tips
 * overlay, attached until help has been marked as shown, works with the player fragment's own
 * tips, and nested dialogs handle removing and renaming.
 */
package com.pelmeren.aimp.rc.playlists;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.EventBus;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.UpdateService;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.billing.CallbackHolder;
import com.pelmeren.aimp.rc.callbacks.PanelHost;
import com.pelmeren.aimp.rc.callbacks.PlaybackControls;
import com.pelmeren.aimp.rc.fragments.PlayerFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.StringInputDialog;
import com.pelmeren.aimp.rc.misc.AnalyticsHelper;
import com.pelmeren.aimp.rc.misc.CustomFontPagerTitleStrip;
import com.pelmeren.aimp.rc.panel.BasePanel;
import com.pelmeren.aimp.rc.panel.BoolListener;
import com.pelmeren.aimp.rc.queue.playlist.PlaylistQueueController;
import com.pelmeren.aimp.rc.receivers.LocalReceiver;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.sync.LoadException;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;
import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.model.range.Interval;
import com.pelmeren.aimp.rc.upload.AddStreamFragment;
import com.pelmeren.aimp.rc.upload.PermissionCheckDialog;
import com.pelmeren.aimp.rc.util.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;

public class PlaylistsFragment extends BaseFragment implements
        PlayerEventReceiver.ListsListener,
        PlayerEventReceiver.SongChangedListener, StringInputDialog.InputListener,
        BoolListener, PlaybackControls {

    /**
     * Also returned by toString().
     */
    private final static String TAG = PlaylistsFragment.class.getSimpleName();

    /**
     * Null until onViewCreated decides to show tips or showHelpTips() creates it on demand, so
     * every use checks for null.
     */
    private PlaylistsTipsOverlay tipsHelper;
    private PlaylistsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private SlidingUpPanelLayout slidingPanel;
    private MenuItem editQueueMenuItem;
    private PlaylistQueueController queueEditor;
    /**
     * Cached copies of the stored group and sort preferences, rewritten through setGroupMode and
     * setSortMode.
     */
    private PlaylistDivision groupMode;
    private PlaylistSort sortMode;
    /**
     * One-shot flag from setSkipScroll that cancels the deferred scroll in onStopped; onStopped
     * clears it whether or not a scroll was pending.
     */
    private boolean skipScroll;
    /**
     * Set by onSongChanged while the panel is expanded and consumed by the next onStopped.
     */
    private boolean scrollToCurrentPending;
    /**
     * Set by requestReload after a next or previous command succeeds, then cleared by the next
     * onSongChanged, which reselects the current track.
     */
    private boolean reloadPending;

    /**
     * Registered in onViewCreated and unregistered in onDestroyView. It only moves the pager back
     * when the current page would fall past the new playlist count carried in the intent.
     */
    private LocalReceiver receiver = new LocalReceiver("com.pelmeren.aimp.rc.LISTS_PRE_UPDATE") {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            int currentItem = viewPager.getCurrentItem();
            int newSize = intent.getIntExtra("newSize", -1);
            int oldSize = intent.getIntExtra("oldSize", -1);

            // Example: on page 4 with newSize 3, lastPosition is 2 and the pager jumps to page 2
            // without animation. A missing newSize extra defaults to -1, which gives -2, so the
            // move is then always made.
            int lastPosition = newSize - 1;
            if (currentItem > lastPosition) {
                viewPager.setCurrentItem(lastPosition, false);
            }
        }
    };

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        queueEditor.showToolbar();

        setHasOptionsMenu(true);

        // Only set when onViewCreated decided to show tips.
        if (tipsHelper != null) {
            tipsHelper.initViews();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSeek(final float progress) {
    }

    @Override
    public void onPrevious() {
        // Of the PlaybackControls callbacks, only onPrevious and onPlay act here: they expand or
        // collapse the tips overlay if one exists.
        if (tipsHelper != null) {
            tipsHelper.expand();
        }
    }

    @Override
    public void onPlay() {
        if (tipsHelper != null) {
            tipsHelper.collapse();
        }
    }

    @Override
    public void reset() {
        // Leaves queue editing if it is on; otherwise nothing happens.
        if (queueEditor.isActive()) {
            queueEditor.stopQueue();
        }
    }

    @Override
    public void onStopped() {
        // Runs the scroll deferred by onSongChanged unless setSkipScroll asked to suppress it; the
        // pending flag is cleared in both cases.
        if (scrollToCurrentPending) {
            if (!skipScroll) {
                scrollToCurrent();
            }
            scrollToCurrentPending = false;
        }
        skipScroll = false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The queue editor must exist before any later callback here touches it; bus registration
        // is undone in onDestroy().
        queueEditor = new PlaylistQueueController(this);
        EventBus.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    @Override
    public String getSubtitle() {
        // The "playlists" subtitle is given only when a sliding panel exists; otherwise null.
        return hasSlidingPanel() ? getString(R.string.playlists) : null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                  final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlists, null);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroup rootView = (ViewGroup) view;
        try {
            // The panel may be null. hasSlidingPanel() checks that null throughout the fragment,
            // and the tablet menu entries are added when it is null.
            slidingPanel = ((PanelHost) getActivity()).getPanel();
        } catch (final ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement all the necessary interfaces.");
        }

        // Tips are attached on first use (help flag not yet stored) or when they were visible
        // before the state was saved.
        boolean isShowingTips = savedInstanceState != null &&
                savedInstanceState.getBoolean("showing_tips");
        if (!isHelpShown() || isShowingTips) {
            tipsHelper = new PlaylistsTipsOverlay();
            // attach() returns the root view to search from, and the lookups below use that
            // returned root rather than the inflated one.
            rootView = tipsHelper.attach(rootView, false, slidingPanel);
        }

        groupMode = PlaylistDivision.getDividePref().load(getActivity());
        sortMode = PlaylistSort.getPreference().load(getActivity());

        CustomFontPagerTitleStrip pagerStrip = (CustomFontPagerTitleStrip) Utils.findViewById(
                rootView, R.id.pager_title_strip);
        pagerStrip.setNonPrimaryAlpha(0.7f);

        viewPager = (ViewPager) Utils.findViewById(rootView, R.id.pager);
        pagerAdapter = new PlaylistsPagerAdapter(getChildFragmentManager(), viewPager);
        viewPager.setAdapter(pagerAdapter);

        // Keeps two pages on each side of the current one alive; isPageNearby() reads the same
        // limit back.
        viewPager.setOffscreenPageLimit(2);

        // Opens the player's current playlist as soon as the pager exists; index -10 makes that
        // page refresh instead of scrolling.
        scrollToCurrent();

        // Paired with unregister in onDestroyView().
        receiver.register(getActivity());
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The queue editor's active state is saved only across configuration changes;
        // onViewStateRestored() turns it back on by toggling it.
        if (getActivity().isChangingConfigurations()) {
            if (queueEditor.isActive()) {
                outState.putBoolean("queue_editor_active", true);
            }
        }

        // Read back in onViewCreated to decide whether to reattach the tips.
        outState.putBoolean("showing_tips", tipsHelper != null && tipsHelper.isShown());
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.getBoolean("queue_editor_active")) {
            queueEditor.toggleQueue();
        }
    }

    @Override
    public void onSongChanged(final Intent intent) {
        // May be null while detached, which is why the panel check below tests it.
        GeneralActivity activity = (GeneralActivity) getActivity();
        if (reloadPending) {
            reloadPending = false;
            // Selects the current playlist and queues a scroll to the current track, without
            // highlighting it.
            selectPlaylistWithScroll(playerState.getCurrentPlaylistId(),
                    playerState.getCurrentTrackId(), false);
        }
        // With the panel expanded, scrolling to the current track is deferred to onStopped().
        if (activity != null && activity.hasPanel()) {
            if (activity.getPanel().getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                scrollToCurrentPending = true;
            }
        }
    }

    @Override
    public void onListsChanged(final Intent intent) {
        // Rebuilds the pages from the new playlist list; the pre-update receiver has already
        // clamped the current page.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // No options menu while the panel is expanded or being dragged; onPrepareOptionsMenu
        // returns early for the same case.
        if (isPanelOpen()) {
            return;
        }
        inflater.inflate(R.menu.fragment_playlists, menu);
        // Without a sliding panel, extra entries from the tablet menu are added.
        if (!hasSlidingPanel()) {
            inflater.inflate(R.menu.fragment_playlists_tablet, menu);
        }

        editQueueMenuItem = menu.findItem(R.id.menu_edit_queue);
        // Applies the unlocked state to the edit-queue item at once instead of waiting for the
        // next bus event.
        onVersionEvent(app.getVersionManager().produceVersionEvent());

        // Mark selected group/sort items
        markCheckedItem(PlaylistDivision.getDividePref(), menu);
        markCheckedItem(PlaylistSort.getPreference(), menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private <T extends Enum<T> & HasMenuId> void markCheckedItem(
            final EnumPreference<T> pref, final Menu menu) {

        // Loads the stored enum value, finds the menu item whose id that value reports, and checks
        // it.
        T groupMode = pref.load(AppContext.getContext());
        MenuItem menuItem = menu.findItem(groupMode.getMenuId());
        menuItem.setChecked(true);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (isPanelOpen()) {
            return;
        }
        // Editing the queue from here needs both an unlocked app and the queue-in-drawer setting.
        boolean queueInDrawer = app.isUnlocked() && AppSettings.getInstance().isQueueInDrawer();
        // Null until onCreateOptionsMenu has found it in an inflated menu.
        if (editQueueMenuItem != null) {
            editQueueMenuItem.setVisible(queueInDrawer);
        }
        menu.findItem(R.id.menu_show_current).setVisible(!playerState.getPlaylists().isEmpty());
        // The isEmpty test short-circuits, so getCurrentPlaylist() is only reached when at least
        // one playlist exists. A read-only current playlist disables upload and removal.
        boolean isReadonly = !playerState.getPlaylists().isEmpty()
                && getCurrentPlaylist().getPlaylist().isReadonly();
        menu.findItem(R.id.menu_upload_track).setEnabled(!isReadonly);
        menu.findItem(R.id.menu_upload_stream).setEnabled(!isReadonly);
        menu.findItem(R.id.menu_remove_playlist).setEnabled(!isReadonly);
        // The groups item is hidden when grouping is NONE.
        menu.findItem(R.id.menu_groups).setVisible(getGroupMode() != PlaylistDivision.NONE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_playlist:
                showAddPlaylistDialog();
                break;
            case R.id.menu_edit_queue:
                queueEditor.toggleQueue();
                break;
            case R.id.menu_remove_playlist:
                showDialog(RemovePlaylistDialog.newInstance(
                        getCurrentPlaylist().getPlaylistId()));
                break;
            case R.id.menu_rename_playlist:
                showDialog(RenamePlaylistDialog.newInstance(
                        getCurrentPlaylist().getPlaylistId()));
                break;
            case R.id.menu_show_current:
                scrollToCurrent();
                break;
            case R.id.menu_upload_track:
                uploadTrack(getFragmentManager(), null);
                break;
            case R.id.menu_upload_stream:
                showDialog(AddStreamFragment.newInstance(
                        getCurrentPlaylist().getPlaylistId()));
                break;
            case R.id.menu_help:
                // The result of showHelpTips() is passed on unchanged, so the item is reported as
                // handled only with a panel that is not expanded.
                return showHelpTips();
            default:
                // Item ids that map to a group or sort enum value are handled here; any other id
                // goes to the superclass.
                if (selectGroupFromMenu(item) || selectSortFromMenu(item)) {
                    break;
                }

                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showDialog(final android.support.v4.app.Fragment dialogFragment) {
        // Adds the dialog fragment without a tag. commitAllowingStateLoss lets the commit go
        // through even after state has been saved.
        getFragmentManager().beginTransaction().add(dialogFragment, null)
                .commitAllowingStateLoss();
    }

    private void showAddPlaylistDialog() {
        // This fragment is the input listener, so the entered name arrives in onSubmit(), and the
        // class name is passed as the dialog's tag.
        StringInputDialog.newInstance(
                getString(R.string.add_playlist_title_hint),
                getString(R.string.add_playlist_create),
                StringInputDialog.class.getName(),
                this)
                .show(getFragmentManager(), null);
    }

    @Override
    public void onSubmit(final String input, final String tag) {
        // Creates a playlist named after the entered text and shows a toast once the server
        // reports the new id; the tag is ignored.
        client.createPlaylist(new LifecycleTask<Integer>(getActivity(), getProgressView()) {
            @Override
            public void onSuccess(Integer id) {
                super.onSuccess(id);
                Toast.makeText(PlaylistsFragment.this.getActivity(),
                        PlaylistsFragment.this.getString(R.string.add_playlist_created), Toast.LENGTH_LONG).show();
            }
        }, input);
    }

    @Override
    public void onDismiss(final String tag) {
        // Simply closed
    }

    private boolean selectGroupFromMenu(final MenuItem item) {
        // Looks up the division whose code equals the menu item id; this local shadows the field.
        final PlaylistDivision groupMode = Utils.findEnumByCode(PlaylistDivision.class, item.getItemId());
        if (groupMode != null && groupMode != this.groupMode) {
            setGroupMode(groupMode);
            item.setChecked(true);
            // Every child playlist page already created is told the new grouping so it can
            // regroup.
            for (final android.support.v4.app.Fragment f : getChildFragmentManager().getFragments()) {
                if (f instanceof PlaylistItemsFragment) {
                    ((PlaylistItemsFragment) f).onPlaylistEvent(groupMode);
                }
            }
        }
        // Returns true whenever the id maps to a division, even if it was already selected, so the
        // click counts as handled.
        return groupMode != null;
    }

    private boolean selectSortFromMenu(final MenuItem item) {
        // Same scheme as selectGroupFromMenu, but for sort modes; child pages get
        // onLibraryChanged.
        final PlaylistSort sortMode = Utils.findEnumByCode(PlaylistSort.class, item.getItemId());
        if (sortMode != null && sortMode != this.sortMode) {
            setSortMode(sortMode);
            item.setChecked(true);
            for (final android.support.v4.app.Fragment f : getChildFragmentManager().getFragments()) {
                if (f instanceof PlaylistItemsFragment) {
                    ((PlaylistItemsFragment) f).onLibraryChanged(sortMode);
                }
            }
        }
        return sortMode != null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onViewCreated.
        receiver.unregister(getActivity());
    }

    public String toString() {
        return TAG;
    }

    public boolean isHelpShown() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Same key that onChanged() writes.
        return prefs.getBoolean("playlists_help_showed", false);
    }

    @Override
    public void onChanged(final boolean show) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // BoolListener callback that stores whether the playlists help counts as shown, the flag
        // isHelpShown() reads.
        prefs.edit().putBoolean("playlists_help_showed", show).apply();
    }

    public void openPlaylist(final int id, final int index) {
        if (slidingPanel != null) {
            // Collapses the panel first so the opened playlist is visible, then selects it and
            // highlights the item at index.
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        selectPlaylistWithScroll(id, index, true);
    }

    public PlaylistDivision getGroupMode() {
        return groupMode;
    }

    public void setGroupMode(final PlaylistDivision groupMode) {
        // Saves the preference first, then updates the cached field that getGroupMode() returns.
        PlaylistDivision.getDividePref().save(Utils.getPreferences(getActivity()), groupMode);
        this.groupMode = groupMode;
    }

    public void setSortMode(final PlaylistSort sortMode) {
        PlaylistSort.getPreference().save(Utils.getPreferences(getActivity()), sortMode);
        this.sortMode = sortMode;
    }

    public PlaylistSort getSortMode() {
        return sortMode;
    }

    public void onPanelButtonClick(final View view) {
        // Calls UpdateService.acquire() before any command is sent.
        UpdateService.acquire();
        final int id = view.getId();

        LifecycleTask task = null;
        // Only next and previous get a task that requests a reload, so the following song change
        // reselects the current track.
        if (id == R.id.panel_next_button || id == R.id.panel_prev_button) {
            task = new LifecycleTask<Interval>(getActivity(), getProgressView()) {
                @Override
                public void onSuccess(Interval result) {
                    super.onSuccess(result);
                    requestReload();
                }
            };
        }

        // Play/pause gets a plain task; any other view id sends nothing.
        switch (id) {
            case R.id.panel_next_button:
                client.playNext(task);
                break;
            case R.id.panel_prev_button:
                client.playPrevious(task);
                break;
            case R.id.panel_play_pause:
                client.pause(new LifecycleTask<Boolean>(getActivity(), getProgressView()));
                break;
        }
    }

    public boolean isQueueEditing() {
        return queueEditor.isActive();
    }

    public PlaylistQueueController getQueueEditor() {
        return queueEditor;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void requestReload() {
        reloadPending = true;
    }

    @Subscribe
    public void onVersionEvent(final CallbackHolder event) {
        if (editQueueMenuItem != null) {
            // Shows the edit-queue item based on the unlocked state alone; onPrepareOptionsMenu
            // also requires the queue-in-drawer setting.
            editQueueMenuItem.setVisible(app.isUnlocked());
        }
    }

    /**
     * The source dialog opens only after the permission check calls onPermitted().
     */
    public void uploadTrack(final FragmentManager fm,
                            final String callbackTag) {
        // The permission dialog uses this fragment's manager, while the source dialog opens in the
        // manager fm passed by the caller.
        AppContext.getDataClient().getPluginCapabilities(new PermissionCheckDialog(getActivity(), getFragmentManager(),
                PermissionCheckDialog.Action.UPLOADING,
                R.string.upload_not_allowed, R.string.permissions_how_to_enable) {
            @Override
            protected void onPermitted() {
                new AddTrackSourceDialog()
                        .show(fm, null);
            }
        });
    }

    /**
     * Confirmation dialog for deleting the playlist whose id newInstance put in its arguments.
     * Removal starts only from the positive button.
     */
    public static class RemovePlaylistDialog extends BaseDialogFragment2 {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.playlist_remove_confirmation))
                    .setPositiveButton(getString(R.string.playlist_remove_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    removePlaylist();
                                }
                            });

            // If the store has the playlist, its name becomes the dialog title; otherwise the
            // dialog shows no title.
            Playlist playlist = AppContext.getPlaylistStore()
                    .getPlaylist(getPlaylistId());
            if (playlist != null) {
                builder.setTitle(playlist.getName());
            }
            return builder.create();
        }

        public static RemovePlaylistDialog newInstance(final int playlistId) {
            return Utils.withPlaylistId(new RemovePlaylistDialog(), playlistId, null);
        }

        private int getPlaylistId() {
            return getArguments().getInt("playlist_id");
        }

        private void removePlaylist() {
            // The success toast uses the application context, since the dialog may already be
            // closed when the callback runs.
            AppContext.getDataClient().removePlaylist(getPlaylistId(),
                    new LifecycleTask<Void>(getActivity(), null) {
                        @Override
                        public void onSuccess(final Void result) {
                            super.onSuccess(result);
                            Toast.makeText(AppContext.getContext(),
                                    R.string.playlist_remove_success, Toast.LENGTH_LONG).show();
                        }
                    });
        }

    }

    /**
     * A fragment with no view of its own that opens a name input dialog in onCreate, prefilled
     * with the current playlist name or empty if the playlist is not found. It sends the rename
     * and removes itself once the request returns or the input is dismissed.
     */
    public static class RenamePlaylistDialog extends BaseFragment implements StringInputDialog.InputListener {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            String oldName = "";
            Playlist playlist = AppContext.getPlaylistStore()
                    .getPlaylist(getPlaylistId());
            if (playlist != null) {
                oldName = playlist.getName();
            }

            // The tag check stops a second input dialog from opening when this fragment is created
            // again while one is already showing.
            if (Utils.findSupportFragmentByTagOf(getFragmentManager(), "string_input") == null) {
                StringInputDialog.newInstance(
                        getString(R.string.playlist_rename_hint),
                        oldName,
                        getString(R.string.playlist_rename_button),
                        null, this)
                        .show(getFragmentManager(), "string_input");
            }
        }

        @Override
        public void onSubmit(String input, String tag) {
            client.renamePlaylist(getPlaylistId(), input,
                    new LifecycleTask<Void>(getActivity(), getProgressView()) {
                        @Override
                        public void onSuccess(final Void result) {
                            super.onSuccess(result);
                            Toast.makeText(AppContext.getContext(),
                                    R.string.playlist_rename_success, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onResult(Void result) {
                            super.onResult(result);
                            // onResult removes this helper fragment after the rename request
                            // returns, separately from the success toast.
                            dismissSelf();
                        }
                    });
        }

        private void dismissSelf() {
            getFragmentManager().beginTransaction().remove(RenamePlaylistDialog.this).commit();
        }

        @Override
        public void onDismiss(String tag) {
            dismissSelf();
        }

        public static RenamePlaylistDialog newInstance(final int playlistId) {
            return Utils.withPlaylistId(new RenamePlaylistDialog(), playlistId, null);
        }

        private int getPlaylistId() {
            return getArguments().getInt("playlist_id");
        }
    }

    public PlaylistItemsFragment getCurrentPlaylist() {
        // The page at the pager's current position, obtained from the adapter.
        return getPlaylistAt(viewPager.getCurrentItem());
    }

    public PlaylistItemsFragment getPlaylistAt(final int i) {
        return pagerAdapter.instantiatePage(i);
    }

    public boolean isPageNearby(final int page) {
        // Example: current page 5 with limit 2 counts pages 3 to 7 as nearby, both ends included.
        return Utils.isWithinRangeInclusive(page,
                viewPager.getCurrentItem() - viewPager.getOffscreenPageLimit(),
                viewPager.getCurrentItem() + viewPager.getOffscreenPageLimit());
    }

    public void scrollToCurrent() {
        // -1 means the player has no current playlist, so nothing is selected.
        if (playerState.getCurrentPlaylistId() == -1) {
            return;
        }
        // Index -10 tells selectPlaylistWithScroll to refresh the page rather than scroll within
        // it.
        selectPlaylist(playerState.getCurrentPlaylistId(), -10);
    }

    public void selectPlaylist(final int playlistId, final int index) {
        selectPlaylistWithScroll(playlistId, index, false);
    }

    public void selectPlaylistWithScroll(final int playlistId, final int index, final boolean highlightIndex) {
        final int pageIndex;
        try {
            // If the playlist id cannot be resolved to a page, the call returns quietly.
            pageIndex = playerState.getPlaylistIndex(playlistId);
        } catch (LoadException e) {
            return;
        }

        setCurrentPage(pageIndex, false);

        // Deferred with post() so the page change is applied first. The runnable then checks that
        // the fragment is still attached before touching the page.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                PlaylistItemsFragment fragment = pagerAdapter.instantiatePage(pageIndex);

                // -10 selects refreshIfNeeded(); any other index is highlighted or scrolled to,
                // depending on highlightIndex.
                if (index != -10) {
                    if (highlightIndex) {
                        fragment.highlightItem(index);
                    } else {
                        fragment.queueScroll(index);
                    }
                } else {
                    fragment.refreshIfNeeded();
                }
            }
        });
    }

    public void setCurrentPage(final int pageIndex, final boolean animate) {
        viewPager.setCurrentItem(pageIndex, animate);
    }

    public void setSkipScroll(final boolean value) {
        skipScroll = value;
    }

    /**
     * Opens the sliding panel when it is closed and closes it otherwise; without a panel there is
     * nothing to toggle.
     */
    public void togglePlaylistPanel() {
        if (hasSlidingPanel()) {
            // isPanelOpen() counts DRAGGING as open, so toggling mid-drag collapses the panel.
            slidingPanel.setPanelState(isPanelOpen() ? SlidingUpPanelLayout.PanelState.COLLAPSED
                    : SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    private boolean hasSlidingPanel() {
        return slidingPanel != null;
    }

    private boolean isPanelOpen() {
        return hasSlidingPanel() &&
                (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                        || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING);
    }

    private boolean showHelpTips() {
        // True when there is no panel or the panel is not expanded; only then are tips attached.
        boolean slidingState = !(hasSlidingPanel() && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
        if (slidingState) {
            if (tipsHelper == null) {
                tipsHelper = new PlaylistsTipsOverlay();
            }
            if (!tipsHelper.isShown()) {
                AnalyticsHelper.logEvent("Func_Help_Playlists");
                // Attaches to the fragment's current view with the flag set to true, unlike the
                // startup attach in onViewCreated, and logs the event once per showing.
                tipsHelper.attach(getView(), true, slidingPanel);
            }
        }

        // Without a panel the tips may still be attached, yet false is returned.
        return hasSlidingPanel() && slidingState;
    }

    public PlaylistsTipsOverlay getTipsHelper() {
        return tipsHelper;
    }

    /**
     * Help overlay for the playlists screen. It finds the player fragment when it is built, and
     * its help toolbar view follows both its own tips and the player's.
     */
    public class PlaylistsTipsOverlay extends BasePanel {
        private final PlayerFragment playerFragment;

        private PlaylistsTipsOverlay() {
            super(R.layout.playlists_tips, PlaylistsFragment.this,
                    PlaylistsFragment.this.getBaseActivity());
            // May be null; onHelpChanged does nothing in that case.
            playerFragment = GeneralActivity.findPlayerFragment(PlaylistsFragment.this.getContext(),
                    PlaylistsFragment.this.getFragmentManager());
        }

        private PlayerFragment.TipsHelper removeViews() {
            return playerFragment.getTipsHelper();
        }

        @Override
        protected void initViews() {
            // The help toolbar overlay lives in the activity layout, not in this fragment's view.
            helpView = Utils.findActivityView(PlaylistsFragment.this.getActivity(), R.id.help_toolbar_overlay);
        }

        @Override
        protected ViewGroup createContainer(final View rootView) {
            // Passes both the playlists container id and the playlists fragment id to
            // findFirstView and uses the view it returns as the container.
            return (ViewGroup) findFirstView(rootView, R.id.playlists_container,
                    R.id.playlists_fragment);
        }

        @Override
        protected void onHelpChanged() {
            if (playerFragment != null) {
                PlayerFragment.TipsHelper tipsHelper = removeViews();
                // With a panel, the toolbar shows this overlay's tips while collapsed and the
                // player's tips while expanded. Without a panel, it follows this overlay alone.
                boolean isShown = hasSlidingPanel() ? (!isExpanded() && isShown()
                        || isExpanded() && (tipsHelper != null && tipsHelper.isShown()))
                        : isShown();
                helpView.setVisibility(Utils.toVisibility(isShown));
            }
        }

    }
}
