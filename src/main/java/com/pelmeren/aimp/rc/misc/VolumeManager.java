/*
 * Turns hardware volume key presses into a new player volume from the cached AimpState, clamped to
 * 0..100 in steps read from Preferences, and sends it through the Controller only when it differs.
 */
package com.pelmeren.aimp.rc.misc;

import android.view.KeyEvent;

import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnResultListener;
import com.pelmeren.aimp.rc.settings.storage.Preferences;

public class VolumeManager {
    private static final int MIN_VOLUME = 0;
    private static final int MAX_VOLUME = 100;
    private AimpState mAimpState;
    private Controller mControl;

    public VolumeManager(AimpState aimpState, Controller control) {
        mAimpState = aimpState;
        mControl = control;
    }

    public boolean isVolumeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    /**
     * Keys other than volume up and down return without sending anything or calling the listener,
     * so callers should filter with isVolumeKey first.
     */
    public void changeVolume(int keyCode, OnResultListener<Integer> listener) {
        int volumeToSet;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                volumeToSet = onVolumeUp();
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeToSet = onVolumeDown();
                break;
            default:
                // shouldn't be here in the first place
                return;
        }
        // Nothing is sent at a limit: at volume 100, volume up computes 100 again, so no request
        // is made and the listener is not called.
        if (mAimpState.getVolume() != volumeToSet) {
            // status 1 is the volume
            mControl.setStatus(1, volumeToSet, listener);
        }
    }

    private int getVolumeStep() {
        return Preferences.get().getVolumeStep();
    }

    private int onVolumeDown() {
        int currentVolume = mAimpState.getVolume();
        int newVolume;
        // Clamps at the floor: volume 3 with step 5 gives -2, which is not above 0, so the result
        // is 0.
        if (currentVolume - getVolumeStep() > MIN_VOLUME) {
            newVolume = currentVolume - getVolumeStep();
        } else {
            newVolume = MIN_VOLUME;
        }
        return newVolume;
    }

    private int onVolumeUp() {
        int newVolume;
        int currentVolume = mAimpState.getVolume();
        // Clamps at the ceiling: volume 90 with step 5 gives 95; volume 98 gives 103, which
        // becomes 100.
        if (currentVolume + getVolumeStep() < MAX_VOLUME) {
            newVolume = currentVolume + getVolumeStep();
        } else {
            newVolume = MAX_VOLUME;
        }
        return newVolume;
    }
}
