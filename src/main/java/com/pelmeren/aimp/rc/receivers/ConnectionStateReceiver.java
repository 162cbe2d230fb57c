/*
 * Relays a local connection-state broadcast to a ConnectionStateListener, after checking that the
 * intent carries a usable state.
 */
package com.pelmeren.aimp.rc.receivers;

import android.content.Context;
import android.content.Intent;

/**
 * Notifies on connection
 */
public final class ConnectionStateReceiver extends LocalReceiver {
    private ConnectionStateListener listener;

    public ConnectionStateReceiver(ConnectionStateListener listener) {
        super("com.pelmeren.aimp.rc.events.CONNECTION_STATE_CHANGED");
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast without the connectionState extra is rejected with an exception instead of
        // being reported.
        if (!intent.hasExtra("connectionState"))
            throw new IllegalArgumentException("You need to specify connection state!");

        // UNDEFINED is rejected here, so the listener is only ever handed CONNECTED or
        // DISCONNECTED.
        if (intent.getSerializableExtra("connectionState") == ConnectionState.UNDEFINED)
            throw new RuntimeException("Undefined state reported! Fix this.");

        listener.onConnectionStateChanged((ConnectionState)
                intent.getSerializableExtra("connectionState"));
    }

    public enum ConnectionState {
        CONNECTED, DISCONNECTED, UNDEFINED
    }

    public interface ConnectionStateListener {
        void onConnectionStateChanged(ConnectionState state);
    }

}
