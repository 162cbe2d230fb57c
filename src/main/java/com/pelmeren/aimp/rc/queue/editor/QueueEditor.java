/*
 * Turns the playlists pager into a queue editing mode for the remote player. While the mode is
 * active, the visible playlist's list switches to multiple choice and its checked rows mark queued
 * songs. A tap queues a song and a long press on a checked row unqueues it. start() locks the
 * drawer, hooks the pager listener and opens an action mode whose callbacks are this object;
 * closing that mode or calling stop() runs onCloseEditor, which restores single choice, reselects
 * the playing song and broadcasts a queue change. The mEditor flag, true from onCreateActionMode
 * to onCloseEditor, gates UI updates from remote results that arrive late.
 */
package com.pelmeren.aimp.rc.queue.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.Playlist;
import com.pelmeren.aimp.rc.aimp.storage.Song;
import com.pelmeren.aimp.rc.base.BasicDialogFragment;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.drawer.NavigationDrawerFragment;
import com.pelmeren.aimp.rc.playlists.PlaylistFragment;
import com.pelmeren.aimp.rc.playlists.PlaylistsFragment;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnResultListener;

/**
 * One object serves as both the pager listener and the action mode callback, so page changes and
 * mode lifetime share the fields below.
 */
public class QueueEditor implements ViewPager.OnPageChangeListener,
		ActionMode.Callback {

	private PlaylistsFragment mPlaylistsFragment;
	/**
	 * Fragment of the page being edited. It is replaced when the pager settles on another page,
	 * and it is the one restored on close.
	 */
	private PlaylistFragment mCurrentListFragment;
	private Controller mControl;
	private AimpState mAimpState;
    private ActionMode mActionMode;
    /**
     * Stays true from onCreateActionMode until onCloseEditor. This keeps onDestroyActionMode from
     * closing a second time after stop(), and it stops late remote results from touching the
     * lists.
     */
    private boolean mEditor;
    private Context mContext;

    private PlaylistFragment.ListListeners mListListeners = new PlaylistFragment.ListListeners() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				                int position, long id) {
			// The list is in multiple choice mode, so the row's check state has already toggled by
			// now; the add's onFinish sets it again from the outcome.
			Song song = (Song) mCurrentListFragment.getListView()
					                                .getAdapter().getItem(position);
			// The row id, narrowed to int by addSong, identifies the track for the remote add.
			addSong(id, position, song);
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				                       int position, long id) {

			ListView list = (ListView) parent;

			// Only rows already checked, meaning queued, can be unqueued. Returning true consumes
			// the long press in every case.
			if (list.isItemChecked(position)) {
				removeSong((Song) list.getItemAtPosition(position), position);
			}
			return true;
		}

	};

    public QueueEditor(Controller control, AimpState aimpState, PlaylistsFragment playlistsFragment) {

		mControl = control;
		mAimpState = aimpState;
		mPlaylistsFragment = playlistsFragment;
		// The hosting activity's base context is kept for strings, toasts and broadcasts.
		mContext = playlistsFragment.getActivity().getBaseContext();
	}

	public void onCloseEditor() {

		// The pager listener is detached first, so a swipe that settles during teardown cannot
		// prepare a list again.
		mPlaylistsFragment.getViewPager().setOnPageChangeListener(null);

		restoreList(mCurrentListFragment);
		BaseAdapter adapter = mCurrentListFragment
				.getListAdapter();

		adapter.notifyDataSetChanged();

		// The playing playlist may be on another page. Its selection is reapplied and scrolled to
		// only if that page's fragment is cached.
		int currentSongList = mAimpState.getPlaylistIndex();

		if (mPlaylistsFragment.isFragmentCached(currentSongList)) {
			PlaylistFragment fragment = mPlaylistsFragment
					.getListFragment(currentSongList);
			fragment.ensureSongSelection();
			fragment.ensureSongSelectionVisibleSmooth();
		}

		// The hint toast appears only when repeat is on and the queue holds at least one song.
		if (mAimpState.isRepeat() && mAimpState.getQueueManager().getSize() != 0) {

            Toast.makeText(mContext, R.string.queue_repeat_hint, Toast.LENGTH_SHORT)
                    .show();
		}

		NavigationDrawerFragment drawerFragment = NavigationDrawerFragment
				.findSelf(mPlaylistsFragment.getActivity()
                        .getSupportFragmentManager());
        
		drawerFragment.getDrawerLayout().setDrawerLockMode(
                DrawerLayout.LOCK_MODE_UNLOCKED);

		// Other screens listen for this broadcast to reload the queue.
		Utils.sendBroadcast(new Intent("com.pelmeren.aimp.rc.events.QUEUE_CHANGED"),
				mContext);

		mEditor = false;
	}

	@Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		// The system calls this after startActionMode(this). It marks the editor active and sets
		// the first title.
		mode.getMenuInflater().inflate(R.menu.action_mode_playlists, menu);

		mActionMode = mode;
		mEditor = true;

		updateTitle();

		return true;
	}

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false means the menu is left unchanged.
        return false;
    }

	@Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		boolean result;

		switch (item.getItemId()) {
			case R.id.action_queue_info:
				showEditorHelp();
				result = true;
				break;
			default:
				result = false;
		}

		return result;
	}

	@Override
    public void onDestroyActionMode(ActionMode mode) {

		// If stop() already ran onCloseEditor, mEditor is false, so the close is not repeated when
		// the mode is dismissed.
		if (mEditor) {
			onCloseEditor();
		}

        mActionMode = null;
	}

	@Override
    public void onPageScrolled(int position, float positionOffset,
			                   int positionOffsetPixels) {
		// Stub
	}

    @Override
    public void onPageSelected(int position) {
    }

	@Override
    public void onPageScrollStateChanged(int state)
	{
		// Only a settled swipe switches lists: the previous page is restored and the new current
		// page prepared. Dragging and settling states leave the lists alone.
		if (state == ViewPager.SCROLL_STATE_IDLE) {

			if (mCurrentListFragment != null)
				restoreList(mCurrentListFragment);
			mCurrentListFragment = mPlaylistsFragment
					.getCurrentListFragment();
			prepareList(mCurrentListFragment);
		}
	}

	/**
	 * Must run before the action mode starts, because it sets mCurrentListFragment, which every
	 * listener and callback uses.
	 */
	public void onStartEditor() {

		mPlaylistsFragment.getViewPager().setOnPageChangeListener(this);

		NavigationDrawerFragment drawerFragment = NavigationDrawerFragment
				.findSelf(mPlaylistsFragment.getActivity()
                        .getSupportFragmentManager());

		drawerFragment.getDrawerLayout().setDrawerLockMode(
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		mCurrentListFragment = mPlaylistsFragment.getCurrentListFragment();
		prepareList(mCurrentListFragment);
    }

	public void start() {
		// mEditor only turns true inside onCreateActionMode, which startActionMode triggers, so a
		// second start() call is ignored.
		if (!isActive()) {
			onStartEditor();
			mPlaylistsFragment.getActivity().startActionMode(this);
		}
	}

	public void stop() {
		// onCloseEditor clears mEditor first, so the onDestroyActionMode callback caused by
		// finish() does nothing more.
		onCloseEditor();

		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

    public boolean isActive() {
		return mEditor;
	}

	/**
	 * On success the song is recorded locally with its playlist and row position. onFinish checks
	 * the row only when no exception was recorded, so a failed add leaves it unchecked.
	 */
	private void addSong(long id, final int position, final Song song) {

		mControl.queueAdd((int) id, new MyQueueListener(mContext) {

			@Override
			public void onPrepare() {

                // The list stays disabled until the listener's onFinish re-enables it, or
                // restoreList does if the editor has closed by then.
                mCurrentListFragment.getListView().setEnabled(false);
                setExceptionPrefix(mContext.getString(R.string.queue_prefix_not_added));
                super.onPrepare();
			}

			@Override
			public void onResult(Void object) {

				mAimpState.getQueueManager().enqueueTrack(song,
						mCurrentListFragment.getPlaylist(),
                        position);
				super.onResult(object);
			}

			@Override
			public void onFinish(Void object) {

				mCurrentListFragment.getListView().setItemChecked(position,
                        (getException() == null));

				super.onFinish(object);
			}

		});
	}

	/**
	 * On success the song is dropped locally, the remaining queue positions are realigned and the
	 * row is unchecked. On failure the row stays checked.
	 */
	private void removeSong(final Song song, final int position) {

		mControl.queueRemove(song.getId(), new MyQueueListener(mContext) {

			@Override
			public void onPrepare() {

				mCurrentListFragment.getListView().setEnabled(false);
				setExceptionPrefix(mContext
						.getString(R.string.queue_prefix_added));
				super.onPrepare();
			}

			@Override
			public void onResult(Void object) {

				mAimpState.getQueueManager().removeSong(song);
				mAimpState.getQueueManager().alignPositions();

				mCurrentListFragment.getListView().setItemChecked(position,
                        false);
				super.onResult(object);
			}

		});
	}

	/**
	 * The playing track's row, which single choice used as its selection, is unchecked and all
	 * choices cleared before the mode change. Then each queued song of this playlist is checked at
	 * its in-list index; for example, entries with indices 2 and 7 check rows 2 and 7.
	 */
	private void prepareList(PlaylistFragment fragment) {

		ListView list = fragment.getListView();
		list.setItemChecked(mAimpState.getTrackIndex(), false);
        list.clearChoices();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		fragment.setListListeners(mListListeners);

		// Reads the playlist from mCurrentListFragment, which both callers pass in as fragment.
		Playlist playlist = mCurrentListFragment.getPlaylist();

		for (Song item : mAimpState.getQueueManager().getQueueForPlaylist(
                playlist)) {

			int itemIndex = item.getQueueEntry().getInListIndex();
			list.setItemChecked(itemIndex, true);
		}
	}

	private void restoreList(PlaylistFragment fragment) {

		ListView list = fragment.getListView();
		// The list is re-enabled here because a remote call may still have it disabled.
		list.setEnabled(true);
		list.clearChoices();
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		fragment.setDefaultListeners();
	}

	private void showEditorHelp() {
		new QueueEditorHelpDialog().
				show(mPlaylistsFragment.getActivity().getSupportFragmentManager(),
                        null);
	}

    /**
     * For example, a queue of 3 songs gives "<queue_size text> 3 (<duration>).", and an empty
     * queue shows the plain title. Nothing happens while no action mode exists.
     */
    private void updateTitle() {

        if (mActionMode != null) {

			int size = mAimpState.getQueueManager().getSize();

            if (size == 0)
                mActionMode.setTitle(R.string.queue_title);
            else {

				String title = String.format("%s %s (%s).",
									mContext.getString(R.string.queue_size),
									size,
									mAimpState.getQueueManager().getFormattedDuration());
                mActionMode.setTitle(title);
			}
		}
	}

	/**
	 * Shared base for the add and remove listeners. While the editor is active it refreshes rows
	 * on result, and on finish it re-enables the list, notifies the playlists fragment and updates
	 * the title. Subclass overrides call super last, so their own steps run first.
	 */
	private class MyQueueListener extends OnResultListener<Void> {

		public MyQueueListener(Context context) {
			super(context, null);
		}

		@Override
		public void onResult(Void object) {
			if (mEditor) {
				BaseAdapter adapter = mCurrentListFragment
						.getListAdapter();
				adapter.notifyDataSetChanged();
			}
			super.onResult(object);
		}

		@Override
		public void onFinish(Void object) {
			if (mEditor) {
				mCurrentListFragment.getListView().setEnabled(true);
				mPlaylistsFragment.notifyCurrentList();
				updateTitle();
			}
			super.onFinish(object);
		}
	}

    /**
     * Help dialog with a single OK button, shown from the action mode's info item.
     */
    public static final class QueueEditorHelpDialog extends BasicDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.queue_hint)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }

}
