/*
 * Pages fragments in a container: instantiateItem and destroyItem queue attach, add and detach on
 * one lazily begun FragmentTransaction, and finishUpdate commits it and runs pending transactions.
 * Fragments are found again by a tag built from the container id and item id, so a detached page
 * is reattached rather than recreated. setPrimaryItem tracks the current fragment, making only it
 * menu-visible and user-visible. No state is saved or restored.
 */
package com.pelmeren.aimp.rc.playlists;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.pelmeren.aimp.rc.util.Utils;

public abstract class PlaylistPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction curTransaction = null;
    private Fragment curFragment = null;

    public PlaylistPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    /**
     * The id feeds the fragment tag, so by default reuse follows position; a stable id keeps a
     * fragment tied to its item when positions shift.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Reuses the transaction begun by any earlier call in this update pass.
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        // Detach, not remove, keeps the fragment in the manager so instantiateItem can find it by
        // tag and reattach it.
        curTransaction.detach((Fragment)object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            // commitAllowingStateLoss avoids an exception when committing after state is saved;
            // executePendingTransactions then applies it at once.
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }


        final long itemId = getItemId(position);

        // Do we already have this fragment?
        String name = makeFragmentName(container.getId(), itemId);
        Fragment fragment = Utils.findSupportFragmentByTagOf(fragmentManager, name);
        if (fragment != null) {
            curTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            curTransaction.add(container.getId(), fragment, makeFragmentName(container.getId(), itemId));
        }
        // Pages other than the current one start hidden from the menu and user; setPrimaryItem
        // turns them on.
        if (fragment != curFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return ((Fragment) o).getView() == view;
    }


    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != curFragment) {
            if (curFragment != null) {
                curFragment.setMenuVisibility(false);
                curFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            curFragment = fragment;
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    // Tag under which the fragment of an item is added to the container.
    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

}
