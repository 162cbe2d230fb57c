/*
 * Sets up Crashlytics through Fabric with the kit enabled and the application context. log and
 * recordException forward messages and caught exceptions to the Crashlytics static API that init
 * registers.
 */
package com.pelmeren.aimp.rc.misc;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

public class CrashReporter {

    public static void init(Context context) {
        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();

        io.fabric.sdk.android.Fabric.with(new io.fabric.sdk.android.Fabric.Builder(context.getApplicationContext()).kits(crashlyticsCore).build());
    }

    public static void log(String message) {
        Crashlytics.log(message);
    }

    public static void recordException(Throwable t) {
        Crashlytics.logException(t);
    }
}
