package com.pelmeren.aimp.rc.playlists;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.UpdateService;
import com.pelmeren.aimp.rc.aimp.AimpEventReceiver;
import com.pelmeren.aimp.rc.aimp.storage.Playlist;
import com.pelmeren.aimp.rc.aimp.storage.ReceivedSongInfo;
import com.pelmeren.aimp.rc.aimp.storage.Song;
import com.pelmeren.aimp.rc.aimp.storage.location.FullTrackLocationInfo;
import com.pelmeren.aimp.rc.base.BasicListFragment;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.fragments.dialogs.TrackInfoDialogFragment;
import com.pelmeren.aimp.rc.remote.OnResultListener;
import com.pelmeren.aimp.rc.track.TrackDownloader;
import com.pelmeren.aimp.rc.track.TrackRemover;

import java.util.List;

/**
 * Fragment that display playlist contents in listview
 *
 * See {@link PlaylistsFragment}
 */
public class PlaylistFragment extends BasicListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, AimpEventReceiver.onAimpSongChangedListener,
        AimpEventReceiver.onAimpListsChangedListener, AimpEventReceiver.onAimpQueueChangedListener {
    private static final String TAG = PlaylistFragment.class.getSimpleName();

    /**
     * Minimum int so it cannot clash with any list position, including ListView.INVALID_POSITION
     * (-1).
     */
    public static final int POS_NONE = Integer.MIN_VALUE; // nothing selected
    private static final String BUNDLE_NUM_EXTRA = "num";

    private PlaylistsListener mListener;
    /**
     * Holds a selection asked for before an adapter existed. setSelection applies it once and then
     * resets it to POS_NONE. Only the latest request is kept.
     */
    private int mRequstedOriginalPosition = POS_NONE;
    private int mCurrentSelectedPosition = POS_NONE;
    private int mListIndex;
    private long mListId;
    private Playlist mPlaylist;
    private ListListeners mDefaultListeners = null;

    // distance of the selected item from the top of the list
    private static final int SELECTION_DP_FROM_TOP = 96;

    // Callbacks of the asynchronously built sectioned adapter
    private SectionedPlaylistAdapter.SectionedAdapterCallbacks mAdapterCallbacks = new SectionedPlaylistAdapter.SectionedAdapterCallbacks() {
        // Sectioned adapters finish building later, so the view may already be gone. The adapter
        // is only attached while a view exists.
        @Override
        public void onSectioningFinished(SectionedPlaylistAdapter adapter) {
            if (isViewReady()) {
                // The scroll position is read when sectioning finishes, so scrolling done during
                // the build is kept.
                settleList(adapter, getListView().getFirstVisiblePosition());
                // A pending requested position takes priority over highlighting the playing track.
                setSelection();
            }
        }
    };

    /**
     * Factory for creating instances of this fragment.
     * @param number position in the viewpager
     * @return fragment
     */
    public static PlaylistFragment newInstance(int number) {
        PlaylistFragment f = new PlaylistFragment();

        Bundle args = new Bundle();
        args.putInt(BUNDLE_NUM_EXTRA, number);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // The host activity must implement PlaylistsListener. Any other activity fails here
            // with a clearer message.
            mListener = (PlaylistsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement all the necessary interfaces.");
        }
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The list is built before the current click handlers are captured. setDefaultListeners
        // can then restore exactly the handlers the list has at this point.
        instantiateList();
        // wraps the listeners currently assigned to the list
        mDefaultListeners = new DelegatefulListListeners(getListView());

        registerForContextMenu(getListView());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get own list index
        mListIndex = getArguments() != null ? getArguments().getInt(BUNDLE_NUM_EXTRA) : 1;
        // mListIndex must be a valid index into the state's playlists, or refreshPlaylistInfo
        // throws IndexOutOfBoundsException.
        refreshPlaylistInfo();
    }

    /**
     * Get grouping
     * @return Grouping for now
     */
    public Grouping getGrouping() {
        PlaylistsFragment playlistsFragment = getPlaylistsFragment();
        return playlistsFragment.getGrouping();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlists_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setAnimationDisabled(true);
    }

    @Override
    public void onDestroyView() {
        PlaylistAdapter listAdapter = getListAdapter();
        if (listAdapter != null && listAdapter instanceof SectionedPlaylistAdapter) {
            ((SectionedPlaylistAdapter)listAdapter).removeListener();
        }
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        getActivity().unregisterForContextMenu(getListView());
        mLastContextItemInfo = null;
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping the track that is already playing in the active playlist only hides the
        // playlists, with no new play request.
        if (isMain() && id == mAimpState.getTrackId()) { // do nothing on click same track, hide menu
            mListener.onHidePlaylists();
        } else {
            UpdateService.skipNextTicker();
            mControl.playTrack((int)id, new OnResultListener<FullTrackLocationInfo>(getActivity(), getActivityIndicatable()) {
                @Override
                public void onException(Exception e) {
                    super.onException(e);
                    // The tap may already have checked the clicked row. After a failed play
                    // request the highlight is moved back to the real current track.
                    ensureSongSelection();
                }
            });
        }
    }

    @Override
    public PlaylistAdapter getListAdapter() {
        return (PlaylistAdapter)super.getListAdapter();
    }

    @Override
    public void onListsChanged(Intent intent) { // it's playlist that has changed
        // Runs only if this playlist still exists in the state. A removed playlist is handled by
        // the pager, which returns POSITION_NONE for it.
        if (isViewReady() && mAimpState.hasPlaylist(mListId)) {
            // Id and playlist are re-read from mListIndex before the adapter is rebuilt.
            refreshPlaylistInfo();
            // keep positions
            instantiateList();
            // While the queue editor is active, the checked rows are left untouched.
            if (!isEditingQueue()) {
                // make sure our positions are consistent
                ensureSongSelection();
            }
        }
    }

    private void refreshPlaylistInfo() {
        List<Playlist> playlists = mAimpState.getPlaylists();
        mPlaylist = playlists.get(mListIndex);
        mListId = mPlaylist.getId();
    }

    @Override
    public void onQueueChanged(Intent intent) {
        // broadcasts sent by the checker are ignored
        boolean isChecker = intent.getBooleanExtra("is_checker", false);
        // Broadcasts flagged is_checker do not redraw the list. Missing extra counts as false.
        if (!isChecker && getListAdapter() != null) {
            getListAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the decrease-font preference re-applies the highlighted row. Other keys are
        // ignored.
        if (key.equals(getString(R.string.key_playlists_decrease_font))) {
            ensureSongSelection();
        }
    }

    /**
     * Request to instantiate list adapter after grouping is changed.
     * It relies on contents of PlaylistsFragment
     */
    public void onGroupingChanged(Grouping grouping) {
        instantiateList();
    }

    @Override
    public void onSongChanged(Intent intent) {
        if (!isEditingQueue()) {
            ensureSongSelection();
        }
    }

    /**
     * Make sure song in this list adapter is highlighted, or else highlight it
     */
    public void ensureSongSelection() {
        if (isListReady()) {
            // Only the playlist AIMP is playing from shows a highlighted track. Other playlists
            // get their choice cleared.
            if (mAimpState.getPlaylistId() == mListId) {
                int songIndex = getCurrentSongIndex();
                // The list is only touched when the checked row differs from the playing track's
                // adapter position.
                if (songIndex != getListView().getCheckedItemPosition()) {
                    mCurrentSelectedPosition = songIndex;
                    getListView().setItemChecked(mCurrentSelectedPosition, true);
                }
            } else {
                if (getListView().getCheckedItemPosition() != ListView.INVALID_POSITION) {
                    getListView().clearChoices();
                    getListView().setItemChecked(mCurrentSelectedPosition, false);
                    // POS_NONE marks that this list has no highlighted row.
                    mCurrentSelectedPosition = POS_NONE;
                }
            }
        }
    }

    /**
     * Make active track strip visible
     */
    public void ensureSongSelectionVisible() {
        if (isListReady() && mAimpState.getPlaylistId() == mListId) {
            ensureSelectionVisible(getCurrentSongIndex());
        }
    }

    public void ensureSongSelectionVisibleSmooth() {
        if (isListReady() && mAimpState.getPlaylistId() == mListId) {
            ensureSelectionVisibleSmooth(getCurrentSongIndex());
        }
    }

    /**
     * Instantly center playlist so that requested position is selected & fully visible
     * @param item querying index
     */
    public void ensureSelectionVisible(int item) {
        if (isListReady()) {
            // 96 dp in pixels, e.g. 192 px at density 2.0. The row lands that far below the top
            // edge.
            int fromTop = Utils.dpToPixels(getResources(), SELECTION_DP_FROM_TOP);
            getListView().setSelectionFromTop(item, fromTop);
        }
    }

    /**
     * Smoothly center playlist so that requested position is selected & visible
     * @param item querying index
     */
    public void ensureSelectionVisibleSmooth(int item) {
        if (isListReady()) {
            int fromTop = Utils.dpToPixels(getResources(), SELECTION_DP_FROM_TOP);
            // The scroll takes 500 ms.
            getListView().smoothScrollToPositionFromTop(item, fromTop, 500);
        }
    }

    /**
     * Update playlist position in playlists list of interest
     * @param position playlist index
     */
    public void updateListPosition(int position) {
        // Only the index changes here. mListId and mPlaylist stay as they are until
        // refreshPlaylistInfo runs.
        mListIndex = position;
    }

    /**
     * Playlist id
     * @return playlist ID
     */
    public long getListId() {
        return mListId;
    }

    /**
     * Playlist index in playlists list
     * @return index
     */
    public int getListIndex() {
        return mListIndex;
    }

    public Playlist getPlaylist() {
        return mPlaylist;
    }

    public PlaylistsFragment getPlaylistsFragment() {
        return ((PlaylistsFragment) getParentFragment());
    }

    /**
     * Request given element to be ensured visible.
     * It will remember if list is not yet created, though
     *
     * @param originalPosition Position as described by original playlist
     */
    public void requestSelection(int originalPosition) {
        // A null adapter means the list is not built yet. The position is stored and applied later
        // by setSelection.
        if (getListAdapter() != null) {
            ensureSelectionVisible(getTranslatedPosition(originalPosition));
        } else {
            mRequstedOriginalPosition = originalPosition;
        }
    }

    /**
     * Instantiate a list according to grouping criteria.
     * Sectioned adapters are built asynchronously, so this returns immediately.
     */
    public void instantiateList() {
        // The scroll position is read before the adapter is replaced. Fast scroll stays off until
        // settleList turns it back on.
        int currentListFirstPosition = getListView().getFirstVisiblePosition();
        getListView().setFastScrollEnabled(false);

        // grouping is taken from the parent fragment
        final Grouping grouping = getPlaylistsFragment().getGrouping();
        if (grouping != Grouping.NONE) {
            // This adapter is not attached here. It reaches the list through onSectioningFinished,
            // and until then the old adapter stays visible.
            new SectionedPlaylistAdapter(getActivity().getBaseContext(), this, grouping, mAimpState, mAdapterCallbacks);
        } else {
            PlaylistAdapter listAdapter = new PlaylistAdapter(getActivity().getBaseContext(), this, mAimpState);
            // An unsectioned adapter is attached at once and keeps the previous first visible row.
            settleList(listAdapter, currentListFirstPosition);
        }
    }

    /**
     * Return whether this fragment and it's listview are inflated & ready to be handled
     * @return true if ready
     */
    public boolean isListReady() {
        return isViewReady() && getListAdapter() != null;
    }

    /**
     * The same object receives both clicks and long clicks.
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
        return new StringBuilder().append("PlaylistFragment (").append(mListIndex)
                .append(", ").append(mListId).append(")").toString();
    }

    @Override
    public void onStart() {
        if (!isEditingQueue()) {
            // if selection has been requested, given priority is to that selection
            if (getListAdapter() != null) {
                // Without an adapter there is nothing to select yet. The sectioning callback
                // applies the selection later.
                setSelection();
            }
        }
        super.onStart();
    }

    /* Context menu */
    private static AdapterView.AdapterContextMenuInfo mLastContextItemInfo;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        mLastContextItemInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

        getActivity().getMenuInflater().inflate(R.menu.fragment_context_single_list, menu);
        // The menu position counts adapter rows, so it is read from the current adapter.
        Song song = (Song) getListAdapter().getItem(mLastContextItemInfo.position);
        // Streams hide the whole track group. The remove-from-queue option appears only for queued
        // songs.
        menu.setGroupVisible(R.id.track_group, !song.isStream());
        menu.findItem(R.id.queue_option_remove).setVisible(song.isQueued());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ignore calls from hidden tabs. It might be better not to do so,
        // but how to unregister them?
        if (!getUserVisibleHint()) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.queue_option_add:
                // Adapter rows, which may include section headers, are mapped back to the original
                // playlist position before the song is looked up.
                final int addPosition = mLastContextItemInfo.position;
                final Song songToAdd = mAimpState.getSong(getListIndex(), getOriginalPosition(addPosition));
                mControl.queueAdd(songToAdd.getId(), new OnResultListener<Void>(getActivity(), getActivityIndicatable()) {
                    @Override
                    public void onResult(Void object) {
                        // Local queue state changes only after the server confirms, and then the
                        // queue broadcast tells other views.
                        mAimpState.getQueueManager().enqueueTrack(songToAdd, getListId(), addPosition);
                        Utils.sendBroadcast(new Intent("com.pelmeren.aimp.rc.events.QUEUE_CHANGED"), getActivity());
                        getListAdapter().notifyDataSetChanged();
                        super.onResult(object);
                    }
                });
                return true;

            case R.id.queue_option_remove:
                final Song songToRemove = mAimpState.getSong(getListIndex(), getOriginalPosition(mLastContextItemInfo.position));
                mControl.queueRemove(songToRemove.getId(), new OnResultListener<Void>(getActivity(), getActivityIndicatable()) {
                    @Override
                    public void onResult(Void object) {
                        mAimpState.getQueueManager().removeSong(songToRemove);
                        // Positions are realigned after removal and before other views are
                        // notified.
                        mAimpState.getQueueManager().alignPositions();
                        Utils.sendBroadcast(new Intent("com.pelmeren.aimp.rc.events.QUEUE_CHANGED"), getActivity());
                        getListAdapter().notifyDataSetChanged();
                        super.onResult(object);
                    }
                });
                return true;

            case R.id.show_item_info:
                final TrackInfoDialogFragment infoDialog = new TrackInfoDialogFragment();
                // The dialog opens right away and gets its data when the request returns.
                infoDialog.show(getActivity().getSupportFragmentManager(), null);
                mControl.getTrackInfo((int) mLastContextItemInfo.id, mAimpState,
                        new OnResultListener<ReceivedSongInfo>(getActivity(), getActivityIndicatable()) {
                    @Override
                    public void onResult(ReceivedSongInfo song) {
                        infoDialog.setSongInfo(song);
                    }
                    @Override
                    public void onException(Exception e) {
                        // State loss is allowed because the failure may come after the activity
                        // saved its state.
                        infoDialog.dismissAllowingStateLoss();
                        super.onException(e);
                    }
                });
                return true;

            case R.id.download_track:
                String trackUrl = mControl.makeTrackDownloadUrl((int)mLastContextItemInfo.id, getListId());
                new TrackDownloader(trackUrl, getActivity()).performDownload();
                return true;

            case R.id.menu_delete_track:
                new TrackRemover((int)mLastContextItemInfo.id, getListId()).show(getFragmentManager(), null);
                return true;
        }
        // Unknown item ids are still reported as handled.
        return true;
    }

    private boolean isMain() {
        return mListId == mAimpState.getPlaylistId();
    }

    private boolean isEditingQueue() {
        return getPlaylistsFragment().isQueueEditorActive();
    }

    /**
     * Transform original list contents position to sectioned adapter position,
     * if sectioned adapter is active
     * @param originalPosition Position as described by original playlist
     * @return  Position as described by appearance of current adapter
     */
    private int getTranslatedPosition(int originalPosition) {
        return getListAdapter().getTranslatedItemPosition(originalPosition);
    }

    /**
     * Transform sectioned adapter position to original list contents position
     * if sectioned adapter is active.
     * It is rather expensive, so I recommend using it only on UI thread direct
     * response on user interactions or other small events like that.
     * @param translatedPos  Position as described by appearance of current adapter
     * @return Position as described by original playlist
     */
    private int getOriginalPosition(int translatedPos) {
        Song song = (Song) getListAdapter().getItem(translatedPos);
        // Linear search with equals(). It returns -1 when the song is not in the playlist and the
        // first match when there are duplicates.
        return mAimpState.getPlaylistSongs(getListIndex()).indexOf(song);
    }

    /**
     * Get current adapter position of active track
     * @return track position according to current adapter
     */
    private int getCurrentSongIndex() {
        // The playing track's index in the original playlist is converted to the current adapter's
        // row.
        return getTranslatedPosition(mAimpState.getTrackIndex());
    }

    private void setSelection() {
        // A stored request wins and is used only once. Otherwise the list highlights and reveals
        // the playing track.
        if (mRequstedOriginalPosition != POS_NONE) {
            ensureSelectionVisible(getTranslatedPosition(mRequstedOriginalPosition));
            mRequstedOriginalPosition = POS_NONE;
        } else {
            ensureSongSelection();
            ensureSongSelectionVisible();
        }
    }

    private void settleList(PlaylistAdapter adapter, int selectionPosition) {
        // ... update list
        setListAdapter(adapter);
        // and return scroll position to what it been before
        getListView().setFastScrollEnabled(true);
        // Negative positions, such as -1 from an empty list, skip restoring the scroll.
        if (selectionPosition >= 0) {
            getListView().setSelectionFromTop(selectionPosition, 0);
        }
    }

    private boolean isViewReady() {
        return getView() != null;
    }

    /**
     * Default listeners, our listeners' delegates
     */
    private static class DelegatefulListListeners implements ListListeners {
        private AdapterView.OnItemClickListener mOnClickListener;
        private AdapterView.OnItemLongClickListener mLongClickListener;
        private DelegatefulListListeners(ListView listView) {
            mOnClickListener = listView.getOnItemClickListener();
            mLongClickListener = listView.getOnItemLongClickListener();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mOnClickListener != null) {
                mOnClickListener.onItemClick(parent, view, position, id);
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // With no original long-click handler, the long click is reported as not consumed.
            return mLongClickListener != null
                    && mLongClickListener.onItemLongClick(parent, view, position, id);
        }
    }

    public interface ListListeners extends AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {};
}
