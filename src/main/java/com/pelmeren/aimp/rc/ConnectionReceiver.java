/*
 * Relays connection-state broadcasts to one listener: register subscribes this receiver to the
 * CONNECTION_STATE_CHANGED action, onReceive reads a ConnectionState from the "connection_state"
 * extra and passes it on, and unregister detaches it from the same context.
 */
package com.pelmeren.aimp.rc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class ConnectionReceiver extends BroadcastReceiver {
	
	public static enum ConnectionState { CONNECTED, DISCONNECTED, UNDEFINED }

	private onConnectionListener mConnectionListener;

	public interface onConnectionListener {
		public void onConnectionStateChanged(ConnectionState conState);
	}
	
	public interface ConnectionInformer {
		public ConnectionState getConnectionState();
	}

	public ConnectionReceiver(onConnectionListener conList) {
		this.mConnectionListener = conList;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// A missing extra or an UNDEFINED state throws instead of reaching the listener, so
		// senders must attach CONNECTED or DISCONNECTED.
		if (!intent.hasExtra("connection_state"))
			throw new IllegalArgumentException("You need to specify connection state!");
		if ((ConnectionState) intent.getSerializableExtra("connection_state") == ConnectionState.UNDEFINED)
			throw new RuntimeException("Undefined state reported! Fix this.");

		mConnectionListener.onConnectionStateChanged((ConnectionState) intent.getSerializableExtra("connection_state"));
	}

	public void register(Context context) {
		IntentFilter filter = new IntentFilter("com.pelmeren.aimp.rc.events.CONNECTION_STATE_CHANGED");
		// From API 33 on, the receiver is registered as not exported, so only broadcasts sent by
		// this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(this, filter);
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}
	
}
