/*
 * Caches a profile row and its two text lines for LauncherProfilesAdapter to fill.
 */
package com.pelmeren.aimp.rc.launcher;

import android.view.View;
import android.widget.TextView;

import com.pelmeren.aimp.rc.base.ViewHolder;

class LauncherProfilesViewHolder implements ViewHolder {
    public View viewGroup;
    public TextView textMain;
    public TextView textSecondary;
}
