/*
 * Startup screen where the user picks a saved server profile, connects, and is handed over to
 * GeneralActivity once the state has loaded. The spinner adapter scans profile reachability in the
 * background and reports through a checker listener. A connect press shows an AimpStateLoader
 * dialog that may have to wait for that scan. The fields mCheckingList, mCheckingIndex and mLoader
 * carry state between connect, the scan callbacks and the loader callbacks. The switch to
 * GeneralActivity needs both the bound UpdateService and the loaded state, so whichever of the two
 * arrives last triggers it.
 */
package com.pelmeren.aimp.rc.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.UpdateService;
import com.pelmeren.aimp.rc.adapters.ProfilesSpinnerAdapter;
import com.pelmeren.aimp.rc.aimp.AimpState;
import com.pelmeren.aimp.rc.aimp.AimpStateLoader;
import com.pelmeren.aimp.rc.fragments.dialogs.ChoiceFragment;
import com.pelmeren.aimp.rc.prefs.AppPrefs;
import com.pelmeren.aimp.rc.remote.Controller;

/**
 * Acts as the listener for spinner selection and for the loader's success or failure result.
 */
public class WelcomeActivity extends FragmentActivity implements AdapterView.OnItemSelectedListener,
        AimpStateLoader.onAimpLoaderResult {
    private static final String TAG = "WelcomeActivity";
    /**
     * Preference key that stays false until the changelog dialog is confirmed, so the dialog keeps
     * appearing until then.
     */
    private static final String LAST_UPDATE_HINT_SHOWED_PREF = "last_update_showed";

    /**
     * Text form of MIN_PLUGIN_VERSION, used only in the error message; the two must be kept in
     * step by hand.
     */
    private static final String MIN_PLUGIN_VERSION_TEXT = "1.0.9.1145";
    private static final String PLUGIN_VERSION_RECOMMENDED_TEXT = "1.0.10.1150";

    /**
     * Four components compared one by one in isPluginVersionEqual, most significant first.
     */
    private static final int[] MIN_PLUGIN_VERSION = new int[]{1, 0, 9, 1145};

    private static final int[] PLUGIN_VERSION_RECOMMENDED = new int[]{1, 0, 10, 1150};

    private AimpRc mAimpRc;
    private Spinner mProfilesSpinner;
    private Button mConnectButton;

    /**
     * Null until onServiceConnected runs; launchNowScreen checks it to decide whether to wait for
     * the binding.
     */
    public UpdateService mBoundService;
    private ProfilesSpinnerAdapter mSpinnerAdapter;
    private Controller mControl;
    /**
     * Set when launchNowScreen ran before the service was bound, so that onServiceConnected
     * repeats the launch.
     */
    private boolean mAwaitingService;
    /**
     * Index of the profile whose scan result the open loader is waiting for, or -1 when it waits
     * for none.
     */
    private int mCheckingIndex = -1;
    private AimpStateLoader mLoader;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why the checker callbacks test it first.
     */
    private MenuItem mRefreshItem;
    /**
     * True between onCheckingStarted and onCheckingFinished; while set, connectivity broadcasts do
     * not start another scan.
     */
    private boolean mCheckingList;
    /**
     * Guards unregisterReceiver, because the onCreate branch that redirects straight to
     * GeneralActivity never registers the receiver.
     */
    private boolean mNetworkReceiverRegistered;

    /**
     * Depends on mSpinnerAdapter, so it is only valid after prepareSpinner.
     */
    private boolean isFirstStart() {
        return mSpinnerAdapter.getCount() == 0;
    }

    /**
     * Marks the changelog as seen, so a fresh install never gets the changelog dialog on a later
     * start; connect stays disabled because no profile exists.
     */
    private void onFirstStart() {
        DialogInterface.OnClickListener addProfileClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(WelcomeActivity.this, ProfilesActivity.class));
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.profiles_from_scratch_promt)
                .setPositiveButton(R.string.profile_add, addProfileClicked)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        new ChoiceFragment().setDialog(dialog).show(getSupportFragmentManager(), null);

        setChangelogShowed(null, true);
        mConnectButton.setEnabled(false);
    }

    /**
     * Saves the spinner position as the current profile, then either rejects a profile whose known
     * plugin version is too low or points the controller at it and shows the loader.
     */
    public void connect(View v) {
        int profileIndex = mProfilesSpinner.getSelectedItemPosition();
        mAimpRc.getPreferences().setProfileIndex(profileIndex);
        final ProfilesSpinnerAdapter.ProfileInfo profile = (ProfilesSpinnerAdapter.ProfileInfo) mSpinnerAdapter.getItem(profileIndex);
        // An unchecked profile has no known version yet, so the version test is left to
        // onItemScanned.
        if (profile.isChecked() && !isPluginVersionSupported(profile.getVersions())) {
            DialogFragment dialogFragment = new DialogFragment() {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    return new AlertDialog.Builder(WelcomeActivity.this)
                            .setMessage(getString(R.string.plugin_version_too_low) +
                                    MIN_PLUGIN_VERSION_TEXT + ".").setPositiveButton(android.R.string.ok, null).create();
                }
            };
            dialogFragment.show(getSupportFragmentManager(), null);

        } else {
            mControl.setIpPort(profile.getIp(), profile.getPort());
            mLoader = new AimpStateLoader();
            mLoader.show(getSupportFragmentManager(), null);
            // While a scan runs, the loader waits for this profile's result unless it is already
            // checked. For example, if profile 2 is unchecked, mCheckingIndex becomes 2, and
            // onItemScanned(2, true) with a supported version releases the loader. Without a scan
            // the loader proceeds at once and connect is disabled against a second press.
            if (mCheckingList) {
                mCheckingIndex = profileIndex;
                mLoader.setWaiting(!profile.isChecked());
            } else {
                mCheckingIndex = -1;
                mLoader.setWaiting(false);
                mConnectButton.setEnabled(false);
            }
        }
    }

    /**
     * The steps run in this order: mark the app ready, start the service so it keeps running after
     * onDestroy unbinds it, move it to the foreground, open GeneralActivity, and finish so that
     * Back does not return here.
     */
    private void launchNowScreen() {
        // service may not be bound yet
        if (mBoundService == null) {
            mAwaitingService = true;
        } else {
            mAimpRc.setReady(true);
            Intent intent = new Intent(this, UpdateService.class);
            startService(intent);
            mBoundService.makeForeground();
            startActivity(new Intent(this, GeneralActivity.class));
            finish();
        }
    }


    public void LaunchProfiles(View v) {
        startActivity(new Intent(this, ProfilesActivity.class));
    }

    public void LaunchSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * The adapter's executor is closed here because no further reachability scans are needed once
     * the state has loaded.
     */
    @Override
    public void onAimpStateReady(AimpState aimpState) {
        mAimpRc.setAimpState(aimpState);
        mSpinnerAdapter.closeExecutor();
        launchNowScreen();
    }

    /**
     * Requires both the ready flag and a state; onDestroy tests the inverse of the same pair.
     */
    private boolean isAppLaunched() {
        return mAimpRc.isReady() && mAimpRc.getAimpState() != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAimpRc = (AimpRc) getApplication();

        // If the app is already running, this screen is skipped and none of the fields below are
        // initialised.
        if (isAppLaunched()) {
            Intent startIntent = new Intent(this, GeneralActivity.class);
            startActivity(startIntent);
            finish();
        } else {
            setContentView(R.layout.activity_welcome);

            mConnectButton = (Button) findViewById(R.id.connect_button);
            // Connect stays disabled until onItemSelected or a scan result shows that the selected
            // profile is reachable.
            mConnectButton.setEnabled(false);

            Intent intent = new Intent(getApplicationContext(), UpdateService.class);
            // Binding is asynchronous; the result arrives in mOnServiceConnected.
            bindService(intent, mOnServiceConnected, Context.BIND_AUTO_CREATE);

            // check autoboot
            AppPrefs prefs = mAimpRc.getPreferences();
            // The stored auto-boot value is one-based. A stored 3 becomes index 2, which is valid
            // only with at least 3 profiles; a stored 0 becomes -1 and disables auto-boot.
            int autoBootIndex = prefs.getAutoBootIndex() - 1;
            boolean autoBoot = autoBootIndex >= 0 && autoBootIndex < prefs.getProfiles().size();
            Controller tempControl = mAimpRc.getController();
            // An open controller already held by the application is reused; otherwise a new one is
            // created and registered there.
            if (tempControl != null && !tempControl.isClosed()) {
                mControl = mAimpRc.getController();
            } else {
                mControl = new Controller();
                mAimpRc.setController(mControl);
            }

            TextView verTextView = (TextView) findViewById(R.id.welcome_ver_name);
            // The version label is hidden if the package lookup fails.
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                verTextView.setText("v. " + version);
            } catch (PackageManager.NameNotFoundException e) {
                verTextView.setVisibility(View.GONE);
            }
            mProfilesSpinner = (Spinner) findViewById(R.id.starting_profiles_list);
            // Must run after mControl is set, because the adapter receives the controller.
            prepareSpinner();
            // Every connectivity change can start a new reachability scan; see mNetworkReceiver.
            registerReceiver(mNetworkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            mNetworkReceiverRegistered = true;

            // Auto-boot selects the profile and connects at once, so neither the first-start
            // prompt nor the changelog is shown.
            if (autoBoot) {
                mProfilesSpinner.setSelection(autoBootIndex, true);
                connect(mConnectButton);
            } else if (isFirstStart()) {
                onFirstStart();
            } else {
                checkAndShowRecentChanges();
            }
        }
    }

    /**
     * The flag is written only from the OK button, so closing the dialog any other way brings it
     * back on the next start.
     */
    private void checkAndShowRecentChanges() {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sharedPrefs.getBoolean(LAST_UPDATE_HINT_SHOWED_PREF, false)) {
            DialogFragment dialogFragment = new DialogFragment() {
                private DialogInterface.OnClickListener mConfirmationListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setChangelogShowed(sharedPrefs, true);
                    }
                };

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    return new AlertDialog.Builder(WelcomeActivity.this)
                            .setMessage("В последней версии:\n" +
                                    "\n" +
                                    "Исправлены ошибки:\n" +
                                    "- При редактировании настроек; \n" +
                                    "- При автоподключении;\n" +
                                    "- В редакторе профилей при добавлении автоматически найденного сервера;\n" +
                                    "- Другие исправления;\n" +
                                    "\n" +
                                    "Также обновился плагин на ПК, обновите его если у вас не работали обложки!")
                            .setPositiveButton(android.R.string.ok, mConfirmationListener).create();
                }
            };
            dialogFragment.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * A null argument falls back to the default preferences; apply writes the value
     * asynchronously.
     */
    private void setChangelogShowed(SharedPreferences sharedPreferences, boolean showed) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        sharedPreferences.edit().putBoolean(LAST_UPDATE_HINT_SHOWED_PREF, showed).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_welcome, menu);
        mRefreshItem = menu.findItem(R.id.menu_refresh_profiles);

        return true;
    }

    /**
     * Unbinds only if binding completed. If the app was never launched, the controller's executor
     * is closed, except during a configuration change, when onCreate reuses the still-open
     * controller. The adapter's executor is closed in that case too.
     */
    @Override
    public void onDestroy() {
        if (mBoundService != null) {
            unbindService(mOnServiceConnected);
        }
        // app wasn't launched
        if (!mAimpRc.isReady() || mAimpRc.getAimpState() == null) {
            if (!isChangingConfigurations()) {
                mControl.closeExecutor();
            }
            mSpinnerAdapter.closeExecutor();
        }
        if (mNetworkReceiverRegistered) {
            unregisterReceiver(mNetworkReceiver);
        }
        super.onDestroy();
    }

    /**
     * The connect button follows the reachability last reported for the newly selected profile.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ProfilesSpinnerAdapter.ProfileInfo info = (ProfilesSpinnerAdapter.ProfileInfo) mSpinnerAdapter.getItem(position);
        mConnectButton.setEnabled(info.isReachable());
        mSpinnerAdapter.setSelectedItem(position);
    }

    /**
     * Uses dismissAllowingStateLoss because the result may arrive after the state has been saved;
     * the rescan refreshes reachability after the failure.
     */
    @Override
    public void onLoadingFailed() {
        mLoader.dismissAllowingStateLoss();
        mLoader = null;
        mCheckingIndex = -1;
        mSpinnerAdapter.requeryHosts();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh_profiles:
                mSpinnerAdapter.notifyHostsChanged();
                break;
        }

        return true;
    }

    public void testClicked(View v) {
    }


    /**
     * Profiles may have been edited in ProfilesActivity, so the adapter is reconciled with the
     * stored list; an empty list leaves nothing to connect to.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        mSpinnerAdapter.notifyHostsMayChanged(mAimpRc.getPreferences().getProfiles());
        if (mSpinnerAdapter.getCount() == 0) {
            mConnectButton.setEnabled(false);
        }
    }

    /**
     * The adapter is built from the stored profiles and the controller, and the checker listener
     * is attached before requeryHosts so it sees the scan start. The selection listener is set
     * before the default selection so onItemSelected runs for it.
     */
    private void prepareSpinner() {
        mSpinnerAdapter = new ProfilesSpinnerAdapter(mAimpRc.getPreferences().getProfiles(),
                getLayoutInflater(), mControl);
        mSpinnerAdapter.setCheckerListener(new ProfilesSpinnerAdapter.CheckerListener() {
            @Override
            public void onCheckingFinished() {
                // Re-enables manual refresh and clears any pending wait, since no more scan
                // results will arrive.
                if (mRefreshItem != null && !mRefreshItem.isEnabled()) {
                    mRefreshItem.setEnabled(true);
                }
                mCheckingList = false;
                mCheckingIndex = -1;
            }

            @Override
            public void onCheckingStarted() {
                if (mRefreshItem != null) {
                    mRefreshItem.setEnabled(false);
                }
                mCheckingList = true;
            }

            // A result for the profile the loader waits on either releases the loader, if
            // reachable with a supported plugin, or dismisses it; the early return skips the
            // button update below.
            @Override
            public void onItemScanned(int itemIndex, boolean available) {
                if (mCheckingIndex == itemIndex && mLoader != null) {
                    ProfilesSpinnerAdapter.ProfileInfo info = (ProfilesSpinnerAdapter.ProfileInfo) mSpinnerAdapter.getItem(itemIndex);
                    if (available && isPluginVersionSupported(info.getVersions())) {
                        mLoader.setWaiting(false);
                        mConnectButton.setEnabled(false);
                        return;
                    } else {
                        mLoader.dismissAllowingStateLoss();
                        mLoader = null;
                    }
                    mLoader = null;
                }
                // Results for other profiles only matter when that profile is currently selected.
                if (mProfilesSpinner.getSelectedItemPosition() == itemIndex) {
                    mConnectButton.setEnabled(available);
                }
            }
        });
        mProfilesSpinner.setAdapter(mSpinnerAdapter);
        mSpinnerAdapter.requeryHosts();
        mProfilesSpinner.setOnItemSelectedListener(this);
        mProfilesSpinner.setSelection(mAimpRc.getPreferences().getDefaultProfileIndex(), true);
    }

    /**
     * Callback for service binding, passed to bindService()
     */
    private ServiceConnection mOnServiceConnected = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cast the IBinder and get the UpdateService instance
            UpdateService.LocalBinder binder = (UpdateService.LocalBinder) service;
            mBoundService = binder.getService();
            mAimpRc.setUpdateService(mBoundService);
            // Completes a launch that launchNowScreen deferred because the service was not yet
            // bound.
            if (mAwaitingService) {
                mAwaitingService = false;
                launchNowScreen();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipped during a scan so that scans do not overlap.
            if (!mCheckingList) {
                mSpinnerAdapter.requeryHosts();
            }
        }
    };

    /**
     * True when the plugin version is at or above the minimum, with the caveats described in
     * isPluginVersionEqual.
     */
    public static boolean isPluginVersionSupported(Controller.AimpVersions versions) {
        return isPluginVersionEqual(versions, MIN_PLUGIN_VERSION);
    }

    public static boolean isPluginVersionRecommended(Controller.AimpVersions versions) {
        return isPluginVersionEqual(versions, PLUGIN_VERSION_RECOMMENDED);
    }

    /**
     * Despite its name, this checks whether a version is at least the required one. The string is
     * split on dots; a single "unknown" part yields true. Any count other than four parts, or an
     * unparsable part, yields false. Parts are compared left to right and the first difference
     * decides. Against 1.0.9.1145, "1.0.10.1100" passes at the third part (10 > 9), while
     * "1.0.9.1140" fails at the fourth.
     */
    private static boolean isPluginVersionEqual(Controller.AimpVersions versions, int[] requiredVersion) {
        boolean result = true;
        String[] chunks = versions.getPluginVersion().split("\\.");
        if (!(chunks.length == 1 && chunks[0].equals("unknown"))) {
            try {
                if (chunks.length != 4) {
                    return false;
                } else {
                    for (int i = 0; i < 4; i++) {
                        int chunk = Integer.valueOf(chunks[i]);
                        // a higher component decides regardless of the following ones
                        if (chunk > requiredVersion[i]) {
                            break;
                        }
                        if (chunk < requiredVersion[i]) {
                            result = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                return false;
            }
        }
        return result;
    }
}
