package com.pelmeren.aimp.rc.receivers;

import android.content.Context;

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
        context.registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }
}
