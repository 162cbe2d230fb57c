/*
 * Gives callers the current connection state and whether the screen is locked.
 */
package com.pelmeren.aimp.rc.interfaces;

import com.pelmeren.aimp.rc.receivers.ConnectionReceiver;

public interface EventsInformer {
    ConnectionReceiver.ConnectionState getConnectionState();

    boolean isScreenLocked();
}
