/*
 * Shows the play queue in a drag-sort list and sends edits to the player through client. Dragging
 * a row reorders the adapter's list at once, keeps a copy of the previous order, and asks the
 * player to move the entry. If that request fails, the copy is restored. In multi-choice mode,
 * checked entries are removed with one request each. A counter ends the action mode when the last
 * result arrives. Queue-change events refresh the duration, the clear action and the adapter from
 * QueueState.
 */
package com.pelmeren.aimp.rc.queue.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.base.BaseListFragment;
import com.pelmeren.aimp.rc.callbacks.Toggleable;
import com.pelmeren.aimp.rc.fragments.dialogs.DialogHolderFragment;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.queue.QueueState;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;
import com.pelmeren.aimp.rc.util.Utils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueueManagerFragment extends BaseListFragment
        implements AbsListView.MultiChoiceModeListener, PlayerEventReceiver.QueueListener, Toggleable,
                   DragSortListView.DropListener {
    private QueueState queue;
    private TextView durationLabel;
    private ViewGroup durationGroup;
    /**
     * Number of remove requests still waiting for a result. It is reset before each batch, goes up
     * for each request and down for each result.
     */
    private int pendingRemovals;
    /**
     * Copy of the list order taken just before the last drag move. It is used to put the list back
     * when the move request fails.
     */
    private List<Track2> savedOrder;
    /**
     * Stays null until the options menu is created, so updateClearItem has to check for null.
     */
    private MenuItem clearItem;
    private ActionMode actionMode;
    /**
     * Set while checks are being copied to sibling entries. setItemChecked calls back into
     * onItemCheckedStateChanged, and this flag stops that call from copying again.
     */
    private boolean syncingSelection;

    @Override
    public ListView getListView() {
        return getDragListView();
    }

    @Override
    public ListAdapter getListAdapter() {
        return getQueueAdapter();
    }

    public void confirmClear() {
        final AlertDialog alertDialog =
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.queue_clear_promt))
                    .setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearQueue();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create();

        DialogHolderFragment.newInstance(alertDialog).show(getFragmentManager(), null);
    }

    /**
     * Positions come from the list's checked array. Any position whose value is true gets a
     * removal request.
     */
    private void removeCheckedItems(SparseBooleanArray checkedItems) {
        pendingRemovals = 0;
        onToggle(true);

        for (int i = 0; i < getQueueAdapter().getCount(); i++) {
            if (checkedItems.get(i)) {
                removeTrack((Track2)getQueueAdapter().getItem(i));
            }
        }
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_unqueue) {
            actionMode = mode;
            removeCheckedItems(getDragListView().getCheckedItemPositions());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackScreen("Activity_Queue");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_queue, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        durationLabel = Utils.findViewById(view, R.id.queue_duration_label);
        durationGroup = Utils.findViewById(view, R.id.queue_duration_group);
        durationGroup.setVisibility(View.INVISIBLE);
        queue = playerState.getQueue();
        getBaseActivity().setHomeUpEnabled(true);
        getDragListView().setDropListener(this);
        getDragListView().setMultiChoiceModeListener(this);
        // The adapter gets QueueState's own list, so a drag reorder also changes the state's order
        // until the next queue update replaces it.
        setListAdapter(new QueueListAdapter(getActivity(), queue.getItems()));

        // clearItem is usually still null here, so this call only works out the flag.
        // onCreateOptionsMenu applies it once the menu exists.
        updateClearItem();
        updateDuration();
    }

    public DragSortListView getDragListView() {
        return (DragSortListView)super.getListView();
    }

    public QueueListAdapter getQueueAdapter() {
        return (QueueListAdapter)super.getListAdapter();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_mode_queue, menu);
        // Dragging is turned off while items are being selected, and turned back on in
        // onDestroyActionMode.
        getDragListView().setDragEnabled(false);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_queue, menu);
        clearItem = menu.findItem(R.id.menu_clear_queue);
        updateClearItem();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        getDragListView().setDragEnabled(true);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The title shows the checked count, which already includes sibling entries checked by the
        // loop below.
        mode.setTitle(getString(R.string.queue_selected) + " " + getDragListView().getCheckedItemCount() + ".");

        // Other queue entries of the same track follow the checked state; the flag stops the recursion.
        if (!syncingSelection) {
            syncingSelection = true;
            int count = 0;

            for (int i=0; i<getQueueAdapter().getCount(); i++) {
                // Matches rows whose track index equals the changed row's id. For example, if
                // track 7 sits at positions 2 and 5, checking position 2 also checks position 5,
                // count becomes 1, and a toast reports one more entry.
                if (((Track2)getQueueAdapter().getItem(i)).getIndex() == id && i != position) {
                    getDragListView().setItemChecked(i, checked);
                    count++;
                }
            }

            syncingSelection = false;

            if (count > 0) {
                Toast.makeText(getActivity(), String.format(getString(R.string.queue_more_entries), count), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_clear_queue) {
            confirmClear();
        }

        return true;
    }

    /**
     * Sends one removal per row. The action mode may be null here, and finishActionMode then does
     * nothing when the last result comes back.
     */
    public void clearQueue() {
        pendingRemovals = 0;

        for (int i=0; i<getDragListView().getCount(); i++) {
            removeTrack((Track2)getDragListView().getItemAtPosition(i));
        }
    }

    public void removeTrack(Track2 track) {
        pendingRemovals++;
        // Each request is tied to the activity and the progress view. Only the result path lowers
        // the counter.
        client.removeTrackFromPlayQueue(track.getIndex(), new LifecycleTask(getActivity(), getProgressView()) {
            @Override
            public void onResult(Object result) {
                onTaskDone((Void)result);
            }

            public void onTaskDone(Void result) {
                pendingRemovals--;

                // The action mode ends only when every request in the batch has returned a result.
                if (pendingRemovals == 0) {
                    finishActionMode();
                }

                super.onResult(result);
            }
        });
    }

    private void updateDuration() {
        // A total of zero or less hides the whole duration row, not just the text.
        if (playerState.getQueue().getTotalDuration() <= 0) {
            durationGroup.setVisibility(View.INVISIBLE);
        } else {
            durationGroup.setVisibility(View.VISIBLE);
            durationLabel.setText(getString(R.string.queue_duration) + " " + playerState.getQueue().getFormattedDuration());
        }
    }

    private boolean updateClearItem() {
        // The clear action is allowed only while the queue has entries.
        boolean canClear = queue.getItemCount() != 0;

        if (clearItem != null) {
            clearItem.setEnabled(canClear);
        }

        return canClear;
    }

    /**
     * Moves an item in place; the previous order is kept so it can be restored if the move fails.
     */
    private void moveItem(List<? extends Track2> items, int oldPosition, int newPosition) {
        // The copy is taken before any swap, so savedOrder holds the order as it was before the
        // move. The list passed in is changed in place and must be mutable.
        List<Track2> newOrder = new ArrayList<Track2>(items);
        savedOrder = newOrder;

        // Adjacent swaps carry the dragged element to its target and shift the rows in between by
        // one. For example, moving from 4 to 1 swaps (4,3), (3,2) and (2,1).
        if (oldPosition > newPosition) {
            for (int i = oldPosition; i > newPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }

        if (oldPosition < newPosition) {
            for (int i = oldPosition; i < newPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        }
    }

    @Override
    public void drop(int oldPosition, int newPosition) {
        // A drop back on the same position sends no request.
        if (oldPosition == newPosition) {
            return;
        }

        // The local list changes before the request is sent, so the row moves at once, and
        // showError puts it back if the request fails.
        moveItem(getQueueAdapter().getTracks(), oldPosition, newPosition);
        getQueueAdapter().notifyDataSetChanged();

        client.moveQueueTrack(oldPosition, newPosition, new LifecycleTask(getActivity(), getProgressView()) {
            @Override
            public void onStart() {
                // The list is turned off until the result arrives, so a second drag cannot start
                // while savedOrder still holds the first move's order.
                getDragListView().setEnabled(false);
                super.onStart();
            }

            @Override
            public void onResult(Object result) {
                onTaskDone((Void)result);
            }

            @Override
            public void showError(Exception e) {
                // Swaps in the pre-move copy and refreshes the list. QueueState keeps the
                // reordered list until the next queue update.
                getQueueAdapter().setTracks(savedOrder);
                super.showError(e);
            }

            public void onTaskDone(Void result) {
                getDragListView().setEnabled(true);
                super.onResult(result);
            }
        });
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the action-mode menu does not change after it is created.
        return false;
    }

    @Override
    public void onQueueChanged(Intent intent) {
        updateDuration();
        updateClearItem();
        // The adapter is pointed at the state's current list, which may be a new list after
        // setItems.
        getQueueAdapter().setTracks(queue.getItems());
    }

    @Override
    public void onToggle(boolean on) {
    }

    @Override
    public String getTitle() {
        return getString(R.string.queue_manager_title);
    }
}
