package com.pelmeren.aimp.rc.audio.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.model.PlayerFlags;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Phone state receiver, enabled by SettingsFragment for every call action but NONE. When a call
 * starts it pauses the player if it plays, or lowers the volume to the chosen level; when the
 * phone is idle again it restores what it changed. The player is reached through the connected
 * session, or, when the app is not connected, through the call profile.
 */
public class CallsReceiver extends BroadcastReceiver {
    // Each broadcast gets a new receiver object, so the call's state is kept here. One thread
    // sends the requests in the order the phone states arrive.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static boolean inCall;
    private static boolean pausedByCall;
    private static int volumeBeforeCall = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean callStarted = !TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
        // Ringing and then off hook are the same call: only the first of them acts.
        if (callStarted == inCall) {
            return;
        }
        inCall = callStarted;
        final AimpRemoteController client = findClient((AimpRc) context.getApplicationContext());
        if (client == null) {
            return;
        }
        final PendingResult result = goAsync();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callStarted) {
                        onCallStarted(client);
                    } else {
                        onCallEnded(client);
                    }
                } catch (RuntimeException e) {
                    // The player is unreachable, so nothing was changed.
                } finally {
                    result.finish();
                }
            }
        });
    }

    private static AimpRemoteController findClient(AimpRc app) {
        if (app.isReady()) {
            return AppContext.getDataClient();
        }
        ConnectionProfile profile = ProfileManager.getInstance().getDefaultProfile();
        return profile != null ? AimpRemoteController.create(profile) : null;
    }

    private static void onCallStarted(AimpRemoteController client) {
        AppSettings settings = AppSettings.getInstance();
        PlayerFlags flags = client.getPlayerControlPanelState((LifecycleTask<PlayerFlags>) null);
        if (!flags.isPlaying()) {
            return;
        }
        switch (settings.getCallAction()) {
            case PLAY_PAUSE:
                client.pause(null);
                pausedByCall = true;
                break;
            case LOWER_VOLUME:
                if (flags.getVolume() > settings.getCallsLowerTo()) {
                    volumeBeforeCall = flags.getVolume();
                    // status 1 is the volume
                    client.getStatusOnExecutor(1, settings.getCallsLowerTo(), null);
                }
                break;
            default:
                break;
        }
    }

    private static void onCallEnded(AimpRemoteController client) {
        // Pause toggles, so it resumes only while the player is still not playing.
        if (pausedByCall && !client.getPlayerControlPanelState((LifecycleTask<PlayerFlags>) null).isPlaying()) {
            client.pause(null);
        }
        if (volumeBeforeCall != -1) {
            client.getStatusOnExecutor(1, volumeBeforeCall, null);
        }
        pausedByCall = false;
        volumeBeforeCall = -1;
    }
}
