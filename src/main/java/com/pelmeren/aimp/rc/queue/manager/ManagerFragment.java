/*
 * Shows the remote player's queue as a drag-sortable list backed by the shared QueueManager. The
 * user can reorder rows by dragging, unqueue selected rows through a multi-choice action mode, or
 * clear the whole queue. Each removal is its own remote call, and a pending counter tracks the
 * calls still open. When the counter reaches zero, only the songs that succeeded are removed
 * locally, positions are realigned and the list is redrawn. A drag moves the row locally before
 * the remote move, and the row order is reset from a backup if that move fails. Song-changed
 * events download the queue again, queue-changed events redraw it from the manager, and destroying
 * the fragment broadcasts a queue change.
 */
package com.pelmeren.aimp.rc.queue.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.AimpEventReceiver;
import com.pelmeren.aimp.rc.aimp.storage.Song;
import com.pelmeren.aimp.rc.base.BasicListFragment;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.fragments.dialogs.RetainedDialogFragment;
import com.pelmeren.aimp.rc.interfaces.Indicatable;
import com.pelmeren.aimp.rc.queue.QueueItem;
import com.pelmeren.aimp.rc.queue.QueueManager;
import com.pelmeren.aimp.rc.remote.OnResultListener;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManagerFragment extends BasicListFragment
		implements Indicatable, AbsListView.MultiChoiceModeListener, DragSortListView.DropListener,
		AimpEventReceiver.onAimpSongChangedListener,
        AimpEventReceiver.onAimpQueueChangedListener {

	public static final String INTENT_UPDATE_EXTRA = "QueueList";

	/**
	 * Count of queueRemove calls not yet finished. It is reset to 0 at the start of each batch.
	 */
	private int mPendingDeletions;
	/**
	 * Songs whose removal succeeded during the current batch. finishDeletion applies them and
	 * clears the list.
	 */
	private List<Song> mRemovedSongs;
	private QueueManager mManager;
	private MenuItem mClearItem;
    private ActionMode mActionMode;
	private ViewGroup mDurationGroup;
    private TextView mDurationLabel;
    /**
     * Guards against recursion, since setItemChecked inside onItemCheckedStateChanged fires that
     * callback again.
     */
    private boolean mCheckingOthers;
    /**
     * Copy of the queue order taken before the latest drag, put back if the remote move fails.
     */
    private List<Song> mReorderBackup;

    public void clearQueue() {

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.queue_clear_promt))
				.setPositiveButton(R.string.clear,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int id) {
                                removeAll();
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create();

		// The dialog is shown through RetainedDialogFragment, and confirming it calls removeAll.
		RetainedDialogFragment.newInstance(dialog).show(getFragmentManager(),
				null);
	}

	private void deleteItems(final SparseBooleanArray checked) {

        mPendingDeletions = 0;
        mRemovedSongs.clear();
		setRefreshing(true);

		// Sends one removal for each checked position. With nothing checked no call is made, so
		// the counter stays 0 and finishDeletion never runs.
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			if (checked.get(i))
				removeFromQueue((Song) getListAdapter().getItem(i));
		}
	}

	private void downloadQueue() {

		mControl.getQueuedItems(new OnResultListener<List<QueueItem>>(
                getActivity(), this.getActivityIndicatable()) {

			@Override
			public void onResult(List<QueueItem> queue) {

				mManager.setQueue(queue);
				updateDuration();

				// The first download creates the adapter, and later downloads swap the new list
				// into it.
				if (getListAdapter() == null)
					setListAdapter(new ManagerListAdapter(getActivity(),
							mManager.asList(), mAimpState));
				else
					getListAdapter().notifyWith(mManager.asList());

				updateClearItem();
				super.onResult(queue);
			}

		});
	}

	private void finishDeletion() {

		// Only songs whose call succeeded are removed. For example, if 3 rows are selected and one
		// call fails, two songs leave the list and the third stays.
		for (Song item : mRemovedSongs) {
			mManager.removeSong(item);
		}

		mManager.alignPositions();
		mRemovedSongs.clear();
		updateClearItem();
		updateDuration();

        if (mActionMode != null) {
            mActionMode.finish();
        }

		getListAdapter().notifyWith(mManager.asList());
		setRefreshing(false);
	}

	@Override
    public boolean onActionItemClicked(android.view.ActionMode mode,
			                           MenuItem item) {

        boolean result;

		switch (item.getItemId()) {
			case R.id.action_unqueue:
				// The mode is stored so finishDeletion can close it once the last removal returns.
				mActionMode = mode;
				deleteItems(getListView().getCheckedItemPositions());
                result = true;
                break;
            default:
                result = false;
		}

        return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRemovedSongs = new ArrayList<Song>();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			                 Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_queue, null);

		mDurationLabel = (TextView) layout
				.findViewById(R.id.queue_duration_label);
		mDurationGroup = (ViewGroup) layout
				.findViewById(R.id.queue_duration_group);
		mDurationGroup.setVisibility(View.INVISIBLE);

		// The same QueueManager instance held by AimpState, so changes here are seen elsewhere.
		mManager = mAimpState.getQueueManager();
        
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        
		return layout;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDropListener(this);
        getListView().setMultiChoiceModeListener(this);
        downloadQueue();
        updateClearItem();
    }

	@Override
	public DragSortListView getListView() {
		return (DragSortListView) super.getListView();
	}

	@Override
	public ManagerListAdapter getListAdapter() {
		return (ManagerListAdapter) super.getListAdapter();
	}

	@Override
    public boolean onCreateActionMode(android.view.ActionMode mode,
			                          Menu menu) {

        mode.getMenuInflater().inflate(R.menu.action_mode_queue, menu);
		// Dragging is off while rows are being selected; onDestroyActionMode turns it back on.
		getListView().setDragEnabled(false);
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_queue, menu);
		mClearItem = menu.findItem(R.id.menu_clear_queue);
		updateClearItem();
	}

	@Override
	public void onDestroy() {
        Utils.sendBroadcast(new Intent("com.pelmeren.aimp.rc.events.QUEUE_CHANGED"), getActivity());
		super.onDestroy();
	}

	@Override
    public void onDestroyActionMode(android.view.ActionMode mode) {
        getListView().setDragEnabled(true);
	}

	@Override
    public void onItemCheckedStateChanged(android.view.ActionMode mode,
			                              int position,
                                          long id,
                                          boolean checked) {

        // getCheckedItemCount already includes this change, so the title counts the current
        // selection.
        mode.setTitle(getString(R.string.queue_selected) + " " +
                getListView().getCheckedItemCount() + ".");

        int othersCheckedCount = 0;

        // A song can be queued more than once, and the id here is the song id, so every row with
        // the same id follows this row. For example, if song 42 sits at rows 1 and 4, checking row
        // 1 also checks row 4. The nested callback finds the flag set and skips the loop, and the
        // toast reports 1 other entry.
        if (!mCheckingOthers) {

            mCheckingOthers = true;

            for (int i = 0; i < getListAdapter().getCount(); i++) {

                Song song = (Song) getListAdapter().getItem(i);

                if ((song.getId() == id) && i != position) {
                    getListView().setItemChecked(i, checked);
                    othersCheckedCount++;
                }
			}

            mCheckingOthers = false;
        }

        if (othersCheckedCount > 0) {
            Toast.makeText(getActivity(),
                    String.format(getString(R.string.queue_more_entries), othersCheckedCount),
                    Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_clear_queue:
                clearQueue();
                break;
            case R.id.menu_refresh_queue:
                downloadQueue();
                break;
            default:
                break;
        }
        return true;
	}

	@Override
    public boolean onPrepareActionMode(android.view.ActionMode mode,
			                           Menu menu) {
		return false;
	}

    public void removeAll() {

		// One removal is sent for every row. finishDeletion runs after the last one returns.
		mPendingDeletions = 0;
        for (int i = 0; i < getListView().getCount(); i++) {
            removeFromQueue((Song) getListView().getItemAtPosition(i));
		}
	}

	public void removeFromQueue(final Song song) {

		// Counted before the call so the batch cannot seem finished while calls are still being
		// sent.
		mPendingDeletions++;

		mControl.queueRemove(song.getId(), new OnResultListener<Void>(
                getActivity(), getActivityIndicatable()) {

			@Override
			public void onFinish(Void object) {
				// onFinish runs whether or not the call succeeded, so the counter reaches zero
				// even when some removals fail.
				mPendingDeletions--;
                if (mPendingDeletions == 0) {
					finishDeletion();
				}
                super.onFinish(object);
			}

			@Override
			public void onResult(Void object) {
				// Only success records the song, so failed removals stay in the list.
				mRemovedSongs.add(song);
			}

		});
	}

	/**
	 * Empty override, so calls to setRefreshing have no visible effect.
	 */
	@Override
	public void setRefreshing(boolean refreshing) {

	}

	private void updateDuration() {

		// Treated as seconds by formatElapsedTime; 3725 shows as "1:02:05". Zero or negative hides
		// the label.
		int duration = mAimpState.getQueueManager().getDuration();

        if (duration <= 0) {
            mDurationGroup.setVisibility(View.INVISIBLE);
		} else {
            mDurationGroup.setVisibility(View.VISIBLE);
			mDurationLabel.setText(getString(R.string.queue_duration) + " " +
                    DateUtils.formatElapsedTime(duration));
		}
	}

	private boolean updateClearItem() {

        boolean hasItems = (mManager.getSize() != 0);

        // mClearItem is null until the options menu is created, so early calls only compute the
        // result.
        if (mClearItem != null) {
            mClearItem.setEnabled(hasItems);
		}

        return hasItems;
	}

	private void reorder(List<Song> queue, int from, int to) {

        // A backup is taken before the list is changed in place. Adjacent swaps then shift the row
        // to its target; moving from 4 to 1 swaps (4,3), (3,2), (2,1), and the rows at 1 to 3 each
        // move down one.
        mReorderBackup = new ArrayList<Song>(queue);

		if (from > to) {
			for (int i = from; i > to; i--) {
				Collections.swap(queue, i, i - 1);
			}
        }

		if (from < to) {
			for (int i = from; i < to; i++) {
				Collections.swap(queue, i, i + 1);
			}
        }
	}

	private void reassignPositions(List<Song> queue) {

        for (Song item : queue) {
            // All positions are cleared first, then renumbered from 0 in list order, so no two
            // entries share an index at any point.
            item.getQueueEntry().clearPosition();
        }

		int i = 0;
		for (Song item : queue) {
            QueueItem queueEntry = item.getQueueEntry();
            queueEntry.setQueuedIndex(i++);
		}
	}

	@Override
	public void drop(int from, int to) {

        // A drop onto the same position sends nothing.
        if (from != to) {

            // This is the adapter's own list, so reorder changes the rows shown directly.
            final List<Song> queue = getListAdapter().getQueue();
            reorder(queue, from, to);
            getListAdapter().notifyDataSetChanged();

			mControl.moveQueuedItem(from, to,
					new OnResultListener<Void>(getActivity(), this
                            .getActivityIndicatable()) {

						@Override
						public void onPrepare() {
							getListView().setEnabled(false);
							super.onPrepare();
						}

                        @Override
                        public void onException(Exception e) {

                            // Shows the copy taken before the move, so the list matches the player
                            // again.
                            getListAdapter().notifyWith(mReorderBackup);
                            super.onException(e);
                        }

						@Override
						public void onResult(Void object) {
							// Renumbers the same list object that reorder changed.
							reassignPositions(queue);
							super.onResult(object);
						}

						@Override
                        public void onFinish(Void object) {
							getListView().setEnabled(true);
							super.onFinish(object);
						}

					});

		}
	}

    @Override
    public void onQueueChanged(Intent intent) {
        // The list is redrawn from the manager without a download.
        getListAdapter().notifyWith(mManager.asList());
        updateClearItem();
    }

    @Override
    public void onSongChanged(Intent intent) {
        // A song change can change the queue on the player, so it is fetched again.
        downloadQueue();
    }

    @Override
    public String getTitle() {

        return getString(R.string.queue_manager_title);
    }
}
