/*
 * Drives first-run setup as a series of fragment pages: welcome (1), content (2), scan (3) and
 * permissions (5). Each page calls navigate with itself and an action code. The switch on its page
 * number picks the next fragment or, for the scan page, opens the scan dialog, opens the manual
 * profile dialog or moves on. Profiles from either dialog return through onProfileClicked or
 * onSave and are stored in ProfileManager unless that endpoint already exists. The flow then goes
 * to the permissions page or straight to the launcher. currentPage links these paths and is looked
 * up again after recreation from the saved page number.
 */
package com.pelmeren.aimp.rc.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseActivity;
import com.pelmeren.aimp.rc.billing.BillingManager;
import com.pelmeren.aimp.rc.fragments.dialogs.WifiDialog;
import com.pelmeren.aimp.rc.intro.profiles.ScanDialogFragment;
import com.pelmeren.aimp.rc.launcher.LauncherActivity;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.j.dialogs.ProfileDialog;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.util.Utils;

import junit.framework.Assert;

public class IntroActivity extends BaseActivity
        implements ScanDialogFragment.ProfileClickListener, PageNavigator, ProfileDialog.ProfileListener {

    /**
     * Fragment tags for the scan and manual-profile dialogs, taken from their class names.
     */
    private static final String scanTag = ScanDialogFragment.class.getName();
    private static final String manualTag = ProfileDialog.class.getName();

    /**
     * Page that last called navigate, or the page found again by tag after recreation. The dialog
     * callbacks cast it to ScanPage because both dialogs are opened only from handlePageAction,
     * which is reached only for page number 3.
     */
    private IntroPage currentPage;

    public static void start(Context context) {
        context.startActivity(new Intent(context, IntroActivity.class));
    }

    /**
     * Sets the extra that makes onCreate open on the permissions page and makes page 5 open the
     * launcher without marking the intro as shown.
     */
    public static void startFromPermissions(Context context) {
        Intent intent = new Intent(context, IntroActivity.class);
        intent.putExtra("startFromPermissions", true);
        context.startActivity(intent);
    }

    /**
     * Checks only Wi-Fi connectivity: when not connected it shows WifiDialog and returns false, so
     * the caller skips the scan.
     */
    public static boolean checkPermission(FragmentActivity activity) {
        if (!Utils.isWifiConnected(activity)) {
            new WifiDialog().show(activity.getSupportFragmentManager(), null);
            return false;
        }
        return true;
    }

    @Override
    public boolean onProfileClicked(ConnectionProfile p, ScanDialogFragment dialog) {
        // Returns true once the profile is stored and the flow has moved on, and false to the
        // dialog when its IP and port are already present.
        if (checkNotDuplicate(p.getIp(), p.getPort())) {
            saveProfile(p);
            ((ScanPage) currentPage).setProfilesFound(true);
            showNextPage();
            return true;
        }
        return false;
    }

    @Override
    public boolean onSave(ProfileDialog.ProfileData data, boolean isNew) {
        // Only creation is expected here; the assertion throws when isNew is false.
        Assert.assertTrue("Should be new!", isNew);
        if (!checkNotDuplicate(data.ip, data.port)) {
            return false;
        }
        ConnectionProfile p = new ConnectionProfile(null);
        data.applyTo(p);
        // The autoBoot flag decides whether a DefaultSelection is passed with the new profile;
        // otherwise null is passed, as saveProfile does for scanned profiles.
        ProfileManager.getInstance().addProfile(p, data.autoBoot ? new ProfileManager.DefaultSelection(true) : null);
        ((ScanPage) currentPage).setProfilesFound(true);
        showNextPage();
        return true;
    }

    /**
     * Used by both dialog callbacks: when ProfileManager already holds the same IP and port, it
     * shows the already-added toast and returns false.
     */
    public boolean checkNotDuplicate(String ip, int port) {
        if (ProfileManager.getInstance().containsEndpoint(ip, port)) {
            Toast.makeText(this, R.string.profiles_already_added, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page number is saved so onCreate can find the same fragment by tag; for example, 3
        // becomes intro_page_3.
        if (currentPage != null) {
            outState.putInt("active_page", currentPage.getPageNumber());
        }
    }

    @Override
    public void navigate(IntroPage source, int action) {
        currentPage = source;
        // Page 1 shows ContentPage, 2 shows ScanPage, 3 passes the action to handlePageAction and
        // 5 ends the intro; any other number does nothing.
        switch (source.getPageNumber()) {
            case 1:
                showFragment(new ContentPage(), false);
                break;
            case 2:
                showFragment(new ScanPage(), false);
                break;
            case 3:
                handlePageAction(action);
                break;
            case 5:
                // When started normally, the intro is finished and marked shown; when started for
                // permissions, it only closes and opens the launcher.
                if (!startedFromPermissions()) {
                    finishIntro();
                } else {
                    finish();
                    LauncherActivity.start(this);
                }
                break;
        }
    }

    /**
     * Without the phone-state permission the permissions page comes next; with it, the intro ends
     * at once.
     */
    private void showNextPage() {
        if (!BillingManager.hasPhoneStatePermission((Context) this)) {
            showFragment(new PermissionsPage(), false);
        } else {
            finishIntro();
        }
    }

    private void handlePageAction(int action) {
        // Actions come from ScanPage: 0 starts a scan after the Wi-Fi check, 1 opens an empty
        // ProfileDialog for manual entry, and 2, the forward menu item, moves past the scan step.
        switch (action) {
            case 0:
                if (checkPermission(this)) {
                    new ScanDialogFragment().show(getSupportFragmentManager(), scanTag);
                }
                break;
            case 1:
                ProfileDialog.newInstance(null).show(getSupportFragmentManager(), manualTag);
                break;
            case 2:
                showNextPage();
                break;
        }
    }

    /**
     * Records in AppSettings that the intro was shown before closing, then opens the launcher with
     * boot index 0 and true.
     */
    private void finishIntro() {
        AppSettings.getInstance().setIntroShowed(true);
        finish();
        LauncherActivity.startWithBootIndex(this, 0, true);
    }

    private void saveProfile(ConnectionProfile p) {
        ProfileManager.getInstance().addProfile(p, null);
    }

    private void showFragment(IntroPage page, boolean initial) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Initial pages are placed without animation or a back-stack entry. Later pages slide in
        // and are pushed, so Back returns to the previous page.
        if (!initial) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        transaction.replace(R.id.intro_fragment_content, page, pageTag(page.getPageNumber()));
        if (!initial) {
            transaction.addToBackStack((String) null);
        }
        getActionQueue().runWhenReady(new Runnable() {
            @Override
            public void run() {
                transaction.commit();
            }
        });
    }

    private String pageTag(int index) {
        return "intro_page_" + index;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // On a fresh start the first page depends on the intent extra. After recreation the
        // fragments are already restored, so only currentPage is found again by tag, using 0 when
        // no page number was saved.
        if (savedInstanceState == null) {
            if (startedFromPermissions()) {
                showFragment(new PermissionsPage(), true);
            } else {
                showFragment(new WelcomePage(), true);
            }
        } else {
            String tag = pageTag(savedInstanceState.getInt("active_page", 0));
            currentPage = (IntroPage) Utils.findSupportFragmentByTagOf(getSupportFragmentManager(), tag);
        }
    }

    private boolean startedFromPermissions() {
        return getIntent().getBooleanExtra("startFromPermissions", false);
    }
}
