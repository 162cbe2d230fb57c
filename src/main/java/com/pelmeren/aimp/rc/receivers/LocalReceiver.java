package com.pelmeren.aimp.rc.receivers;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

/**
 * High level class that represents local receiver intended to be registered
 * at runtime.
 */
public abstract class LocalReceiver extends ActionReceiver {

    /**
     * Creates a receiver that listens to local broadcasts
     *
     * @param actions supported actions for this receiver
     */
    public LocalReceiver(String... actions) {
        super(actions);
    }

    /**
     * Registers this receiver
     *
     * @param context application context
     */
    public void register(Context context) {
        // Only broadcasts sent through LocalBroadcastManager inside this app are delivered here,
        // never system broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
