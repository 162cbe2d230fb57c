/*
 * Shows one list built from two profile lists: pinned profiles first, then an optional separator
 * row, then discovered profiles, with a popup menu on each profile row. Every position lookup,
 * count and id derives from the two list sizes plus isFooterVisible, and each method that changes
 * either list calls notifyDataSetChanged. Profile rows are bound in bindHolderView(vh, view,
 * position) and bindProfile, which tags each menu button with its row position; the button's click
 * handler reads that tag, records it as the selected position and opens the pinned or found menu,
 * whose clicks go to the listener given to the constructor.
 */
package com.pelmeren.aimp.rc.launcher;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.Item;
import com.pelmeren.aimp.rc.base.LayoutAdapter;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.misc.Version;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Adapter implementation for the hosts list, merging hosts manually defined by user and through host scanner
 * into one list (view), providing buttons to manage them
 */
public class ProfilesAdapter extends LayoutAdapter {
	/**
	 * Positions 0 to pinnedProfiles.size()-1 map straight to this list; discovered entries start
	 * after the separator slot.
	 */
	private List<ConnectionProfile> pinnedProfiles = new ArrayList<>();
	private List<ConnectionProfile> discoveredProfiles = new ArrayList<>();

	/* no footer by default */
	private boolean showFooter;

	/**
	 * Integer.MAX_VALUE marks that no base flags were captured yet; the first bound profile row
	 * replaces it.
	 */
	private int basePaintFlags = Integer.MAX_VALUE;

	private Context context;
	private PopupMenu.OnMenuItemClickListener menuItemClickListener;
	/**
	 * Set by showProfileMenu so the menu item listener can learn through getSelectedPosition which
	 * row the menu was opened for.
	 */
	private int selectedPosition;

	/**
	 * Shared by every row's menu button; the position comes from the tag set in bindProfile, not
	 * from the view's place in the list.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            int position = getParentPosition(v);
			showProfileMenu(position, v);
        }
    };

	public ProfilesAdapter(PopupMenu.OnMenuItemClickListener menuItemClickListener, Context context) {
		super(LayoutInflater.from(context));
		this.context = context;
		this.menuItemClickListener = menuItemClickListener;
	}

	@Override protected void bindItem(Item itemHolder, int position) {
		bindProfile((ProfileViewHolder) itemHolder, position);
	}

	@Override protected Item createItem() {
		return createViewHolder();
	}

	@Override public Object getItem(int position) {
		return getProfileAt(position);
	}

	public void setShowFooter(boolean showFooter) {
		this.showFooter = showFooter;
	}

	/**
	 * Returns 1 or 0 so it can be added into counts and offsets. The separator shows when forced
	 * by setShowFooter, when any profile was discovered, or when there are no pinned profiles; it
	 * is hidden only when pinned profiles exist, none are discovered and the flag is off. Example:
	 * 2 pinned, 0 discovered, flag off gives 0.
	 */
	private int isFooterVisible() {
		boolean hasMine = pinnedProfiles.size() > 0;
		boolean hasDiscovered = discoveredProfiles.size() > 0;
		return showFooter || hasDiscovered || !hasMine ? 1 : 0;
	}

	/**
	 * Example: 2 pinned and 3 discovered give 2 + 3 + 1 = 6 rows, with the separator at position 2
	 * and discovered rows at 3 to 5.
	 */
	@Override public int getCount() {
		return pinnedProfiles.size() + discoveredProfiles.size() + isFooterVisible();
	}
	
	/**
	 * A pinned match wins over a discovered one; discovered indexes are shifted past the pinned
	 * rows and the separator, and -1 comes back when neither list holds an equal profile.
	 */
	public int getPositionOf(ConnectionProfile profile) {
		int myIdx = pinnedProfiles.indexOf(profile);
		int foundIdx = discoveredProfiles.indexOf(profile);
		foundIdx = foundIdx >= 0 ? pinnedProfiles.size() + isFooterVisible() + foundIdx : foundIdx;
		return myIdx >= 0 ? myIdx : foundIdx; 
	}

	/**
	 * Returns null for the separator or any position outside both ranges, which callers use to
	 * tell the separator apart.
	 */
	public ConnectionProfile getProfileAt(int position) {
		if (isPinnedPosition(position)) {
			return pinnedProfiles.get(position);
		} else if (isDiscoveredPosition(position)) {
			return discoveredProfiles.get(position - pinnedProfiles.size() - isFooterVisible());
		}
		return null;
	}

	/**
	 * Only profile rows are clickable; the separator is view type 1.
	 */
	@Override public boolean isEnabled(int position) {
		return getItemViewType(position) == 0;
	}

	/**
	 * The separator has no profile, so it gets the fixed id -100.
	 */
	@Override public long getItemId(int position) {
		ConnectionProfile profile = getProfileAt(position);
		return profile != null ? profile.getDbId() : -100L;
	}

	/**
	 * The layout is picked per position here rather than through getLayoutId.
	 */
	@Override protected View createView(int position, ViewGroup parent) {
		if (getItemViewType(position) == 0) {
			return inflater.inflate(R.layout.profile_item, null);
		} else {
			return inflater.inflate(R.layout.separator_profiles, null);
		}
	}

	@Override public int getViewTypeCount() {
		return 2;
	}

	@Override public int getItemViewType(int position) {
		return isPinnedPosition(position) || isDiscoveredPosition(position) ? 0 : 1;
	}

	protected ProfileViewHolder createViewHolder() {
		return new ProfileViewHolder();
	}

	@Override protected int getLayoutId() {
		return 0;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * itemPosition must be a pinned position; pinned rows start at 0, so their position equals
	 * their list index.
	 */
	public void removePinnedAt(int itemPosition) {
		pinnedProfiles.remove(itemPosition);
		notifyDataSetChanged();
	}

	/**
	 * Moves the profile from the discovered list to the end of the pinned list; removal goes by
	 * equals, so the first equal discovered entry is removed.
	 */
	public void pinDiscoveredAt(int itemPosition) {
		ConnectionProfile item = getProfileAt(itemPosition);
		discoveredProfiles.remove(item);
		pinnedProfiles.add(item);
		notifyDataSetChanged();
	}

	public void replacePinnedAt(ConnectionProfile profile, int position) {
		// Fails with junit's AssertionFailedError when position is not a pinned row.
		Assert.assertTrue(isPinnedPosition(position));
		pinnedProfiles.set(position, profile);
		notifyDataSetChanged();
	}

	@Override protected void bindView(Item itemHolder, View view) {
		bindHolderView((ProfileViewHolder) itemHolder, view);
	}

	protected void bindHolderView(ProfileViewHolder vh, View view) {
		/* empty because views vary, depending on position */
	}

	@Override protected void bindViewAt(Item itemHolder, View view, int position) {
		bindHolderView((ProfileViewHolder) itemHolder, view, position);
	}

	/**
	 * Finds child views for one row; profile rows and the separator use different ids, so which
	 * holder fields get filled depends on the row type at bind time.
	 */
	protected void bindHolderView(ProfileViewHolder vh, View view, int position) {
		if (getItemViewType(position) == 0) {
			/* profile item */
			vh.title = (TextView) Utils.findViewById(view, R.id.profile_title);
			vh.address = (TextView) Utils.findViewById(view, R.id.profile_subtitle);
			vh.switcher = (ViewSwitcher) Utils.findViewById(view, R.id.profile_status);
			vh.details = (TextView) Utils.findViewById(view, R.id.profile_status_offline);
			vh.status = (TextView) Utils.findViewById(view, R.id.profile_status_online);
			
			/* save base paint flags for text views - used to strikeout some text, if needed */
			if (basePaintFlags == Integer.MAX_VALUE) {
				basePaintFlags = vh.status.getPaintFlags();
			}

			vh.icon = (ImageView) Utils.findViewById(view, R.id.profile_protection_status);
			vh.menuButton = (ImageButton) Utils.findViewById(view, R.id.profile_menu);
			vh.menuButton.setOnClickListener(menuClickListener);
		} else {
			/* separator */
			vh.title = (TextView) Utils.findViewById(view, R.id.header_text);
			vh.address = (TextView) Utils.findViewById(view, R.id.header_num);
		}
	}

	private int getParentPosition(View v) {
		// Unboxing fails if the tag was never set; bindProfile sets it on every profile row's
		// button.
		return (Integer) v.getTag(R.id.parent_position);
	}

	/**
	 * Stores the position before showing the menu, since the item listener receives only the menu
	 * item; pinned rows get the pinned actions, all others the found actions.
	 */
	public void showProfileMenu(int position, View v) {
        selectedPosition = position;
        PopupMenu menu = new PopupMenu(context, v);

        int menuRes = isPinnedPosition(position) ? R.menu.profile_actions_pinned :
                R.menu.profile_actions_found;

        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(menuRes, menu.getMenu());
        menu.setOnMenuItemClickListener(menuItemClickListener);
        menu.show();
    }

	/**
	 * Child 0 is the online view and child 1 the offline one; the switcher is changed only when a
	 * different child is wanted.
	 */
	private void setStatusVisible(ProfileViewHolder vh, boolean online) {
		int displayedChild = vh.switcher.getDisplayedChild();
		int statusIdx = online ? 0 : 1;
		if (displayedChild != statusIdx) {
			vh.switcher.setDisplayedChild(statusIdx);
		}
	}

	protected void bindProfile(ProfileViewHolder vh, int position) {
		ConnectionProfile profile = getProfileAt(position);
		if (profile != null) {
			ConnectionProfile.AuthStatus authStatus = profile.getAuthStatus();

			vh.title.setText(profile.getName());
			// A profile counts as auto-boot when its db id equals the stored auto-boot id and is
			// not -1, so profiles with id -1 never get the underline.
			boolean autoBootProfile = ProfileManager.getInstance().getAutoBootId() == profile.getDbId() && profile.getDbId() != -1;
			vh.address.setText(profile.getIp());

			boolean online = isOnline(position);

			setStatusVisible(vh, online);

			boolean authOk = authStatus == ConnectionProfile.AuthStatus.AUTH_OK ||
					authStatus == ConnectionProfile.AuthStatus.AUTH_DISABLED;
			AimpRemoteController.VersionInfo info = profile.getServerInfo();
			// Compatibility is judged only when auth is OK or disabled; then server info must
			// exist and lie in the supported Version range. Example: AUTH_OK with null info is
			// incompatible, while any other auth status counts as compatible.
			boolean compatible = !authOk || (info != null && Version.inRange(info));
			// Starts from the captured base flags, so strike-through or underline left by an
			// earlier profile in a reused row is dropped.
			int baseFlags = basePaintFlags;
			// Strike-through marks an online server that is not compatible; offline rows are never
			// struck out.
			if (!compatible && online) {
				baseFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
			}
			if (autoBootProfile) {
				baseFlags |= Paint.UNDERLINE_TEXT_FLAG;
			}
			
			vh.status.setPaintFlags(baseFlags);
			vh.details.setPaintFlags(baseFlags);

			// The lock shows on online rows unless auth is disabled; its image tells whether the
			// password was accepted (AUTH_OK).
			boolean showLock = authStatus != ConnectionProfile.AuthStatus.AUTH_DISABLED;
			boolean passwordValid = authStatus == ConnectionProfile.AuthStatus.AUTH_OK;
			vh.icon.setVisibility(showLock && online ? View.VISIBLE : View.GONE);
			vh.icon.setImageResource(passwordValid ? R.drawable.ic_profile_protected_authed : R.drawable.ic_profile_protected);

			// Records the row position on the menu button for menuClickListener.
			vh.menuButton.setTag(R.id.parent_position, position);
		} else {
			/* separator */
			vh.title.setText(context.getString(R.string.profiles_found_header));
			// The separator's count of discovered profiles is hidden when there are none.
			boolean hide = discoveredProfiles.size() == 0;
			vh.address.setVisibility(hide ? View.GONE : View.VISIBLE);
			if (!hide) {
				vh.address.setText("" + discoveredProfiles.size());
			}
		}
	}

	/**
	 * Works because pinned rows occupy positions 0 to size-1, where getItemId returns the pinned
	 * profile's db id; the int id is widened to long for the comparison. Returns -1 when no pinned
	 * profile has that id.
	 */
	public int findPinnedPositionById(int id) {
		for (int i = 0; i < pinnedProfiles.size(); i++) {
			long itemId = getItemId(i);
			if (itemId == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Discovered profiles always count as online; for pinned ones the stored connection status
	 * decides. Must not be called for the separator, where getProfileAt returns null.
	 */
	public boolean isOnline(int position) {
		return getProfileAt(position).getConnectionStatus() == ConnectionProfile.ConnectionStatus.ONLINE
				|| isDiscoveredPosition(position);
	}

	public boolean isPinnedPosition(int position) {
		return position < pinnedProfiles.size();
	}

	/**
	 * Example: 2 pinned with the separator shown gives discoveredStart 3, so with 3 discovered
	 * profiles positions 3 to 5 qualify.
	 */
	public boolean isDiscoveredPosition(int position) {
		int discoveredStart = pinnedProfiles.size() + isFooterVisible();
		return position >= discoveredStart && position < discoveredStart + discoveredProfiles.size();
	}

	/**
	 * Copies the given entries into the adapter's own list, so later changes to the argument list
	 * do not show here.
	 */
	public void setPinnedProfiles(List<ConnectionProfile> profiles) {
		this.pinnedProfiles.clear();
		this.pinnedProfiles.addAll(profiles);
		notifyDataSetChanged();
	}

	public void setDiscoveredProfiles(List<ConnectionProfile> profiles) {
		this.discoveredProfiles.clear();
		this.discoveredProfiles.addAll(profiles);
		notifyDataSetChanged();
	}

	public void clearDiscoveredProfiles() {
		discoveredProfiles.clear();
		notifyDataSetChanged();
	}

	public void addPinnedProfile(ConnectionProfile toneportProfile) {
		pinnedProfiles.add(toneportProfile);
		notifyDataSetChanged();
	}

	public void addDiscoveredProfile(ConnectionProfile toneportProfile) {
		discoveredProfiles.add(toneportProfile);
		notifyDataSetChanged();
	}
}
