/*
 * Holds one drawer row's views; DrawerAdapter.findViews fills them once and bindItem updates them.
 */
package com.pelmeren.aimp.rc.drawer;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.base.Item;

class ViewHolder implements Item {
    public TextView sizeText;
    public TextView titleText;
    public ImageView icon;
    public ViewGroup container;
}
