package com.pelmeren.aimp.rc.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelmeren.aimp.rc.common.Utils;

/**
 * Re-sends every received intent with the
 * "com.pelmeren.aimp.rc.remote_action" action.
 */

public class RemoteControlReceiver extends BroadcastReceiver {

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The copy keeps the original extras, data and flags; only the action is replaced.
		Utils.sendBroadcast(
				new Intent(intent).setAction("com.pelmeren.aimp.rc.remote_action"),
				context);
	}
}
