/*
 * Handles focus by calling controller.pause on both a loss and a gain. A loss marks the action
 * active and a gain clears it. Which case applies comes from isPausedState, which mixes the synced
 * player state with a value read directly when disconnected.
 */
package com.pelmeren.aimp.rc.audio;

import android.content.Context;
import android.content.Intent;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.callbacks.ControllerHost;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;

import java.util.concurrent.ExecutorService;

public class PlaybackFocusAction extends FocusAction implements PlayerEventReceiver.SongPausedListener {

    private boolean pausedByFocus;

    public PlaybackFocusAction(Context context, ControllerHost player, ExecutorService executor) {
        super(context, player, executor);
    }

    @Override
    public void onSongPaused(Intent intent) {
        // When a pause event arrives while the action is active and isPausedState is true, the
        // action is cleared and the notification removed.
        if (isActive() && isPausedState()) {
            setActive(false);
            updateState();
        }
    }

    @Override
    protected String getNotificationTitle() {
        return context.getString(R.string.focus_playback_notif_title);
    }

    @Override
    protected int getNotificationIcon() {
        return R.drawable.ic_stat_button_pause;
    }

    @Override
    protected void handleDisconnected(int focusChange) {
        // Reads the control panel state synchronously and records its playing flag with a fresh
        // timestamp, so isPausedState prefers it over older synced data.
        markPaused(controller.getPlayerControlPanelState((LifecycleTask) null).isPlaying());
    }

    @Override
    protected boolean shouldPauseOnLoss(int focusChange) {
        return isFocusLoss(focusChange) && isPausedState();
    }

    @Override
    protected boolean shouldResumeOnGain(int focusChange) {
        // Requires isActive, so a gain only undoes a change this action made.
        return isFocusGain(focusChange) && !isPausedState() && isActive();
    }

    @Override
    protected void resumePlayback(int focusChange) {
        controller.pause(null);
    }

    @Override
    protected void pausePlayback(int focusChange) {
        controller.pause(null);
    }

    private void markPaused(boolean paused) {
        lastChangeTime = System.currentTimeMillis();
        pausedByFocus = paused;
    }

    // the synced state wins when it is newer than the last locally recorded value
    private boolean isPausedState() {
        return state.getLastUpdate() > lastChangeTime ? state.isPlaying() : pausedByFocus;
    }
}
