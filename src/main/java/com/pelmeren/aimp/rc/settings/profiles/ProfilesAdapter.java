/*
 * Binds each list row to the profile at the same position in ProfilesDatabase. Data is read from
 * the database on every call, so calling notifyDataSetChanged after a database change is enough to
 * refresh the list. The row whose position equals the default index kept in Preferences shows a
 * tick.
 */
package com.pelmeren.aimp.rc.settings.profiles;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.ViewHolderAdapter;
import com.pelmeren.aimp.rc.settings.storage.Preferences;
import com.pelmeren.aimp.rc.settings.storage.ProfilesDatabase;

public class ProfilesAdapter extends ViewHolderAdapter<ProfilesViewHolder> {

  private ProfilesDatabase mProfiles;

  public ProfilesAdapter(LayoutInflater layoutInflater, ProfilesDatabase profiles) {
    super(layoutInflater);
    mProfiles = profiles;
  }

  @Override
  public int getCount() {
    return mProfiles.getCount();
  }

  @Override
  public Object getItem(int position) {
    return mProfiles.getProfile(position);
  }

  @Override
  public long getItemId(int position) {
    // Row ids are database ids, not list positions.
    return mProfiles.getProfile(position).getDatabaseId();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.list_item_profile;
  }

  @Override
  protected ProfilesViewHolder getViewsHolder() {
    return new ProfilesViewHolder();
  }

  @Override
  protected void initHolder(ProfilesViewHolder holder, View parentView) {
    holder.name = (TextView) parentView.findViewById(R.id.profile_name);
    holder.ip = (TextView) parentView.findViewById(R.id.profile_ip);
    holder.port = (TextView) parentView.findViewById(R.id.profile_port);
    holder.tick = (ImageView) parentView.findViewById(R.id.def_image);
  }

  @Override
  protected void fillHolder(ProfilesViewHolder holder, int position) {
    final ConnectionProfile profile = mProfiles.getProfile(position);
    final int defaultProfile = Preferences.get().getDefaultProfileIndex();
    // The default is stored as a list position, so it must be shifted when earlier rows are
    // removed, as the delete action in ProfilesFragment does.
    final boolean isDefault = (defaultProfile == position);

    // INVISIBLE rather than GONE keeps the tick's space in the row layout.
    holder.tick.setVisibility((!isDefault ? View.INVISIBLE : View.VISIBLE));
    holder.name.setText(profile.getName());
    holder.ip.setText(profile.getIp());
    holder.port.setText(String.valueOf(profile.getPort()));
  }
}
