/*
 * Hosts the remote-control screen: a navigation drawer of playlists, favourites and queue, a
 * content frame whose fragment is swapped under the tag FRAGMENT_CURRENT, and action-bar items for
 * volume, search and reconnect. Shared player state and commands come from the application object
 * (AimpState, Controller, UpdateService). Receivers registered in onCreate and released in
 * onDestroy deliver drawer refreshes, player events and a close signal. Connection changes arrive
 * only between onStart and onStop and set mConnected, which drives the refresh item's title and
 * the no-connection dialog. A search intent carries a playlist/song index pair that is turned into
 * ids for the controller, after which the current fragment is told which song to show.
 */
package com.pelmeren.aimp.rc.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.ConnectionReceiver;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.UpdateService;
import com.pelmeren.aimp.rc.activities.favorites.FavsActivity;
import com.pelmeren.aimp.rc.activities.favorites.FavsHelper;
import com.pelmeren.aimp.rc.adapters.DrawerAdapter;
import com.pelmeren.aimp.rc.aimp.AimpEventReceiver;
import com.pelmeren.aimp.rc.aimp.AimpState;
import com.pelmeren.aimp.rc.aimp.Playlist;
import com.pelmeren.aimp.rc.aimp.Song;
import com.pelmeren.aimp.rc.fragments.BaseFragment;
import com.pelmeren.aimp.rc.fragments.PlayerFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.ChoiceFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.NoConnectionFragment;
import com.pelmeren.aimp.rc.fragments.playlists.PlaylistsFragment;
import com.pelmeren.aimp.rc.fragments.playlists.QueueEditor;
import com.pelmeren.aimp.rc.interfaces.Drawer;
import com.pelmeren.aimp.rc.interfaces.Indicatable;
import com.pelmeren.aimp.rc.interfaces.OnSearchListener;
import com.pelmeren.aimp.rc.interfaces.QueueOwner;
import com.pelmeren.aimp.rc.interfaces.StartingFragment;
import com.pelmeren.aimp.rc.interfaces.VolumeControl;
import com.pelmeren.aimp.rc.remote.Checker;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.IndicatableListener;
import com.pelmeren.aimp.rc.remote.onResultListener;

import java.util.concurrent.Callable;

/**
 * Main activity hosting the player and playlist fragments with a navigation drawer
 */
public class GeneralActivity extends FragmentActivity implements Indicatable,
        ConnectionReceiver.onConnectionListener, AimpEventReceiver.onAimpEventListener,
        VolumeControl, Drawer, QueueOwner {
    protected final static String TAG = GeneralActivity.class.getSimpleName();

    /**
     * Tag under which setCurrentFragment places the content fragment; getCurrentFragment, onSearch
     * and triggerFirstTips all find the shown fragment through it.
     */
    public static final String FRAGMENT_CURRENT = "current_fragment";
    /**
     * Action heard by mDrawerUpdateReceiver; an intent carrying DRAWER_EXTRA_FAVS_REFRESHED
     * triggers a fresh favourites count, and any other intent just redraws the drawer.
     */
    public final static String DRAWER_DATA_REFRESHED = "com.pelmeren.aimp.rc.drawer_refreshed";
    public final static String DRAWER_EXTRA_FAVS_REFRESHED = "com.pelmeren.aimp.rc.favs_refreshed";
    /**
     * An intent carrying only this extra takes the plain redraw branch in mDrawerUpdateReceiver.
     */
    public final static String DRAWER_EXTRA_QUEUE_REFRESHED = "com.pelmeren.aimp.rc.queue_refreshed";
    /**
     * Milliseconds the volume action view stays open after the last volume key press before
     * mVolumeHiderRunnable collapses it.
     */
    private static final int DELAY_VOLUMEBAR_CLOSE = 2000;

    private AimpEventReceiver mReceiver;
    private BroadcastReceiver mCloseReceiver;
    /**
     * The favourites size is pushed into the adapter only by updateDrawerFavsCount, so a redraw
     * alone would not change that count; this is why the favs extra takes a separate path.
     */
    private BroadcastReceiver mDrawerUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(DRAWER_EXTRA_FAVS_REFRESHED)) {
                updateDrawerFavsCount();
            } else {
                mDrawerAdapter.notifyDataSetChanged();
            }
        }
    };

    private UpdateService mUpdateService;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerDefaultTitle;
    private DrawerAdapter mDrawerAdapter;
    /**
     * Opened through FavsHelper in onCreate and released through FavsHelper.closeInstance only
     * when the activity is destroyed without being recreated.
     */
    private SQLiteDatabase mFavourites;

    protected AimpState mAimpState;
    protected Controller mControl;
    protected AimpRc mAimpRc;
    private Handler mHandler;

    /**
     * Starts true so the no-connection dialog cannot appear before the first definite state
     * arrives in onStart.
     */
    private boolean mConnected = true;
    /**
     * True between onStart and onStop; syncConnectionState shows the dialog only while this is
     * set.
     */
    private boolean mActivityShowing;

    protected MenuItem mSearchViewItem;
    private MenuItem mVolumeItem;
    private MenuItem mRefreshItem;
    private NoConnectionFragment mNoConnectionFragment;
    private ConnectionReceiver mConnectionReceiver;

    /**
     * Null until the volume action view is first expanded or setVolumeBar is called, which is why
     * onKeyDown's callback and onOthersChanged check it first.
     */
    private SeekBar mVolumeBar;
    private SeekBar.OnSeekBarChangeListener mVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Volume is sent only when the drag ends, so a whole gesture produces one setStatus call
        // rather than one per progress step.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // status 1: volume
            mControl.setStatus(1, seekBar.getProgress(),
                    new IndicatableListener<>(GeneralActivity.this));
        }
    };

    /**
     * Posted by onKeyDown and cancelled on each new press and in onDestroy; it collapses the
     * volume view only if it is still open.
     */
    private Runnable mVolumeHiderRunnable = new Runnable() {
        @Override
        public void run() {
            if (mVolumeItem.isActionViewExpanded()) {
                mVolumeItem.collapseActionView();
            }
        }
    };
    /**
     * Instantiated reflectively in onCreate for a fresh start; PlayerFragment is also the screen
     * that the help item and drawer clicks test for.
     */
    private final Class<? extends BaseFragment> STARTING_FRAGMENT = PlayerFragment.class;


    @Override
    public ListView getDrawerContent() {
        return mDrawerList;
    }

    @Override
    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    @Override
    public DrawerLayout getDrawer() {
        return mDrawerLayout;
    }

    public SQLiteDatabase getFavourites() { return mFavourites; }

    @Override
    public SeekBar getVolumeBar() {
        return mVolumeBar;
    }

    /**
     * Check do we need non-cancellable 'No Connection' fragment and show/close it depending
     * on connection state. Connection state reached in onConnectionStateChanged().
     */
    private void syncConnectionState() {
        // One instance is created lazily and reused, so isAdded tells whether that same dialog is
        // currently shown.
        if (mNoConnectionFragment == null)
            mNoConnectionFragment = new NoConnectionFragment();
        // dismissAllowingStateLoss lets the dialog close even if the activity state has already
        // been saved.
        if (mConnected && mNoConnectionFragment.isAdded())
            mNoConnectionFragment.dismissAllowingStateLoss();
        if (!mConnected && !mNoConnectionFragment.isAdded() && mActivityShowing) {
            mNoConnectionFragment.show(getSupportFragmentManager(), "disconnectedDlg");
            // Running the transaction at once makes isAdded true right away, so a second call in
            // quick succession does not show the dialog twice.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Opened before super.onCreate, so getFavourites is already non-null while super.onCreate
        // restores fragments.
        mFavourites = FavsHelper.getFavourites(getApplicationContext());

        super.onCreate(savedInstanceState);

        mAimpRc = ((AimpRc) getApplication());

        mAimpState = mAimpRc.getAimpState();
        mControl = mAimpRc.getController();

        mCloseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Finishes the activity on this broadcast; it stays registered for the activity's whole
        // life and is released in onDestroy.
        registerReceiver(mCloseReceiver, new IntentFilter("com.pelmeren.aimp.rc.DOWN"));

        mHandler = new Handler();

        mUpdateService = mAimpRc.getUpdateService();

        this.setContentView(R.layout.activity_general);

        // Only on a fresh start; after recreation the fragment manager restores the tagged
        // fragment itself, and adding another would stack a second one.
        if (savedInstanceState == null)
            try {
                // Not put on the back stack, so Back from the starting fragment leaves the
                // activity instead of emptying the frame.
                setCurrentFragment(getSupportFragmentManager(), STARTING_FRAGMENT.newInstance(), false, false);
            } catch (Exception e) {
            }

        mDrawerDefaultTitle = getString(R.string.app_name);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_NONE);

        // set up the drawer's list view with items and click listener
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerAdapter = new DrawerAdapter(mAimpState, getApplicationContext());
        // The count comes from a query handed to mControl.postTask, whose listener calls
        // setFavouritesSize; the adapter is attached below regardless.
        updateDrawerFavsCount();
        registerReceiver(mDrawerUpdateReceiver, new IntentFilter(DRAWER_DATA_REFRESHED));

        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // ActionBarDrawerToggle
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.acs_drawer_open, /* "open drawer" description for accessibility */
                R.string.acs_drawer_close  /* "close drawer" description for accessibility */
        ) {


            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
                // On close the current fragment's title comes back, and the first-run tips are
                // offered on each close until preferences record them as shown.
                setActionBarTitle(getCurrentFragment().getTitle());
                if (!mAimpRc.getPreferences().isHintShowed())
                    triggerFirstTips();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // While the drawer is open setActionBarTitle accepts only this default title, so
                // fragment title updates cannot overwrite it.
                setActionBarTitle(mDrawerDefaultTitle.toString());
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Handle the search intent the activity may have been started with
        onNewIntent(getIntent());

        // Registered with the application context, the same context onDestroy uses to unregister
        // it.
        mReceiver = AimpEventReceiver.registerForEvents(getApplicationContext(), this);
        // Only created here; it listens for broadcasts only between the register call in onStart
        // and the unregister call in onStop.
        mConnectionReceiver = new ConnectionReceiver(this);
    }

    /**
     * Method to set custom {@code title} to ACTION BAR,
     * so it will not be changed by ActionBarDrawerToggle
     *
     * @param title Title to set
     */
    @Override
    public void setActionBarTitle(String title) {
        // Example: with the drawer open, a fragment title such as "Playlists" is ignored and only
        // the app-name title passes; with it closed any non-empty title is set; empty or null
        // titles never change anything.
        boolean drawerOpened = mDrawerLayout.isDrawerOpen(mDrawerList);
        if (!TextUtils.isEmpty(title))
            if (!drawerOpened || title.equals(mDrawerDefaultTitle))
                getActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_general, menu);
        setRefreshing(false);

        mVolumeItem = menu.findItem(R.id.menu_volume);
        // The action view is a SeekBar layout; its current value is filled in on each expand
        // rather than here.
        mVolumeItem.setActionView(R.layout.volume_actionview);
        mVolumeItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the view collapse, both from user action and from
                // mVolumeHiderRunnable.
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // On every expand the bar is re-read from the action view, seeded with the stored
                // volume and given the listener, so it starts from current state.
                mVolumeBar = (SeekBar) mVolumeItem.getActionView();
                mVolumeBar.setProgress(mAimpState.getVolume());
                mVolumeBar.setOnSeekBarChangeListener(mVolumeChangeListener);
                return true;
            }
        });

        mRefreshItem = menu.findItem(R.id.menu_refresh_data);
        // The menu can be built after a connection state has already arrived, so the title is
        // synced here as well.
        updateRefreshItem();


        // search
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Get the SearchView and set the searchable configuration
        mSearchViewItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) mSearchViewItem.getActionView();
        // Binds the search view to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mCloseReceiver);
        mReceiver.unregisterEventsReceiver(getApplicationContext());
        unregisterReceiver(mDrawerUpdateReceiver);

        // A configuration change keeps the shared favourites database open for the recreated
        // activity; only a final destroy closes it.
        if (!isChangingConfigurations()) {
            FavsHelper.closeInstance();
        }
        // Drops any pending hider so it cannot touch the menu item after destruction.
        mHandler.removeCallbacks(mVolumeHiderRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // With the preference off, every key, volume keys included, gets the default handling.
        if (!mAimpRc.getPreferences().isUseVolumeButtons()) {
            result = super.onKeyDown(keyCode, event);
        } else if (mAimpRc.getVolumeManager().isVolumeKey(keyCode)) {
            // Requires the options menu to exist, since mVolumeItem is dereferenced; the search
            // view is collapsed first so only the volume view is open.
            ensureItemCanExpand(mVolumeItem);
            if (!mVolumeItem.isActionViewExpanded())
                mVolumeItem.expandActionView();
            // remove previous hider event
            mHandler.removeCallbacks(mVolumeHiderRunnable);
            // post new delayed event
            mHandler.postDelayed(mVolumeHiderRunnable, DELAY_VOLUMEBAR_CLOSE);

            // Example: three quick presses keep the bar open and each moves it to the volume the
            // manager reports; it collapses 2000 ms after the last press.
            mAimpRc.getVolumeManager().changeVolume(keyCode, new IndicatableListener<Integer>(this) {
                @Override
                public void onResult(Integer volume) {
                    if (mVolumeBar != null)
                        mVolumeBar.setProgress(volume);
                    super.onResult(volume);
                }
            });
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH && mSearchViewItem != null) {
            mSearchViewItem.expandActionView();
            result = true;
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!mAimpRc.getPreferences().isUseVolumeButtons()) {
            return super.onKeyUp(keyCode, event);
        }
        // With the preference on, volume up and down releases are reported handled; other keys
        // fall through to the default.
        return (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onListsChanged(Intent intent) {
        mDrawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A VIEW intent is treated as a chosen search result; anything else goes to the default
        // handling.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            onSearch(intent);
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        switch (item.getItemId()) {
            case R.id.menu_search:
                // These calls only collapse the other action view; every case still reaches the
                // super call below.
                ensureItemCanExpand(mSearchViewItem);
                break;
            case R.id.menu_volume:
                ensureItemCanExpand(mVolumeItem);
                break;
            case R.id.menu_refresh_data:
                // The reconnect confirmation is wrapped in a ChoiceFragment so it is shown through
                // the fragment manager.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.reconnect_promt)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Checker.check(mAimpRc, getSupportFragmentManager(), 1);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                new ChoiceFragment()
                        .setDialog(dialog)
                        .show(getSupportFragmentManager(), null);
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Collapses all expanded action views except the one being opened.
     *
     * @param itemToOpen MenuItem to open
     */
    private void ensureItemCanExpand(MenuItem itemToOpen) {
        // Only these two items expand; both must already be set by onCreateOptionsMenu because
        // each is dereferenced in the loop.
        MenuItem[] itemsToClose = {mVolumeItem, mSearchViewItem};
        //Close all menu elements
        for (MenuItem currentItem : itemsToClose) {
            if (currentItem != itemToOpen && currentItem.isActionViewExpanded())
                currentItem.collapseActionView();
        }
    }

    @Override
    public void onOthersChanged(Intent intent) {
        // Keeps an existing volume bar in step with volume changes reported by the player.
        if (mVolumeBar != null) {
            mVolumeBar.setProgress(mAimpState.getVolume());
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle indicator with the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        int[] idArray = {
                R.id.menu_volume,
                R.id.menu_share,
                R.id.menu_help,
                R.id.menu_refresh_data,
                R.id.menu_track_info,
                R.id.menu_refresh_data
        };

        for (int id : idArray) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                // Every listed item is hidden while the drawer is open; track info also needs a
                // non-radio stream and help needs the player fragment. Example: drawer closed,
                // radio playing gives volume, share and refresh shown, track info hidden.
                boolean additionalCondition = true;
                switch (id) {
                    case R.id.menu_track_info:
                        additionalCondition = !mAimpState.isRadio();
                        break;
                    case R.id.menu_help:
                        additionalCondition = (getCurrentFragment() instanceof PlayerFragment);
                        break;
                }
                item.setVisible(!drawerOpen && additionalCondition);
            }
        }
        return true;
    }

    /**
     * Example: data "2 15" gives listIndex 2 and songIndex 15; the playlist and song at those
     * positions supply the ids sent to the controller, while the fragment later gets the indices.
     * Data that is not two integers makes Integer.valueOf throw.
     */
    private void onSearch(Intent intent) {
        //Search intent data carries two space-separated ints:
        //A[0] --- playlist index,	A[1] --- song index
        final String[] selectedSong = intent.getDataString().split(" ");
        final int listIndex = Integer.valueOf(selectedSong[0]);
        final int songIndex = Integer.valueOf(selectedSong[1]);
        final long listId = ((Playlist) mAimpState.getPlaylists().get(listIndex)).getId();
        final int songId = ((Song) mAimpState.getSongsFromList(listIndex).get(songIndex)).getId();
        // The search view is collapsed before the track request is sent.
        if (mSearchViewItem != null)
            mSearchViewItem.collapseActionView();

        mControl.playTrack(songId, listId, new IndicatableListener<Controller.TrackCoordinates>(this) {
            @Override
            public void onResult(Controller.TrackCoordinates result) {
                // The fragment is looked up when the result arrives, so whichever fragment is
                // current then is the one told about the song.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_CURRENT);
                if (fragment != null && fragment instanceof OnSearchListener) {
                    ((OnSearchListener) fragment).onSearch(listIndex, songIndex);
                }
                // If the search was started with the drawer open, it is closed so the result is
                // visible.
                if (mDrawerLayout.isDrawerOpen(mDrawerList))
                    mDrawerLayout.closeDrawer(mDrawerList);
                super.onResult(result);
            }
        });
    }

    @Override
    public void onSongChanged(Intent intent) {
        // A song change redraws the drawer rows.
        mDrawerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSongPaused(Intent intent) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        mActivityShowing = true;
        mConnectionReceiver.register(this);
        // Broadcasts sent while stopped were missed, so the current state is pulled right after
        // registering.
        onConnectionStateChanged(mUpdateService.getConnectionState());
    }

    @Override
    protected void onStop() {
        // Cleared before unregistering so no dialog is shown once the activity is hidden.
        mActivityShowing = false;
        mConnectionReceiver.unregister(this);
        super.onStop();
    }

    /**
     * Swaps fragments in the main content view, optionally adding transaction to BackStack
     *
     * @param fragmentManager  Fragment manager for current swap
     * @param newFragment      Fragment you want to view
     * @param addToBackStack   Will fragment be saved in BackStack
     * @param doCustomAnimated Custom animation for transaction
     */
    public static void setCurrentFragment(FragmentManager fragmentManager, BaseFragment newFragment,
                                          boolean addToBackStack, boolean doCustomAnimated) {

        // Insert the fragment by replacing any existing fragment
        FragmentTransaction trans = fragmentManager.beginTransaction();
        // With the back stack, Back undoes this replace and restores the previous fragment.
        if (addToBackStack)
            trans.addToBackStack(null);
        if (doCustomAnimated) {
            // The same fade is used for enter, exit and both pop directions.
            trans.setCustomAnimations(R.anim.my_fade_in, R.anim.my_fade_out,
                    R.anim.my_fade_in, R.anim.my_fade_out);
        }
        trans.replace(R.id.content_frame, newFragment, FRAGMENT_CURRENT);
        // Allows the swap even after state is saved, at the cost of that swap being lost if the
        // activity is restored.
        trans.commitAllowingStateLoss();
    }

    @Override
    public void setRefreshing(boolean status) {

    }

    public void setVolumeBar(SeekBar volumeBar) {
        mVolumeBar = volumeBar;
    }

    /**
     * Tips are shown only when the current fragment implements StartingFragment; any other
     * fragment skips them silently.
     */
    private void triggerFirstTips() {
        Fragment startFragment = getSupportFragmentManager().
                findFragmentByTag(GeneralActivity.FRAGMENT_CURRENT);

        if (startFragment != null && startFragment instanceof StartingFragment) {
            @SuppressWarnings("UnnecessaryLocalVariable")
            StartingFragment fragment = (StartingFragment) startFragment;
            fragment.showFirstTips();
        }
    }

    private void updateDrawerFavsCount() {
        // The row count of the whole favs_table becomes the drawer's favourites count.
        mControl.postTask(new Callable<Cursor>() {
                              @Override
                              public Cursor call() throws Exception {
                                  return mFavourites.query("favs_table", null, null,
                                          null, null, null, null);
                              }
                          },
                new onResultListener<Cursor>(null) {
                    @Override
                    public void onResult(Cursor result) {
                        // An already closed cursor is skipped; otherwise the finally block closes
                        // it even if setFavouritesSize throws.
                        if (!result.isClosed()) {
                            try {
                                mDrawerAdapter.setFavouritesSize(result.getCount());
                            } finally {
                                result.close();
                            }

                        }
                        super.onResult(result);
                    }
                });
    }

    public void updateRefreshItem() {
        // Null until the menu is created; onCreateOptionsMenu calls this again to catch up.
        if (mRefreshItem != null)
            mRefreshItem.setTitle(mConnected ? R.string.menu_refresh_data : R.string.menu_reconnect);
    }

    private BaseFragment getCurrentFragment() {
        // Returns null when no fragment carries the tag; the cast requires every content fragment
        // to extend BaseFragment.
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_CURRENT);
    }

    @Override
    public void onConnectionStateChanged(ConnectionReceiver.ConnectionState status) {
        // UNDEFINED leaves the previous mConnected in place, so the initial true stays until a
        // definite state arrives.
        if (status != ConnectionReceiver.ConnectionState.UNDEFINED) {
            mConnected = (status == ConnectionReceiver.ConnectionState.CONNECTED);
            updateRefreshItem();
            syncConnectionState();
        }
    }

    @Override
    public QueueEditor getQueueEditor() {
        // The current fragment must implement QueueOwner; any other fragment makes this cast throw
        // ClassCastException.
        return ((QueueOwner) getCurrentFragment()).getQueueEditor();
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's view type selects the action: 1 playlist, 2 favourites, 3 queue; any
            // other type only closes the drawer.
            switch (mDrawerAdapter.getItemViewType(position)) {
                case 1: { // playlist
                    PlaylistsFragment fragment;
                    // From the player a new PlaylistsFragment is pushed with a fade and back
                    // stack; otherwise the current fragment must already be a PlaylistsFragment,
                    // and only its page changes.
                    if (getCurrentFragment() instanceof PlayerFragment) {
                        fragment = new PlaylistsFragment();
                        setCurrentFragment(getSupportFragmentManager(), fragment, true, true);
                    } else {
                        fragment = (PlaylistsFragment) getCurrentFragment();
                    }
                    // The row at position 3 opens page 0, position 4 page 1, and so on.
                    fragment.setStartingPage(position - 3);
                }
                break;
                case 2: // favourites
                    startActivity(new Intent(getApplicationContext(), FavsActivity.class));
                    break;
                case 3: // queue
                    startActivity(new Intent(getApplicationContext(), QueueActivity.class));
                    break;
            }
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }
}
