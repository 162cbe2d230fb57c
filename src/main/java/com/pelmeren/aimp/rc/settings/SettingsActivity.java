package com.pelmeren.aimp.rc.settings;

import android.content.Intent;
import android.os.Bundle;

import com.pelmeren.aimp.rc.base.BaseActivity;

/**
 * Hosts SettingsFragment, a framework preference fragment, in the native fragment manager under
 * FRAGMENT_TAG, where the call profile picker finds it.
 */
public class SettingsActivity extends BaseActivity {
    public static final String FRAGMENT_TAG = "settings_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeUpEnabled(true);
        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase entry starts the store's purchase here; its result goes to the billing manager.
        if (!rc.getVersionManager().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
