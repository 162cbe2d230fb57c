/*
 * Implements the app's navigation drawer as a list fragment. Shortcut rows for the timer,
 * equalizer, effects, favourites and queue, plus a settings row, are added as list headers or
 * footers around a DrawerAdapter. The rows are rebuilt whenever a license or version event arrives
 * on the event bus, or when one of the two drawer preferences changes. Player broadcasts refresh
 * the favourites and queue badges or redraw the adapter rows. Rows that need a purchase are
 * dimmed, and clicking them calls the purchase callback instead of opening a screen. The host
 * activity must supply the listener interfaces and must call setUp with its DrawerLayout.
 */
package com.pelmeren.aimp.rc.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.EventBus;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.base.BaseListFragment;
import com.pelmeren.aimp.rc.billing.CallbackHolder;
import com.pelmeren.aimp.rc.billing.LicenseEvent;
import com.pelmeren.aimp.rc.billing.UpgradeDialog.IntCallback;
import com.pelmeren.aimp.rc.billing.purchase.PurchaseReceiver;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.equalizer.EffectsActivity;
import com.pelmeren.aimp.rc.equalizer.EqualizerActivity;
import com.pelmeren.aimp.rc.favorites.FavoritesActivity;
import com.pelmeren.aimp.rc.favorites.FavoritesDatabase;
import com.pelmeren.aimp.rc.launcher.LauncherActivity;
import com.pelmeren.aimp.rc.misc.InsetsPropagator;
import com.pelmeren.aimp.rc.callbacks.PanelHost;
import com.pelmeren.aimp.rc.queue.manager.QueueManagerActivity;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;
import com.pelmeren.aimp.rc.scheduler.TimerActivity;
import com.pelmeren.aimp.rc.settings.SettingsActivity;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.api.CallableTask;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.util.ViewFinder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The preference listener is registered in onCreate and removed in onDestroy. The event bus
 * registration lasts only from onViewCreated to onDestroyView, so a rebuild always finds a list
 * view.
 */
public class NavigationDrawerFragment extends BaseListFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener,
	PlayerEventReceiver.AllEventsListener {

	/**
	 * Used as the fragment tag when the purchase info dialog is shown.
	 */
	private static final String TAG = PurchaseInfoDialog.class.getName();

	/**
	 * Filled by loadFavouritesCount from the database, or by the size extra of a favourites
	 * broadcast, and read by the favourites badge.
	 */
	private int favouritesCount;
	private DrawerSelectionListener drawerListener;
	private PanelHost playerController;
	/**
	 * Gets onValue(0) when a locked drawer row is clicked.
	 */
	private IntCallback purchaseController;

	private View drawerContainer;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Set when the fragment is recreated from saved state, which stops setUp from opening the
	 * drawer again.
	 */
	private boolean stateRestored;
	/**
	 * Once the drawer has been opened, the true value is kept in default preferences, so the
	 * drawer never auto-opens again.
	 */
	private boolean drawerLearned;
	/**
	 * Adapter-relative index, with header rows already subtracted.
	 */
	private int selectedPosition = 0;
	/**
	 * Records every header and footer added, so rebuildDrawerItems can remove them before adding
	 * new ones.
	 */
	private List<View> headerViews = new ArrayList<>();
	private List<View> footerViews = new ArrayList<>();
	private HostHeader hostHeader;
	/**
	 * Created on every build even when the row is not shown, so the broadcast handlers can always
	 * refresh it.
	 */
	private DrawerItem favouritesItem;
	private DrawerItem queueItem;
	private View purchaseView;

	/**
	 * getAdapter reads super.getListAdapter, so this override does not recurse into itself.
	 */
	@Override public ListAdapter getListAdapter() {
		return getAdapter();
	}

	/**
	 * License and version changes can lock or unlock rows and change the purchase panel, so the
	 * whole row set is rebuilt.
	 */
	@Subscribe public void onBillingEvent(LicenseEvent event) {
		rebuildDrawerItems();
	}

	@Subscribe public void onVersionEvent(CallbackHolder holder) {
		rebuildDrawerItems();
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets the home button reach onOptionsItemSelected, where the drawer toggle handles it.
		setHasOptionsMenu(true);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
			"navigation_drawer_learned", false);

		if (savedInstanceState != null) {
			// Written back under the same key in onSaveInstanceState.
			selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			stateRestored = true;
		}
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
			.registerOnSharedPreferenceChangeListener(this);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
									   Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_drawer, null);
		initPurchaseViews(view);
		// The purchase panel gets its propagator with the flag set. updatePurchaseItem later
		// decides whether the host header fits system windows.
		ViewCompat.setOnApplyWindowInsetsListener(Utils.findViewById(view, R.id.drawer_root), new InsetsPropagator());
		ViewCompat.setOnApplyWindowInsetsListener(Utils.findViewById(view, R.id.drawer_purchase), new InsetsPropagator(true));
		return view;
	}

	private void initPurchaseViews(View view) {
		purchaseView = findViewById(view, R.id.drawer_purchase);
		purchaseView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				app.getVersionManager().getPurchaseReceiver().launchPurchase(getActivity());
			}
		});
		findViewById(view, R.id.purchase_info).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				new PurchaseInfoDialog().show(getFragmentManager(), TAG);
			}
		});
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position,
											  long id) {
				// ListView positions include header rows. With 3 headers, tapping position 5
				// selects adapter item 2.
				position -= getListView().getHeaderViewsCount();
				selectItem(position);
			}
		});
		EventBus.getBus().register(this);
	}

	public boolean isDrawerOpen() {
		return (drawerLayout != null) && drawerLayout.isDrawerOpen(drawerContainer);
	}

	/**
	 * Must be called by the host after the fragment exists. fragmentId is the drawer container's
	 * id in the activity layout. isDrawerOpen and closeDrawer rely on the fields set here.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		drawerContainer = ViewFinder.findActivityView(getActivity(), fragmentId);
		this.drawerLayout = drawerLayout;

		this.drawerLayout.setDrawerShadow(R.drawable.ic_drawer_shadow, Gravity.START);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// The DrawerToggle constructor reads this.drawerLayout, so it has to be built after that
		// field is assigned.
		drawerToggle = new DrawerToggle();

		if (!drawerLearned && !stateRestored) {
			this.drawerLayout.openDrawer(drawerContainer);
		}

		// Posting delays syncState until the layout has handled its pending work, so the toggle
		// icon matches the drawer's real open state.
		this.drawerLayout.post(new Runnable() {
			@Override public void run() {
				drawerToggle.syncState();
			}
		});
		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Stores the position so it survives onSaveInstanceState. It then closes the drawer if setUp
	 * has run, and reports the position to the host.
	 */
	private void selectItem(int position) {
		selectedPosition = position;
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(drawerContainer);
		}
		if (drawerListener != null) {
			drawerListener.onPositionSelected(position);
		}
	}

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each result is cast, so the value findListener returns must implement
		// DrawerSelectionListener, PanelHost and IntCallback.
		drawerListener = (DrawerSelectionListener) findListener(new Object[]{activity});
		playerController = (PanelHost) findListener(new Object[]{activity});
		purchaseController = (IntCallback) findListener(new Object[]{activity});
	}

	@Override public void onDetach() {
		super.onDetach();
		drawerListener = null;
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
		EventBus.getBus().unregister(this);
	}

	@Override public void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
			.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * The fragment is found by its container id, so this returns null if the activity has no
	 * fragment there.
	 */
	public static NavigationDrawerFragment findFragment(FragmentManager fm) {
		return (NavigationDrawerFragment) ViewFinder.findSupportFragmentById(fm,
			R.id.navigation_drawer);
	}

	/**
	 * Unlike isDrawerOpen, this has no null check, so setUp must have run first.
	 */
	public void closeDrawer() {
		drawerLayout.closeDrawer(drawerContainer);
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected_navigation_drawer_position", selectedPosition);
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// drawerToggle is created in setUp, and the toggle needs configuration changes to update
		// its indicator.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		GeneralActivity activity = (GeneralActivity) getActivity();
		// getActivity is null once the fragment is detached.
		if (activity != null) {
			activity.setupSearchItem(menu.findItem(R.id.menu_search));
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home button clicks to open or close the drawer. Other items fall
		// through to the superclass.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public void onSongChanged(Intent intent) {
	}

	@Override public void onSongPaused(Intent intent) {
	}

	@Override public void onOthersChanged(Intent intent) {
		// The adapter is null until the first build, and these list broadcasts can arrive before
		// it.
		if (getAdapter() != null) {
			getAdapter().notifyDataSetChanged();
		}
	}

	public DrawerAdapter getAdapter() {
		return (DrawerAdapter) super.getListAdapter();
	}

	@Override public void onFavsChanged(Intent intent) {
		// If the extra is missing, the count becomes 0.
		favouritesCount = intent.getIntExtra("com.pelmeren.aimp.rc.FAVS_CHANGED.size", 0);
		if (favouritesItem != null) {
			favouritesItem.refresh();
		}
	}

	@Override public void onQueueChanged(Intent intent) {
		if (queueItem != null) {
			queueItem.refresh();
		}
	}

	@Override public void onListsChanged(Intent intent) {
		if (getAdapter() != null) {
			getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Runs the favourites count on the data client and stores the result. favouritesItem is always
	 * assigned in buildItems before this call, so onSuccess can refresh its badge.
	 */
	private void loadFavouritesCount() {
		AppContext.getDataClient().submitCall(new CallableTask<Integer>(
			getActivity().getApplicationContext()) {

			@Override public Integer execute() {
				return FavoritesDatabase.getInstance().count();
			}

			@Override public void onSuccess(Integer count) {
				favouritesCount = count;
				favouritesItem.refresh();
				super.onSuccess(count);
			}
		});

	}

	@Override public String getEmptyText() {
		return null;
	}

	@Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the top-items set and the settings-position flag change the row layout. All other
		// keys are ignored.
		if (key.equals(getString(R.string.key_drawer_top_items)) ||
			key.equals(getString(R.string.key_drawer_settings_on_top))) {
			rebuildDrawerItems();
		}
	}

	/**
	 * The old views must be removed before buildItems clears the tracking lists. Otherwise stale
	 * rows from the previous build would stay in the list.
	 */
	private void rebuildDrawerItems() {
		for (View view : headerViews) {
			getListView().removeHeaderView(view);
		}
		for (View view : footerViews) {
			getListView().removeFooterView(view);
		}
		buildItems();
	}

	/**
	 * Implemented by the host, which gets the adapter-relative index of a tapped adapter row.
	 */
	public interface DrawerSelectionListener {

		void onPositionSelected(int position);

	}

	/**
	 * The constructor calls initView, which calls refresh and updateBadge. Overrides of
	 * updateBadge therefore run before a subclass constructor body, so they may use only outer
	 * fragment state.
	 */
	private abstract class DrawerItem implements View.OnClickListener {

		private final boolean requiresPurchase;
		protected View view;
		protected TextView badge;
		private int titleRes;
		private int layoutRes;
		private int iconRes;
		/**
		 * The alpha the layout defines, put back once a locked row becomes available.
		 */
		private float defaultAlpha;

		public View getView() {
			return view;
		}

		public DrawerItem(int layoutRes, int titleRes, int iconRes, boolean requiresPurchase) {
			this.titleRes = titleRes;
			this.layoutRes = layoutRes;
			this.iconRes = iconRes;
			this.requiresPurchase = requiresPurchase;
			initView();
		}

		public void setBadgeVisible(boolean visible) {
			badge.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		protected void initView() {
			view = Utils.inflateView((Context) getActivity(), layoutRes);
			defaultAlpha = view.getAlpha();
			TextView title = (TextView) findViewById(view, android.R.id.text1);
			badge = (TextView) findViewById(view, R.id.item_size);
			ImageView icon = (ImageView) findViewById(view, android.R.id.icon1);

			icon.setImageResource(iconRes);
			view.setOnClickListener(this);
			title.setText(titleRes);
			refresh();
		}

		private boolean isAvailable() {
			return !requiresPurchase || app.isUnlocked();
		}

		/**
		 * Both branches close every drawer. A locked row leads to the purchase flow instead of its
		 * own screen.
		 */
		@Override public final void onClick(View v) {
			if (isAvailable()) {
				onItemClick2(v);
			} else {
				purchaseController.onValue(0);
			}
			getDrawerLayout().closeDrawers();
		}

		/**
		 * Rows that don't need a purchase keep their alpha. Locked rows are shown at 0.6.
		 */
		public final void refresh() {
			updateBadge(badge);
			if (requiresPurchase) {
				view.setAlpha(isAvailable() ? defaultAlpha : 0.6f);
			}
		}

		protected void onItemClick2(View v) {
		}

		protected void updateBadge(TextView badge) {
		}
	}

	/**
	 * Kept public and static so the framework can recreate the dialog by reflection after a
	 * configuration change.
	 */
	public static class PurchaseInfoDialog extends BaseDialogFragment2 {

		@Override public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.drawer_purchase_info))
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}

	}

	/**
	 * Each callback checks isAdded so that drawer events after detach don't touch the activity.
	 */
	private class DrawerToggle extends ActionBarDrawerToggle {

		public DrawerToggle() {
			super(NavigationDrawerFragment.this.getActivity(), NavigationDrawerFragment.this.drawerLayout,
				R.string.acs_drawer_open, R.string.acs_drawer_close);
		}

		@Override public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
			if (!NavigationDrawerFragment.this.isAdded()) {
				return;
			}
		}

		@Override public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			if (!NavigationDrawerFragment.this.isAdded()) {
				return;
			}

			// Remember that the user has seen the drawer, so it is not opened automatically again
			if (!drawerLearned) {
				drawerLearned = true;
				PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit()
					.putBoolean("navigation_drawer_learned", true)
					.apply();
			}
		}
	}

	private class SubHeader {

		private View view;

		public SubHeader() {
			view = getActivity().getLayoutInflater().inflate(R.layout.drawer_subheader, null);
		}

		public View getView() {
			return view;
		}

	}

	private class SettingsItem extends DrawerItem {

		private SettingsItem() {
			super(R.layout.list_item_drawer, R.string.settings, R.drawable.ic_drawer_settings,
				false);
			// Settings never needs a purchase, and its row shows no count.
			setBadgeVisible(false);
		}

		@Override protected void onItemClick2(View v) {
			startActivity(new Intent(getActivity(), SettingsActivity.class));
		}

	}

	private class EqualizerItem extends DrawerItem {

		private EqualizerItem() {
			super(R.layout.list_item_drawer, R.string.equalizer, R.drawable.ic_drawer_equalizer,
				true);
			setBadgeVisible(false);
		}

		@Override protected void onItemClick2(View v) {
			startActivity(new Intent(getActivity(), EqualizerActivity.class));
		}

	}

	private class EffectsItem extends DrawerItem {

		private EffectsItem() {
			super(R.layout.list_item_drawer, R.string.eq_effects, R.drawable.ic_drawer_effects,
				true);
			setBadgeVisible(false);
		}

		@Override protected void onItemClick2(View v) {
			startActivity(new Intent(getActivity(), EffectsActivity.class));
		}

	}

	private class TimerItem extends DrawerItem {

		private TimerItem() {
			super(R.layout.list_item_drawer, R.string.timer, R.drawable.ic_drawer_timer, true);
			setBadgeVisible(false);
		}

		@Override protected void onItemClick2(View v) {
			startActivity(new Intent(getActivity(), TimerActivity.class));
		}

	}

	private class QueueItem extends DrawerItem {

		private QueueItem() {
			super(R.layout.list_item_drawer, R.string.queue, R.drawable.ic_drawer_queue, true);
		}

		@Override protected void onItemClick2(View v) {
			startActivity(new Intent(getActivity(), QueueManagerActivity.class));
		}

		@Override protected void updateBadge(TextView badge) {
			// The badge shows the number of items in the player's current queue.
			badge.setText(String.valueOf(playerState.getQueue().getItemCount()));
		}
	}

	private class FavoritesItem extends DrawerItem {

		private FavoritesItem() {
			super(R.layout.list_item_drawer, R.string.favourites, R.drawable.ic_drawer_favourites,
				true);
		}

		@Override protected void onItemClick2(View v) {
			startActivity(new Intent(getActivity(), FavoritesActivity.class));
		}

		@Override protected void updateBadge(TextView badge) {
			badge.setText(String.valueOf(favouritesCount));
		}
	}

	private class HostHeader {

		private View view;

		public HostHeader() {
			view = getActivity().getLayoutInflater().inflate(R.layout.drawer_host_header, null);
		}

		public View getView() {
			return view;
		}

	}

	/**
	 * isSelectable is false for the host header, dividers and subheader, so ListView treats them
	 * as non-clickable rows.
	 */
	private void addHeaderView2(View headerView, boolean isSelectable) {
		headerViews.add(headerView);
		getListView().addHeaderView(headerView, null, isSelectable);
	}

	/**
	 * Fills in the purchase panel's title and icon only when a purchase is available, and hides
	 * the panel otherwise. The host header fits system windows only while the panel is hidden.
	 * requestApplyInsets dispatches insets again so the change takes effect. hostHeader must
	 * already exist.
	 */
	private void updatePurchaseItem() {
		PurchaseReceiver info = app.getVersionManager().getPurchaseReceiver();
		if (info.isAvailable()) {
			((TextView) findViewById(purchaseView, android.R.id.text1)).setText(info.getTitle());
			((ImageView) findViewById(purchaseView, android.R.id.icon1)).setImageResource(info.getIcon());
		}
		purchaseView.setVisibility(info.isAvailable() ? View.VISIBLE : View.GONE);

		View header = hostHeader.getView().findViewById(R.id.drawer_header);
		header.setFitsSystemWindows(!info.isAvailable());
		ViewCompat.requestApplyInsets(header);
	}

	/**
	 * Builds the rows in order: the host header, then the chosen shortcuts, then settings as a
	 * header or footer, then a 3dp divider and the subheader, before the adapter is replaced. For
	 * example, with the top items {timer, queue} and settings at the bottom, the headers are host,
	 * timer, queue, divider, subheader, and the footers are a 0dp divider and settings.
	 */
	private void buildItems() {
		hostHeader = new HostHeader();
		updatePurchaseItem();
		// Cleared only after the caller has removed the previous views from the list.
		headerViews.clear();
		footerViews.clear();
		addHeaderView2(hostHeader.getView(), false);

		Set<String> topItems = AppSettings.getInstance().getDrawerTopItems();

		if (topItems.contains(getString(R.string.drawer_tag_timer))) {
			addHeaderView2(new TimerItem().getView(), true);
		}

		if (topItems.contains(getString(R.string.drawer_tag_equalizer))) {
			addHeaderView2(new EqualizerItem().getView(), true);
		}

		if (topItems.contains(getString(R.string.drawer_tag_effects))) {
			addHeaderView2(new EffectsItem().getView(), true);
		}

		favouritesItem = new FavoritesItem();
		if (topItems.contains(getString(R.string.drawer_tag_favourites))) {
			addHeaderView2(favouritesItem.getView(), true);
		}

		queueItem = new QueueItem();
		if (topItems.contains(getString(R.string.drawer_tag_queue))) {
			addHeaderView2(queueItem.getView(), true);
		}

		boolean settingsOnTop = AppSettings.getInstance().isDrawerSettingsOnTop();
		if (settingsOnTop) {
			addHeaderView2(new SettingsItem().getView(), true);

		} else {
			addFooterView2(createDivider(0, 0), false);
			addFooterView2(new SettingsItem().getView(), true);
		}

		// The divider appears only when at least one header shortcut was chosen, so the host
		// header isn't followed by an empty separator.
		if (topItems.size() != 0 || settingsOnTop) {
			addHeaderView2(createDivider(3, 3), false);
		}

		addHeaderView2(new SubHeader().getView(), false);
		setListAdapter(new DrawerAdapter(playerState, getActivity()));
		// The favourites badge first shows the current favouritesCount and is updated once the
		// asynchronous count returns.
		loadFavouritesCount();
		setupHostHeader();
	}

	/**
	 * Returns the whole inflated layout but sets margins on its inner divider view, converting dp
	 * to pixels. The cast assumes that view's layout params are LinearLayout params.
	 */
	private View createDivider(int topDp, int bottomDp) {
		View parent = getActivity().getLayoutInflater().inflate(R.layout.drawer_divider, null);
		View view = findViewById(parent, R.id.drawer_divider);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.topMargin = Utils.dpToPx(getResources(), topDp);
		params.bottomMargin = Utils.dpToPx(getResources(), bottomDp);
		view.setLayoutParams(params);
		return parent;
	}

	private void addFooterView2(View headerView, boolean isSelectable) {
		getListView().addFooterView(headerView, null, isSelectable);
		footerViews.add(headerView);
	}

	/**
	 * Shows the connected profile's host name. The disconnect button sends a local DOWN broadcast
	 * and then starts the launcher without autoboot.
	 */
	private void setupHostHeader() {
		View view = hostHeader.getView();
		ConnectionProfile profile = client.getConnection();
		TextView name = (TextView) findViewById(view, R.id.drawer_host_name);
		name.setText(profile.getHostName());
		findViewById(view, R.id.drawer_disconnect).setOnClickListener(
			new View.OnClickListener() {
				@Override public void onClick(View v) {
					Utils.sendLocalBroadcast(new Intent("com.pelmeren.aimp.rc.DOWN"), getActivity());
					LauncherActivity.startWithoutAutoboot(getContext(), true);
				}
			});
	}

}
