package com.pelmeren.aimp.rc.settings.profiles;

import android.widget.ImageView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.base.ViewHolder;

/**
 * Basic properties of the item in ProfilesAdapter
 */
class ProfilesViewHolder implements ViewHolder  {
  /**
   * Views of one list row, set in initHolder and filled in fillHolder.
   */
  TextView name;
  TextView ip;
  TextView port;
  ImageView tick;
}
