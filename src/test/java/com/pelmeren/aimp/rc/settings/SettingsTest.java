/*
 * Exercises the settings screen end to end. openSettings connects with Connected.start, opens
 * SettingsActivity through the drawer's Settings row and fills the app, rc, activity and settings
 * fields. Preference rows are tapped by key through their screen's root adapter, and
 * list-preference dialogs are answered by index through the latest shown dialog. Results are read
 * back from AppSettings, the preference summaries, the enabled state of CallsReceiver and the
 * player. Phone-state broadcasts drive the player during calls. Tests that skip openSettings set
 * only app or rc, so screen, pref and chooseCallAction can't be used in them.
 */
package com.pelmeren.aimp.rc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.audio.call.CallsReceiver;
import com.pelmeren.aimp.rc.drawer.NavigationDrawerFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.ChangeLogDialog;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.secret.SecretActivity;
import com.pelmeren.aimp.rc.secret.SecretFragment;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import it.gmariotti.changelibs.library.view.ChangeLogListView;
import standin.player.Player;
import standin.player.StandInPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Connected app;
    private AimpRc rc;
    /**
     * Set only by openSettings. answerPermissionRequest reads the started activities recorded on
     * it.
     */
    private SettingsActivity activity;
    private SettingsFragment settings;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void settingsFromTheDrawerChangeWhatTheyName() {
        openSettings();
        AppSettings prefs = AppSettings.getInstance();
        // The covers switch is checked against its own starting value. The two checkboxes after it
        // are asserted true after a single tap, so they must start unchecked.
        boolean covers = prefs.isCovers();
        click(screen(), R.string.key_covers);
        assertEquals(!covers, prefs.isCovers());
        click(screen(), R.string.key_playlists_decrease_font);
        assertTrue(prefs.isPlaylistsDecreaseFont());
        click(screen(), R.string.key_notif_white_labels);
        assertTrue(prefs.isNotifWhiteLabels());
        click(screen(), R.string.key_drawer_top_items);
        // A choice in this list takes effect only once the positive button confirms it, which is
        // why isQueueInDrawer is checked after the press.
        choose(1);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertFalse(prefs.isQueueInDrawer());
        click(screen(), R.string.key_volume_step);
        // Entry 3 of the volume step list stores 10, and the summary shows that stored value.
        choose(3);
        assertEquals(10, prefs.getVolumeStep());
        assertEquals("10", pref(R.string.key_volume_step).getSummary().toString());
    }

    @Test
    public void callsPauseOrLowerTheVolumeAndRestore() throws Exception {
        openSettings();
        Player player = app.player();
        player.pause();
        chooseCallAction(1);
        // With action 1 the receiver is enabled in the package manager, and the lower-to
        // preference is disabled because it belongs to another action.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
        assertFalse(pref(R.string.key_calls_lower_to).isEnabled());
        call(TelephonyManager.EXTRA_STATE_RINGING);
        app.waitFor(() -> player.playbackState().equals("paused"));
        call(TelephonyManager.EXTRA_STATE_OFFHOOK);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        app.waitFor(() -> player.playbackState().equals("playing"));

        chooseCallAction(2);
        click(screen(), R.string.key_calls_lower_to);
        choose(3);
        assertEquals("30%", pref(R.string.key_calls_lower_to).getSummary().toString());
        // The volume is set to 80 before the call so the restore after IDLE has a known target.
        player.setStatus(1, 80);
        call(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Entry 3 reads "30%", yet the volume during the call becomes 30 and not 24, which would
        // be 30 percent of 80. The setting is therefore an absolute level.
        app.waitFor(() -> player.panelState().get("volume").equals(30));
        call(TelephonyManager.EXTRA_STATE_IDLE);
        app.waitFor(() -> player.panelState().get("volume").equals(80));

        chooseCallAction(0);
        // Action 0 disables both the receiver and the call profile preference.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        assertFalse(pref(R.string.key_calls_profile).isEnabled());

        // With the phone-state permission denied, choosing an action asks for it. A denial puts
        // the action back to NONE and leaves the receiver disabled, while a grant enables the
        // receiver.
        shadowOf(rc).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        chooseCallAction(1);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(AppSettings.CallAction.NONE, AppSettings.getInstance().getCallAction());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        chooseCallAction(2);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
    }

    /** The user's answer to the permission dialog the settings asked for. */
    private void answerPermissionRequest(int result) {
        // Robolectric records a runtime permission request as an activity started for result.
        // Answering it with the platform's names and results extras delivers the permission result
        // to the settings activity.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        // Runs the result handling and any preference changes before the caller asserts.
        app.idle();
    }

    @Test
    public void callProfileIsPickedFromTheSavedOnes() {
        openSettings();
        ProfileManager profiles = ProfileManager.getInstance();
        // Adds a second saved profile. Picking row 1 of the profile dialog must make it the
        // default and put its name in the summary.
        profiles.addProfile(new ConnectionProfile("127.0.0.1", 1, "Other"), null);
        chooseCallAction(1);
        click(screen(), R.string.key_calls_profile);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        app.idle();
        assertEquals("Other", profiles.getDefaultProfile().getName());
        assertEquals("Other", pref(R.string.key_calls_profile).getSummary().toString());

        // Once every saved profile is removed, the profile dialog shows the no-pinned-computers
        // message instead of a list.
        for (ConnectionProfile profile : profiles.getProfiles()) profiles.removeProfile(profile);
        click(screen(), R.string.key_calls_profile);
        assertEquals(rc.getString(R.string.settings_no_pinned_computers), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void aboutShowsVersionsLicenceAndTheChangelog() throws Exception {
        // With the app store present the licence check runs, against a store where the app is not
        // bought and a trial service that refuses: the licence can't be resolved.
        PackageInfo store = new PackageInfo();
        // Installing a PackageInfo with only a package name is enough for a lookup of that package
        // to find it.
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        openSettings();
        // The expected plugin version is read from the player's own Version answer, so the
        // assertion follows whatever the server reports.
        Map<?, ?> version = (Map<?, ?>) app.player().call("Version", new HashMap<>());
        assertEquals(rc.getPackageManager().getPackageInfo(rc.getPackageName(), 0).versionName, pref(R.string.key_about_version).getSummary());
        assertEquals(version.get("plugin_version"), pref(R.string.key_about_plugin_version).getSummary().toString());
        assertEquals(rc.getString(R.string.about_status_error), pref(R.string.key_about_status).getSummary().toString());

        click(screen(), R.string.key_about_app_screen);
        // The about screen is a nested PreferenceScreen, so its changelog row is tapped through
        // that screen's own adapter.
        click((PreferenceScreen) pref(R.string.key_about_app_screen), R.string.key_about_changelog);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView changes = find(dialog.getWindow().getDecorView(), ChangeLogListView.class);
        assertEquals("1.0", changes.getAdapter().getItem(0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertFalse(dialog.isShowing());
        // Reading the changelog from About leaves the stored changelog version at 0, unlike
        // confirming the one the main screen shows.
        assertEquals(0, AppSettings.getInstance().getChangelogCodeVersion());

        // The main screen showed it for this new version; once read it doesn't show again.
        ((android.support.v7.app.AlertDialog) changeLog(app.main()).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // After confirming, the stored version equals the app's version code. A newly built
        // GeneralActivity then adds no ChangeLogDialog.
        assertEquals(AimpRc.fetchVersionCode(rc), AppSettings.getInstance().getChangelogCodeVersion());
        assertNull(changeLog(Robolectric.buildActivity(GeneralActivity.class).setup().get()));
    }

    private static ChangeLogDialog changeLog(GeneralActivity main) {
        // Returns the first ChangeLogDialog among the activity's support fragments, or null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChangeLogDialog) return (ChangeLogDialog) f;
        }
        return null;
    }

    @Test
    public void secretMenuOpensOnItsBroadcastAndStoresTheHeadsetSetting() {
        app = Connected.start();
        rc = (AimpRc) app.main().getApplication();
        // The dialer's code broadcast; Robolectric matches manifest receivers by action only.
        rc.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE"));
        app.idle();
        // The broadcast's receiver starts SecretActivity. The test builds that activity from the
        // recorded intent, because Robolectric doesn't start it.
        Intent next = shadowOf(rc).getNextStartedActivity();
        assertEquals(SecretActivity.class.getName(), next.getComponent().getClassName());
        SecretActivity secret = Robolectric.buildActivity(SecretActivity.class, next).setup().get();
        // The secret menu sits in the framework fragment manager under the tag "secret_fragment".
        // click works on any PreferenceScreen, but it needs rc for key lookups, so rc is set
        // first.
        PreferenceScreen menu = ((SecretFragment) secret.getFragmentManager().findFragmentByTag("secret_fragment")).getPreferenceScreen();
        click(menu, R.string.key_adv_headset_enabled);
        assertTrue(AppSettings.getInstance().isAdvHeadsetEnabled());
    }

    @Test
    public void withoutAConnectionCallsReachThePlayerThroughTheCallProfile() throws Exception {
        // No Connected app is used here, only a fresh application and a player server on a port
        // picked by start(0). A saved profile and a call action written straight to shared
        // preferences must be enough for calls to reach the server.
        rc = Connected.freshApp();
        StandInPlayer server = StandInPlayer.start(0);
        try {
            ProfileManager.getInstance().addProfile(new ConnectionProfile("127.0.0.1", server.getPort(), "Desk"),
                    new ProfileManager.DefaultSelection(false));
            // commit writes synchronously, so the action is stored before the first phone-state
            // broadcast.
            PreferenceManager.getDefaultSharedPreferences(rc).edit()
                    .putString(rc.getString(R.string.key_calls_action), "PLAY_PAUSE").commit();
            server.player().pause();
            call(TelephonyManager.EXTRA_STATE_RINGING);
            Connected.await(() -> server.player().playbackState().equals("paused"));
            call(TelephonyManager.EXTRA_STATE_IDLE);
            Connected.await(() -> server.player().playbackState().equals("playing"));
        } finally {
            // Stops the server even when a wait fails.
            server.stop();
        }
    }

    /** Connects from the launcher and opens settings through the drawer's Settings row. */
    private void openSettings() {
        app = Connected.start();
        rc = (AimpRc) app.main().getApplication();
        NavigationDrawerFragment drawer = null;
        // Keeps the last NavigationDrawerFragment found. Without one, drawer stays null and the
        // next line throws.
        for (Fragment f : app.main().getSupportFragmentManager().getFragments()) {
            if (f instanceof NavigationDrawerFragment) drawer = (NavigationDrawerFragment) f;
        }
        ListAdapter rows = drawer.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is made by the adapter's getView with no recycled view. Every row whose
            // text1 reads the Settings string is clicked, because the loop doesn't stop at the
            // first match.
            View row = rows.getView(i, null, drawer.getListView());
            if (rc.getString(R.string.settings).equals(text(row, android.R.id.text1))) row.performClick();
        }
        // The drawer click only records the started activity. Building SettingsActivity from that
        // intent is what actually opens it here.
        Intent next = shadowOf(rc).getNextStartedActivity();
        activity = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentByTag(SettingsActivity.FRAGMENT_TAG);
    }

    private PreferenceScreen screen() {
        return settings.getPreferenceScreen();
    }

    private Preference pref(int key) {
        return settings.getPreferenceById(key);
    }

    /** A tap on the preference's row. */
    private void click(PreferenceScreen screen, int key) {
        // The root adapter lists the screen's preferences in row order. onItemClick at the
        // matching position is what a tap on that row calls, so the preference's own click
        // handling runs.
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && rc.getString(key).equals(((Preference) rows.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, i);
                app.idle();
                return;
            }
        }
        // Fails with the key's string, so a renamed or missing preference shows up by name.
        fail("no row " + rc.getString(key));
    }

    /** A tap on an entry of the list preference's open dialog. */
    private void choose(int index) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        // Runs the list preference's change listeners before the caller checks the result.
        app.idle();
    }

    private void chooseCallAction(int index) {
        click(screen(), R.string.key_calls_action);
        choose(index);
    }

    private int receiverState() {
        // Reports the enabled state set at runtime, which is how the tests see whether the app
        // switched CallsReceiver on or off.
        return rc.getPackageManager().getComponentEnabledSetting(new ComponentName(rc, CallsReceiver.class));
    }

    /** The phone state broadcast as Android sends it. */
    private void call(String state) {
        rc.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // Runs the main looper so the receiver has handled the broadcast before the caller goes
        // on.
        Connected.idleMain();
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // Null when the id is missing or the view is not a TextView, so an equals check against an
        // expected string fails instead of throwing.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth first, returning the first view of the given class in child order, or null.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
