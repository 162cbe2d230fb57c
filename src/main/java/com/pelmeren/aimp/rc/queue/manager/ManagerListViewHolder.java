/*
 * Holds the four text views of one queue row, filled by ManagerListAdapter.
 */
package com.pelmeren.aimp.rc.queue.manager;

import android.widget.TextView;

import com.pelmeren.aimp.rc.base.ViewHolder;

class ManagerListViewHolder implements ViewHolder {

    public TextView textTitle;
    public TextView textArtist;
    public TextView textNum;
    public TextView textDuration;
}
