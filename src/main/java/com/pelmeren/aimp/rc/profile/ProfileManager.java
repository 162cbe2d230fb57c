/*
 * Keeps the app's connection profiles in prefTable and mirrors them in an in-memory list that is
 * reloaded after every insert, update and delete. init must run once before getInstance returns
 * anything but null. Two preference values track the auto-boot profile id and the default profile
 * id, and updateAutoBoot adjusts both after each add, update or removal. Failed database writes
 * and unexpected row counts throw ProfileException.
 */
package com.pelmeren.aimp.rc.profile;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.pelmeren.aimp.rc.misc.ContentValuesSource;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProfileManager {

    private static final String tag = "f";
    /**
     * Filled only by reload; getProfiles hands out copies of the list, though the profile objects
     * inside are shared.
     */
    private List<ConnectionProfile> profiles = new ArrayList<ConnectionProfile>();
    private ProfileDbHelper dbHelper;
    private final SharedPreferences prefs;
    private static ProfileManager instance;

    public static class DefaultSelection {
        private int profileId = -1;
        /**
         * When set, the profile being added or updated becomes the auto-boot profile and profileId
         * is ignored.
         */
        private boolean useNewProfile;

        public DefaultSelection(int profileId) {
            this.profileId = profileId;
        }

        public DefaultSelection(boolean useNewProfile) {
            this.useNewProfile = useNewProfile;
        }
    }

    public static ProfileManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        if (instance == null) {
            // Only the first call creates the instance; later calls and their contexts are
            // ignored.
            instance = new ProfileManager(context.getApplicationContext());
        }
    }

    private static void checkState(boolean expression, String msg) {
        if (!expression) {
            throw new ProfileException(msg);
        }
    }

    private ProfileManager(Context context) {
        dbHelper = new ProfileDbHelper(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        reload();
    }

    public void close() {
        dbHelper.close();
    }

    public boolean hasAutoBoot() {
        return getAutoBootId() != -1;
    }

    public int getAutoBootId() {
        return prefs.getInt("auto_boot_id", -1);
    }

    public void setAutoBootId(int autoBootId) {
        if (getAutoBootId() != autoBootId) {
            prefs.edit().putInt("auto_boot_id", autoBootId).apply();
        }
    }

    public ConnectionProfile getDefaultProfile() {
        int id = getDefaultProfileId();
        for (ConnectionProfile profile : profiles) {
            if (profile.getDbId() == id) {
                return profile;
            }
        }
        return null;
    }

    public List<ConnectionProfile> getProfiles() {
        return new ArrayList<ConnectionProfile>(profiles);
    }

    public int getCount() {
        return profiles.size();
    }

    public long addProfile(final ConnectionProfile connectionProfile, DefaultSelection selection) {
        final ContentValues values = connectionProfile.toContentValues();
        int dbId = (int) insertRow(values);
        connectionProfile.setDbId(dbId);
        // insertRow has already reloaded the cache, so this checks that the new row is there; an
        // earlier profile with the same ip and port also passes.
        checkState(containsEndpoint(connectionProfile.getIp(), connectionProfile.getPort()), "Must be already added!");
        updateAutoBoot(connectionProfile, selection);
        return dbId;
    }

    public void updateProfile(int profileId, ContentValuesSource newVals, DefaultSelection selection) {
        ContentValues values = newVals.toContentValues();
        int affectedRows = dbHelper.getWritableDatabase()
                .update("prefTable", values, Utils.formatPair("_id", profileId), null);
        // Any count other than 1 throws before the cache is reloaded.
        checkState(affectedRows == 1, "Error while updating profile, updated count is not 1: " + affectedRows);
        reload();
        // Looked up after reload so that updateAutoBoot gets the fresh object holding the new
        // values.
        ConnectionProfile selected = findById(profileId);
        updateAutoBoot(selected, selection);
    }

    public void updateProfile(int profileId, ContentValuesSource newVals) {
        updateProfile(profileId, newVals, null);
    }

    public void removeProfile(ConnectionProfile scanResult) {
        int deletingId = scanResult.getDbId();
        // The profile must have a database row; the null message leaves the exception without
        // text.
        checkState(deletingId != -1, null);
        deleteRow(deletingId);
        reload();
        // A selection of -1 clears the auto-boot id whenever a profile is removed.
        updateAutoBoot(scanResult, new DefaultSelection(-1));
        // The caller's object is marked as unstored once its row is gone.
        scanResult.setDbId(-1);
    }

    public int getDefaultProfileId() {
        return prefs.getInt("default_profile_id", -1);
    }

    public void setDefaultProfileId(int defId) {
        prefs.edit().putInt("default_profile_id", defId).apply();
    }

    public boolean containsEndpoint(String ip, int port) {
        for (ConnectionProfile pr : profiles) {
            if (pr.matches(ip, port)) {
                return true;
            }
        }
        return false;
    }

    public ConnectionProfile findById(int id) {
        for (ConnectionProfile pr : profiles) {
            if (pr.getDbId() == id) {
                return pr;
            }
        }
        return null;
    }

    /**
     * Runs after the cache is reloaded. With no profiles, both ids become -1. A non-null selection
     * sets the auto-boot id, either from the given profile or from its profileId. With one profile
     * left, that profile becomes the default. With more left and a selection given, a default
     * equal to the given profile's id moves to the first cached profile: removing default 4 while
     * 2 and 5 remain sets default 2 when 2 is listed first.
     */
    private void updateAutoBoot(final ConnectionProfile scanResult, DefaultSelection selection) {
        if (getCount() == 0) {
            setAutoBootId(-1);
            setDefaultProfileId(-1);
            return;
        }
        boolean onlyOneLeft = getCount() == 1;
        if (selection != null) {
            int autoBootId = selection.profileId;
            autoBootId = selection.useNewProfile ? scanResult.getDbId() : autoBootId;
            setAutoBootId(autoBootId);
        }
        if (getCount() == 1) {
            setDefaultProfileId(firstProfileId());
            return;
        }
        if (selection == null) {
            return;
        }
        int id = scanResult.getDbId();
        boolean defaultProfileRemoved = getDefaultProfileId() == id;
        if (!defaultProfileRemoved && onlyOneLeft) {
            setDefaultProfileId(id);
        } else if (defaultProfileRemoved && !onlyOneLeft) {
            setDefaultProfileId(firstProfileId());
        }
    }

    public int firstProfileId() {
        // Throws if there are no profiles; updateAutoBoot calls it only when there is at least
        // one.
        return getProfiles().get(0).getDbId();
    }

    public void reload() {
        // Cleared first, so an exception from the query leaves the cache empty.
        profiles.clear();
        Cursor query = queryAll();
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks any of
            // these columns.
            int portIdx = query.getColumnIndexOrThrow("port");
            int ipIdx = query.getColumnIndexOrThrow("ip");
            int nameIdx = query.getColumnIndexOrThrow("name");
            int authNameIdx = query.getColumnIndexOrThrow("auth_name");
            int authPassIndex = query.getColumnIndexOrThrow("auth_pass");
            int idIdx = query.getColumnIndexOrThrow("_id");

            while (query.moveToNext()) {
                final ConnectionProfile adapterItem = new ConnectionProfile(
                        query.getString(ipIdx),
                        query.getInt(portIdx),
                        query.getString(nameIdx),
                        query.getString(authNameIdx),
                        query.getString(authPassIndex));
                adapterItem.setDbId(query.getInt(idIdx));
                profiles.add(adapterItem);
            }
        } finally {
            closeCursor(query);
        }
    }

    private Cursor queryAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.rawQuery("select _id, name, ip, port, auth_name, auth_pass from prefTable", null);
    }

    private long insertRow(ContentValues values) {
        long rowId = dbHelper.getReadableDatabase().insert("prefTable", null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be added.
        checkState(rowId != -1, "Error while adding profile.");
        reload();
        return rowId;
    }

    private int deleteRow(int rowId) {
        int affectedRows = dbHelper.getReadableDatabase()
                .delete("prefTable", Utils.formatPair("_id", rowId), null);

        // This throws before removeProfile reloads, so the cache keeps its old rows.
        checkState(affectedRows == 1, "Failed to delete profile.");
        return affectedRows;
    }

    private void closeCursor(Cursor query) {
        if (query != null) query.close();
    }

}
