/*
 * Works out which preference version the stored data is at, runs SimpleUpgrader from there up to 7
 * if it is older, and then stamps 7 so the steps don't run again.
 */
package com.pelmeren.aimp.rc.settings.prefs;

import android.content.SharedPreferences;

public class UpgradeRunner {
    private SharedPreferences prefs;

    public UpgradeRunner(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private int readVersion() {
        int latest = 7;
        int version = prefs.getInt("pref_version", -1);
        // Example: no stored version and a changelog version of 0 mean a fresh install, which
        // needs no upgrade.
        boolean freshStart = version == -1;
        boolean changelog = AppSettings.getInstance().getChangelogCodeVersion() != 0;
        // Without a stored version, a seen changelog means an old install that still needs all upgrades.
        if (freshStart) {
            if (changelog) {
                return 1;
            }
            return latest;
        }
        return version;
    }

    private void saveVersion() {
        prefs.edit().putInt("pref_version", 7).apply();
    }

    public void runUpgrades() {
        int currentVersion = readVersion();
        if (currentVersion < 7) {
            new SimpleUpgrader(prefs)
                    .upgrade(currentVersion, 7);
        }
        saveVersion();
    }
}
