/*
 * Base for the reactions to audio focus changes on the remote player. scheduleFocusChange runs
 * processFocusChange on the given executor through an AsyncTask, and subclasses decide whether a
 * loss should reduce playback and whether a gain should restore it. When a step was taken, the
 * task's main-thread callback calls updateState. That call shows or cancels ongoing notification
 * 37 and registers the player-event and restore receivers on the first activation only. Tapping
 * the notification broadcasts FOCUS_RESTORE, which cancels the notification and schedules a gain.
 */
package com.pelmeren.aimp.rc.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.LoadingException;
import com.pelmeren.aimp.rc.api.NetworkException;
import com.pelmeren.aimp.rc.callbacks.ControllerHost;
import com.pelmeren.aimp.rc.receivers.ConnectionStateReceiver;
import com.pelmeren.aimp.rc.receivers.DynamicReceiver;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;
import com.pelmeren.aimp.rc.model.PlaybackState2;

import java.util.concurrent.ExecutorService;

public abstract class FocusAction implements PlayerEventReceiver.EventListener {

    protected Context context;
    protected AimpRemoteController controller;
    protected PlaybackState2 state;
    private ExecutorService executor;
    private ControllerHost player;

    /**
     * Set by subclasses whenever they record a value locally, so their getters can tell whether
     * the synced state is newer.
     */
    protected long lastChangeTime;
    /**
     * Written by processFocusChange and copied by the running task right after, so updateState
     * runs only when a step happened.
     */
    private boolean actionTaken;
    private boolean active;
    /**
     * Tracks whether the receivers are registered, guarding against registering or unregistering
     * them twice.
     */
    private boolean notificationShown;

    private final PlayerEventReceiver focusManager;
    private NotificationManager notificationManager;

    /**
     * Registered only while an action is in effect; its broadcast comes from the notification's
     * content intent.
     */
    private DynamicReceiver restoreReceiver = new DynamicReceiver("com.pelmeren.aimp.rc.events.FOCUS_RESTORE") {
        @Override
        public void onReceive(Context c, Intent intent) {
            onRestoreRequested(intent);
        }
    };

    protected void onRestoreRequested(Intent intent) {
        cancelNotification();
        scheduleFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    }

    protected void cancelNotification() {
        // Uses the same id 37 as showNotification, so it removes exactly that notification.
        notificationManager.cancel(37);
    }

    protected FocusAction(Context context, ControllerHost player, ExecutorService executor) {
        this.context = context;
        this.player = player;
        this.executor = executor;
        this.controller = AppContext.getDataClient();
        this.state = AppContext.getPlaylistStore();
        // The listener receives player events only after updateState registers it.
        focusManager = new PlayerEventReceiver(this);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected void showNotification() {
        Intent restoreIntent = new Intent("com.pelmeren.aimp.rc.events.FOCUS_RESTORE");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across repeated calls.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, restoreIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification =
                new NotificationCompat.Builder(context, "default_channel")
                        .setOngoing(true)
                        .setContentTitle(getNotificationTitle())
                        .setContentText(getNotificationText())
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(getNotificationIcon())
                        .setColor(context.getResources().getColor(R.color.notif_small_icon_color))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_small_app))
                        .build();

        // Calling notify again with id 37 replaces the existing notification rather than adding
        // another.
        notificationManager.notify(37, notification);
    }

    protected abstract String getNotificationTitle();

    protected String getNotificationText() {
        return context.getString(R.string.focus_notif_content);
    }

    protected abstract int getNotificationIcon();

    public boolean isActive() {
        return active;
    }

    protected void setActive(boolean active) {
        this.active = active;
    }

    protected void processFocusChange(int focusChange) {
        try {
            actionTaken = false;
            // when not connected, read and record the current state first
            if (player.getReceiverCallback() != ConnectionStateReceiver.ConnectionState.CONNECTED) {
                handleDisconnected(focusChange);
            }
            // Loss is checked first; a subclass that reduces playback marks the action active, and
            // one that restores it clears the flag.
            if (shouldPauseOnLoss(focusChange)) {
                pausePlayback(focusChange);
                setActive(true);
                actionTaken = true;
            } else if (shouldResumeOnGain(focusChange)) {
                resumePlayback(focusChange);
                setActive(false);
                actionTaken = true;
            }
        } catch (LoadingException | NetworkException e) {
            // On a load or network failure during a gain while active, the action is cleared
            // anyway so the notification and receivers go away; failures on a loss leave
            // everything as it was.
            boolean brokenFocus = isActive() && isFocusGain(focusChange);
            if (brokenFocus) {
                setActive(false);
                actionTaken = true;
            }
        }
    }

    protected void updateState() {
        if (isActive()) {
            // The notification is posted again on each active update, but the receivers register
            // only on the first.
            showNotification();
            if (!notificationShown) {
                focusManager.register(context);
                restoreReceiver.register(context);
                notificationShown = true;
            }
        } else {
            cancelNotification();
            if (notificationShown) {
                focusManager.unregister(context);
                restoreReceiver.unregister(context);
                notificationShown = false;
            }
        }
    }

    protected abstract void handleDisconnected(int focusChange);

    public void scheduleFocusChange(int focusChange) {
        // Each call builds a new task because an AsyncTask instance can run only once.
        new FocusChangeTask().executeOnExecutor(executor, focusChange);
    }

    protected boolean isFocusLoss(int focusChange) {
        // Android's focus loss constants are negative and its gain constants positive, e.g.
        // AUDIOFOCUS_LOSS_TRANSIENT is -2 and AUDIOFOCUS_GAIN is 1.
        return focusChange < 0;
    }

    protected boolean isFocusGain(int focusChange) {
        return focusChange > 0;
    }

    protected abstract boolean shouldPauseOnLoss(int focusChange);

    protected abstract boolean shouldResumeOnGain(int focusChange);

    protected abstract void resumePlayback(int focusChange);

    protected abstract void pausePlayback(int focusChange);

    private class FocusChangeTask extends AsyncTask<Integer, Void, Void> {
        private boolean acted;

        protected Void runFocusChange(Integer... focusChange) {
            int focus = focusChange[0];
            processFocusChange(focus);
            // Copies the shared flag on the worker thread so the main-thread step reads this
            // task's outcome.
            acted = actionTaken;
            return null;
        }

        protected void finishFocusChange(Void arg) {
            super.onPostExecute(arg);
            // Runs on the main thread, so notification and receiver changes happen there.
            if (acted) {
                updateState();
            }
        }

        @Override
        protected Void doInBackground(Integer... focusChanges) {
            return runFocusChange(focusChanges);
        }

        @Override
        protected void onPostExecute(Void res) {
            finishFocusChange(res);
        }
    }
}
