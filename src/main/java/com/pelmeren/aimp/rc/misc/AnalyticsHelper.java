/*
 * Holds one eagerly created instance that wraps Firebase Analytics. init fills in its application
 * context and analytics client, and the static logEvent and setUserProperty forward to that
 * client, so init must run before either of them.
 */
package com.pelmeren.aimp.rc.misc;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsHelper {
    private static final AnalyticsHelper instance = new AnalyticsHelper();

    private Context appContext;
    private FirebaseAnalytics analytics;

    private AnalyticsHelper() {
    }

    public static AnalyticsHelper getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Once a context is stored, later calls are ignored, so the first caller's application
        // context is the one kept.
        if (instance.appContext == null) {
            instance.appContext = context.getApplicationContext();
            instance.analytics = FirebaseAnalytics.getInstance(instance.appContext);
        }
    }

    public static void logEvent(String name) {
        instance.analytics.logEvent(name, null);
    }

    public static void setUserProperty(String key, String value) {
        instance.analytics.setUserProperty(key, value);
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }
}
