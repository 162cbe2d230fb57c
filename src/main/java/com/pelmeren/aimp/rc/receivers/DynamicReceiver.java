package com.pelmeren.aimp.rc.receivers;

import android.content.Context;
import android.os.Build;

/**
 * High level class that represents receiver intended to be registered
 * at runtime.
 */
public abstract class DynamicReceiver extends ActionReceiver {

    /**
     * Creates a basic receiver that listens to provided actions
     *
     * @param actions supported actions for this receiver
     */
    public DynamicReceiver(String... actions) {
        super(actions);
    }

    /**
     * Registers this receiver
     *
     * @param context application context
     */
    public void register(Context context) {
        // Registers with the context itself, so system-wide broadcasts matching the filter arrive.
        // Pair each call with unregister on the same context.
        // API 33+ takes an export flag; not exported still gets this app's and system broadcasts.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }
}
