package com.pelmeren.aimp.rc.playlists;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.sync.LoadException;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.model.Playlist;

/**
 * Playlists pager adapter.
 */
class PlaylistsPagerAdapter extends PlaylistPagerAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = "h";

    private final ViewPager viewPager;
    private PlaybackState2 playlistStore;

    public PlaylistsPagerAdapter(FragmentManager fm, ViewPager pager) {
        super(fm);
        this.viewPager = pager;
        playlistStore = AppContext.getPlaylistStore();
    }

    /**
     * Given a playlist fragment item keeps its index within this collection up to date.
     * Returns {@link #POSITION_NONE} if playlist fragment is no longer valid and should be recreated.
     *
     * @param object a playlist fragment instance for the particular playlist
     * @return next time view position
     */
    @Override
    public int getItemPosition(Object object) {
        PlaylistItemsFragment item = (PlaylistItemsFragment) object;
        try {
            int position = playlistStore.getPlaylistIndex(item.getPlaylistId());
            // Returning POSITION_UNCHANGED while the stored index still matches keeps the existing
            // fragment where it is.
            if (position == item.getListIndex()) {
                return POSITION_UNCHANGED;
            }
            // The fragment's index is updated before the new position is returned, so the next
            // call compares against this position.
            item.setListIndex(position);

            return position;
        } catch (LoadException e) {
            // If the store cannot load, the fragment is reported as no longer valid and will be
            // recreated.
            return POSITION_NONE;
        }
    }

    public PlaylistItemsFragment instantiatePage(final int position) {
        final PlaylistItemsFragment rtn = (PlaylistItemsFragment) instantiateItem(viewPager, position);
        finishUpdate(viewPager);
        return rtn;
    }

    // Id of the playlist at the given position.
    @Override
    public long getItemId(final int position) {
        // Throws if position is outside the current playlist list.
        return playlistStore.getPlaylists().get(position).getId();
    }

    // Creates the fragment for the playlist at the given position.
    @Override
    public android.support.v4.app.Fragment getItem(final int position) {
        AppContext.getActivity().getUpdateService().loadPlaylist((int) getItemId(position));
        return PlaylistItemsFragment.newInstance(position);
    }

    // Number of playlists.
    @Override
    public int getCount() {
        return playlistStore.getPlaylists().size();
    }

    // Page title; read-only playlists are prefixed with an asterisk.
    @Override
    public CharSequence getPageTitle(final int position) {
        Playlist current = playlistStore.getPlaylists().get(position);
        String name = current.getName();
        // For example, a read-only playlist named Rock shows as *Rock.
        return current.isReadonly() ? "*" + name : name;
    }
}
