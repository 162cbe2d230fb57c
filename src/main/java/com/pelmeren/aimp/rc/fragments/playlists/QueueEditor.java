/*
 * Queue editing over the playlists pager, shown to the user as an activity action mode. While it
 * is active, the current page's list uses a QueueListAdapter in multiple-choice mode, with checked
 * rows marking songs already in the queue: a tap asks the controller to enqueue the song, and a
 * long press on a checked row asks to remove it. A page change moves editing to the newly selected
 * list and restores the old one to a plain PlaylistsListAdapter with single choice. The drawer is
 * locked closed until editing ends through stop or the action mode closing. Each request disables
 * the list until the listener's onFinish re-enables it, refreshes the page and puts the queue size
 * in the title.
 */
package com.pelmeren.aimp.rc.fragments.playlists;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.AimpState;
import com.pelmeren.aimp.rc.aimp.EnqueuedSong;
import com.pelmeren.aimp.rc.aimp.Song;
import com.pelmeren.aimp.rc.interfaces.Drawer;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.onResultListener;

public class QueueEditor implements ViewPager.OnPageChangeListener, ActionMode.Callback {

    /**
     * Page currently in edit mode, set when editing starts and on each page change; after closing
     * it still refers to the last edited page.
     */
    private SingleListFragment mCurrentListFragment;
    private Controller mControl;
    private Context mContext;
    private Drawer mDrawer;
    private AimpState mAimpState;

    public QueueEditor(Controller control, AimpState aimpState,
                       PlaylistsFragment playlistsFragment) {
        mControl = control;
        mAimpState = aimpState;
        mPlaylistsFragment = playlistsFragment;
        // Requires an attached fragment; this context is used for adapters, strings and the
        // broadcast.
        mContext = playlistsFragment.getActivity().getBaseContext();
        mDrawer = (Drawer) playlistsFragment.getActivity();
    }

    private ActionMode mActionMode;
    /**
     * True from onCreateActionMode until onCloseEditor runs.
     */
    private boolean mEditor;
    private PlaylistsFragment mPlaylistsFragment;
    private static final int NO_START_ITEM = -1;
    /**
     * Item to scroll to when the next list is prepared; prepareList uses it once and resets it.
     */
    private int mStartItem = NO_START_ITEM;

    private SingleListFragment.ListListeners mListListeners = new SingleListFragment.ListListeners() {

        @Override
        public void onItemClick(AdapterView<?> av, final View view, final int position, final long id) {
            // The song is taken from the adapter so it can be recorded locally with its list id
            // once the server accepts it.
            final Song song = (Song) mCurrentListFragment.getListView().getAdapter().getItem(position);
            addSong(id, position, new EnqueuedSong(mCurrentListFragment.getListId(), song));
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> av, View view, int position, long id) {
            final ListView listView = (ListView) av;
            // Only checked rows are removed; returning false for others leaves the long press to
            // the list's usual handling.
            if (listView.isItemChecked(position)) {
                removeSong(id, position);
                return true;
            } else return false;
        }
    };

    /**
     * The list stays disabled for the request, and the local queue manager changes only in
     * onResult, so a failed request leaves local state as it was.
     */
    private void addSong(long id, final int position, final EnqueuedSong song) {
        mControl.queueAdd((int) id, new MyQueueListener(mContext) {
            @Override
            public void onPrepare() {
                mCurrentListFragment.getListView().setEnabled(false);
                setExceptionPrefix(mContext.getString(R.string.queue_prefix_not_added));
                super.onPrepare();
            }

            @Override
            public void onResult(Object result) {
                mAimpState.getQueueManager().addSong(song);
                super.onResult(result);
            }

            @Override public void onFinish(Object result) {
                ListView listView = mCurrentListFragment.getListView();
                // In multiple-choice mode the tap has already toggled the row, so its final
                // checked state is set here from whether the request recorded an exception.
                listView.setItemChecked(position, getException() == null);
                super.onFinish(result);
            }
        });
    }

    /**
     * The row is unchecked and the song removed locally only in onResult; on failure the row stays
     * checked.
     */
    private void removeSong(final long id, final int position) {
        mControl.queueRemove((int) id, new MyQueueListener(mContext) {
            @Override
            public void onPrepare() {
                mCurrentListFragment.getListView().setEnabled(false);
                setExceptionPrefix(mContext.getString(R.string.queue_prefix_added));
                super.onPrepare();
            }

            @Override
            public void onResult(Object result) {
                mAimpState.getQueueManager().removeSong(id);
                ListView listView = mCurrentListFragment.getListView();
                listView.setItemChecked(position, false);
                super.onResult(result);
            }
        });
    }

    public void start(int startItem) {
        if (isActive()) {
            // While editing is on, a new start request only scrolls the current list to the item.
            mCurrentListFragment.ensureSelectionVisible(startItem);
        } else {
            // Stored before onStartEditor because prepareList reads and then clears it.
            mStartItem = startItem;
            onStartEditor();
            mPlaylistsFragment.getActivity().startActionMode(this);
        }
    }
    public void start() { start(NO_START_ITEM); }
    public void stop() {
        // onCloseEditor clears mEditor first, so when finish triggers onDestroyActionMode, the
        // cleanup is not run a second time.
        onCloseEditor();
        if (mActionMode != null) mActionMode.finish();
    }
    public boolean isActive() { return mEditor; }

    // region [ActionMode]
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_queue_info:
                showEditorHelp();
                break;
            default: return false;
        }
        return true;
    }
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_mode_playlists, menu);
        mode.setTitle(R.string.queue_title);
        mActionMode = mode;
        mEditor = true;
        return true;
    }
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // When the user closes the action mode directly, mEditor is still true, so the cleanup
        // runs here.
        if (mEditor) onCloseEditor();
        mActionMode = null;
    }
    // endregion

    public void onStartEditor() {
        // Page changes now come to this editor in place of any previously set listener, until
        // onCloseEditor clears it.
        mPlaylistsFragment.getViewPager().setOnPageChangeListener(this);
        mDrawer.getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mCurrentListFragment = mPlaylistsFragment.getCurrentListFragment();
        prepareList(mCurrentListFragment);
    }

    public void onCloseEditor() {
        mPlaylistsFragment.getViewPager().setOnPageChangeListener(null);
        restoreList(mCurrentListFragment);
        ((BaseAdapter) mCurrentListFragment.getListAdapter()).notifyDataSetChanged();
        mDrawer.getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // Sends a broadcast with the drawer-refreshed action once the drawer is unlocked again.
        mContext.sendBroadcast(new Intent("com.pelmeren.aimp.rc.drawer_refreshed"));
        mEditor = false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    @Override
    public void onPageSelected(int position) {
        // The old page is restored before the new current page is prepared, so only one list is
        // ever in edit mode.
        if (mCurrentListFragment != null) restoreList(mCurrentListFragment);
        mCurrentListFragment = mPlaylistsFragment.getCurrentListFragment();
        prepareList(mCurrentListFragment);
    }

    private void prepareList(SingleListFragment list) {
        ListView listView = list.getListView();
        listView.clearChoices();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setListListeners(mListListeners);
        QueueListAdapter adapter =
                new QueueListAdapter(mContext, mCurrentListFragment, mAimpState);
        list.setListAdapter(adapter);
        int firstEnqueuedSong = -1;
        // Checks every row whose song id is a key in the adapter's amounts map and remembers the
        // first. Example: songs at rows 2 and 5 are enqueued, so both get checked and
        // firstEnqueuedSong is 2; with none it stays -1 and -1 is passed on.
        for (int i = 0; i < listView.getCount(); i++) {
            Song song = (Song) listView.getItemAtPosition(i);
            if (adapter.getAmounts().containsKey(song.getId())) {
                if (firstEnqueuedSong < 0) firstEnqueuedSong = i;
                listView.setItemChecked(i, true);
            }
        }
        if (mStartItem != NO_START_ITEM) {
            list.ensureSelectionVisible(mStartItem);
            mStartItem = NO_START_ITEM;
        } else list.ensureSelectionVisible(firstEnqueuedSong);
    }

    private void restoreList(SingleListFragment list) {
        ListView listView = list.getListView();
        // The adapter is given mCurrentListFragment, which callers have not yet reassigned at this
        // point, so it equals list.
        list.setListAdapter(new PlaylistsListAdapter(mContext, mCurrentListFragment,
                mAimpState));
        listView.clearChoices();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Default listeners, single choice and the fragment's own selection are put back, undoing
        // everything prepareList changed.
        list.setDefaultListeners();
        list.ensureSelection();
        list.ensureSelectionVisible();
    }

    // Shows a dialog with hints on editing the queue
    private void showEditorHelp() {
        DialogFragment dfrg = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                return new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.queue_hint)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            }
        };
        dfrg.show(mPlaylistsFragment.getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Shared handling for add and remove requests; the anonymous subclasses above call through to
     * these methods.
     */
    private class MyQueueListener extends onResultListener<Object> {
        public MyQueueListener(Context cx) { super(cx); }

        @Override
        public void onResult(Object result) {
            Object adapter = mCurrentListFragment.getListAdapter();
            // Positions are recalculated only while the page still has a QueueListAdapter, since
            // editing may have closed while the request was pending.
            if (adapter instanceof QueueListAdapter) ((QueueListAdapter) adapter).calcPositions();
            super.onResult(result);
        }

        @Override
        public void onFinish(Object result) {
            mCurrentListFragment.getListView().setEnabled(true);
            mPlaylistsFragment.notifyCurrentList();
            // The title becomes the queue_size string followed by the number of songs in the
            // queue.
            if (mActionMode != null) mActionMode.setTitle(new StringBuilder(
                    mContext.getString(R.string.queue_size))
                    .append(mAimpState.getQueueManager().getQueue().size()).toString());
            super.onFinish(result);
        }
    }
}
