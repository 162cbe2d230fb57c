/*
 * Broadcast receiver bound to one activity. registerForShutdown creates it for an app-specific
 * close action and registers it through Utils. A matching broadcast finishes that activity, and
 * unregister removes the receiver through the same activity.
 */
package com.pelmeren.aimp.rc.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ShutdownReceiver extends BroadcastReceiver {

	private static final String CLOSE_BROADCAST_ACTION = "com.pelmeren.aimp.rc.DOWN";

	private Activity mActivity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action means the receiver was registered wrongly, so it fails hard.
		if (!intent.getAction().equals(CLOSE_BROADCAST_ACTION)) {
			throw new AssertionError("Wrong intent passed into ShutdownReceiver");
		}
		mActivity.finish();
	}

	public void unregister() {
		Utils.unregisterReceiver(this, mActivity);
	}

	public static ShutdownReceiver registerForShutdown(Activity activity) {
		ShutdownReceiver receiver = new ShutdownReceiver();
		receiver.mActivity = activity;
		Utils.registerReceiver(receiver, activity, new IntentFilter(CLOSE_BROADCAST_ACTION));
		return receiver;
	}

}
