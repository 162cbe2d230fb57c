/*
 * Hands each local broadcast with the DOWN action to the DownListener given at construction. Utils
 * sends this action.
 */
package com.pelmeren.aimp.rc.util;

import android.content.Context;
import android.content.Intent;

import com.pelmeren.aimp.rc.receivers.LocalReceiver;

/**
 * Local receiver for the "com.pelmeren.aimp.rc.DOWN" action. The action must match
 * Utils.sendDownBroadcast and Utils.sendDownBroadcastSync.
 */
public final class DownReceiver extends LocalReceiver {

    /**
     * The listener must not be null, since onReceive calls it without a check.
     */
    public DownReceiver(DownListener downListener) {
        super("com.pelmeren.aimp.rc.DOWN");
        listener = downListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onDown(intent);
    }

    private DownListener listener;

    public interface DownListener {
        void onDown(Intent intent);
    }
}
