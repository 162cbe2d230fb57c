/*
 * Contract for a host reporting whether it is running or paused and exposing a
 * ConnectionStateReceiver.ConnectionState.
 */
package com.pelmeren.aimp.rc.callbacks;

import com.pelmeren.aimp.rc.receivers.ConnectionStateReceiver;

public interface ControllerHost {

    boolean isRunning();

    boolean isPaused();

    ConnectionStateReceiver.ConnectionState getReceiverCallback();

}
