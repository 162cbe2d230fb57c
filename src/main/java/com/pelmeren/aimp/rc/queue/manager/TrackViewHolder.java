package com.pelmeren.aimp.rc.queue.manager;

import android.widget.TextView;

import com.pelmeren.aimp.rc.base.Item;

/**
 * Row views found by initViews and filled by bindTrack for each queue row.
 */
class TrackViewHolder implements Item {
    public TextView title;
    public TextView artist;
    public TextView queuePosition;
    public TextView duration;
}
