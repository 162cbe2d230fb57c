/*
 * Lowers the remote player volume while another app holds audio focus and restores it when focus
 * returns. FocusHandler receives focus changes from AudioManager and, unless a call is active or
 * the screen is locked without the lockscreen preference, starts this IntentService with the
 * change code. Each service instance borrows the shared Values from the handler in onCreate and
 * hands them back in onDestroy, so the saved volume survives between intents. Negative codes
 * (focus lost) lower the volume to the configured level; positive codes (focus gained) restore it.
 */
package com.pelmeren.aimp.rc.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.interfaces.EventsInformer;
import com.pelmeren.aimp.rc.receivers.ConnectionReceiver;
import com.pelmeren.aimp.rc.remote.AimpRemoteException;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.settings.storage.Preferences;

public class AudioFocusListener extends IntentService {
    @SuppressWarnings("unused")
    private static final String TAG = AudioFocusListener.class.getSimpleName();

    /** Remote status property id of the player volume. */
    private static final int PROPERTY_VOLUME = 1;

    private Controller mControl;
    private AimpState mAimpState;
    private EventsInformer mEventsInformer;

    /**
     * Same object as the handler's saved values, so updates are visible to later service
     * instances.
     */
    private Values mValues;
    private FocusHandler mFocusHandler;

    public AudioFocusListener() {
        super(AudioFocusListener.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AimpRc application = (AimpRc) getApplication();
        mControl = application.getController();
        mAimpState = application.getAimpState();
        mEventsInformer = application.getUpdateService();

        mFocusHandler = application.getUpdateService().getAudioFocusHandler();
        mValues = mFocusHandler.getSavedValues();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mFocusHandler.setSavedValues(mValues);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as 0, which neither branch handles, so such an intent does
        // nothing.
        final int focusChange = intent.getIntExtra(FocusHandler.EXTRA_FOCUS_INT, 0);
        try {
            if (focusChange > 0) {
                // Restores only if the volume is still exactly the lowered level; for example,
                // lowered from 80 to 30 restores 80, but if the user moved it to 50 meanwhile
                // nothing is changed.
                if (getActualVolume() == getDecreaseValue()) {
                    setRemoteVolume(mValues.lostVolume);
                }
            } else if (focusChange < 0) {
                // Without a live connection the state's volume may be stale, so the current volume
                // is asked from the controller first and recorded with its time.
                if (mEventsInformer.getConnectionState() != ConnectionReceiver.ConnectionState.CONNECTED) {
                    setVolume(mControl.getStatus(PROPERTY_VOLUME, null));
                }
                if (getActualVolume() > getDecreaseValue()) {
                    // The pre-lowering volume is saved before the remote call; if that call
                    // throws, the saved value remains while the volume is unchanged.
                    mValues.lostVolume = getActualVolume();
                    setRemoteVolume(getDecreaseValue());
                }
            }
        } catch (AimpRemoteException ignored) {
        }
    }

    private void setRemoteVolume(int volume) {
        setVolume(mControl.setStatus(PROPERTY_VOLUME, volume, null));
    }

    private void setVolume(int volume) {
        // Stamping the time lets getActualVolume prefer this answer until the state is updated
        // again.
        mValues.lastAnswerTime = System.currentTimeMillis();
        mValues.stateVolume = volume;
    }

    private int getDecreaseValue() {
        return Preferences.get().getAppsVolumePercents();
    }

    private int getActualVolume() {
        // Picks whichever source is newer: if the state was updated at 1000 ms and the last
        // controller answer came at 900 ms, the state's volume is used, otherwise the answered
        // volume.
        return mAimpState.getUpdateTime() > mValues.lastAnswerTime ? mAimpState.getVolume() : mValues.stateVolume;
    }

    /**
     * lastAnswerTime is the millisecond time of the last controller reply, stateVolume the volume
     * that reply gave, and lostVolume the volume to return to when focus comes back.
     */
    private static class Values {
        long lastAnswerTime;
        int lostVolume;
        int stateVolume;
    }

    public static class FocusHandler implements AudioManager.OnAudioFocusChangeListener {

        public static final String EXTRA_FOCUS_INT = "focus_change_int";

        private Context mContext;
        private EventsInformer mEventsInformer;
        private TelephonyManager mTelephonyManager;
        private AudioManager mAudioManager;
        private boolean mListenerRegistered;
        private Values mSavedValues;

        public FocusHandler(Context context, EventsInformer eventsInformer) {
            mContext = context;
            mEventsInformer = eventsInformer;
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            mSavedValues = new Values();
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes during a call, or on a locked screen unless the lowering preference is
            // on, are dropped without starting the service.
            boolean isInCall = mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            boolean isScreenLocked = mEventsInformer.isScreenLocked();
            boolean consumeEvents = Preferences.get().isLowerOnLockscreen();
            if (!isInCall && (!isScreenLocked || consumeEvents)) {
                Intent serviceIntent = new Intent(mContext, AudioFocusListener.class);
                serviceIntent.putExtra(EXTRA_FOCUS_INT, focusChange);
                mContext.startService(serviceIntent);
            }
        }

        /**
         * Requesting focus for the music stream is what registers this listener; the flag makes
         * repeated calls with the same value do nothing with AudioManager.
         */
        public void setEnabled(boolean enabled) {
            if (enabled && !mListenerRegistered) {
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } else if (!enabled && mListenerRegistered) {
                mAudioManager.abandonAudioFocus(this);
            }
            // Set even when the request or abandon call was skipped, so it reflects the last
            // requested state.
            mListenerRegistered = enabled;
        }

        public void setSavedValues(Values savedValues) {
            mSavedValues = savedValues;
        }

        public Values getSavedValues() {
            return mSavedValues;
        }
    }
}
