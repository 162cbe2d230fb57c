/*
 * Bridges Android audio focus callbacks to a FocusAction chosen from app settings.
 * setEnabled(true) requests music focus, listens for preference changes, creates a single-thread
 * executor and builds the action. setEnabled(false) abandons focus, stops listening, clears any
 * active action and shuts the executor down. Each focus change passes the filters here before the
 * action schedules its work on that executor, so focus work within one enable cycle runs one task
 * at a time.
 */
package com.pelmeren.aimp.rc.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.callbacks.ControllerHost;
import com.pelmeren.aimp.rc.misc.NamedThreadFactory;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioFocusController implements SharedPreferences.OnSharedPreferenceChangeListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "a";

    private Context context = AppContext.getContext();
    private ControllerHost player;
    private AudioManager audioManager;
    private TelephonyManager telephonyManager;

    private boolean enabled;
    private boolean suspended;
    private FocusAction action;

    private ExecutorService executor;

    public AudioFocusController(ControllerHost player) {
        this.player = player;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // While suspended, focus changes are dropped, not queued for later.
        if (suspended) {
            return;
        }
        // Any call state other than idle, such as ringing or an ongoing call, blocks handling.
        boolean phoneOnline = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        boolean running = player.isRunning();
        boolean focusIfLocked = AppSettings.getInstance().isFocusIfLocked();
        // Acts only when there is no call and either the player is not running or the
        // focus-if-locked setting is on; a null action means the NONE mode.
        if (!phoneOnline && (!running || focusIfLocked)) {
            if (action != null) {
                action.scheduleFocusChange(focusChange);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(context.getString(R.string.key_focus_action))) {
            // Before the mode switch, a gain is scheduled on the old action so it undoes its own
            // change; the queued task keeps that old object even after action is replaced.
            if (action != null && action.isActive()) {
                action.scheduleFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            }
            applyFocusMode();
        }
    }

    public void shutdownExecutor() {
        if (!executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    private void start() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(this);
        // The executor must exist before applyFocusMode, since each action keeps the executor
        // reference it is given at construction.
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Audio Focus Listener"));
        applyFocusMode();
    }

    private void applyFocusMode() {
        switch (AppSettings.getInstance().getFocusAction()) {
            case LOWER_VOLUME:
                action = new VolumeFocusAction(context, player, executor);
                break;
            case PLAY_PAUSE:
                action = new PlaybackFocusAction(context, player, executor);
                break;
            case NONE:
                action = null;
                break;
            // An unlisted value leaves the previous action in place.
            default:
                break;
        }
    }

    private void stop() {
        audioManager.abandonAudioFocus(this);
        PreferenceManager.getDefaultSharedPreferences(context)
                .unregisterOnSharedPreferenceChangeListener(this);
        // Clearing the action and calling updateState cancels the notification and unregisters the
        // action's receivers before the executor stops.
        if (action != null && action.isActive()) {
            action.setActive(false);
            action.updateState();
        }
        shutdownExecutor();
    }

    public void setEnabled(boolean enabled) {
        // Repeated calls with the same value are ignored, so start and stop never run twice in a
        // row.
        if (enabled == this.enabled) {
            return;
        }
        if (enabled) {
            start();
        } else {
            stop();
        }
        this.enabled = enabled;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }
}
