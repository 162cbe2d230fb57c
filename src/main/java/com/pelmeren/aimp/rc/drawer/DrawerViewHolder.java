/*
 * Plain holder for one drawer row's views: two text views, an icon and a marker view.
 */
package com.pelmeren.aimp.rc.drawer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.base.ViewHolder;

class DrawerViewHolder implements ViewHolder {
    public TextView text;
    public TextView size;
    public ImageView icon;
    public View marker;
}
