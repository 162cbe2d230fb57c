/*
 * Keeps one lazily created, process-wide holder for the application context, the main activity,
 * the shared playback store and the remote controller, and exposes them only through static
 * methods. init must run before getContext or getActivity return anything but null, and
 * setConnectionProfile creates the controller on its first call. Later calls to
 * setConnectionProfile only repoint the existing controller.
 */
package com.pelmeren.aimp.rc;

import android.content.Context;

import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

public class AppContext {

    private static AppContext instance;

    private Context context;
    private AimpRc activity;
    private PlaybackState2 playlistStore;
    private AimpRemoteController dataClient;
    private ConnectionProfile connectionProfile;

    private AppContext() {}

    /**
     * Creates the holder on first use, so every static accessor below works on the same instance.
     */
    private static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static AimpRc getActivity() {
        return getInstance().activity;
    }

    public static PlaybackState2 getPlaylistStore() {
        return getInstance().playlistStore;
    }

    public static void setPlaylistStore(PlaybackState2 playlistStore) {
        getInstance().playlistStore = playlistStore;
    }

    public static AimpRemoteController getDataClient() {
        return getInstance().dataClient;
    }

    /**
     * The first call builds the controller from this profile. Later calls keep the same controller
     * and call setConnection only when its current connection is not equal to the new profile, so
     * passing the same profile again leaves the controller untouched.
     */
    public static void setConnectionProfile(ConnectionProfile connectionProfile) {
        getInstance().connectionProfile = connectionProfile;
        if (getInstance().dataClient == null) {
            getInstance().dataClient = AimpRemoteController.create(connectionProfile);
        } else if (!getDataClient().getConnection().equals(connectionProfile)) {
            getDataClient().setConnection(connectionProfile);
        }
    }

    /**
     * The application context, not the activity, is what gets stored as the context and handed to
     * ProfileManager and AppSettings, so those can hold it past the activity's lifetime.
     */
    public static void init(AimpRc activity) {
        Context context = activity.getApplicationContext();
        getInstance().context = context;
        getInstance().activity = activity;
        ProfileManager.init(context);
        AppSettings.getInstance().init(context);
    }
}
