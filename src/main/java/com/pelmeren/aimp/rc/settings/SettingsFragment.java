/*
 * Runs the main settings screen. It inflates the preferences resource, keeps list summaries
 * showing the chosen entry, and enables or disables dependent options from the chosen call and
 * focus actions. Choosing a call action first checks the phone-state permission; the permission
 * result then applies the action, which stores it and turns the CallsReceiver component on or off.
 * The about section is filled with the app and plugin versions, license status and translator
 * credit. Billing events from the EventBus show or hide the purchase entry and refresh the status.
 */
package com.pelmeren.aimp.rc.settings;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.EventBus;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.audio.call.CallsReceiver;
import com.pelmeren.aimp.rc.billing.BillingManager;
import com.pelmeren.aimp.rc.billing.CallbackHolder;
import com.pelmeren.aimp.rc.billing.LicenseEvent;
import com.pelmeren.aimp.rc.billing.purchase.PurchaseReceiver;
import com.pelmeren.aimp.rc.fragments.dialogs.ChangeLogDialog;
import com.pelmeren.aimp.rc.misc.AnalyticsHelper;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings.CallAction;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings.FocusAction;
import com.pelmeren.aimp.rc.util.PermissionUtils;
import com.pelmeren.aimp.rc.util.Utils;
import com.squareup.otto.Subscribe;

public class SettingsFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private AimpRc app;
    private Preference purchasePreference;
    private ListPreference callsActionPreference;
    private Preference aboutStatusPreference;
    private CallProfileController callProfileController;

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        app = Utils.getAimpApp(getActivity());
        addPreferencesFromResource(R.xml.preferences);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Each key is run through the change handler once, so summaries and the enabled state of
        // dependent options match the stored values before any change arrives.
        for (String key : new String[]{
                getString(R.string.key_calls_action),
                getString(R.string.key_focus_action),
                getString(R.string.key_volume_step)}) {
            onSharedPreferenceChanged(sharedPreferences, key);
        }
        // These two lists only need their summary set; no other option depends on them.
        for (String key : new String[]{getString(R.string.key_calls_lower_to), getString(R.string.key_focus_volume_lower_to)}) {
            updateListSummary(key);
        }
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        addClickListener(R.string.key_goto_play, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Utils.openUrl(getString(R.string.app_store_url), getActivity());
                return true;
            }
        });

        callsActionPreference = (ListPreference) findPreference(getString(R.string.key_calls_action));
        callsActionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new value is the name of a CallAction constant, and valueOf throws if it
                // matches none.
                CallAction callAction = CallAction.valueOf((String) o);
                // Without READ_PHONE_STATE the action is not applied here.
                // onRequestPermissionsResult with request code 1 later applies it, or falls back
                // to NONE.
                if (!PermissionUtils.isPermissionGranted(getHostActivity(), Manifest.permission.READ_PHONE_STATE)) {
                    PermissionUtils.requestPermissions(SettingsFragment.this,
                            new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                } else {
                    applyCallsAction(callAction);
                }
                // Returning true lets the preference store the new value at once, so the
                // permission callback can read it back through getValue.
                return true;
            }
        });
        // Without the permission, the list is put back to its first entry each time the screen is
        // built.
        if (!PermissionUtils.isPermissionGranted(getHostActivity(), Manifest.permission.READ_PHONE_STATE)) {
            callsActionPreference.setValueIndex(0);
        }

        purchasePreference = getPreferenceById(R.string.key_purchase);
        addClickListener(R.string.key_purchase, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The purchase flow is handed to the purchase receiver held by the billing
                // manager.
                PurchaseReceiver purchaseReceiver = app.getVersionManager().getPurchaseReceiver();
                purchaseReceiver.launchPurchase(getActivity());
                return true;
            }
        });
        // Shown again once a billing event reports that purchasing is available
        getPreferenceScreen().removePreference(purchasePreference);

        aboutStatusPreference = getPreferenceById(R.string.key_about_status);
        loadAboutInfo();
        setPluginVersionSummary();

        addClickListener(R.string.key_about_changelog, new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ChangeLogDialog changeLogDialog = new ChangeLogDialog();
                        changeLogDialog.show(activity.getSupportFragmentManager(), null);
                        return true;
                    }
                }
        );

        // Created after the preferences are inflated, because its constructor attaches itself to
        // the calls profile preference.
        callProfileController = new CallProfileController(getPreferenceById(R.string.key_calls_profile), this);
        callProfileController.refreshSummary();

        // On API 21 and newer the black notification option is removed. On older versions the
        // global volume buttons option is removed instead, so only one of the two remains.
        if (Build.VERSION.SDK_INT >= 21) {
            removePreferenceFromCategory(R.string.key_category_other, R.string.key_notif_black);
        } else {
            removePreferenceFromCategory(R.string.key_category_vol_buttons, R.string.key_volume_buttons_global);
        }

        getPreferenceById(R.string.key_visit_crowdin).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AnalyticsHelper.logEvent("Visit_CrowdIn");
                // Returning false leaves the click unhandled, so the preference's own default
                // action still runs after the event is logged.
                return false;
            }
        });
        getPreferenceById(R.string.key_about_app_screen).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AnalyticsHelper.logEvent("Visit_About_App");
                return false;
            }
        });
        removeLockControls();
        // Lets the @Subscribe methods receive license and version events; onDestroy unregisters
        // the fragment.
        EventBus.getBus().register(this);
    }

    private void removeLockControls() {
        if (Build.VERSION.SDK_INT >= 21) {
            removePreferenceFromCategory(R.string.key_category_other, R.string.key_show_lock_controls);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the request made from the calls action change listener.
        if (requestCode == 1) {
            // A denial switches the action to NONE, which also disables CallsReceiver. On success,
            // the value the user picked, which the change listener has already saved, is applied.
            if (!PermissionUtils.allGranted(grantResults)) {
                applyCallsAction(CallAction.NONE);
            } else {
                applyCallsAction(CallAction.valueOf(callsActionPreference.getValue()));
            }
        }
    }

    private void applyCallsAction(CallAction callAction) {
        // The list index comes from the enum ordinal, so the order of the list entries has to
        // match the order of the CallAction constants.
        callsActionPreference.setValueIndex(callAction.ordinal());
        updateListSummary(getString(R.string.key_calls_action));
        applyCallsReceiverState(callAction, getActivity());
    }

    public static void applyCallsReceiverState(CallAction callAction, Context context) {
        // Static so it can be called with only a context. Every action except NONE enables the
        // CallsReceiver component.
        boolean enabled = callAction != CallAction.NONE;
        Utils.setComponentEnabled(CallsReceiver.class, context, enabled);
    }

    /**
     * Both preferences are found by key string, and the cast fails if the category key names a
     * different preference type.
     */
    private void removePreferenceFromCategory(int category, int pref) {
        ((PreferenceCategory) getPreferenceById(category)).removePreference(getPreferenceById(pref));
    }

    private void removePreferenceFromScreen(int screen, int pref) {
        ((PreferenceScreen) getPreferenceById(screen)).removePreference(getPreferenceById(pref));
    }

    public CallProfileController getCallProfileController() {
        return callProfileController;
    }

    private void loadAboutInfo() {
        setVersionSummary();
        updatePurchaseStatus();
        setTranslatorSummary();
    }

    private void setVersionSummary() {
        Preference preference = getPreferenceById(R.string.key_about_version);
        try {
            // Flag 0 asks for no extra package details; only versionName is read. If the package
            // lookup throws NameNotFoundException, "---" is shown.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            preference.setSummary(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            preference.setSummary("---");
        }
    }

    private void setPluginVersionSummary() {
        Preference preference = getPreferenceById(R.string.key_about_plugin_version);
        try {
            // A null anywhere in the connection, server info or plugin version chain reaches the catch
            // and also removes the entry.
            if (!app.isReady()) {
                removePreferenceFromScreen(R.string.key_about_app_screen, R.string.key_about_plugin_version);
            } else {
                // The plugin version object is shown through its toString.
                preference.setSummary(AppContext.getDataClient().getConnection().getServerInfo().getPluginVersion().toString());
            }
        } catch (NullPointerException e) {
            removePreferenceFromScreen(R.string.key_about_app_screen, R.string.key_about_plugin_version);
        }
    }

    private void updatePurchaseStatus() {
        BillingManager versionManager = app.getVersionManager();
        // When there is no billing manager, the status shows "---" and the icon is left as it was.
        if (versionManager == null) {
            aboutStatusPreference.setSummary("---");
        } else {
            String statusString;
            // The icon is cleared first, so only the purchased states end up with the check icon.
            aboutStatusPreference.setIcon(null);
            switch (versionManager.getLicenseState()) {
                case UNLOCKED_TRIAL:
                    statusString = getString(R.string.about_status_trial);
                    break;
                case DISPOSED_UNLOCKED:
                case UNLOCKED:
                    statusString = getString(R.string.about_status_purchased);
                    aboutStatusPreference.setIcon(R.drawable.ic_pref_ok);
                    break;
                case LOCKED:
                    statusString = getString(R.string.about_status_not_purchased);
                    break;
                case FAILED:
                    statusString = getString(R.string.about_status_error);
                    break;
                // While licensing is still initializing, the ownership state decides the text:
                // OWNED reads as purchased and NOT_OWNED as not purchased, with no check icon. Any
                // other state shows "---".
                case INITIALIZING_PENDING:
                    switch (versionManager.getOwnershipState()) {
                        case OWNED:
                            statusString = getString(R.string.about_status_purchased);
                            break;
                        case NOT_OWNED:
                            statusString = getString(R.string.about_status_not_purchased);
                            break;
                        default:
                            statusString = "---";
                    }
                    break;
                default:
                    statusString = "---";
            }
            aboutStatusPreference.setSummary(statusString);
        }
    }

    private void setTranslatorSummary() {
        // Non-breaking spaces are removed before trimming, so a translation made only of such
        // spaces and whitespace counts as empty and the translator entry is removed.
        String s = getString(R.string.translation_translator).replaceAll(String.valueOf('\u00A0'), "").trim();
        Preference pref = getPreferenceById(R.string.key_about_translator);
        if (s.isEmpty()) {
            getPreferenceScreen().removePreference(pref);
            removePreferenceFromScreen(R.string.key_about_app_screen, R.string.key_about_translator);
        } else {
            pref.setSummary(s);
        }
    }

    @Subscribe
    public void onBillingEvent(LicenseEvent event) {
        // Every license event checks availability again. When purchasing is available, the entry
        // is added with the receiver's title and icon; otherwise it is removed from the screen.
        PurchaseReceiver purchaseReceiver = app.getVersionManager().getPurchaseReceiver();
        if (purchaseReceiver.isAvailable()) {
            purchasePreference.setTitle(purchaseReceiver.getTitle());
            purchasePreference.setIcon(purchaseReceiver.getIcon());
            getPreferenceScreen().addPreference(purchasePreference);
        } else {
            getPreferenceScreen().removePreference(purchasePreference);
        }
    }

    @Subscribe
    public void onVersionEvent(CallbackHolder event) {
        // Any CallbackHolder event refreshes the license status text and icon.
        updatePurchaseStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes that arrive while the fragment is detached are skipped, because getString and
        // the preference screen need an attached activity.
        if (!isAdded()) {
            return;
        }
        if (key.equals(getString(R.string.key_volume_step))) {
            updateListSummary(key);
        }
        if (key.equals(getString(R.string.key_calls_action))) {
            updateListSummary(key);
            ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
            CallAction callAction = CallAction.valueOf(pref.getValue());

            // The lower-to level only applies to LOWER_VOLUME, while the calls profile applies to
            // every action except NONE.
            getPreferenceScreen().findPreference(getString(R.string.key_calls_lower_to))
                    .setEnabled(callAction == CallAction.LOWER_VOLUME);

            getPreferenceScreen().findPreference(getString(R.string.key_calls_profile))
                    .setEnabled(callAction != CallAction.NONE);
        }
        if (key.equals(getString(R.string.key_focus_action))) {
            updateListSummary(key);
            ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
            FocusAction focusAction = FocusAction.valueOf(pref.getValue());

            // The focus options follow the same rule: the volume level needs LOWER_VOLUME, and the
            // locked-screen option needs any action except NONE.
            getPreferenceScreen().findPreference(getString(R.string.key_focus_volume_lower_to)).setEnabled(focusAction == FocusAction.LOWER_VOLUME);
            getPreferenceScreen().findPreference(getString(R.string.key_focus_if_locked)).setEnabled(focusAction != FocusAction.NONE);
        }
        if (key.equals(getString(R.string.key_calls_lower_to)) || key.equals(getString(R.string.key_focus_volume_lower_to))) {
            updateListSummary(key);
        }
    }

    private void updateListSummary(String key) {
        ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
        // Every % is doubled because ListPreference uses its summary as a format string. An entry
        // such as "50%" becomes "50%%" and still displays as "50%". getEntry returns null when no
        // value is selected, so this line then throws.
        pref.setSummary(pref.getEntry().toString().replace("%", "%%"));
    }

    @Override
    public void onResume() {
        // Works as a pair with the unregister in onPause, so after the first pause the fragment
        // only hears preference changes between onResume and onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
}
