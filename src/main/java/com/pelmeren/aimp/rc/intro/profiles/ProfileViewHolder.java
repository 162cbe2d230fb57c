/*
 * Holds the three text views of one profile row: name, address and port.
 */
package com.pelmeren.aimp.rc.intro.profiles;

import android.widget.TextView;

import com.pelmeren.aimp.rc.base.Item;

class ProfileViewHolder implements Item {
    public TextView nameText;
    public TextView ipText;
    public TextView portText;
}
