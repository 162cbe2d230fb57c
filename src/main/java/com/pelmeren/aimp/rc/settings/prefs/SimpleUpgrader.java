/*
 * Concrete migration steps for stored preferences, called by the reflective loop in PrefsUpgrader
 * for each version after the stored one, up to 7. Most steps drop obsolete keys or move old values
 * to keys defined in resources, using the shared editor. The version 6 step instead removes
 * connection profiles through ProfileManager.
 */
package com.pelmeren.aimp.rc.settings.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.j.dialogs.ProfileDialog;

import java.util.List;

public final class SimpleUpgrader extends PrefsUpgrader {
    private static final String TAG = "SimpleUpgrader";

    public SimpleUpgrader(SharedPreferences prefs) {
        super(prefs);
    }

    private void onVersion_7(int from, int to) {
        // This step commits through its own editor instead of the shared one, so the removal is
        // applied right away.
        preferences.edit().remove("pref_playlists_group_by").apply();
    }

    private void onVersion_6(int from, int to) {
        List<ConnectionProfile> profiles = ProfileManager.getInstance().getProfiles();
        // Profiles whose stored IP fails the host check in ProfileDialog are removed from
        // ProfileManager.
        for (int i = 0; i < profiles.size(); i++) {
            ConnectionProfile profile = profiles.get(i);
            if (!ProfileDialog.isValidHost(profile.getIp())) {
                profileManager.removeProfile(profile);
            }
        }
    }

    private void onVersion_5(int from, int to) {
        Context ctx = AppContext.getContext();
        // Old keys are read through preferences, so the values seen are those from before this
        // upgrade; each old key is moved and removed only if it was present.
        if (preferences.contains("pref_lower_vol_apps")) {
            boolean lowerVolApps = preferences.getBoolean("pref_lower_vol_apps", false);
            // The old boolean becomes an enum name: true gives LOWER_VOLUME and false gives NONE.
            AppSettings.FocusAction focusAction = lowerVolApps ? AppSettings.FocusAction.LOWER_VOLUME : AppSettings.FocusAction.NONE;
            String newKey = ctx.getString(R.string.key_focus_action);
            editor.putString(newKey, focusAction.toString());
            editor.remove("pref_lower_vol_apps");
        }
        if (preferences.contains("pref_lower_vol_apps_if_locked")) {
            boolean lowerIfLocked = preferences.getBoolean("pref_lower_vol_apps_if_locked", false);
            String newKey = ctx.getString(R.string.key_focus_if_locked);
            editor.putBoolean(newKey, lowerIfLocked);
            editor.remove("pref_lower_vol_apps_if_locked");
        }
        if (preferences.contains("pref_apps_lower_to")) {
            // Copied as the stored string, which matches how getIntByRes reads numeric settings.
            String lowerToStr = preferences.getString("pref_apps_lower_to", "0");
            String newKey = ctx.getString(R.string.key_focus_volume_lower_to);
            editor.putString(newKey, lowerToStr);
            editor.remove("pref_apps_lower_to");
        }
    }

    private void onVersion_4(int from, int to) {
        editor.remove("last_timer_action");
        editor.remove("pref_favs_disabled");
    }

    private void onVersion_3(int from, int to) {
        editor.remove("auto_boot");
    }

    /**
     * Applies only to installs coming from version 1. A negative or out-of-range stored index falls
     * back to the first profile. With no profiles at all, the default id is set to -1.
     */
    private void onVersion_2(int from, int to) {
        if (from == 1) {
            if (preferences.contains("default_profile_index")) {
                int profileId = -1;
                if (profileManager.getProfiles().size() > 0) {
                    int defIndex = preferences.getInt("default_profile_index", -1);
                    if (defIndex < 0 || defIndex >= profileManager.getProfiles().size()) {
                        defIndex = 0;
                    }
                    // Example: a stored index 5 with three profiles falls back to index 0, and the
                    // default becomes that profile's database id.
                    profileId = profileManager.getProfiles().get(defIndex).getDbId();
                }
                profileManager.setDefaultProfileId(profileId);
            } else {
                // Without a stored index, the first profile becomes the default only if any
                // profiles exist; otherwise the default is left as it is.
                if (profileManager.getCount() > 0) {
                    int profileId = profileManager.firstProfileId();
                    profileManager.setDefaultProfileId(profileId);
                }
            }
            editor.remove("rate_showed");
            editor.remove("rate_count");
            editor.remove("default_profile_index");
        }
    }
}
