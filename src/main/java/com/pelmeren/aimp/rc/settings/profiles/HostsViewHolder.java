/*
 * Holds the three text views of one host list row.
 */
package com.pelmeren.aimp.rc.settings.profiles;

import android.widget.TextView;

import com.pelmeren.aimp.rc.base.ViewHolder;

class HostsViewHolder implements ViewHolder {
    public TextView name;
    public TextView ip;
    public TextView port;
}
