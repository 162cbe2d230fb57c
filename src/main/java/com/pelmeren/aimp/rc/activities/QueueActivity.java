/*
 * Shows the remote player's play queue in a list and lets the user remove selected songs or clear
 * the whole queue. The list data lives in the shared QueueManager: downloadQueue replaces it with
 * the controller's reply, and the adapter reads it directly, so every change is followed by
 * notifyDataSetChanged. Removal is a batch of asynchronous requests sent through removeFromQueue.
 * Each request bumps mPendingDeletions, and each confirmed song is collected in mRemovedSongs.
 * When the counter falls back to zero, finishDeletion prunes the local queue, updates the Clear
 * menu item, closes the contextual bar and hides the progress spinner. A "DOWN" broadcast closes
 * the activity, and on destroy it broadcasts a drawer refresh.
 */
package com.pelmeren.aimp.rc.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.AimpState;
import com.pelmeren.aimp.rc.aimp.EnqueuedSong;
import com.pelmeren.aimp.rc.aimp.QueueManager;
import com.pelmeren.aimp.rc.interfaces.Indicatable;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.IndicatableListener;
import com.pelmeren.aimp.rc.remote.onResultListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueueActivity extends ListActivity implements Indicatable, AbsListView.MultiChoiceModeListener {
    public static final String INTENT_UPDATE_EXTRA = "QueueList";

    protected AimpRc mAimpRc;
    protected AimpState mAimpState;
    protected Controller mControl;
    private BroadcastReceiver mCloseReceiver;
    private ManagerListAdapter mListAdapter;
    private QueueManager mManager;
    /**
     * Songs the server confirmed as removed during the current batch; they stay in the manager's
     * queue until finishDeletion drops them.
     */
    private List<EnqueuedSong> mRemovedSongs = new ArrayList<EnqueuedSong>();
    private volatile int mDeletedCount;
    /**
     * Count of removal requests sent but not yet finished; incremented in removeFromQueue,
     * decremented in its onFinish, and the batch ends when it returns to zero.
     */
    private int mPendingDeletions;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateClearItem checks it before use.
     */
    private MenuItem mClearItem;
    /**
     * Kept from onActionItemClicked so finishDeletion can close the contextual bar once the
     * replies are in.
     */
    private ActionMode mActionMode;

    /**
     * Asks for confirmation in a dialog fragment and, on the positive button, sends a removal
     * request for every queued song; the refresh right after removeAll redraws the unchanged list,
     * and the rows disappear only when finishDeletion runs.
     */
    public void clearQueue() {
        new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder builder = new AlertDialog.Builder(QueueActivity.this);
                builder.setMessage(getString(R.string.queue_clear_promt))
                        .setPositiveButton(R.string.queue_clear, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                removeAll();
                                mListAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                return builder.create();
            }
        }.show(getFragmentManager(), "Queue clear promt");
    }

    /**
     * Resets the batch state, shows the spinner, then sends one removal per checked position;
     * SparseBooleanArray.get returns false for positions never touched, so only checked rows are
     * sent.
     */
    private void deleteItems(SparseBooleanArray checked) {
        mDeletedCount = 0;
        mPendingDeletions = 0;
        mRemovedSongs.clear();
        setRefreshing(true);
        for (int i = 0; i < getListView().getAdapter().getCount(); i++) {
            if (checked.get(i)) {
                removeFromQueue(mManager.getQueue().get(i - mDeletedCount));
            }
        }
    }

    /**
     * Asynchronous fetch. The reply replaces the manager's queue, then the Clear item and the list
     * are refreshed; the listener gets this activity as its Indicatable.
     */
    private void downloadQueue() {
        mControl.getQueuedItems(new IndicatableListener<List<EnqueuedSong>>(this) {
            @Override
            public void onResult(List<EnqueuedSong> queue) {
                mManager.setQueue(queue);
                updateClearItem();
                mListAdapter.notifyDataSetChanged();
                super.onResult(queue);
            }
        });
    }

    /**
     * Prunes with an explicit iterator, because removing from a list inside a for-each loop would
     * throw ConcurrentModificationException. Only songs whose request reported a result are
     * dropped, so for example if 3 are selected and 1 request fails, 2 rows vanish and 1 stays.
     */
    private void finishDeletion() {
        Iterator<EnqueuedSong> queueIterator = mManager.getQueue().iterator();
        while (queueIterator.hasNext()) {
            EnqueuedSong song = queueIterator.next();
            if (mRemovedSongs.contains(song)) {
                queueIterator.remove();
            }
        }
        updateClearItem();
        mRemovedSongs.clear();
        if (mActionMode != null) mActionMode.finish();
        mListAdapter.notifyDataSetChanged();
        setRefreshing(false);
    }

    /**
     * Handles only the unqueue action; any other item returns false so it is not treated as
     * consumed.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_unqueue:
                mActionMode = mode;
                deleteItems(getListView().getCheckedItemPositions());
                result = true;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_queue);
        mAimpRc = (AimpRc) getApplication();
        mAimpState = mAimpRc.getAimpState();
        mControl = mAimpRc.getController();
        mManager = mAimpState.getQueueManager();
        mCloseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Registered here and unregistered in onDestroy, so the pair must stay in step.
        registerReceiver(mCloseReceiver, new IntentFilter("com.pelmeren.aimp.rc.DOWN"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mListAdapter = new ManagerListAdapter(this, mAimpState);
        getListView().setAdapter(mListAdapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
        // The download is asynchronous, so the updateClearItem call below sees the queue as the
        // manager held it before the reply.
        downloadQueue();
        updateClearItem();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_mode_queue, menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_queue, menu);
        // Kept so later queue changes can enable or disable Clear without a menu rebuild.
        mClearItem = menu.findItem(R.id.menu_clear_queue);
        updateClearItem();
        return true;
    }

    @Override
    protected void onDestroy() {
        sendBroadcast(new Intent("com.pelmeren.aimp.rc.drawer_refreshed"));
        unregisterReceiver(mCloseReceiver);
        super.onDestroy();
    }


    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Title is the "selected" string resource, a space, the current checked count and a
        // period, for example the resource text followed by " 3.".
        mode.setTitle(getString(R.string.selected) + " " + getListView().getCheckedItemCount() + ".");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_refresh_queue:
                downloadQueue();
                break;
            case R.id.menu_clear_queue:
                clearQueue();
                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the action menu needed no changes.
        return false;
    }

    /**
     * Sends one removal request per song currently in the manager's queue, using the same pending
     * counter as deleteItems.
     */
    public void removeAll() {
        mPendingDeletions = 0;
        for (int i = 0; i < mManager.getQueue().size(); i++) {
            removeFromQueue(mManager.getQueue().get(i));
        }
    }

    /**
     * onResult records the song as removed; onFinish decrements the pending count and calls
     * finishDeletion when the last outstanding request of the batch finishes.
     */
    public void removeFromQueue(final EnqueuedSong song) {
        mPendingDeletions++;
        mControl.queueRemove(song.getId(), new onResultListener<Object>(getApplicationContext()) {
            @Override
            public void onFinish(Object object) {
                mPendingDeletions--;
                if (mPendingDeletions == 0) {
                    finishDeletion();
                }
                super.onFinish(object);
            }

            @Override
            public void onResult(Object object) {
                mRemovedSongs.add(song);
            }
        });
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        setProgressBarIndeterminateVisibility(refreshing);
    }

    /**
     * Enables Clear only for a non-empty queue and returns whether the queue has items.
     */
    private boolean updateClearItem() {
        boolean hasItems = mManager.getQueue().size() != 0;
        if (mClearItem != null) {
            mClearItem.setEnabled(hasItems);
        }
        return hasItems;
    }

    /**
     * Reads the shared QueueManager on every call rather than holding a copy, so it reflects
     * whatever queue the activity last stored.
     */
    private static class ManagerListAdapter extends BaseAdapter {
        private QueueManager mQueueManager;
        private LayoutInflater mInflater;

        public ManagerListAdapter(Context context, AimpState aimpState) {
            mQueueManager = aimpState.getQueueManager();
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mQueueManager.getQueue().size();
        }

        public Object getItem(int i) {
            return mQueueManager.getQueue().get(i);
        }

        /**
         * Row ids come from the song ids.
         */
        public long getItemId(int i) {
            return ((EnqueuedSong) getItem(i)).getId();
        }

        /**
         * Reuses recycled rows through the ViewHolder tag; the number column is 1-based, so
         * position 0 shows "1".
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_queue, null);
                holder = new ViewHolder();
                holder.TitleView = (TextView) view.findViewById(R.id.queue_title);
                holder.SubtitleView = (TextView) view.findViewById(R.id.queue_subtitile);
                holder.NumView = (TextView) view.findViewById(R.id.queue_num);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            EnqueuedSong song = mQueueManager.getQueue().get(i);
            holder.TitleView.setText(song.getTitle());
            holder.SubtitleView.setText(song.getArtist());
            holder.NumView.setText(String.valueOf(i + 1));
            return view;

        }


        static class ViewHolder {
            TextView TitleView;
            TextView SubtitleView;
            TextView NumView;

        }
    }
}
