/*
 * Holds the app's settings in memory, filled once at construction from the default
 * SharedPreferences and the connection-profile database. The constructor applies the XML defaults,
 * loads the keys into Names, and passes each key to SettingsActivity.setPreference together with
 * this object. It then reads the hint flag and auto-boot index directly and hands itself to
 * ProfilesDatabase. The profile list comes from a cursor through setProfiles, and the current and
 * default profiles are picked by index into that list. Only setHintShowed writes back to storage;
 * the other setters change only the in-memory fields.
 */
package com.pelmeren.aimp.rc.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.activities.SettingsActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AppPrefs {
    /**
     * Stored flag for the first-run hint; it is read in the constructor and written by
     * setHintShowed.
     */
    private static final String KEY_FIRST_HELP = "key_hint_showed";
    private boolean mLoadCovers;
    private boolean mCoversWiFiOnly;
    private boolean mLowerVolumeOnApps;
    private boolean mUseVolumeButtons;
    private boolean mAutoTurnOff;
    private boolean mSendReports;
    private ArrayList<ProfilesDatabase.ConnectionProfile> mProfiles;
    private int mProfileIndex = 0;
    /**
     * -1 means no default profile; getDefaultProfile returns null for it.
     */
    private int mDefaultProfileIndex = -1;
    /**
     * -1 means no auto-boot profile; this is also the fallback when the key is absent.
     */
    private int mAutoBootIndex = -1;
    private boolean mHintShowed;
    private SharedPreferences mSharedPrefs;

    public AppPrefs() {
    }

    @SuppressWarnings("ConstantConditions")
    public AppPrefs(Context appContext) {
        // With readAgain false, the XML defaults are applied only if defaults have not been set
        // before, so they never overwrite values the user saved.
        PreferenceManager.setDefaultValues(appContext, R.xml.preferences, false);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // This must run before the reflection loop: until then the Names fields are null, and
        // f.get(null).toString() would throw a NullPointerException that neither catch block
        // handles.
        Names.initStrings(appContext);
        // Every field declared in Names is treated as a preference key, so a field added there is
        // picked up here without further code.
        Field[] keyValues = Names.class.getDeclaredFields();
        for (Field f : keyValues) {
            try {
                f.setAccessible(true);
                // get(null) works because the Names fields are static, and the value is the key
                // string loaded by initStrings.
                SettingsActivity.setPreference(this, mSharedPrefs, f.get(null).toString(), null);
            } catch (IllegalArgumentException e) {
                Toast.makeText(appContext, "Error reading preferences: " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Toast.makeText(appContext, "Error reading preferences: " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
        // The default false means a fresh install reports the hint as not yet shown.
        mHintShowed = mSharedPrefs.getBoolean(KEY_FIRST_HELP, false);
        // This is the same key as ProfileEditorDialog.AUTO_BOOT_INDEX, so it reads what that
        // dialog last saved.
        mAutoBootIndex = mSharedPrefs.getInt("auto_boot_index", -1);
        ProfilesDatabase profilesDatabase = ProfilesDatabase.getInstance(appContext);
        profilesDatabase.setProfilePrefs(this);
        // The database is closed right after use; the profile data stays in this object.
        profilesDatabase.close();
    }

    public ProfilesDatabase.ConnectionProfile getCurrentProfile() {
        // mProfileIndex starts at 0, so while the list is loaded and non-empty this returns the
        // first profile until setProfileIndex changes it.
        if (mProfiles != null && mProfileIndex < mProfiles.size()) {
            return mProfiles.get(mProfileIndex);
        } else {
            return null;
        }
    }

    public ProfilesDatabase.ConnectionProfile getDefaultProfile() {
        // Both bounds are checked. With 3 profiles, index 3 and the initial -1 both give null, and
        // index 2 gives the third profile.
        if (mProfiles != null && mDefaultProfileIndex < mProfiles.size() && mDefaultProfileIndex >= 0) {
            return mProfiles.get(mDefaultProfileIndex);
        } else {
            return null;
        }
    }

    /**
     * Each call replaces the list with a new one. An empty cursor leaves an empty list, not null,
     * and the cursor is closed in all cases, so the caller must not use it afterwards.
     */
    public void setProfiles(Cursor rows) {
        try {
            int portIndex = rows.getColumnIndex("port");
            int hostIndex = rows.getColumnIndex("ip");
            int nameIndex = rows.getColumnIndex("name");
            mProfiles = new ArrayList<>();
            if (rows.moveToFirst()) {
                do {
                    mProfiles.add(new ProfilesDatabase.ConnectionProfile(rows.getString(hostIndex),
                            rows.getInt(portIndex), rows.getString(nameIndex)));
                } while (rows.moveToNext());
            }
        } finally {
            rows.close();
        }
    }

    public void setHintShowed() {
        mHintShowed = true;
        SharedPreferences.Editor prefsEditor = mSharedPrefs.edit();
        prefsEditor.putBoolean(KEY_FIRST_HELP, mHintShowed);
        // apply writes asynchronously; the in-memory flag is already true, so isHintShowed is
        // correct at once.
        prefsEditor.apply();
    }

    public boolean isHintShowed() {
        return mHintShowed;
    }

    public int getDefaultProfileIndex() {
        return mDefaultProfileIndex;
    }

    public void setDefaultProfileIndex(int defaultProfileIndex) {
        this.mDefaultProfileIndex = defaultProfileIndex;
    }

    public ArrayList<ProfilesDatabase.ConnectionProfile> getProfiles() {
        return mProfiles;
    }

    public int getProfileIndex() {
        return mProfileIndex;
    }

    public void setProfileIndex(int defaultProfileIndex) {
        this.mProfileIndex = defaultProfileIndex;
    }

    public boolean isSendReports() {
        return mSendReports;
    }

    public void setSendReports(boolean isSendReports) {
        this.mSendReports = isSendReports;
    }

    public boolean isCoversWiFiOnly() {
        return mCoversWiFiOnly;
    }

    public void setCoversWiFiOnly(boolean isCoversWiFiOnly) {
        this.mCoversWiFiOnly = isCoversWiFiOnly;
    }

    public boolean isLoadCovers() {
        return mLoadCovers;
    }

    public void setLoadCovers(boolean isLoadCovers) {
        this.mLoadCovers = isLoadCovers;
    }

    public boolean isUseVolumeButtons() {
        return mUseVolumeButtons;
    }

    public void setUseVolumeButtons(boolean useVolumeButtons) {
        this.mUseVolumeButtons = useVolumeButtons;
    }

    public boolean isAutoTurnOff() {
        return mAutoTurnOff;
    }

    public void setAutoTurnOff(boolean autoTurnOff) {
        this.mAutoTurnOff = autoTurnOff;
    }

    public int getAutoBootIndex() {
        return mAutoBootIndex;
    }

    public void setAutoBootIndex(int autoBootIndex) {
        this.mAutoBootIndex = autoBootIndex;
    }

    public boolean isLowerVolumeOnApps() {
        return mLowerVolumeOnApps;
    }

    public void setLowerVolumeOnApps(boolean lowerVolumeOnApps) {
        this.mLowerVolumeOnApps = lowerVolumeOnApps;
    }

    public enum onCallAction {
        NONE,
        PLAY_PAUSE,
        LOWER_VOLUME
    }

    /**
     * Preference keys loaded from string resources; the AppPrefs constructor reads each field by
     * reflection.
     */
    public static final class Names {
        public static String UseVolumeButtons;
        public static String LoadCovers;
        public static String CoversUsingWiFiOnly;
        public static String CallsAction;
        public static String CallsLowerToValue;
        public static String SendReports;
        public static String LowerVolumeOnApps;

        public static void initStrings(Context context) {

            LoadCovers = context.getString(R.string.key_covers);
            CoversUsingWiFiOnly = context.getString(R.string.key_covers_wifi_only);
            UseVolumeButtons = context.getString(R.string.key_volume_buttons);
            CallsAction = context.getString(R.string.key_calls_action);
            CallsLowerToValue = context.getString(R.string.key_calls_lower_to);
            SendReports = context.getString(R.string.key_send_reports);
            LowerVolumeOnApps = context.getString(R.string.key_volume_apps);
        }

    }

}
