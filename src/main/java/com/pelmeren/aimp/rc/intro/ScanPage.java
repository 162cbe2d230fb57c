/*
 * Intro step where the user either scans for a server or adds a profile by hand, and may skip
 * forward once any profile exists. Both buttons go through onClick, which sets pageIndex before
 * the base class passes it to the navigator; the forward menu item sends action 2 directly. The
 * activity calls setProfilesFound after saving a profile, so the menu check does not rely only on
 * ProfileManager's count.
 */
package com.pelmeren.aimp.rc.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.profile.ProfileManager;

public class ScanPage extends IntroPage {

    /**
     * Set by the activity after a profile is saved; together with a non-zero profile count, it
     * decides whether the options menu is shown.
     */
    private boolean profilesFound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_page_3, null);
        findViewById(view, R.id.intro_scan).setOnClickListener(this);
        findViewById(view, R.id.intro_add_manually).setOnClickListener(this);
        setHasOptionsMenu(hasAnyProfile());
        return view;
    }

    @Override
    public void onClick(View v) {
        // 0 starts a scan, 1 adds a profile by hand
        boolean isManual = findViewById(getView(), R.id.intro_scan) != v;
        pageIndex = isManual ? 1 : 0;
        // Menu visibility is checked again on each click, as well as in onCreate and onCreateView.
        setHasOptionsMenu(hasAnyProfile());
        super.onClick(v);
    }

    private boolean hasAnyProfile() {
        return profilesFound || ProfileManager.getInstance().getCount() > 0;
    }

    public void setProfilesFound(boolean profilesFound) {
        this.profilesFound = profilesFound;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(hasAnyProfile());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_intro_page_3, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.intro_page_forward) {
            // Action 2 makes the activity skip past the scan step to the permissions page or the
            // end of the intro.
            navigator.navigate(this, 2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getPageNumber() {
        return 3;
    }
}
