/*
 * Supplies one SingleListFragment page for each playlist in AimpState. The page count is cached
 * and re-read only in notifyDataSizeChanged, so the owner calls that rather than
 * notifyDataSetChanged when playlists are added or removed. getItemPosition lets fragments that
 * already exist follow their playlist when its index moves.
 */
package com.pelmeren.aimp.rc.fragments.playlists;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.aimp.AimpState;
import com.pelmeren.aimp.rc.aimp.Playlist;

public class PlaylistsPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = PlaylistsPagerAdapter.class.getSimpleName();

    private AimpState mAimpState;
    /**
     * Cached page count, set in the constructor and again in notifyDataSizeChanged.
     */
    private int mCount;

    public PlaylistsPagerAdapter(FragmentManager fm, AimpRc aimpRc) {
        super(fm);
        mAimpState = aimpRc.getAimpState();
        mCount = mAimpState.getPlaylists().size();
    }

    /**
     * Looks up the fragment's playlist id with AimpState.getPlaylistIndexById; the same index
     * keeps the page, a different one is passed to the fragment and returned as its new position.
     * Any exception, a failed cast included, gives POSITION_NONE, so the pager removes that page.
     */
    @Override public int getItemPosition(Object object) {
        try {
            SingleListFragment listFragment = (SingleListFragment) object;
            int matchedPosition = AimpState.getPlaylistIndexById(listFragment.getListId());
            if (matchedPosition == listFragment.getListIndex()) {
                return POSITION_UNCHANGED;
            } else {
                listFragment.updateListPosition(matchedPosition);
                return matchedPosition;
            }
        } catch (Exception e) {
            return POSITION_NONE;
        }
    }

    /**
     * FragmentPagerAdapter builds fragment tags from this id, so existing fragments are keyed by
     * playlist id rather than by page position.
     */
    @Override public long getItemId(int position) {
        return ((Playlist) mAimpState.getPlaylists().get(position)).getId();
    }
    /**
     * The new fragment is given only its position; its playlist is resolved from that index.
     */
    @Override public Fragment getItem(int position) { return SingleListFragment.newInstance(position); }
    public void notifyDataSizeChanged() {
        mCount = mAimpState.getPlaylists().size();
        notifyDataSetChanged();
    }
    @Override public int getCount() { return mCount; }
    @Override public CharSequence getPageTitle(int position) {
        return ((Playlist) mAimpState.getPlaylists().get(position)).getTitle();
    }
}
