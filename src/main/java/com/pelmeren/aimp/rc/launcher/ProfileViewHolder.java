package com.pelmeren.aimp.rc.launcher;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelmeren.aimp.rc.base.Item;

/**
 * Views of one launcher row. The separator row uses only title and address.
 */
class ProfileViewHolder implements Item {
	TextView title;
	TextView address;
	ViewSwitcher switcher;
	TextView details;
	TextView status;
	ImageView icon;
	ImageButton menuButton;
}
