package com.pelmeren.aimp.rc.misc;

import android.view.KeyEvent;

import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.util.Utils;

/**
 * Controls volume via hardware key presses
 */
public class VolumeController {
    private PlaybackState2 settings;
    private AimpRemoteController client;

    public VolumeController(PlaybackState2 settings, AimpRemoteController client) {
        this.settings = settings;
        this.client = client;
    }

    /**
     * Modifies the volume on a valid key press, e.g. decreases on {@link KeyEvent#KEYCODE_VOLUME_DOWN}
     * @param keyCode Key that was pressed
     * @param callback To do something when volume update is sent to server
     * @return whether a volume key was pressed and an update was sent
     */
    public boolean handleVolumeKey(int keyCode, LifecycleTask<Integer> callback) {
        // Up maps to +1 step and down to -1; other keys are left for the caller to handle.
        if (isVolumeKey(keyCode)) {
            int steps = (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? 1 : -1;
            return changeVolume(steps, callback);
        } else {
            return false;
        }
    }

    /**
     * Modifies the volume by the provided step.  Negative steps indicate that the volume should decrease.
     * @param steps by which to update volume
     * @param callback To do something when volume update is sent to server
     * @return whether the volume changed and an update was sent
     */
    public boolean changeVolume(int steps, LifecycleTask<Integer> callback) {
        // No request is sent when the clamped volume equals the current one, e.g. pressing up at
        // 100 returns false.
        int update = computeVolume(steps, settings.getVolumeLevel());
        if (settings.getVolumeLevel() != update) {
            client.getStatusAsync(1, update, callback);
            return true;
        }
        return false;

    }

    /**
     * Computes the updated volume using a fixed step rate and taking min/max values into account
     * @param steps step rate
     * @param curVolume current volume
     * @return new volume after applying step rate
     */
    public static int computeVolume(int steps, int curVolume) {
        // The step size comes from settings; e.g. step 5 at volume 98 gives 103, clamped to 100.
        int newVolume = curVolume + (steps * AppSettings.getInstance().getVolumeStep());
        return Utils.clamp(0, newVolume, 100);
    }

    public boolean isVolumeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }
}
