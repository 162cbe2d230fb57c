/*
 * Shows the player's playlists as swipeable pages, one child list fragment per playlist, under a
 * small player bar with previous, play/pause and next buttons and the current artist and title.
 * The pages come from a PlaylistsPagerAdapter built over the shared player state. The state
 * callbacks for song changed, paused and lists changed refresh the bar and the list adapters that
 * are currently live. The fragment owns a QueueEditor, hands it the pager and the current list
 * fragment, and keeps the editor's active flag across configuration changes through the
 * saved-state bundle. Search results, the menu and taps on the player bar jump to a given list and
 * song.
 */
package com.pelmeren.aimp.rc.fragments.playlists;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.fragments.BaseFragment;
import com.pelmeren.aimp.rc.interfaces.OnSearchListener;
import com.pelmeren.aimp.rc.interfaces.QueueOwner;
import com.pelmeren.aimp.rc.remote.IndicatableListener;

public class PlaylistsFragment extends BaseFragment
        implements OnSearchListener, QueueOwner {
    private static final String TAG = PlaylistsFragment.class.getSimpleName();
    @Override
    public String toString() { return TAG; }

    /**
     * Saved-state key, read back in onViewStateRestored to restart the queue editor after the
     * activity is recreated.
     */
    private static final String EXTRA_QUEUE_EDITOR_ACTIVE = "queue_editor_active";

    private PlaylistsPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;

    private ImageButton mPlayButton;
    private TextView mArtist;
    private TextView mTitle;

    private QueueEditor mQueueEditor;
    private MenuItem mSearchViewItem;

    /**
     * Page to open when the view is built; -1 means none was requested, so the player's current
     * list index is used instead.
     */
    private int mStartingPage = -1;

    @Override public void onSearch(int list, int song) {
        jumpToSong(list, song);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // The editor is created before any view exists, but its constructor reads getActivity(),
        // so the fragment must already be attached here.
        mQueueEditor = new QueueEditor(mControl, mAimpState, this);
    }

    @Override public String getTitle() { return getString(R.string.playlists); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_playlists, null);
        initMediaButtonListeners(root);

        // Set up a PagerAdapter to easily handle sliding views
        mPagerAdapter = new PlaylistsPagerAdapter(getChildFragmentManager(), mAimpRc);

        mViewPager = (ViewPager) root.findViewById(R.id.pager);

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOffscreenPageLimit(1); // show current list and neighbors to the left and to the right
        // Set current item to show
        try {
            // Any exception here is swallowed, and it also skips disabling the drawer indicator on
            // the next line; onDestroyView turns the indicator back on.
            mViewPager.setCurrentItem(mStartingPage != -1 ? mStartingPage : mAimpState.getListIndex(), false);
            getDrawerToggle().setDrawerIndicatorEnabled(false);
        } catch (Exception e) {}

        // set listeners and display current state
        mPlayButton = (ImageButton) root.findViewById(R.id.playlists_play_button);
        // The button was just assigned, so its icon is set from the current playing state right
        // away.
        updatePauseButtonState();
        mArtist = (TextView) root.findViewById(R.id.text_artist);
        mTitle = (TextView) root.findViewById(R.id.text_title);
        // onSongChanged ignores its intent, so null is passed just to fill artist and title once
        // both views are found.
        onSongChanged(null);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag is written only for a configuration change while editing is on, so any other
        // save leaves the editor off when the fragment comes back.
        if (getActivity().isChangingConfigurations() && mQueueEditor.isActive()) {
            outState.putBoolean(EXTRA_QUEUE_EDITOR_ACTIVE, true);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // getBoolean gives false when the key is absent, so only a bundle from a configuration
        // change restarts the editor.
        if (savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_QUEUE_EDITOR_ACTIVE)) {
            mQueueEditor.start();
        }
    }

    ViewPager getViewPager() { return mViewPager; }

    /**
     * One listener serves all four buttons and dispatches on the view id;
     * Utils.setOnClickListeners attaches it to each id listed below inside root.
     */
    private void initMediaButtonListeners(final ViewGroup root) {
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AimpRc.setTickerNotNeeded(true);
                switch (view.getId()) {
                    case R.id.playlists_next_button:
                        mControl.playNext(new IndicatableListener(getIndicatableActivity(), getActivity()));
                        break;
                    case R.id.playlists_prev_button:
                        mControl.playPrevious(new IndicatableListener(getIndicatableActivity(), getActivity()));
                        break;
                    case R.id.playlists_play_button:
                        mControl.pause(new IndicatableListener(getIndicatableActivity(), getActivity()));
                        // The icon is set from the state as it stands right after the request is
                        // sent; onSongPaused sets it again when that callback fires.
                        updatePauseButtonState();
                        break;
                    case R.id.player_group:
                        jumpToCurrentSong();
                        break;
                    default: break;
                }
            }
        };
        Utils.setOnClickListeners(l, root,
                R.id.playlists_next_button,
                R.id.playlists_prev_button,
                R.id.playlists_play_button,
                R.id.player_group);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onOthersChanged does nothing here, so the empty intent is never read.
        onOthersChanged(new Intent());
    }

    public void updatePauseButtonState() {
        // Both fields are checked because this runs from callbacks that can arrive before
        // onCreateView has found the button.
        if (mPlayButton != null && mAimpState != null) {
            if (mAimpState.isPlaying()) {
                mPlayButton.setImageResource(R.drawable.notif_pause);
            } else {
                mPlayButton.setImageResource(R.drawable.play);
            }
        }
    }

    @Override
    public void onSongChanged(Intent intent) {
        updatePauseButtonState();
        mArtist.setText(mAimpState.getArtist());
        mTitle.setText(mAimpState.getTitle());
    }

    @Override
    public void onListsChanged(Intent intent) {
        // Both sizes come from intent extras and default to -1 when missing; a running queue
        // editor is stopped before the pages are refreshed.
        int newSize = intent.getIntExtra("newSize", -1);
        int oldSize = intent.getIntExtra("oldSize", -1);
        if (mQueueEditor != null && mQueueEditor.isActive()) mQueueEditor.stop();
        notifyAllLists(oldSize, newSize);
    }

    @Override
    public void onSongPaused(Intent intent) {
        updatePauseButtonState();
    }

    @Override public void onOthersChanged(Intent intent) {}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_playlists, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        mSearchViewItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) mSearchViewItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Both callbacks return false, so the SearchView keeps its default handling of suggestion
        // taps.
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override public boolean onSuggestionSelect(int position) { return false; }
            @Override public boolean onSuggestionClick(int position) { return false; }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.menu_show_current:
                jumpToCurrentSong();
                break;
            case R.id.menu_edit_queue:
                mQueueEditor.start();
                break;
        }
        // True is returned for every item, including ids none of the cases handle.
        return true;
    }

    public SingleListFragment getCurrentListFragment() {
        return getListFragment(mViewPager.getCurrentItem());
    }
    private SingleListFragment getListFragment(int pos) {
        // FragmentPagerAdapter.instantiateItem returns the fragment already added for that
        // position, or creates one through getItem.
        return (SingleListFragment) mPagerAdapter.instantiateItem(mViewPager, pos);
    }

    /**
     * Notifies the pages inside the offscreen window around the page that was current before the
     * count changed. Example: limit 1, current page 3 and five lists gives pages 2 to 4; if the
     * lists shrink to three, the pager moves to page 2 and the range becomes leftmost 2, rightmost
     * clamped to count-1 = 2. oldListsCount is not read.
     */
    public void notifyAllLists(int oldListsCount, int listsCount) {
        final int currPage = mViewPager.getCurrentItem();
        // The cached count is refreshed before setCurrentItem, because the pager clamps the new
        // item against the adapter's count.
        mPagerAdapter.notifyDataSizeChanged();
        if (currPage > listsCount - 1) {
            mViewPager.setCurrentItem(listsCount - 1);
        }
        int offScreenPageLimit = mViewPager.getOffscreenPageLimit();
        int leftmost = currPage - offScreenPageLimit >= 0 ? currPage - offScreenPageLimit : 0;
        int rightmost = currPage + offScreenPageLimit < mPagerAdapter.getCount() ?
                currPage + offScreenPageLimit :
                mPagerAdapter.getCount() - 1;
        // The loop body is empty; the post-increment notifies page i and then advances it.
        for (int i = leftmost; i <= rightmost; notifyListAdapter(i++));
    }

    public void notifyListAdapter(int list) {
        SingleListFragment listFragment = (SingleListFragment) mPagerAdapter.instantiateItem(mViewPager, list);
        if (listFragment != null) {
            PlaylistsListAdapter adapter = (PlaylistsListAdapter) listFragment.getListAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    public void notifyRefreshedList(int list) {
        // Only lists inside the window around the current page, as checked by
        // Utils.inRangeZeroIncl, are notified, since the others are not kept as live pages.
        if (Utils.inRangeZeroIncl(list, mViewPager.getCurrentItem() - mViewPager.getOffscreenPageLimit(),
                mViewPager.getCurrentItem() + mViewPager.getOffscreenPageLimit())) {
            notifyListAdapter(list);
        }
    }

    public void notifyCurrentList() { notifyRefreshedList(mViewPager.getCurrentItem()); }

    /**
     * Any exception from the state or the pager while jumping is shown as a short toast and does
     * not propagate.
     */
    public void jumpToCurrentSong() {
        try {
            jumpToSong(mAimpState.getListIndex(), mAimpState.getSongIndex());
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.no_such_track_in_playlists, Toast.LENGTH_SHORT).show();
        }
    }

    public void jumpToSong(int list, int song) {
        // The page is switched without animation before instantiateItem, so the lookup finds the
        // fragment for that list.
        mViewPager.setCurrentItem(list, false);
        SingleListFragment listFragment = (SingleListFragment) mPagerAdapter.instantiateItem(mViewPager, list);
        listFragment.ensureSelectionVisible(song);
    }

    public void setStartingPage(int startingPage) {
        mStartingPage = startingPage;
        // The value is kept for the next onCreateView; if the view already exists, the pager also
        // moves now, with smooth scrolling.
        if (getView() != null) mViewPager.setCurrentItem(startingPage);
    }

    @Override
    public void onDestroyView() {
        getDrawerToggle().setDrawerIndicatorEnabled(true);
        super.onDestroyView();
    }

    @Override
    public QueueEditor getQueueEditor() { return mQueueEditor; }
}
