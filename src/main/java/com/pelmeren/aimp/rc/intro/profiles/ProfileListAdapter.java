/*
 * Shows connection profiles as list rows with each profile's name, address and port. The adapter
 * reads a list it holds by reference: count, item and row binding all index into it, and
 * setProfiles swaps it and asks the list view to refresh. initHolder looks up a row holder's three
 * text views from the row view, and bindItem then fills them from the profile at the row's
 * position.
 */
package com.pelmeren.aimp.rc.intro.profiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.Item;
import com.pelmeren.aimp.rc.base.LayoutAdapter;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.List;

/**
 * Adapter for the scanned profile list. LayoutAdapter calls the Item versions of createItem,
 * bindView and bindItem, and these forward to the typed ProfileViewHolder methods.
 */
class ProfileListAdapter extends LayoutAdapter {

    /**
     * Not copied; the positions the list view asks for index straight into it.
     */
    private List<ConnectionProfile> profiles;

    public ProfileListAdapter(Context context, List<ConnectionProfile> profiles) {
        super(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)));
        this.profiles = profiles;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the list is replaced.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return profiles.get(position);
    }

    public void setProfiles(List<ConnectionProfile> profiles) {
        this.profiles = profiles;
        notifyDataSetChanged();
    }

    protected ProfileViewHolder createViewHolder() {
        return new ProfileViewHolder();
    }

    protected void initHolder(ProfileViewHolder holder, View view) {
        holder.nameText = Utils.findViewById(view, R.id.profile_name);
        holder.ipText = Utils.findViewById(view, R.id.profile_ip);
        holder.portText = Utils.findViewById(view, R.id.profile_port);
    }

    protected void bindItem(ProfileViewHolder item, int position) {
        ConnectionProfile profile = profiles.get(position);
        item.nameText.setText(profile.getName());
        item.ipText.setText(profile.getIp());
        // The port goes through String.valueOf because setText(int) would treat the number as a
        // string resource id.
        item.portText.setText(String.valueOf(profile.getPort()));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_item_profile;
    }

	@Override
	protected void bindItem(Item item, int position) {
		// The cast holds for items made by createItem, which returns a ProfileViewHolder.
		bindItem((ProfileViewHolder) item, position);
	}

	@Override
	protected void bindView(Item item, View convertView) {
		initHolder((ProfileViewHolder) item, convertView);
	}

	@Override
	protected Item createItem() {
		return createViewHolder();
	}

}
