/*
 * Lazily created singleton over the app's default SharedPreferences, exposing typed getters and
 * setters for the app's settings. init must run with a Context before any other call, since it
 * sets mContext and mSharedPreferences. init also writes the defaults from the preferences XML
 * and, when a code version is already stored, runs the Updater migrations. Most keys come from
 * string resources resolved through mContext. List preferences are stored as numeric strings and
 * parsed to int on every read.
 */
package com.pelmeren.aimp.rc.settings.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelmeren.aimp.rc.R;

public class Preferences {

	public static final String KEY_INTRO_SHOWED = "intro_showed";
	/**
	 * Because getDefaultProfileIndex falls back to 0, an index that was never stored reads as
	 * DEFAULT_PROFILE_NONE.
	 */
	public static final int DEFAULT_PROFILE_NONE = 0;

	private static final String KEY_DEFAULT_PROFILE_INDEX = "default_profile_index";
	private static final String KEY_AUTO_BOOT_ENABLED = "auto_boot";
	private static final String KEY_EVER_CONNECTED = "key_hint_showed";
	private static final String LAST_UPDATE_VERSION = "changelog_code_version";

	private static Preferences mInstance = null;

	private Context mContext;
	private SharedPreferences mSharedPreferences;

	private Preferences() {}

	/**
	 * Creates the instance on first call but does not initialize it; init must still be called.
	 */
	public static Preferences get() {
		if (mInstance == null) {
			mInstance = new Preferences();
		}
		return mInstance;
	}

	public void init(Context context) {
		mContext = context.getApplicationContext();
		// With readAgain false, the XML defaults are written only when they have not been written
		// before, so user choices are kept.
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// 0 is the fallback when nothing is stored yet, as on a fresh install.
		int versionCode = get().getKnownCodeVersion();
		//prevent updates on first run
		if (versionCode != 0) {
			Updater.performUpdates(this, versionCode);
		}
	}

	public SharedPreferences getSharedPreferences() {
		return mSharedPreferences;
	}

	public void setKnownCodeVersion(int code) {
		mSharedPreferences.edit().putInt(LAST_UPDATE_VERSION, code).apply();
	}

	public int getKnownCodeVersion() {
		return mSharedPreferences.getInt(LAST_UPDATE_VERSION, 0);
	}

	/**
	 * Public twin of getStringKey for callers outside this class.
	 */
	public String resolveKey(int resId) {
		return mContext.getString(resId);
	}

	private abstract static class Updater {

		/**
		 * As a lower bound it means "no lower limit"; upper bounds have no such value.
		 */
		protected static final int NO_LIMIT = -1;

		public static void performUpdates(Preferences preferences, int cameFrom) {
			// Updaters run in array order. Each is an inner instance so it can reach this object's
			// mContext and mSharedPreferences.
			Updater[] updaters = new Updater[] {preferences.new Updater_1(), preferences.new Updater_2()};
			for (Updater updater : updaters) {
				// The lower bound is inclusive and the upper bound exclusive. With cameFrom 3000,
				// Updater_1 is skipped since 3000 >= 2294, while Updater_2 runs since 3000 < 3305.
				if ((updater.getLowerVersion() != NO_LIMIT && cameFrom < updater.getLowerVersion())
						||  cameFrom >= updater.getUpperVersion()) {
					continue;
				}
				updater.update();
			}
		}

		protected abstract int getUpperVersion();
		protected abstract int getLowerVersion();
		protected abstract void update();
	}

	private class Updater_1 extends Updater {
		@Override
		protected int getUpperVersion() {
			return 2294;
		}

		@Override
		protected int getLowerVersion() {
			return NO_LIMIT;
		}

		@Override
		protected void update() {
			// Clamps the stored call-volume percentage to the last allowed list value. If that
			// value is 50 and 80 is stored, 50 is written back.
			String[] values = mContext.getResources().getStringArray(R.array.pref_call_lower_to_values);
			int lastPercent = Integer.valueOf(values[values.length - 1]);
			int criticalPercent = Preferences.get().getCallVolumePercents();
			if (criticalPercent > lastPercent) {
				setCallVolumePercents(lastPercent);
			}
		}
	}

	private class Updater_2 extends Updater {
		@Override
		protected int getUpperVersion() {
			return 3305;
		}

		@Override
		protected int getLowerVersion() {
			return NO_LIMIT;
		}

		@Override
		protected void update() {
			// Removes an obsolete key only if it is present.
			if (mSharedPreferences.contains("pref_send_reports")) {
				mSharedPreferences.edit().remove("pref_send_reports").apply();
			}
		}
	}

	// auto boot

	public void setAutoBootEnabled(boolean set) {
		mSharedPreferences.edit().putBoolean(KEY_AUTO_BOOT_ENABLED, set).apply();
	}

	public boolean isAutoBootEnabled() {
		return getBooleanPreference(KEY_AUTO_BOOT_ENABLED);
	}

	// remote

	public boolean isLowerOnLockscreen() {
		return getBooleanPreference(R.string.key_volume_apps_if_locked);
	}

	// profiles

	public int getDefaultProfileIndex() {
		return mSharedPreferences.getInt(KEY_DEFAULT_PROFILE_INDEX, 0);
	}

	public void setDefaultProfileIndex(int index) {
		mSharedPreferences.edit().putInt(KEY_DEFAULT_PROFILE_INDEX, index).apply();
	}

	public boolean isDefaultProfileSet() {
		return getDefaultProfileIndex() != DEFAULT_PROFILE_NONE;
	}

	// app settings

	public boolean isFavsEnabled() {
		// The stored flag means "disabled", so the result is inverted; a missing key reads as
		// enabled.
		return !getBooleanPreference(R.string.key_favs_disabled);
	}

	public boolean isRatingEnabled() {
		return !getBooleanPreference(R.string.key_rating_disabled);
	}

	public boolean isKeepScreenOn() {
		return getBooleanPreference(R.string.key_keep_screen_on);
	}

	public boolean isShowLockControls() {
		// Defaults to true when unset, unlike getBooleanPreference, which defaults to false.
		return mSharedPreferences.getBoolean(getStringKey(R.string.key_show_lock_controls), true);
	}

	private int getIntPreference(int resId) {
		return getIntPreference(getStringKey(resId));
	}

	private int getIntPreference(String key) {
		return mSharedPreferences.getInt(key, -1);
	}

	private String getStringKey(int resId) {
		return mContext.getString(resId);
	}

	private boolean getBooleanPreference(int resId) {
		return getBooleanPreference(getStringKey(resId));
	}

	private boolean getBooleanPreference(String key) {
		return mSharedPreferences.getBoolean(key, false);
	}

	public CallAction getCallAction() {
		String actionKeyString = getStringKey(R.string.key_calls_action);
		String value = mSharedPreferences.getString(actionKeyString, "");
		// The stored string must exactly match a constant name. Enum.valueOf throws
		// IllegalArgumentException otherwise, including for the empty fallback used when the key
		// is absent.
		return CallAction.valueOf(value);
	}

	public enum CallAction {
		NONE, PLAY_PAUSE, LOWER_VOLUME
	}

	public int getCallVolumePercents() {
		return getListIntValue(R.string.key_calls_lower_to, R.string.pref_call_lower_to_default);
	}

	public int getLockTimeout() {
		return getListIntValue(R.string.key_lock_timeout, R.string.pref_lock_timeout_default);
	}

	public int getAppsVolumePercents() {
		return getListIntValue(R.string.key_apps_lower_to, R.string.pref_apps_lower_to_default);
	}

	@Deprecated
	public void setCallVolumePercents(int percents) {
		// Written as a string because getListIntValue reads this key with getString and parses it.
		mSharedPreferences.edit()
				.putString(mContext.getString(R.string.key_calls_lower_to), String.valueOf(percents)).apply();
	}

	// app features

	public int getVolumeStep() {
		return getListIntValue(R.string.key_volume_step, R.string.pref_volume_step_default);
	}

	/**
	 * A missing key falls back to the resource default string, which is then parsed. For example,
	 * "30" gives 30, while a non-numeric value throws NumberFormatException.
	 */
	private int getListIntValue(int resId, int defValues) {
		String defaultValue = getStringKey(defValues);
		String stringPref = mSharedPreferences.getString(getStringKey(resId), defaultValue);
		return Integer.valueOf(stringPref);
	}

	public boolean isBlackIconsEnabled() {
		return getBooleanPreference(R.string.key_notif_black);
	}

	public boolean isCoversEnabled() {
		return getBooleanPreference(R.string.key_covers);
	}

	public boolean isSortPlaylists() {
		return getBooleanPreference(R.string.key_playlists_sort);
	}

	public boolean isDecreasePlaylistsFont() {
		return getBooleanPreference(R.string.key_playlists_decrease_font);
	}

	public boolean isCoversUsingWifiOnly() {
		return getBooleanPreference(R.string.key_covers_wifi_only);
	}

	public boolean isVolumeButtonsEnabled() {
		return getBooleanPreference(R.string.key_volume_buttons);
	}

	public boolean isVolumeFocusEnabled() {
		return getBooleanPreference(R.string.key_volume_apps);
	}

	// other

	public boolean isEverConnected() {
		return mSharedPreferences.getBoolean(KEY_EVER_CONNECTED , false);
	}

	public void setEverConnected(boolean isEverConnected) {
		mSharedPreferences.edit().putBoolean(KEY_EVER_CONNECTED, isEverConnected).apply();
	}

	public void setIntroShowed(boolean isShowed) {
		mSharedPreferences.edit().putBoolean(KEY_INTRO_SHOWED, isShowed).apply();
	}

	public boolean isIntroShowed() {
		return getBooleanPreference(KEY_INTRO_SHOWED);
	}

}
