/*
 * Routes hardware volume keys to the remote player through a platform MediaSession with remote
 * playback while the global volume buttons preference is on. VolumeScale converts between device
 * levels and the player's 0 to 100 volume; key presses update the shown level at once and send the
 * new volume, and player events sync the level back only when no tracked request is outstanding.
 * The session exists only between onDisabled and onEnabled, and the player event receiver is
 * registered for the same span.
 */
package com.pelmeren.aimp.rc.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.callbacks.ControllerHost;
import com.pelmeren.aimp.rc.misc.VolumeController;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;
import com.pelmeren.aimp.rc.util.Utils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopLockScreenController extends PreferenceBoundMonitor implements PlayerEventReceiver.OthersListener {
    private MediaSession mediaSession;

    private VolumeProviderImpl volumeProvider;
    /**
     * Raised at VolumeRequest creation and completion; while they differ, onOthersChanged ignores
     * incoming volume so an in-flight change is not overwritten.
     */
    private int volumeRequestCounter;
    private int completedVolumeRequests;
    /**
     * Last volume confirmed by a successful VolumeRequest, used to restore the shown level after a
     * failure.
     */
    private int lastVolume;
    private PlayerEventReceiver mediaSessionListener;

    /**
     * The empty callback handles no transport commands.
     */
    private MediaSession.Callback sessionCallback = new MediaSession.Callback() {
    };

    protected LollipopLockScreenController(Context context, ControllerHost host) {
        super(context, host);
        mediaSessionListener = new PlayerEventReceiver(this);
        activateIfEnabled();
    }

    private void activateIfEnabled() {
        // VolumeScale gets the volume step as maxVolume and 100 as steps; with step 5 the device
        // sees levels 0 to 20.
        VolumeScale scale = new VolumeScale(AppSettings.getInstance().getVolumeStep(), 100);
        volumeProvider = new VolumeProviderImpl(scale);
    }

    @Override public boolean isAvailable() {
        return AppSettings.getInstance().isVolumeButtonsGlobal();
    }

    @Override protected void setActive(boolean active) {
        PlaybackState.Builder state = new PlaybackState.Builder();
        if (active) {
            int playbackState = settings.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            state.setState(playbackState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        } else {
            state.setState(PlaybackState.STATE_ERROR, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f);
        }
        mediaSession.setPlaybackState(state.build());
    }

    @Override public boolean isEnabled() {
        return mediaSession != null;
    }

    @Override protected void onEnabled() {
        mediaSession.setActive(false);
        mediaSession.release();
        mediaSession = null;
        mediaSessionListener.unregister(context);
    }

    @Override protected void onDisabled() {
        mediaSession = new MediaSession(context, "Lockscreen MediaSession");
        mediaSession.setCallback(sessionCallback);
        // Remote playback sends volume key presses to volumeProvider instead of a local stream.
        mediaSession.setPlaybackToRemote(volumeProvider);

        refresh();

        mediaSession.setActive(true);
        // The receiver is registered only while the session exists and is unregistered in
        // onEnabled.
        mediaSessionListener.register(context);
    }

    @Override protected String getPreferenceKey() {
        return context.getString(R.string.key_volume_buttons_global);
    }

    @Override public void onOthersChanged(Intent extra) {
        // Equal counters mean every tracked request has completed, so the player's reported level
        // is shown.
        if (completedVolumeRequests == volumeRequestCounter) {
            int volume = settings.getVolumeLevel();
            volumeProvider.syncVolume(volume);
        }
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // A new step changes the level scale, so the provider is rebuilt and reattached when a
        // session exists.
        if (key.equals(context.getString(R.string.key_volume_step))) {
            activateIfEnabled();
            if (isEnabled()) {
                mediaSession.setPlaybackToRemote(volumeProvider);
            }
        }
    }

    public static PreferenceBoundMonitor create(Context context, ControllerHost host) {
        // The platform MediaSession needs API 21, so older devices get a NoOpMonitor.
        if (Build.VERSION.SDK_INT < 21) {
            return new NoOpMonitor();
        }
        return new LollipopLockScreenController(context, host);
    }

    private class VolumeProviderImpl extends VolumeProvider {
        private VolumeScale scale;
        /**
         * Shared by every onSetVolumeTo call; its result resets the shown level, and it does not
         * touch the request counters.
         */
        private LifecycleTask<Integer> volumeCallback = new LifecycleTask<Integer>(context, null) {
            @Override public void onSuccess(Integer result) {
                super.onSuccess(result);
                syncVolume(result);
            }
        };

        public VolumeProviderImpl(VolumeScale scale) {
            // Arguments are control type, maximum level and current level, both levels in
            // VolumeScale units.
            super(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, scale.getCurrentVolumeLevel(), scale.toLevel(settings.getVolumeLevel()));
            this.scale = scale;
        }

        public void syncVolume(int volume) {
            setCurrentVolume(scale.toLevel(volume));
        }

        @Override public void onSetVolumeTo(int volume) {
            super.onSetVolumeTo(volume);
            // Sends the level converted back to a 0 to 100 volume; the reply updates the shown
            // level through volumeCallback.
            client.getStatusAsync(1, scale.toVolume(volume), volumeCallback);
        }

        @Override public void onAdjustVolume(int direction) {
            super.onAdjustVolume(direction);
            if (direction == 0) return;

            int currentVolume = getCurrentVolume();
            int fullVolume = scale.toVolume(currentVolume);
            // Example with step 5: level 9 gives volume 45, computeVolume derives the new volume,
            // and the shown level changes before the request is sent.
            int newVolume = VolumeController.computeVolume(direction, fullVolume);
            syncVolume(newVolume);
            client.getStatusAsync(1, newVolume, new VolumeRequest());
        }
    }

    /**
     * maxVolume holds the step size and steps the top volume, as the constructor call passes them;
     * a level is volume divided by the step, rounded up.
     */
    private static class VolumeScale {
        private int maxVolume;
        private int steps;

        protected VolumeScale(int maxVolume, int steps) {
            this.maxVolume = maxVolume;
            this.steps = steps;
        }

        public int getCurrentVolumeLevel() {
            return toVolumeLevel(steps);
        }

        public int toLevel(int volume) {
            return toVolumeLevel(volume);
        }

        private int toVolumeLevel(int volume) {
            // Rounding up makes any non-zero volume show at least level 1. Example with step 5:
            // volume 42 gives 8.4, so level 9; with step 30 the top level is ceil(100/30) = 4.
            return (int) Math.ceil((float) volume / maxVolume);
        }

        public int toVolume(int level) {
            // Clamped to 0..steps, so with step 30 level 4 gives 120, clamped to 100.
            return Utils.clamp(level * maxVolume, 0, steps);
        }
    }

    private class VolumeRequest extends LifecycleTask {
        private int requestId;

        private VolumeRequest() {
            super(LollipopLockScreenController.this.context, null);
            // Numbers each request at creation; only the newest may restore the shown level on
            // error.
            this.requestId = ++volumeRequestCounter;
        }

        @Override public void onSuccess(Object result) {
            onSuccess((Integer) result);
        }

        @Override public void onResult(Object result) {
            onResultReady((Integer) result);
        }

        public void onSuccess(Integer volume) {
            super.onSuccess(volume);
            lastVolume = volume;
        }

        @Override public void showError(Exception e) {
            super.showError(e);
            // Failures of older requests are ignored because a newer request is already in flight.
            if (requestId == volumeRequestCounter) {
                //restore UI back to last received value
                volumeProvider.syncVolume(lastVolume);
            }
        }

        public void onResultReady(Integer volume) {
            super.onResult(volume);
            // Pairs with the counter raised in the constructor, letting onOthersChanged tell when
            // all tracked requests have finished.
            completedVolumeRequests++;
        }
    }
}
