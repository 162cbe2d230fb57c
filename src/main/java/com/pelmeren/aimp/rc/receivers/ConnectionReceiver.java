/*
 * Relays connection-state broadcasts to one listener that is fixed at construction. register
 * subscribes this receiver through Utils to the CONNECTION_STATE_CHANGED action. onReceive reads
 * the ConnectionState stored as a serializable extra and passes it on. unregister removes the
 * receiver again.
 */
package com.pelmeren.aimp.rc.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelmeren.aimp.rc.common.Utils;

public final class ConnectionReceiver extends BroadcastReceiver {
	
	public static enum ConnectionState {
		CONNECTED, DISCONNECTED, UNDEFINED
	}

	private onConnectionListener mConnectionListener;
	
	public interface onConnectionListener {
		public void onConnectionStateChanged(ConnectionState connectionState);
	}
	
	public ConnectionReceiver(onConnectionListener connectionListener) {
		mConnectionListener = connectionListener;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		// A broadcast without the connection_state extra, or one carrying UNDEFINED, throws
		// instead of reaching the listener, so senders must set CONNECTED or DISCONNECTED.
		if (intent.hasExtra("connection_state")) {
			if (intent.getSerializableExtra("connection_state") == ConnectionState.UNDEFINED) {
				throw new RuntimeException("Undefined state reported! Fix this.");
			}
			// The extra is cast to ConnectionState, so a serializable value of another type would
			// throw ClassCastException here.
			mConnectionListener.onConnectionStateChanged(
					(ConnectionState) intent.getSerializableExtra("connection_state"));
		} else {
			throw new IllegalArgumentException("You need to specify connection state!");
		}
	}

	public void register(Context context) {
		Utils.registerReceiver(this, context,
				new IntentFilter("com.pelmeren.aimp.rc.events.CONNECTION_STATE_CHANGED"));
	}

	public void unregister(Context context) {
		Utils.unregisterReceiver(this, context);
	}
}
