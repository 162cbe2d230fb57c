/*
 * Base for lock-screen controllers switched by the show-lock-controls preference, sharing the
 * player commands they send. onPlaybackChanged does nothing until the subclass reports isEnabled;
 * otherwise it refreshes when playing and then lets the subclass publish its metadata.
 */
package com.pelmeren.aimp.rc.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.UpdateService;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.callbacks.ControllerHost;
import com.pelmeren.aimp.rc.model.range.Interval;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class LockScreenController extends PreferenceBoundMonitor {
    public LockScreenController(Context context, ControllerHost host) {
        super(context, host);
    }

    @Override public boolean isAvailable() {
        return AppSettings.getInstance().isShowLockControls();
    }

    @Override protected String getPreferenceKey() {
        return context.getString(R.string.key_show_lock_controls);
    }

    protected abstract void activateIfEnabled();

    public void onPlaybackChanged(boolean playing) {
        if (!isEnabled()) {
            return;
        }
        if (playing) {
            refresh();
        }
        activateIfEnabled();
    }

    protected void deactivateIfNeeded() {
        // Sends a pause request with a bare LifecycleTask.
        client.pause(new LifecycleTask<Boolean>(context, null));
    }

    protected void skipToNext() {
        // skipToNext sends playPrevious and skipToPrevious sends playNext; the legacy session
        // callback calls them crosswise to match the buttons.
        UpdateService.acquire();
        client.playPrevious(new LifecycleTask<Interval>(context, null));
    }

    protected void skipToPrevious() {
        UpdateService.acquire();
        client.playNext(new LifecycleTask<Interval>(context, null));
    }
}
