/*
 * Lets the user choose which saved connection profile is the default for calls, through one
 * preference on the settings screen. The controller registers itself as that preference's click
 * listener. A click opens either a notice that no profiles exist or a single-choice list of
 * profile names. Picking a name stores that profile's database id as the default in
 * ProfileManager. It then finds the live SettingsFragment by tag and asks its controller to
 * refresh the summary, which shows the default profile's name or a not-set text.
 */
package com.pelmeren.aimp.rc.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseActivity;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.util.ViewFinder;

import java.util.List;

public class CallProfileController implements Preference.OnPreferenceClickListener {
    private Preference preference;
    private SettingsFragment settingsFragment;
    private ProfileManager profileStore;

    public CallProfileController(Preference preference, SettingsFragment fragment) {
        this.preference = preference;
        settingsFragment = fragment;
        profileStore = ProfileManager.getInstance();
        this.preference = preference;
        this.preference.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        BaseDialogFragment2 dialogFragment;
        // A null or empty profile list gets the notice instead of a picker that would have no
        // rows.
        if (hasProfiles()) {
            dialogFragment = new ProfilePickerDialog();
        } else {
            dialogFragment = new NoProfilesDialog();
        }
        BaseActivity hostActivity = settingsFragment.getHostActivity();
        dialogFragment.show(hostActivity.getSupportFragmentManager(), null);
        return true;
    }

    /**
     * Called when the settings screen is built and again after every pick, so the summary follows
     * the stored default.
     */
    public void refreshSummary() {
        if (hasCurrentProfile()) {
            preference.setSummary(getCurrentProfile().getName());
        } else {
            preference.setSummary(settingsFragment.getString(R.string.settings_call_profile_not_set));
        }
    }

    private ConnectionProfile getCurrentProfile() {
        return profileStore.getDefaultProfile();
    }

    private boolean hasCurrentProfile() {
        // An id of -1 is treated as no default. The list check keeps a name from being shown when
        // no profiles are stored.
        return profileStore.getDefaultProfileId() != -1 && hasProfiles();
    }

    private boolean hasProfiles() {
        List<ConnectionProfile> profiles = profileStore.getProfiles();
        return profiles != null && profiles.size() > 0;
    }

    public static class NoProfilesDialog extends BaseDialogFragment2 {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(app.getString(R.string.settings_no_pinned_computers))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }

    public static class ProfilePickerDialog extends BaseDialogFragment2 implements DialogInterface.OnClickListener {
        private SettingsFragment settingsFragment;
        private ProfileManager profileStore;
        private List<ConnectionProfile> profiles;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            profileStore = ProfileManager.getInstance();
            // The dialog holds no reference to the settings fragment, so it looks it up by
            // SettingsActivity.FRAGMENT_TAG in the host's framework fragment manager. onClick
            // needs it to refresh the summary.
            settingsFragment = (SettingsFragment) ViewFinder.findFragmentByTag(((BaseActivity) getActivity()).getFragmentManager(), SettingsActivity.FRAGMENT_TAG);
        }

        private CharSequence[] getProfileNames() {
            List<ConnectionProfile> profiles = profileStore.getProfiles();

            CharSequence[] result = new CharSequence[profiles.size()];
            int index = 0;
            for (ConnectionProfile profile : profiles) {
                result[index++] = profile.getName();
            }
            return result;
        }

        private int getSelectedIndex() {
            List<ConnectionProfile> profiles = profileStore.getProfiles();

            // -1 leaves no row checked, which is what the picker shows when the default id matches
            // no profile. For profiles with ids 4, 7, 9 and a default of 7, the loop returns 1.
            int result = -1;
            int index = 0;
            for (ConnectionProfile profile : profiles) {
                if (profile.getDbId() == profileStore.getDefaultProfileId()) {
                    result = index;
                    break;
                }
                index++;
            }
            return result;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The list is kept so onClick can map a clicked row back to its profile. The row
            // positions match because getProfileNames builds the names from the store's list in
            // the same order.
            profiles = profileStore.getProfiles();
            return new AlertDialog.Builder(getActivity())
                    .setSingleChoiceItems(getProfileNames(), getSelectedIndex(), this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setTitle(app.getString(R.string.settings_call_profile))
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the row position of the clicked name, and that position indexes the saved
            // list.
            ConnectionProfile profile = profiles.get(which);
            profileStore.setDefaultProfileId(profile.getDbId());
            settingsFragment.getCallProfileController().refreshSummary();
            dismiss();
        }
    }
}
