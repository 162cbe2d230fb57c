package com.pelmeren.aimp.rc.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.UpdateService;
import com.pelmeren.aimp.rc.base.BaseActivity;
import com.pelmeren.aimp.rc.billing.BillingManager;
import com.pelmeren.aimp.rc.intro.IntroActivity;
import com.pelmeren.aimp.rc.j.dialogs.CredentialsDialog;
import com.pelmeren.aimp.rc.j.dialogs.ProfileDialog;
import com.pelmeren.aimp.rc.misc.Version;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.profile.BroadcastConfig;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.profile.ProfileScanner2;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.sync.LoadingDialog;
import com.pelmeren.aimp.rc.util.Utils;

import java.io.Serializable;
import java.util.List;

/**
 * The app's start: lists the saved profiles and the servers found on the network, and connects
 * to one of them. Extras: request_boot, the index of the saved profile to connect to (-1 none;
 * absent: the auto-boot profile), intro_shown, and file (a file to upload once connected).
 */
public class LauncherActivity extends BaseActivity implements LoadingDialog.LoadingCallback,
        ProfileScanner2.ScanListener, ProfileDialog.ProfileListener, CredentialsDialog.CredentialsListener,
        PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener {

    private static final String LOADING_TAG = "loading";
    private static final String CREDENTIALS_TAG = "credentials";
    // The broadcast scan reads no candidates from its source; the source only has to be set.
    private static final BroadcastConfig BROADCAST = new BroadcastConfig("");

    private ProfilesAdapter adapter;
    private ProfileScanner2 scanner;
    /** A copy of the profile being checked before loading; only its check writes to it. */
    private ConnectionProfile connecting;
    private ConnectionProfile credentialsFor;

    public static void start(Context context) {
        context.startActivity(new Intent(context, LauncherActivity.class));
    }

    public static void startWithBootIndex(Context context, int bootIndex, boolean introShown) {
        context.startActivity(new Intent(context, LauncherActivity.class)
                .putExtra("request_boot", bootIndex).putExtra("intro_shown", introShown));
    }

    public static void startWithoutAutoboot(Context context, boolean introShown) {
        startWithBootIndex(context, -1, introShown);
    }

    /** Connects, then hands the file (an UploaderActivity.FileInfo) on to the uploader. */
    public static void startWithFile(Context context, Serializable fileInfo) {
        context.startActivity(new Intent(context, LauncherActivity.class).putExtra("file", fileInfo));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra("intro_shown", AppSettings.getInstance().isIntroShowed())) {
            startIntro(false);
            return;
        }
        // The licence check in AimpRc.init() needs the phone state permission: the intro asks for it.
        if (!BillingManager.hasPhoneStatePermission(this)) {
            startIntro(true);
            return;
        }
        setContentView(R.layout.activity_launcher);
        adapter = new ProfilesAdapter(this, this);
        ListView list = Utils.findActivityView(this, R.id.profiles_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        scanner = Utils.findOrAddFragment(this, HostsFragment.class, true).getHostsProvider();
        scanner.setListener(this);

        if (savedInstanceState != null) {
            credentialsFor = (ConnectionProfile) savedInstanceState.getSerializable("credentials");
            return;
        }
        ProfileManager profiles = ProfileManager.getInstance();
        int boot = getIntent().getIntExtra("request_boot", -2);
        List<ConnectionProfile> saved = profiles.getProfiles();
        ConnectionProfile bootProfile = boot == -2 ? profiles.findById(profiles.getAutoBootId())
                : boot >= 0 && boot < saved.size() ? saved.get(boot) : null;
        if (bootProfile != null) {
            connect(bootProfile);
        }
    }

    private void startIntro(boolean fromPermissions) {
        if (fromPermissions) {
            IntroActivity.startFromPermissions(this);
        } else {
            IntroActivity.start(this);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshProfiles();
    }

    @Override
    protected void onPause() {
        scanner.cancelScan(true);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("credentials", credentialsFor);
    }

    /** Lists the saved profiles again and scans for their state and for other servers. */
    private void refreshProfiles() {
        List<ConnectionProfile> profiles = ProfileManager.getInstance().getProfiles();
        adapter.setPinnedProfiles(profiles);
        adapter.clearDiscoveredProfiles();
        scanner.setProfiles(profiles);
        scanner.startScan(BROADCAST);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_launcher, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_profile_add) {
            ProfileDialog.newInstance(null).show(getSupportFragmentManager(), ProfileDialog.TAG);
        } else if (item.getItemId() == R.id.action_profiles_scan) {
            refreshProfiles();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ConnectionProfile profile = adapter.getProfileAt(adapter.getSelectedPosition());
        if (item.getItemId() == R.id.action_profile_edit) {
            ProfileDialog.newInstance(new ProfileDialog.ProfileData(profile))
                    .show(getSupportFragmentManager(), ProfileDialog.TAG);
            return true;
        } else if (item.getItemId() == R.id.action_profile_delete) {
            ProfileManager.getInstance().removeProfile(profile);
        } else if (item.getItemId() == R.id.action_profile_pin) {
            ProfileManager.getInstance().addProfile(profile, null);
        } else {
            return false;
        }
        refreshProfiles();
        return true;
    }

    @Override
    public boolean onSave(ProfileDialog.ProfileData data, boolean isNew) {
        ProfileManager profiles = ProfileManager.getInstance();
        ConnectionProfile edited = isNew ? null : adapter.getProfileAt(adapter.getSelectedPosition());
        if ((edited == null || !edited.matches(data.ip, data.port)) && profiles.containsEndpoint(data.ip, data.port)) {
            Toast.makeText(this, R.string.profiles_already_added, Toast.LENGTH_LONG).show();
            return false;
        }
        if (isNew) {
            ConnectionProfile profile = new ConnectionProfile(null);
            data.applyTo(profile);
            profiles.addProfile(profile, data.autoBoot ? new ProfileManager.DefaultSelection(true) : null);
        } else {
            int id = edited.getDbId();
            int autoBootId = data.autoBoot ? id : profiles.getAutoBootId() == id ? -1 : profiles.getAutoBootId();
            profiles.updateProfile(id, data, new ProfileManager.DefaultSelection(autoBootId));
        }
        refreshProfiles();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ConnectionProfile profile = adapter.getProfileAt(position);
        if (profile != null) {
            connect(profile);
        }
    }

    /** Checks the server first; onProfileUpdated goes on with what the check found. */
    private void connect(ConnectionProfile profile) {
        connecting = new ConnectionProfile(profile);
        scanner.startCheck(connecting);
    }

    @Override
    public void onProfileUpdated(ConnectionProfile profile) {
        adapter.notifyDataSetChanged();
        if (profile != connecting) {
            return;
        }
        connecting = null;
        String address = profile.getIp() + ":" + profile.getPort();
        ConnectionProfile.AuthStatus auth = profile.getAuthStatus();
        if (profile.getConnectionStatus() != ConnectionProfile.ConnectionStatus.ONLINE) {
            Toast.makeText(this, getString(R.string.aimp_not_found, address), Toast.LENGTH_LONG).show();
        } else if (auth == ConnectionProfile.AuthStatus.AUTH_NEEDED || auth == ConnectionProfile.AuthStatus.AUTH_FAILED) {
            credentialsFor = profile;
            CredentialsDialog.newInstance(profile, 0).show(getSupportFragmentManager(), CREDENTIALS_TAG);
        } else if (!Version.inRange(profile.getServerInfo())) {
            Toast.makeText(this, getString(R.string.profile_incompatible, address), Toast.LENGTH_LONG).show();
        } else {
            load(profile);
        }
    }

    @Override
    public void onCredentialsEntered(String name, String pass) {
        credentialsFor.setUsername(name);
        credentialsFor.setPassword(pass);
        if (credentialsFor.getDbId() != -1) {
            ProfileManager.getInstance().updateProfile(credentialsFor.getDbId(), credentialsFor);
            refreshProfiles();
        }
        connect(credentialsFor);
    }

    @Override
    public void onCancel() {
        credentialsFor = null;
    }

    /** Starts the program for the profile and loads the player's state. */
    private void load(ConnectionProfile profile) {
        rc.init();
        AppContext.setConnectionProfile(profile);
        LoadingDialog dialog = new LoadingDialog();
        dialog.setDialogTitle(profile.getName());
        dialog.showNow(getSupportFragmentManager(), LOADING_TAG);
        dialog.load(profile.getServerInfo());
    }

    private void dismissLoading() {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onLoaded(PlaybackState2 state) {
        dismissLoading();
        // The informer's subscriptions connect to the state's player.
        state.setPlayer(AppContext.getDataClient().getConnection());
        AppContext.setPlaylistStore(state);
        Intent service = new Intent(this, UpdateService.class);
        startService(service);
        bindService(service, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onFailed(boolean canceled, Throwable error) {
        dismissLoading();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            UpdateService service = ((UpdateService.LocalBinder) binder).getService();
            service.initialize();
            rc.setUpdateService(service);
            rc.setRunning(true);
            // The service stays on as a started one.
            unbindService(this);
            startActivity(new Intent(LauncherActivity.this, GeneralActivity.class));
            if (getIntent().hasExtra("file")) {
                // Started by name: the uploader is built on its own.
                startActivity(new Intent().setClassName(LauncherActivity.this, "com.pelmeren.aimp.rc.files.UploaderActivity")
                        .putExtra("file", getIntent().getSerializableExtra("file")));
            }
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onScanFinished(boolean cancelled) {
    }

    @Override
    public void onProfileFound(ConnectionProfile profile) {
        adapter.addDiscoveredProfile(profile);
    }
}
