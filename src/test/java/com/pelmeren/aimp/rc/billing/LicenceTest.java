/*
 * Checks what the licence state does to the main screen when the app store is present. The store
 * reports the app unbought unless setOwnedForTest marks it owned, and the trial check refuses.
 * start installs the store package, connects and waits until BillingManager resolves or disposes
 * the licence. The cases cover: the failure dialog and its retry; the dimmed drawer rows and the
 * upgrade prompt of the LOCKED state; the Later button's hold; and the unlocked state after a
 * purchase is seen. Dialogs are looked up by class name as fragment tag, and drawer rows by their
 * title text.
 */
package com.pelmeren.aimp.rc.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.billing.BillingManager.LicenseState;
import com.pelmeren.aimp.rc.billing.iab.IabHelper;
import com.pelmeren.aimp.rc.drawer.NavigationDrawerFragment;
import com.pelmeren.aimp.rc.queue.manager.QueueManagerActivity;
import com.pelmeren.aimp.rc.settings.SettingsActivity;
import com.pelmeren.aimp.rc.settings.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The licence from the launcher, on a phone with the app store: the store stand-in has the app
 * unbought unless the test marks it bought, and the trial service stand-in refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * Fragment tags, each the dialog class's name, used to find the two dialogs in the main
     * activity's fragment manager.
     */
    private static final String UPGRADE = UpgradeDialog.class.getName();
    private static final String FAILED = BillingFailedDialog.class.getName();
    private Connected app;
    private AimpRc rc;
    private BillingManager billing;

    @After
    public void tearDown() {
        // The owned flag is static, so it is reset here to keep it from leaking into later tests.
        IabHelper.setOwnedForTest("7771", false);
        if (app != null) app.close();
    }

    @Test
    public void unboughtWithTheTrialRefusedFailsAndTryAgainChecksAgain() {
        start();
        assertEquals(LicenseState.FAILED, billing.getLicenseState());
        DialogFragment failed = dialog(FAILED);
        // The reason shown is the failed-reason text filled with the trial reason string.
        assertEquals(rc.getString(R.string.billing_failed_reason, rc.getString(R.string.billing_reason_trial)),
                text(failed.getDialog().getWindow().getDecorView(), R.id.billing_failed_reason));
        TrialManager firstCheck = billing.getTrialHelper();
        button(failed, DialogInterface.BUTTON_POSITIVE).performClick();
        // Try again must put up a new failed dialog. The inequality rules out the old one, which
        // is still resumed when the check starts.
        app.waitFor(() -> dialog(FAILED) != null && dialog(FAILED) != failed && dialog(FAILED).isResumed());
        assertEquals(LicenseState.FAILED, billing.getLicenseState());
        // Each retry builds a new trial helper instead of reusing the first one.
        assertNotSame(firstCheck, billing.getTrialHelper());
    }

    @Test
    public void lockedItemsAreDimmedAndOpenThePurchasePrompt() {
        locked();
        dialog(UPGRADE).dismiss();
        app.idle();
        // Locked rows are drawn at 0.6 alpha, and unlocked ones at 1.
        assertEquals(0.6f, row(R.string.favourites).getAlpha(), 0.001f);
        View queue = row(R.string.queue);
        assertEquals(0.6f, queue.getAlpha(), 0.001f);
        queue.performClick();
        app.idle();
        // A tap on a locked row starts no activity and brings the upgrade prompt back.
        assertNull(shadowOf(app.main()).getNextStartedActivity());
        assertTrue(dialog(UPGRADE).isResumed());

        SettingsFragment settings = openSettings();
        assertEquals(rc.getString(R.string.about_status_not_purchased), settings.getPreferenceById(R.string.key_about_status).getSummary());
        // The purchase preference stays in the settings screen while the app is unbought.
        assertEquals(settings.getPreferenceById(R.string.key_purchase),
                settings.getPreferenceScreen().findPreference(rc.getString(R.string.key_purchase)));
    }

    @Test
    public void upgradeDialogHoldsLaterAndPurchaseEndsUnbought() {
        locked();
        DialogFragment upgrade = dialog(UPGRADE);
        Button later = button(upgrade, DialogInterface.BUTTON_NEGATIVE);
        // Later starts disabled and turns enabled only after 5 s.
        assertFalse(later.isEnabled());
        button(upgrade, DialogInterface.BUTTON_POSITIVE).performClick();
        // Purchase ends unbought here, and the app shows the purchase-failed toast.
        assertEquals(rc.getString(R.string.billing_purchase_failed), ShadowToast.getTextOfLatestToast());
        // A pause inside the 5 s does not keep Later held.
        Instrumentation android = new Instrumentation();
        android.callActivityOnPause(app.main());
        android.callActivityOnResume(app.main());
        idleFor(Duration.ofSeconds(5));
        assertTrue(later.isEnabled());
        later.performClick();
        app.idle();
        // Later dismisses the prompt without changing the LOCKED state.
        assertFalse(upgrade.isAdded());
        assertEquals(LicenseState.LOCKED, billing.getLicenseState());
    }

    @Test
    public void boughtUnlocksAndThePromptsStop() {
        start();
        IabHelper.setOwnedForTest("7771", true);
        button(dialog(FAILED), DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor(() -> billing.getLicenseState() == LicenseState.DISPOSED_UNLOCKED);
        // Three minutes of main-looper time with no failed or upgrade dialog shows that once the
        // app is unlocked, neither prompt comes back.
        idleFor(Duration.ofMinutes(3));
        assertNull(dialog(FAILED));
        assertNull(dialog(UPGRADE));
        View queue = row(R.string.queue);
        assertEquals(1f, queue.getAlpha(), 0.001f);
        queue.performClick();
        assertEquals(QueueManagerActivity.class.getName(), shadowOf(app.main()).getNextStartedActivity().getComponent().getClassName());
        SettingsFragment settings = openSettings();
        assertEquals(rc.getString(R.string.about_status_purchased), settings.getPreferenceById(R.string.key_about_status).getSummary());
        // Once bought, the purchase preference is removed from the screen and the status reads
        // purchased.
        assertNull(settings.getPreferenceScreen().findPreference(rc.getString(R.string.key_purchase)));
    }

    /** Connects from the launcher with the app store installed and waits for the licence. */
    private void start() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        app = Connected.start();
        rc = (AimpRc) app.main().getApplication();
        billing = rc.getVersionManager();
        // Either a resolved or a disposed state ends the wait. An unlock while waiting leaves the
        // licence disposed instead of resolved.
        app.waitFor(() -> billing.getLicenseState().isResolved() || billing.getLicenseState().isDisposed());
    }

    /**
     * The state an expired trial leaves. The trial service here only refuses, so the test sets it;
     * the main screen's prompt follows.
     */
    private void locked() {
        start();
        billing.setState(LicenseState.LOCKED, true);
        // The prompt is only checked after one second of main-looper time has passed.
        idleFor(Duration.ofSeconds(1));
        app.waitFor(() -> dialog(UPGRADE) != null && dialog(UPGRADE).isResumed());
    }

    private static void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) app.main().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Button button(DialogFragment dialog, int which) {
        return ((AlertDialog) dialog.getDialog()).getButton(which);
    }

    private View row(int title) {
        ListView list = NavigationDrawerFragment.findFragment(app.main().getSupportFragmentManager()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each adapter view without a recycled view, so the view returned is a fresh
            // copy of the row and not the one on screen. The lookup matches on the
            // android.R.id.text1 text and fails the test if no row has the title.
            View view = list.getAdapter().getView(i, null, list);
            if (rc.getString(title).equals(text(view, android.R.id.text1))) return view;
        }
        throw new AssertionError("no row " + rc.getString(title));
    }

    private SettingsFragment openSettings() {
        row(R.string.settings).performClick();
        // The settings row does not open the activity in Robolectric. It records the intent, and
        // the activity is then built from it and taken through its setup.
        Intent next = shadowOf(app.main()).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        return (SettingsFragment) activity.getFragmentManager().findFragmentByTag(SettingsActivity.FRAGMENT_TAG);
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // Returns null when the id is missing or is not a TextView, so a row without a title never
        // matches.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
