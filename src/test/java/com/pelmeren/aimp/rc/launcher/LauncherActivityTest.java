/*
 * Robolectric tests of LauncherActivity, which redirects to the intro, lists saved connection
 * profiles with their servers' state, edits them through ProfileDialog and connects to one. Each
 * test starts from a fresh app with the intro marked shown and READ_PHONE_STATE granted. It saves
 * profiles that point at StandInPlayer servers on loopback addresses, launches the activity and
 * waits for the background checks. Helpers reach into the list's ProfilesAdapter and
 * ProfileViewHolder rows, dialog fragments found by tag, and row popup menus. tearDown closes the
 * launcher, the service, any Connected session and the servers, in that order.
 */
package com.pelmeren.aimp.rc.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.UpdateService;
import com.pelmeren.aimp.rc.j.dialogs.ProfileDialog;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.player.Player;
import standin.player.StandInPlayer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private AimpRc app;
    private final List<StandInPlayer> servers = new ArrayList<>();
    private ActivityController<LauncherActivity> launcher;
    private ServiceController<UpdateService> service;
    /**
     * Set only by the test that builds a whole running session with Connected.start, and closed in
     * tearDown.
     */
    private Connected connected;

    @Before
    public void setUp() {
        app = Connected.freshApp();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // These two settings keep the launcher on its own screen; the first two tests each undo
        // one of them to check the redirects.
        AppSettings.getInstance().setIntroShowed(true);
    }

    @After
    public void tearDown() {
        if (launcher != null) launcher.pause().stop().destroy();
        if (service != null) service.destroy();
        if (connected != null) connected.close();
        servers.forEach(StandInPlayer::stop);
    }

    /** The app caches digest authentication per host: a locked server gets a host of its own. */
    private StandInPlayer locked() throws Exception {
        StandInPlayer server = StandInPlayer.start(new InetSocketAddress("127.0.0.2", 0), StandInPlayer.defaultLibrary(), null);
        // Requests without these credentials are refused, which the launcher shows as an auth icon
        // on the row or asks for with its credentials dialog.
        server.setCredentials("user", "secret");
        servers.add(server);
        return server;
    }

    private StandInPlayer server(String pluginVersion) throws Exception {
        Path library = StandInPlayer.defaultLibrary();
        if (pluginVersion != null) {
            library = Files.createTempFile("library", ".json");
            // The pattern matches the quoted key, a colon and space, and a quoted value with no
            // inner quote, so only that one value changes.
            Files.writeString(library, Files.readString(StandInPlayer.defaultLibrary())
                    .replaceFirst("\"plugin_version\": \"[^\"]*\"", "\"plugin_version\": \"" + pluginVersion + "\""));
        }
        StandInPlayer server = StandInPlayer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), library, null);
        servers.add(server);
        return server;
    }

    /**
     * A server started on a free port and stopped at once leaves a port number with nothing
     * listening, which serves as the offline and unreachable endpoint.
     */
    private int closedPort() throws Exception {
        StandInPlayer gone = StandInPlayer.start(0);
        gone.stop();
        return gone.getPort();
    }

    /**
     * If autoBoot is set, a DefaultSelection is passed so the profile becomes the auto-boot one;
     * otherwise null is passed.
     */
    private static ConnectionProfile save(String name, int port, boolean autoBoot) {
        return save(name, "127.0.0.1", port, autoBoot);
    }

    private static ConnectionProfile save(String name, String host, int port, boolean autoBoot) {
        ConnectionProfile profile = new ConnectionProfile(host, port, name);
        ProfileManager.getInstance().addProfile(profile, autoBoot ? new ProfileManager.DefaultSelection(true) : null);
        return profile;
    }

    private LauncherActivity launch(Intent intent) {
        launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        return launcher.get();
    }

    private static ListView list(LauncherActivity activity) {
        return activity.findViewById(R.id.profiles_list);
    }

    private static ProfilesAdapter adapter(LauncherActivity activity) {
        return (ProfilesAdapter) list(activity).getAdapter();
    }

    /**
     * A fresh row view is built for the position, and its tag holds the ProfileViewHolder, so the
     * row shows the adapter's current data.
     */
    private static ProfileViewHolder row(LauncherActivity activity, int position) {
        return (ProfileViewHolder) adapter(activity).getView(position, null, list(activity)).getTag();
    }

    /**
     * The main looper is idled first so a dialog fragment committed by the last click exists
     * before it is looked up by tag.
     */
    private static AlertDialog dialog(LauncherActivity activity, String tag) {
        Connected.idleMain();
        return (AlertDialog) ((android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * The row's overflow button opens a popup, and the chosen item is passed straight to the
     * popup's listener through its shadow.
     */
    private static void chooseRowAction(LauncherActivity activity, int position, int action) {
        adapter(activity).getView(position, null, list(activity)).findViewById(R.id.profile_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(action));
    }

    @Test
    public void firstStartOpensTheIntro() {
        // With the intro not yet shown, the launcher starts IntroActivity without
        // startFromPermissions and finishes itself.
        AppSettings.getInstance().setIntroShowed(false);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, Connected.launcherIntent()).create().get();
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals("com.pelmeren.aimp.rc.intro.IntroActivity", intro.getComponent().getClassName());
        assertFalse(intro.getBooleanExtra("startFromPermissions", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutThePhoneStatePermissionTheIntroAsksForIt() {
        // When only the permission is missing, the launcher still goes to the intro, this time
        // with startFromPermissions set.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, Connected.launcherIntent()).create().get();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("startFromPermissions", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedProfilesShowTheirServersState() throws Exception {
        // There is one profile for each server state: online, locked, old plugin version and
        // nothing listening.
        ConnectionProfile online = save("Online", server(null).getPort(), false);
        ConnectionProfile auth = save("Locked", "127.0.0.2", locked().getPort(), false);
        ConnectionProfile old = save("Old", server("1.0.0.1").getPort(), false);
        ConnectionProfile offline = save("Offline", closedPort(), false);
        LauncherActivity activity = launch(Connected.launcherIntent());
        ProfilesAdapter adapter = adapter(activity);
        // The wait covers the checks of the three reachable servers before the rows are read.
        Connected.await(() -> adapter.getCount() >= 4 && adapter.getProfileAt(0).getServerInfo() != null
                && adapter.getProfileAt(1).getAuthStatus() != ConnectionProfile.AuthStatus.UNKNOWN
                && adapter.getProfileAt(2).getServerInfo() != null);
        assertEquals(online.getName(), row(activity, 0).title.getText().toString());
        // Switcher child 0 or 1 separates the online row from the offline one, and the icon shows
        // only on the locked row. A struck-through status marks the old plugin version and nothing
        // else.
        assertEquals(0, row(activity, 0).switcher.getDisplayedChild());
        assertEquals(View.GONE, row(activity, 0).icon.getVisibility());
        assertEquals(auth.getName(), row(activity, 1).title.getText().toString());
        assertEquals(View.VISIBLE, row(activity, 1).icon.getVisibility());
        assertEquals(old.getName(), row(activity, 2).title.getText().toString());
        assertTrue((row(activity, 2).status.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(0, row(activity, 0).status.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(offline.getName(), row(activity, 3).title.getText().toString());
        assertEquals(1, row(activity, 3).switcher.getDisplayedChild());
    }

    @Test
    public void addEditAndDeleteAProfile() throws Exception {
        LauncherActivity activity = launch(Connected.launcherIntent());
        ProfileManager profiles = ProfileManager.getInstance();
        shadowOf(activity).clickMenuItem(R.id.action_profile_add);
        AlertDialog add = dialog(activity, ProfileDialog.TAG);
        EditText host = add.findViewById(R.id.profile_ip_edit);
        // An empty host and one with invalid characters both keep the save button disabled.
        host.setText("");
        assertFalse(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        host.setText("bad host!");
        assertFalse(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        host.setText("127.0.0.1");
        ((EditText) add.findViewById(R.id.profile_name_edit)).setText("Desk");
        ((android.widget.CheckBox) add.findViewById(R.id.autoboot_checkbox)).setChecked(true);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Connected.idleMain();
        assertEquals(1, profiles.getCount());
        assertEquals("Desk", profiles.getProfiles().get(0).getName());
        assertEquals(profiles.getProfiles().get(0).getDbId(), profiles.getAutoBootId());
        // An underlined status marks the auto-boot row.
        assertTrue((row(activity, 0).status.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        chooseRowAction(activity, 0, R.id.action_profile_edit);
        AlertDialog edit = dialog(activity, ProfileDialog.TAG);
        assertEquals("127.0.0.1", ((EditText) edit.findViewById(R.id.profile_ip_edit)).getText().toString());
        ((EditText) edit.findViewById(R.id.profile_name_edit)).setText("Office");
        ((android.widget.CheckBox) edit.findViewById(R.id.autoboot_checkbox)).setChecked(false);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Connected.idleMain();
        assertEquals("Office", profiles.getProfiles().get(0).getName());
        // Unchecking autoboot when editing clears the auto-boot id to -1.
        assertEquals(-1, profiles.getAutoBootId());
        assertEquals("Office", row(activity, 0).title.getText().toString());

        // Delete takes effect at once from the menu, so the count drops to zero and the adapter
        // returns null for row 0.
        chooseRowAction(activity, 0, R.id.action_profile_delete);
        assertEquals(0, profiles.getCount());
        assertNull(adapter(activity).getProfileAt(0));
    }

    @Test
    public void anEndpointIsSavedOnlyOnce() {
        save("Desk", 3333, false);
        LauncherActivity activity = launch(Connected.launcherIntent());
        shadowOf(activity).clickMenuItem(R.id.action_profile_add);
        AlertDialog add = dialog(activity, ProfileDialog.TAG);
        ((EditText) add.findViewById(R.id.profile_ip_edit)).setText("127.0.0.1");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Connected.idleMain();
        assertEquals(1, ProfileManager.getInstance().getCount());
        assertEquals(app.getString(R.string.profiles_already_added), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());
    }

    @Test
    public void startWithoutAutobootDoesNotConnect() throws Exception {
        save("Desk", server(null).getPort(), true);
        // Started from another activity, the launcher's intent is replayed so it does not connect
        // the saved auto-boot profile.
        LauncherActivity.startWithoutAutoboot(Robolectric.setupActivity(android.app.Activity.class), true);
        LauncherActivity activity = launch(shadowOf(app).getNextStartedActivity());
        ProfilesAdapter adapter = adapter(activity);
        Connected.await(() -> adapter.getProfileAt(0).getServerInfo() != null);
        // The fixed sleep gives any automatic connect time to begin. No loading dialog, no started
        // service and no finishing then show that none did.
        Thread.sleep(300);
        Connected.idleMain();
        assertTrue((row(activity, 0).status.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loading"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theAutoBootProfileConnectsAndTheProgramRuns() throws Exception {
        // Connected.start builds a whole connected session; the checks then compare the player's
        // playlists with the app's store and look for the started UpdateService.
        connected = Connected.start();
        Player player = connected.player();
        assertTrue(app.isReady());
        assertEquals(player.playlistIds().size(), AppContext.getPlaylistStore().getPlaylists().size());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(app.getUpdateService().isStarted());
        // Once the player reports a waiting panel-event subscriber, exactly one message is
        // expected on it and the main screen is GeneralActivity.
        connected.waitFor(() -> waiting(player) > 0);
        assertEquals(1, player.messages().size());
        assertTrue(connected.main() instanceof GeneralActivity);
    }

    /**
     * The checked exception is wrapped so the call fits inside the lambda passed to waitFor.
     */
    private static int waiting(Player player) {
        try {
            return player.waitingSubscribers(Player.PANEL_EVENT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aServerThatNeedsAuthAsksForCredentialsThenConnects() throws Exception {
        // The service runs before launch, so the credentials dialog leads to a full connection,
        // and the password entered there is saved into the profile.
        save("Locked", "127.0.0.2", locked().getPort(), true);
        service = Connected.serve();
        LauncherActivity activity = launch(Connected.launcherIntent());
        Connected.await(() -> activity.getSupportFragmentManager().findFragmentByTag("credentials") != null);
        AlertDialog credentials = dialog(activity, "credentials");
        ((EditText) credentials.findViewById(R.id.profile_auth_name_edit)).setText("user");
        ((EditText) credentials.findViewById(R.id.profile_auth_pass_edit)).setText("secret");
        credentials.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Connected.await(() -> app.isReady() && activity.isFinishing());
        assertEquals("secret", ProfileManager.getInstance().getProfiles().get(0).getPassword());
        assertEquals(GeneralActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreachableOrIncompatibleServerIsReportedAndTheLauncherStays() throws Exception {
        int gone = closedPort();
        int old = server("1.0.0.1").getPort();
        save("Gone", gone, false);
        save("Old", old, false);
        LauncherActivity activity = launch(Connected.launcherIntent());
        list(activity).performItemClick(null, 0, 0);
        Connected.await(() -> app.getString(R.string.aimp_not_found, "127.0.0.1:" + gone).equals(ShadowToast.getTextOfLatestToast()));
        list(activity).performItemClick(null, 1, 0);
        Connected.await(() -> app.getString(R.string.profile_incompatible, "127.0.0.1:" + old).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());
        assertFalse(app.isReady());
    }
}
