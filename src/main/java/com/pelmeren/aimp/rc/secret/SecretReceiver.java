/*
 * Starts SecretActivity for every broadcast delivered and ignores the intent's contents.
 * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no activity task.
 */
package com.pelmeren.aimp.rc.secret;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SecretReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startActivity(new Intent(context, SecretActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
