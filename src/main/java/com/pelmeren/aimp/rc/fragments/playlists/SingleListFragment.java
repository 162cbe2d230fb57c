/*
 * Shows one player playlist as a list, keeps its checked row in step with the playing song, and
 * lets the user play, inspect or queue tracks. newInstance stores the playlist index, and onCreate
 * resolves it through AimpState to a list id. onViewCreated installs the adapter, records the list
 * view's current click listeners as defaults and syncs the selection. A broadcast receiver
 * registered in onCreateView and removed in onDestroyView reruns ensureSelection when the song or
 * lists change. Context menu state lives in a static field shared by every instance; it is set
 * when a menu opens and read when an item is picked.
 */
package com.pelmeren.aimp.rc.fragments.playlists;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.activities.GeneralActivity;
import com.pelmeren.aimp.rc.aimp.AimpState;
import com.pelmeren.aimp.rc.aimp.Playlist;
import com.pelmeren.aimp.rc.aimp.ReceivedSongInfo;
import com.pelmeren.aimp.rc.aimp.Song;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.fragments.dialogs.TrackInfoDialog;
import com.pelmeren.aimp.rc.interfaces.QueueOwner;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.IndicatableListener;
import com.pelmeren.aimp.rc.remote.onResultListener;

public class SingleListFragment extends ListFragment {
    private static final String TAG = SingleListFragment.class.getSimpleName();

    private Controller mControl;
    private AimpState mAimpState;
    private GeneralActivity mActivity;

    /**
     * Static, so all pages share it; onContextItemSelected relies on the most recent
     * onCreateContextMenu having set it, and onDestroyView clears it.
     */
    private static AdapterView.AdapterContextMenuInfo mLastContextItemInfo;

    /**
     * Forwards to whatever listeners the list view had when the view was created;
     * setDefaultListeners reinstalls them.
     */
    private ListListeners mDefaultListeners = null;

    private long mListId;
    private int mListIndex;

    public static SingleListFragment newInstance(int num) {
        SingleListFragment f = new SingleListFragment();

        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    /**
     * Broadcast receiver for player events
     */
    private BroadcastReceiver mEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ensureSelection();
        }
    };

    /**
     * Checks the playing song's row only when this fragment shows the playing list, and otherwise
     * clears any check; each branch writes to the view only when its state differs.
     */
    public void ensureSelection() {
        if (mAimpState.getListId() == mListId) {
            if (mAimpState.getSongIndex() != getListView().getCheckedItemPosition()) {
                getListView().setItemChecked(mAimpState.getSongIndex(), true);
            }
        } else {
            if (getListView().getCheckedItemPosition() != -1) {
                getListView().clearChoices();
            }
        }
    }

    public void ensureSelectionVisible() {
        if (mAimpState.getListId() == mListId) {
            ensureSelectionVisible(mAimpState.getSongIndex());
        }
    }

    /**
     * Scrolls so the row sits 96 dp below the top of the list instead of at the edge.
     */
    public void ensureSelectionVisible(int item) {
        int topOffset = Utils.dpToPixels(getResources(), 96);
        getListView().setSelectionFromTop(item, topOffset);
    }

    public void updateListPosition(int position) {
        mListIndex = position;
    }

    public long getListId() {
        return mListId;
    }

    public int getListIndex() {
        return mListIndex;
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity must be a GeneralActivity hosted by an AimpRc application, or these casts
        // throw ClassCastException.
        AimpRc app = (AimpRc) activity.getApplication();
        mControl = app.getController();
        mAimpState = app.getAimpState();

        mActivity = (GeneralActivity) activity;

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the index defaults to 1; the index must be valid for the AimpState
        // playlist list, or get() throws.
        mListIndex = (getArguments() != null ? getArguments().getInt("num") : 1);
        mListId = ((Playlist) mAimpState.getPlaylists().get(mListIndex)).getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelmeren.aimp.rc.events.SONG_CHANGED");
        filter.addAction("com.pelmeren.aimp.rc.events.LISTS_CHANGED");
        // This pairs with the unregistration in onDestroyView, so the receiver is active only
        // while the view exists.
        mActivity.registerReceiver(mEventsReceiver, filter);

        return inflater.inflate(R.layout.fragment_playlists_container, container, false);
    }

    @Override
    public void onDestroyView() {
        mActivity.unregisterReceiver(mEventsReceiver);
        mActivity.unregisterForContextMenu(getListView());
        mLastContextItemInfo = null;

        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping the song already playing in this list navigates back instead of restarting it;
        // any other row starts playback by song id and list id.
        if (mListIndex == mAimpState.getCurrentSong().getListIndex() && id == mAimpState.getSongId()) {
            mActivity.onBackPressed();
        } else {
            AimpRc.setTickerNotNeeded(true);
            mControl.playTrack((int) id, mListId, new IndicatableListener<>(mActivity));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final PlaylistsListAdapter arrayAdapter = new PlaylistsListAdapter(getActivity().getBaseContext(), this, mAimpState);
        setListAdapter(arrayAdapter);

        mDefaultListeners = new ListListeners() {
            // Field initializers run when this object is built, so they capture the listeners
            // present at that moment, not later replacements.
            private AdapterView.OnItemClickListener mOnClickListener = getListView().getOnItemClickListener();
            private AdapterView.OnItemLongClickListener mLongClickListener = getListView().getOnItemLongClickListener();

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // With no original long-click listener, the long click is reported as not handled.
                return mLongClickListener != null && mLongClickListener.onItemLongClick(parent, view, position, id);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnClickListener != null) {
                    mOnClickListener.onItemClick(parent, view, position, id);
                }
            }
        };

        // Checks the playing song's row and scrolls to it when this list is the one playing.
        ensureSelection();
        ensureSelectionVisible();

        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        mLastContextItemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        MenuInflater inflater = getActivity().getMenuInflater();
        Song selectedSong = (Song) getListAdapter().getItem(mLastContextItemInfo.position);

        // Nothing is inflated for songs with zero or negative duration, so those songs get no
        // track info or queue editor entries.
        if (selectedSong.getDuration() > 0) {
            inflater.inflate(R.menu.fragment_context_single_list, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to every attached fragment; only the page visible to
        // the user handles them, and the others return false so the event moves on.
        if (!getUserVisibleHint()) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.show_item_info:
                // The dialog opens at once and is filled when the track info request returns; on
                // failure it is dismissed, allowing state loss because the callback may arrive
                // after state was saved, and the error goes to the default handler.
                final TrackInfoDialog infoDialog = new TrackInfoDialog();
                infoDialog.show(getChildFragmentManager(), null);
                mControl.getTrackInfo((int) mLastContextItemInfo.id, new onResultListener<ReceivedSongInfo>(mActivity) {
                    @Override
                    public void onResult(ReceivedSongInfo song) {
                        infoDialog.setSongInfo(song);
                    }

                    @Override
                    public void onException(Exception e) {
                        infoDialog.dismissAllowingStateLoss();
                        super.onException(e);
                    }
                });
                break;
            case R.id.run_queue_editor:
                // The hosting activity must implement QueueOwner; the editor starts at the
                // long-pressed row.
                QueueEditor queueEditor = ((QueueOwner) getActivity()).getQueueEditor();
                queueEditor.start(mLastContextItemInfo.position);
                break;
            default:
                // NOP
        }

        // Returns true for any item, including unknown ids, once the page is visible.
        return true;
    }

    /**
     * One object serves as both the click and the long-click listener and replaces the list's
     * current ones until setDefaultListeners restores them.
     */
    public void setListListeners(ListListeners listeners) {
        getListView().setOnItemClickListener(listeners);
        getListView().setOnItemLongClickListener(listeners);
    }

    public void setDefaultListeners() {
        setListListeners(mDefaultListeners);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " (" + mListIndex + ", " + mListId + ")";
    }

    public interface ListListeners extends AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    }
}
