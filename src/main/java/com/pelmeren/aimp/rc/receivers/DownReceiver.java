/*
 * Stops the update service whenever this receiver gets a broadcast, whatever the intent's action.
 */
package com.pelmeren.aimp.rc.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelmeren.aimp.rc.UpdateService;

/**
 * Stops {@link UpdateService} when a broadcast is received
 */
public class DownReceiver extends BroadcastReceiver {

    private static final String TAG = DownReceiver.class.getSimpleName();

    public DownReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // stopService returns false and does nothing if the service is not running.
        context.stopService(new Intent(context, UpdateService.class));
    }
}
