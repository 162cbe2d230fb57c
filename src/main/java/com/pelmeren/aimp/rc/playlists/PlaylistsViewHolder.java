/*
 * Plain field holder for one row's root layout and its title, subtitle, length and queue-number
 * text views, with no logic of its own.
 */
package com.pelmeren.aimp.rc.playlists;

import android.view.View;
import android.widget.TextView;

import com.pelmeren.aimp.rc.base.ViewHolder;

class PlaylistsViewHolder implements ViewHolder {
    protected View layout;

    protected TextView title;
    protected TextView subtitle;
    protected TextView length;
    protected TextView queueNum;
}
