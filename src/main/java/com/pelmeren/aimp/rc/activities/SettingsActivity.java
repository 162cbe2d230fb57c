/*
 * Hosts the preference screen and turns each changed setting into the app's runtime AppPrefs.
 * setPreference handles one key at a time. It copies boolean values into AppPrefs, and when a
 * fragment is given it also refreshes the summaries of the list preferences and enables or
 * disables dependent entries. SettingsFragment calls it from its shared-preference listener for
 * every change, and once at creation for three keys so their summaries and enabled state start
 * correct. Because setPreference is public and static, it also works without a fragment, where it
 * skips all UI work.
 */
package com.pelmeren.aimp.rc.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.prefs.AppPrefs;

@SuppressWarnings("deprecation")
public class SettingsActivity extends FragmentActivity {
    /**
     * Default for getBoolean when a key has no stored value.
     */
    private static final boolean DOESNT_MATTER = false;

    /**
     * Sets the list's summary to the label of its currently selected entry.
     */
    private static void setListSelfSummary(String prefKey, PreferenceFragment fragment) {
        ListPreference listPref = (ListPreference) fragment.getPreferenceScreen().findPreference(prefKey);
        listPref.setSummary(listPref.getEntry().toString());
    }

    /**
     * A null appPrefs is replaced by a fresh AppPrefs and a null fragment skips summary and
     * enablement updates, so callers without a UI can still use it; keys it does not recognise are
     * ignored.
     */
    public static void setPreference(AppPrefs appPrefs, SharedPreferences sharedPrefs, String key, PreferenceFragment fragment) {
        boolean isFragmentId = fragment != null;

        if (appPrefs == null) appPrefs = new AppPrefs();

        boolean val;
        if (key.equals(AppPrefs.Names.CallsAction) && isFragmentId) {
            setListSelfSummary(key, fragment);
            ListPreference actionPref = (ListPreference) fragment.getPreferenceScreen().findPreference(key);
            ListPreference lowerToPref = (ListPreference) fragment.getPreferenceScreen().findPreference(AppPrefs.Names.CallsLowerToValue);
            int lastItemIndex = actionPref.getEntries().length - 1;
            // The lower-to list is enabled only when the selected action is the last entry; with
            // three entries, only selecting the one at index 2 enables it.
            lowerToPref.setEnabled((actionPref.getEntry().equals(actionPref.getEntries()[lastItemIndex])));
        }
        if (key.equals(AppPrefs.Names.LowerVolumeOnApps)) {
            val = sharedPrefs.getBoolean(key, DOESNT_MATTER);
            if (fragment != null) {
                AimpRc aimpRc = (AimpRc) fragment.getActivity().getApplication();
                // The live audio-focus listener is switched only while the update service exists
                // and runs in the foreground; AppPrefs is updated either way.
                if (aimpRc != null && aimpRc.getUpdateService() != null && aimpRc.getUpdateService().isForeground()) {
                    aimpRc.getUpdateService().getAudioFocusListener().setEnabled(val);
                }
            }
            appPrefs.setLowerVolumeOnApps(val);
        }
        if (key.equals(AppPrefs.Names.CallsLowerToValue) && isFragmentId) {
            setListSelfSummary(key, fragment);
        }
        if (key.equals(AppPrefs.Names.SendReports)) {
            val = sharedPrefs.getBoolean(key, false);
            appPrefs.setSendReports(!val);
        }
        if (key.equals(AppPrefs.Names.LoadCovers)) {
            val = sharedPrefs.getBoolean(key, DOESNT_MATTER);
            appPrefs.setLoadCovers(val);
        }
        if (key.equals(AppPrefs.Names.CoversUsingWiFiOnly)) {
            val = sharedPrefs.getBoolean(key, DOESNT_MATTER);
            appPrefs.setCoversWiFiOnly(val);
        }
        if (key.equals(AppPrefs.Names.UseVolumeButtons)) {
            val = sharedPrefs.getBoolean(key, DOESNT_MATTER);
            appPrefs.setUseVolumeButtons(val);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Uses the platform fragment manager because PreferenceFragment is a platform fragment,
        // not a support one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private SharedPreferences mSharedPrefs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Runs the change handler for these keys once so their summaries and the lower-to
            // enabled state are set before any user edit.
            String[] KeyNames = new String[]{AppPrefs.Names.CallsAction, AppPrefs.Names.CallsLowerToValue, AppPrefs.Names.CoversUsingWiFiOnly};
            for (int i = 0; i < KeyNames.length; i++)
                onSharedPreferenceChanged(mSharedPrefs, KeyNames[i]);
            mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

            // The next two entries act as links; each returns true to mark the click handled.
            Preference playPref = findPreference(getString(R.string.key_goto_play));
            playPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the app's store listing through the market URI scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelmeren.aimp.rc")));
                    return true;
                }
            });

            Preference coversPref = findPreference(getString(R.string.key_covers_tip));
            coversPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens an external web page about album cover support.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://code.google.com/p/aimp-control-plugin/wiki/AlbumCoverSupport")));
                    return true;
                }
            });
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            AimpRc aimpRc = null;
            if (getActivity() != null) aimpRc = (AimpRc) getActivity().getApplication();
            // getActivity is null once the fragment is detached, and then setPreference writes
            // into a fresh AppPrefs instead.
            setPreference((aimpRc != null ? aimpRc.getPreferences() : null), sharedPreferences, key, this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Paired with onPause so changes are handled only while the screen is in the
            // foreground.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
