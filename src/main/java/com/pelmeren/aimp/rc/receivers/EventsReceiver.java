package com.pelmeren.aimp.rc.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnResultListener;

/**
 * Listens to application event intents:<br/>
 * pause,<br/>
 * next,<br/>
 * previous
 */
public class EventsReceiver extends BroadcastReceiver {

    private static final String TAG = EventsReceiver.class.getSimpleName();
    private AimpRc mAimpRc;
    private Controller mControl;

    public EventsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Requires the application object to be AimpRc, or the cast throws. Both fields are
        // refreshed on every broadcast.
        mAimpRc = (AimpRc) context.getApplicationContext();
        mControl = mAimpRc.getController();

        // Each action is checked separately, and any other action is ignored.
        if (intent.getAction().equals("com.pelmeren.aimp.rc.events.PAUSE")) {
            Pause();
        }
        if (intent.getAction().equals("com.pelmeren.aimp.rc.events.NEXT")) {
            Next();
        }
        if (intent.getAction().equals("com.pelmeren.aimp.rc.events.PREV")) {
            Prev();
        }
    }

    /* ------------------  Private API -----------------*/

    /**
     * Invokes communicator to send  track pause request
     */
    private void Pause() {
        // The result listener is built with the application context, not a short-lived component.
        mControl.pause(new OnResultListener<>(mAimpRc, null));
    }

    /**
     * Invokes communicator to send next track request
     */
    private void Next() {
        Utils.switchSong(true, mAimpRc);
    }

    /**
     * Invokes communicator to send previous track request
     */
    private void Prev() {
        Utils.switchSong(false, mAimpRc);
    }

}
