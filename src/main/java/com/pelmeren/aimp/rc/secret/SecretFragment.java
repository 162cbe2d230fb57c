/*
 * Builds a preference screen from the secret_menu resource and wires one entry,
 * key_adv_headset_info, to a dialog. Each click on that entry creates a new HeadsetInfoDialog and
 * shows it through the host activity's support fragment manager. The dialog shows a fixed headset
 * information message, and its OK button only closes it.
 */
package com.pelmeren.aimp.rc.secret;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.settings.BaseSettingsFragment;

public class SecretFragment extends BaseSettingsFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.secret_menu);
        addClickListener(R.string.key_adv_headset_info, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                HeadsetInfoDialog headsetInfoDialog = new HeadsetInfoDialog();
                headsetInfoDialog.show(getHostActivity().getSupportFragmentManager(), null);
                // Returning true marks the click as handled, so the preference's default click
                // behaviour does not run.
                return true;
            }
        });
    }

    public static class HeadsetInfoDialog extends BaseDialogFragment2 {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.pref_headset_info)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
