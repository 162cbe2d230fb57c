/*
 * Robolectric tests of the first-run intro. A launcher start opens IntroActivity, and its pages
 * (welcome, content, scan, permissions) are moved through by clicking the current page's buttons.
 * The scan, Wi-Fi and manual-profile dialogs are checked against StandInPlayer servers on loopback
 * addresses. Each test begins with Connected.freshApp and READ_PHONE_STATE denied, so finishing
 * the intro has to pass through the runtime permission request. Servers, controllers and the
 * scanner's static ports changed by a test are recorded so tearDown can undo them, in any order of
 * tests.
 */
package com.pelmeren.aimp.rc.intro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.UpdateService;
import com.pelmeren.aimp.rc.fragments.dialogs.WifiDialog;
import com.pelmeren.aimp.rc.intro.profiles.ScanDialogFragment;
import com.pelmeren.aimp.rc.j.dialogs.ProfileDialog;
import com.pelmeren.aimp.rc.launcher.LauncherActivity;
import com.pelmeren.aimp.rc.misc.SafeLinkMovementMethod;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.profile.ProfileScanner;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import standin.player.StandInPlayer;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private AimpRc app;
    /**
     * Every server started by a test is recorded here so tearDown stops it even when an assertion
     * fails part way.
     */
    private final List<StandInPlayer> servers = new ArrayList<>();
    /**
     * Each controller is set only by the tests that need it, and tearDown checks each for null
     * before taking it down.
     */
    private ActivityController<IntroActivity> intro;
    private ActivityController<LauncherActivity> launcher;
    private ServiceController<UpdateService> service;

    @Before
    public void setUp() {
        app = Connected.freshApp();
        // With the permission denied, reaching the end of the intro needs the permission request
        // that finishingTheIntroStartsTheLauncherWhichConnectsToTheAutoBootProfile answers by
        // hand.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        ProfileScanner.discoveryPort = 3332;
        ProfileScanner.serverPort = 3333;
        // Activities are taken down through pause, stop and destroy so each lifecycle step runs in
        // order.
        if (intro != null) intro.pause().stop().destroy();
        if (launcher != null) launcher.pause().stop().destroy();
        if (service != null) service.destroy();
        servers.forEach(StandInPlayer::stop);
    }

    /**
     * Port 0 lets the system pick a free port, which callers then read back with getPort.
     */
    private StandInPlayer server(int port) throws Exception {
        StandInPlayer server = StandInPlayer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                StandInPlayer.defaultLibrary(), null);
        servers.add(server);
        return server;
    }

    /** The Wi-Fi state the scan reads: connected, on this machine's loopback network. */
    private void wifiOnLoopback() throws Exception {
        // An active, connected Wi-Fi network is what lets the scan run;
        // withWifiOffTheWifiDialogShowsInsteadOfTheScan sets it to null to get WifiDialog instead.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // The DHCP address is copied from the WifiInfo so both report the same loopback address.
        dhcp.ipAddress = info.getIpAddress();
        // A netmask of -1 has all 32 bits set, which leaves no host bits beside the loopback
        // address itself.
        dhcp.netmask = -1;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** The launcher's first start, then the intro it opens. */
    private void firstStart() {
        // Only create runs on the launcher: with the intro not yet shown it starts IntroActivity,
        // and that recorded intent is then used to build and fully set up the intro.
        Robolectric.buildActivity(LauncherActivity.class, Connected.launcherIntent()).create();
        intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Connected.idleMain();
    }

    /**
     * The current page is whatever fragment sits in the intro's content container, so it changes
     * after each page transaction.
     */
    private Fragment page() {
        return intro.get().getSupportFragmentManager().findFragmentById(R.id.intro_fragment_content);
    }

    /**
     * The main looper is idled after the click so the page change it queued has taken effect
     * before the next lookup.
     */
    private void click(int id) {
        page().getView().findViewById(id).performClick();
        Connected.idleMain();
    }

    /**
     * Two presses of the process button go from welcome to content to scan, the order that
     * thePagesComeInOrderForwardAndBack checks.
     */
    private void toScanPage() {
        firstStart();
        click(R.id.intro_page_button_process);
        click(R.id.intro_page_button_process);
    }

    /**
     * Dialogs live as fragments in the intro's fragment manager. The first one of the requested
     * type is returned, or null when none is attached, and tests use that null to prove a dialog
     * has closed.
     */
    private <T extends Fragment> T dialog(Class<T> type) {
        for (Fragment fragment : intro.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    @Test
    public void thePagesComeInOrderForwardAndBack() {
        firstStart();
        assertTrue(page() instanceof WelcomePage);
        click(R.id.intro_page_button_process);
        TextView content = page().getView().findViewById(R.id.intro_page_content);
        // The content page shows a link, and its movement method must be SafeLinkMovementMethod
        // for that link to be handled.
        assertTrue(content.getText().toString().contains("example.com"));
        assertTrue(content.getMovementMethod() instanceof SafeLinkMovementMethod);
        click(R.id.intro_page_button_process);
        assertTrue(page() instanceof ScanPage);
        intro.get().onBackPressed();
        Connected.idleMain();
        assertTrue(page() instanceof ContentPage);
        intro.get().onBackPressed();
        Connected.idleMain();
        assertTrue(page() instanceof WelcomePage);
    }

    @Test
    public void theScanListsTheStandInFoundByDiscoveryAndBySubnetAndATapSavesIt() throws Exception {
        // The server's own port and the discovery port returned by startDiscovery are written into
        // ProfileScanner, so the discovery probe reaches this server.
        StandInPlayer discovered = server(0);
        ProfileScanner.discoveryPort = discovered.startDiscovery(0, 0);
        ProfileScanner.serverPort = discovered.getPort();
        // It can only be found by the subnet scan, which gives the list its second row.
        server(3333); // the subnet scan's port, no discovery
        wifiOnLoopback();
        toScanPage();
        click(R.id.intro_scan);
        // Waiting for the visible progress bar proves the scan is under way before the activity is
        // recreated.
        Connected.await(() -> dialog(ScanDialogFragment.class).getDialog().findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
        intro.recreate(); // a rotation keeps the scan and its progress
        Connected.idleMain();
        // The dialog is looked up again because recreate builds a new activity with its own
        // fragments.
        AlertDialog scan = (AlertDialog) dialog(ScanDialogFragment.class).getDialog();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.progressBar).getVisibility());
        Connected.await(() -> scan.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ListView list = scan.findViewById(android.R.id.list);
        // Two rows: the server found by discovery first, then the one on 3333.
        assertEquals(2, list.getAdapter().getCount());
        ConnectionProfile first = (ConnectionProfile) list.getAdapter().getItem(0);
        assertEquals(discovered.getPort(), first.getPort());
        assertEquals(3333, ((ConnectionProfile) list.getAdapter().getItem(1)).getPort());
        // Tapping row 0 saves that endpoint, closes the scan dialog and moves the intro on to the
        // permissions page.
        list.performItemClick(null, 0, 0);
        Connected.idleMain();
        assertTrue(ProfileManager.getInstance().containsEndpoint(first.getIp(), discovered.getPort()));
        assertNull(dialog(ScanDialogFragment.class));
        assertTrue(page() instanceof PermissionsPage);
    }

    @Test
    public void withWifiOffTheWifiDialogShowsInsteadOfTheScan() {
        // With no active network, the scan button shows WifiDialog and no scan, and its positive
        // button opens the system Wi-Fi settings.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        toScanPage();
        click(R.id.intro_scan);
        assertNull(dialog(ScanDialogFragment.class));
        AlertDialog wifi = (AlertDialog) dialog(WifiDialog.class).getDialog();
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Connected.idleMain();
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aProfileAddedByHandIsSavedAndAnInvalidHostIsRefused() {
        toScanPage();
        click(R.id.intro_add_manually);
        AlertDialog add = (AlertDialog) dialog(ProfileDialog.class).getDialog();
        EditText host = add.findViewById(R.id.profile_ip_edit);
        // A space and '!' make the host invalid, so saving stays disabled until a valid address is
        // entered.
        host.setText("bad host!");
        assertFalse(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        host.setText("127.0.0.1");
        ((EditText) add.findViewById(R.id.profile_name_edit)).setText("Desk");
        ((android.widget.CheckBox) add.findViewById(R.id.autoboot_checkbox)).setChecked(true);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Connected.idleMain();
        ProfileManager profiles = ProfileManager.getInstance();
        assertEquals("Desk", profiles.getProfiles().get(0).getName());
        // The checked autoboot box makes the saved profile the auto-boot one.
        assertEquals(profiles.getProfiles().get(0).getDbId(), profiles.getAutoBootId());
        assertTrue(page() instanceof PermissionsPage);
    }

    @Test
    public void finishingTheIntroStartsTheLauncherWhichConnectsToTheAutoBootProfile() throws Exception {
        // An auto-boot profile saved before the intro lets the forward menu item skip past the
        // scan, and it is the profile the launcher later connects to.
        ProfileManager.getInstance().addProfile(new ConnectionProfile("127.0.0.1", server(0).getPort(), "Desk"),
                new ProfileManager.DefaultSelection(true));
        toScanPage();
        shadowOf(intro.get()).clickMenuItem(R.id.intro_page_forward); // a profile exists: on to the last page
        Connected.idleMain();
        click(R.id.intro_page_button_process);
        // Robolectric records the permission request, and the grant is fed back through
        // onRequestPermissionsResult as the system prompt would do.
        ShadowActivity.PermissionsRequest request = shadowOf(intro.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        shadowOf(app).getNextStartedActivity(); // the system's permission prompt
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        intro.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Connected.idleMain();
        assertTrue(intro.get().isFinishing());
        // The update service is started before the launcher, which is built from the intent the
        // finished intro started.
        service = Connected.serve();
        launcher = Robolectric.buildActivity(LauncherActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The launcher finishes only once the app is ready, by which time it is connected to Desk
        // and has started GeneralActivity.
        Connected.await(() -> app.isReady() && launcher.get().isFinishing());
        assertEquals("Desk", AppContext.getDataClient().getConnection().getName());
        assertEquals(GeneralActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppSettings.getInstance().isIntroShowed());
        // Once the intro is marked shown, a further launcher start carrying request_boot -1 starts
        // no activity.
        Robolectric.buildActivity(LauncherActivity.class, Connected.launcherIntent().putExtra("request_boot", -1)).create();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The scan's check: refused credentials fail, missing ones are needed (a host of its own: digest cache). */
    @Test
    public void theCheckTellsRefusedCredentialsFromMissingOnes() throws Exception {
        // Both profiles point at this one locked server: Wrong with a wrong password, None with no
        // credentials.
        StandInPlayer locked = StandInPlayer.start(new InetSocketAddress("127.0.0.3", 0), StandInPlayer.defaultLibrary(), null);
        servers.add(locked);
        locked.setCredentials("user", "secret");
        ProfileManager.getInstance().addProfile(new ConnectionProfile("127.0.0.3", locked.getPort(), "Wrong", "user", "guess"), null);
        ProfileManager.getInstance().addProfile(new ConnectionProfile("127.0.0.3", locked.getPort(), "None"), null);
        // With the intro marked shown and the permission granted, the launcher opens its own
        // profile list and does not redirect.
        AppSettings.getInstance().setIntroShowed(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        launcher = Robolectric.buildActivity(LauncherActivity.class, Connected.launcherIntent()).setup();
        ListView list = launcher.get().findViewById(R.id.profiles_list);
        // Each row leaves UNKNOWN once its check returns; rows keep the order the profiles were
        // added, Wrong at 0 and None at 1.
        Connected.await(() -> ((ConnectionProfile) list.getAdapter().getItem(1)).getAuthStatus() != ConnectionProfile.AuthStatus.UNKNOWN
                && ((ConnectionProfile) list.getAdapter().getItem(0)).getAuthStatus() != ConnectionProfile.AuthStatus.UNKNOWN);
        assertEquals(ConnectionProfile.AuthStatus.AUTH_FAILED, ((ConnectionProfile) list.getAdapter().getItem(0)).getAuthStatus());
        assertEquals(ConnectionProfile.AuthStatus.AUTH_NEEDED, ((ConnectionProfile) list.getAdapter().getItem(1)).getAuthStatus());
    }
}
