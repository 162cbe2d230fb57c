/*
 * Hooks for a starting fragment to show first-run tips and open a given drawer.
 */
package com.pelmeren.aimp.rc.interfaces;

import android.support.v4.widget.DrawerLayout;

public interface StartingFragment {
    public void showFirstTips();

    public void openDrawer(DrawerLayout drawerLayout);
}
