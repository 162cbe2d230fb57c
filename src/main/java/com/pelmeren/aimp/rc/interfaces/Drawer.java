/*
 * Contract for a host activity that lets other code set the action bar title and reach its
 * navigation drawer, toggle and drawer content view.
 */
package com.pelmeren.aimp.rc.interfaces;

import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Interface for drawer manipulations.
 *
 */
public interface Drawer {
    void setActionBarTitle(String title);
    ActionBarDrawerToggle getDrawerToggle();
    DrawerLayout getDrawer();
    View getDrawerContent();
}
