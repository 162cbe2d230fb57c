/*
 * Singleton access point to the app's default SharedPreferences, with typed getters whose keys
 * mostly come from string resources resolved through the stored application context. init must run
 * before any getter or listener call, because prefs and appContext stay null until then; it seeds
 * defaults from two preference XML resources and then runs the stored-version upgrades. Booleans
 * read as false when absent unless a getter says otherwise. Numeric settings are kept as strings
 * and parsed on each read, and the two action enums are stored by constant name.
 */
package com.pelmeren.aimp.rc.settings.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelmeren.aimp.rc.R;

import java.util.HashSet;
import java.util.Set;

public class AppSettings {
    /**
     * Created on the first getInstance call and shared by all callers afterwards.
     */
    private static AppSettings instance;
    private SharedPreferences prefs;
    private Context appContext;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public void init(Context activityContext) {
        // The application context is kept instead of the activity, so the singleton does not hold
        // the activity alive.
        appContext = activityContext.getApplicationContext();
        // With readAgain false, defaults are written only if they have not been applied before, so
        // values the user changed are kept.
        PreferenceManager.setDefaultValues(activityContext, R.xml.preferences, false);
        PreferenceManager.setDefaultValues(activityContext, R.xml.secret_menu, false);
        // prefs must be assigned before the upgrade runs, because UpgradeRunner reads the
        // changelog version back through this same singleton.
        prefs = PreferenceManager.getDefaultSharedPreferences(activityContext);
        new UpgradeRunner(prefs).runUpgrades();
    }

    public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(appContext).registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PreferenceManager.getDefaultSharedPreferences(appContext).unregisterOnSharedPreferenceChangeListener(listener);
    }

    public void setChangelogCodeVersion(int version) {
        prefs.edit().putInt("changelog_code_version", version).apply();
    }

    public int getChangelogCodeVersion() {
        // 0 means no changelog version is stored; UpgradeRunner treats any other value as a sign
        // of an earlier install.
        return prefs.getInt("changelog_code_version", 0);
    }

    public String getString(int resId) {
        return appContext.getString(resId);
    }

    public boolean isTrackNumbersEnabled() {
        return getBooleanByRes(R.string.key_playlists_track_nums);
    }

    public boolean isCoversFillEnabled() {
        return getBooleanByRes(R.string.key_covers_fill);
    }

    public boolean isFocusIfLocked() {
        return getBooleanByRes(R.string.key_focus_if_locked);
    }

    public boolean isFavouritesInDrawer() {
        return getDrawerTopItems().contains(appContext.getString(R.string.drawer_tag_favourites));
    }

    public boolean isQueueInDrawer() {
        return getDrawerTopItems().contains(appContext.getString(R.string.drawer_tag_queue));
    }

    public boolean isRatingEnabled() {
        // The stored key holds the opposite flag, so an absent key means rating is enabled.
        return !getBooleanByRes(R.string.key_rating_disabled);
    }

    public boolean isKeepScreenOn() {
        return getBooleanByRes(R.string.key_keep_screen_on);
    }

    public boolean isShowLockControls() {
        // Unlike the other booleans, this one defaults to true when unset.
        return prefs.getBoolean(resolveString(R.string.key_show_lock_controls), true);
    }

    private boolean getBooleanPref(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean hasFocusAction() {
        return getFocusAction() != FocusAction.NONE;
    }

    private String resolveString(int resId) {
        return appContext.getString(resId);
    }

    private boolean getBooleanByRes(int resId) {
        String key = resolveString(resId);
        return getBooleanPref(key);
    }

    public CallAction getCallAction() {
        String key = resolveString(R.string.key_calls_action);
        // An absent key gives NONE; a stored string that is not a constant name makes valueOf
        // throw IllegalArgumentException.
        return CallAction.valueOf(prefs.getString(key, CallAction.NONE.toString()));
    }

    public FocusAction getFocusAction() {
        String key = resolveString(R.string.key_focus_action);
        // The default string is NONE, which FocusAction also declares, so an unset key gives
        // FocusAction.NONE.
        return FocusAction.valueOf(prefs.getString(key, CallAction.NONE.toString()));
    }

    public int getCallsLowerTo() {
        return getIntByRes(R.string.key_calls_lower_to, R.string.pref_call_lower_to_default);
    }

    public boolean isNotifMaxPriority() {
        return getBooleanByRes(R.string.key_notif_max_priority);
    }

    public boolean isKeepConnection() {
        return getBooleanByRes(R.string.key_keep_connection);
    }

    public int getLockTimeout() {
        return getIntByRes(R.string.key_lock_timeout, R.string.pref_lock_timeout_default);
    }

    public int getFocusVolumeLowerTo() {
        return getIntByRes(R.string.key_focus_volume_lower_to, R.string.pref_apps_lower_to_default);
    }

    public int getVolumeStep() {
        return getIntByRes(R.string.key_volume_step, R.string.pref_volume_step_default);
    }

    private int getIntByRes(int keyId, int defaultResId) {
        String defaultVal = resolveString(defaultResId);
        String key = resolveString(keyId);
        // Integer.valueOf throws NumberFormatException for a non-numeric value. Example: a stored
        // "15" returns 15, and an absent key parses the default resource string instead.
        return Integer.valueOf(prefs.getString(key, defaultVal));
    }

    public boolean isNotifBlack() {
        return getBooleanByRes(R.string.key_notif_black);
    }

    public boolean isNotifWhiteLabels() {
        return getBooleanByRes(R.string.key_notif_white_labels);
    }

    public boolean isCovers() {
        return getBooleanByRes(R.string.key_covers);
    }

    public boolean isPlaylistsSort() {
        return getBooleanByRes(R.string.key_playlists_sort);
    }

    public boolean isPlaylistsDecreaseFont() {
        return getBooleanByRes(R.string.key_playlists_decrease_font);
    }

    public boolean isCoversWifiOnly() {
        return getBooleanByRes(R.string.key_covers_wifi_only);
    }

    public boolean isVolumeButtons() {
        return getBooleanByRes(R.string.key_volume_buttons);
    }

    public boolean isVolumeButtonsGlobal() {
        return getBooleanByRes(R.string.key_volume_buttons_global);
    }

    public boolean isHintShowed() {
        return prefs.getBoolean("key_hint_showed", false);
    }

    public void setHintShowed(boolean showed) {
        prefs.edit().putBoolean("key_hint_showed", showed).apply();
    }

    public void setIntroShowed(boolean showed) {
        prefs.edit().putBoolean("intro_showed", showed).apply();
    }

    public boolean isIntroShowed() {
        return getBooleanPref("intro_showed");
    }

    public boolean isPlaylistsSingleLine() {
        return getBooleanByRes(R.string.key_playlists_single_line);
    }

    public Set<String> getDrawerTopItems() {
        // An absent key yields an empty set, so both drawer checks above then return false.
        return prefs.getStringSet(resolveString(R.string.key_drawer_top_items), new HashSet<>());
    }

    public boolean isDrawerSettingsOnTop() {
        return getBooleanByRes(R.string.key_drawer_settings_on_top);
    }

    public boolean isRatingPlaylists() {
        return getBooleanByRes(R.string.key_rating_playlists);
    }

    public boolean isAdvHeadsetEnabled() {
        return getBooleanByRes(R.string.key_adv_headset_enabled);
    }

    /**
     * Constant names are persisted as strings, so renaming a constant stops stored values from
     * being read.
     */
    public enum CallAction {NONE, PLAY_PAUSE, LOWER_VOLUME}

    public enum FocusAction {NONE, PLAY_PAUSE, LOWER_VOLUME}
}
