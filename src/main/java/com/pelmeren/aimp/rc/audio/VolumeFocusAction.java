/*
 * Handles focus by lowering the remote volume to the configured level on a loss and restoring the
 * saved level on a gain. Example with the setting at 20: at volume 80 a loss stores 80 in
 * previousVolume and sets 20. A later gain, with the volume still at 20 and the action active,
 * sets 80 again.
 */
package com.pelmeren.aimp.rc.audio;

import android.content.Context;
import android.content.Intent;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.callbacks.ControllerHost;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;

import java.util.concurrent.ExecutorService;

public class VolumeFocusAction extends FocusAction implements PlayerEventReceiver.OthersListener {

    private int lastVolume;
    private int previousVolume;

    public VolumeFocusAction(Context context, ControllerHost player, ExecutorService executor) {
        super(context, player, executor);
    }

    @Override
    public void onOthersChanged(Intent intent) {
        // If the volume now differs from both the saved and the configured level while active, the
        // action is dropped so a gain will not restore it, e.g. at 35 with 80 saved and 20
        // configured.
        if (previousVolume != getCurrentVolume() && isActive()) {
            if (getCurrentVolume() != getConfiguredVolume()) {
                setActive(false);
                updateState();
            }
        }
    }

    @Override
    protected String getNotificationTitle() {
        return context.getString(R.string.focus_volume_notif_title);
    }

    @Override
    protected int getNotificationIcon() {
        return R.drawable.ic_stat_small_focus_mute;
    }

    @Override
    protected void handleDisconnected(int focusChange) {
        recordVolume(controller.getStatus(1, null));
    }

    @Override
    protected boolean shouldPauseOnLoss(int focusChange) {
        // Only lowers when the volume is above the setting: at 15 with the setting at 20, nothing
        // happens.
        return isFocusLoss(focusChange) && getCurrentVolume() > getConfiguredVolume();
    }

    @Override
    protected boolean shouldResumeOnGain(int focusChange) {
        // Restores only while the volume still equals the setting.
        return isFocusGain(focusChange)
                && getCurrentVolume() == getConfiguredVolume()
                && isActive();
    }

    @Override
    protected void resumePlayback(int focusChange) {
        applyVolume(previousVolume);
    }

    @Override
    protected void pausePlayback(int focusChange) {
        previousVolume = getCurrentVolume();
        applyVolume(getConfiguredVolume());
    }

    private void applyVolume(int newLevel) {
        // Stores the level returned by the controller as the local value with a fresh timestamp.
        recordVolume(controller.getStatusOnExecutor(1, newLevel, null));
    }

    private void recordVolume(int volume) {
        lastChangeTime = System.currentTimeMillis();
        lastVolume = volume;
    }

    // the synced volume wins when it is newer than the last locally recorded value
    private int getCurrentVolume() {
        return state.getLastUpdate() > lastChangeTime ? state.getVolumeLevel() : lastVolume;
    }

    private int getConfiguredVolume() {
        return AppSettings.getInstance().getFocusVolumeLowerTo();
    }
}
