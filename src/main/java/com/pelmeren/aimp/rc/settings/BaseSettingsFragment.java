/*
 * Gives settings screens helpers that find a preference by the string resource holding its key and
 * attach click listeners to it, and exposes the host as a BaseActivity.
 */
package com.pelmeren.aimp.rc.settings;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.pelmeren.aimp.rc.base.BaseActivity;

public class BaseSettingsFragment extends PreferenceFragment {
    protected BaseActivity activity;

    /**
     * Throws NullPointerException when no preference with that key is on the screen, because
     * findPreference then returns null.
     */
    public void addClickListener(int prefId, Preference.OnPreferenceClickListener onPreferenceClickListener) {
        getPreferenceById(prefId).setOnPreferenceClickListener(onPreferenceClickListener);
    }

    public Preference getPreferenceById(int id) {
        return findPreference(getString(id));
    }

    public BaseActivity getHostActivity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) getActivity();
    }
}
