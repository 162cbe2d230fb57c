/*
 * Application object that sets itself up as the default uncaught-exception handler, starts crash
 * reporting, analytics, the app context and the favorites database, logs the current settings, and
 * creates a silent notification channel. It also holds app-wide state that screens share: the
 * billing manager, the update service, run flags and a map of extras. init() must run before
 * isUnlocked, putExtra or getExtra, because it creates the extras map and the billing manager.
 * reset() releases the data client, profile manager and billing manager and clears both flags; a
 * later init() creates a fresh manager when the old one reports itself disposed.
 */
package com.pelmeren.aimp.rc;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.billing.BillingManager;
import com.pelmeren.aimp.rc.favorites.FavoritesDatabase;
import com.pelmeren.aimp.rc.misc.AnalyticsHelper;
import com.pelmeren.aimp.rc.misc.CrashReporter;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.util.ViewFinder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

public class AimpRc
        extends Application
        implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "AimpRc";

    private boolean active;
    private boolean running;
    private BillingManager versionManager;
    private UpdateService updateService;
    private Map<String, Object> extras;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private AimpState aimpState;
    private Controller controller;
    private boolean aimpClosed;

    /**
     * Any difference counts as a change, including a downgrade: a stored 41 with an installed 42
     * gives true, and so does a stored 43.
     */
    public static boolean isVersionChanged(Context context) {
        int appVersion = fetchVersionCode(context);
        int version = AppSettings.getInstance().getChangelogCodeVersion();
        return version != appVersion;
    }

    public static int fetchVersionCode(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail, so the checked exception
            // becomes an AssertionError instead of a value.
            throw new AssertionError();
        }
    }

    @Override
    public void onCreate() {
        // The previous handler is saved before this object replaces it, so uncaughtException can
        // hand the crash on; installing it first also covers failures in the setup below.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        initServices();
        createNotificationChannel();

        super.onCreate();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = ViewFinder.getSystemServiceOf(this, NOTIFICATION_SERVICE);
            // Low importance with lights, vibration and sound turned off keeps notifications on
            // this channel silent.
            NotificationChannel channel = new NotificationChannel("default_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
    }

    private void initServices() {
        // AnalyticsHelper.init comes before the logEvent calls below that use it.
        CrashReporter.init(this);
        AnalyticsHelper.init(this);
        AppContext.init(this);
        FavoritesDatabase.init(this);

        AnalyticsHelper.logEvent("app_open");

        logSettings();
    }

    private void logSettings() {
        // Each flag is turned into a string by Utils.boolToString and all four are sent together
        // as one "Settings" event.
        Bundle bundle = new Bundle();
        bundle.putString("Rating_Enabled", Utils.boolToString(AppSettings.getInstance().isRatingEnabled()));
        bundle.putString("Font_Decreased", Utils.boolToString(AppSettings.getInstance().isPlaylistsDecreaseFont()));
        bundle.putString("Single_Line_Labels", Utils.boolToString(AppSettings.getInstance().isPlaylistsSingleLine()));
        bundle.putString("Profile_Autoboot", Utils.boolToString(ProfileManager.getInstance().hasAutoBoot()));

        AnalyticsHelper.getInstance().getAnalytics().logEvent("Settings", bundle);
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void init() {
        // Each call replaces the map, so extras stored before an earlier init are dropped.
        extras = new HashMap<>();

        initVersionManager();
        setActive(true);
    }

    private void initVersionManager() {
        // A manager is built only when none exists or its license state reports that it is
        // disposed.
        if (versionManager == null || versionManager.getLicenseState().isDisposed()) {
            try {
                // When the debug class cannot be loaded or built, the reflective call throws and
                // the catch block uses the regular BillingManager.
                versionManager = createDebugVersionManager();
                Assert.assertTrue(false);
            } catch (Exception e) {
                // The debug manager class is absent, so the regular one is used
                versionManager = new BillingManager(this);
            }

            // register2 and then initialize are called on the newly built manager.
            versionManager.register2();
            versionManager.initialize();
        }
    }

    /**
     * Loads the debug manager by name; it needs a public constructor that takes a Context, and
     * every reflective failure is passed on to the caller.
     */
    private BillingManager createDebugVersionManager() throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        @SuppressWarnings("unchecked")
        Class<BillingManager> clazz = (Class<BillingManager>) Class.forName("com.pelmeren.aimp.rc.billing.VersionManagerDebug");
        Constructor<BillingManager> constr = clazz.getConstructor(Context.class);
        return (BillingManager) constr.newInstance(this);
    }

    public void reset() {
        if (AppContext.getDataClient() != null) {
            AppContext.getDataClient().release();
        }
        ProfileManager.getInstance()
                .close();

        // The manager is disposed but its reference is kept, so isUnlocked and getVersionManager
        // still return a value after reset.
        if (versionManager != null) versionManager.dispose();
        running = false;
        setActive(false);
    }

    public boolean isUnlocked() {
        // Every license state other than LOCKED counts as unlocked; calling this before init
        // throws a NullPointerException because versionManager is still null.
        return versionManager.getLicenseState() != BillingManager.LicenseState.LOCKED;
    }

    public BillingManager getVersionManager() {
        return versionManager;
    }

    public AimpState getAimpState() {
        return aimpState;
    }

    public Controller getController() {
        return controller;
    }

    public void setAimpClosed(boolean aimpClosed) {
        this.aimpClosed = aimpClosed;
    }

    public UpdateService getUpdateService() {
        return updateService;
    }

    public void setUpdateService(UpdateService updateService) {
        this.updateService = updateService;
    }

    public boolean isReady() {
        // All four must hold: the running flag, plus a playlist store, an update service and a
        // data client.
        return running &&
                AppContext.getPlaylistStore() != null &&
                updateService != null &&
                AppContext.getDataClient() != null;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean hasVersionChanged() {
        return isVersionChanged(this);
    }

    public int getCurrentVersionCode() {
        return fetchVersionCode(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The update service is stopped and the running flag cleared before the saved handler
        // receives the crash.
        stopService(new Intent(this, UpdateService.class));
        setRunning(false);
        defaultExceptionHandler.uncaughtException(t, e);
    }

    public Object putExtra(String key, Object value) {
        // Returns the value that the key held before, or null if it held none.
        return extras.put(key, value);
    }

    public Object getExtra(Object key) {
        return extras.get(key);
    }
}
