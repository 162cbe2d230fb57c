package com.pelmeren.aimp.rc.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * High level class that represents receiver for actions
 */
public abstract class ActionReceiver extends BroadcastReceiver {
    /**
     * Subclasses register with this filter. Each constructor argument becomes one action, and with
     * no arguments it matches nothing.
     */
    protected final IntentFilter filter = new IntentFilter();

    /**
     * Creates a basic receiver that listens to provided actions
     *
     * @param actions supported actions for this receiver
     */
    public ActionReceiver(String... actions) {
        for (String action : actions) {
            filter.addAction(action);
        }
    }

    /**
     * Unregisters this receiver
     *
     * @param context application context
     */
    public abstract void unregister(Context context);
}
