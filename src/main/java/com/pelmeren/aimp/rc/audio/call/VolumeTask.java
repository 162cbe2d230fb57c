/*
 * Lowers the player volume to a preferred level when a call starts, and restores the volume
 * captured at the first call phase when the call ends. The static mStartVolume survives between
 * task instances and holds the pre-call volume until a FINISHED phase resets it to -1.
 */
package com.pelmeren.aimp.rc.audio.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.PanelState;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.remote.Controller;

class VolumeTask extends BaseTask<Integer> {
    private static final String TAG = VolumeTask.class.getSimpleName();
    private int mPrefVolume = -1;
    /**
     * -1 means no volume has been captured yet. Only onInitialization sets it, and only a FINISHED
     * phase clears it.
     */
    private static int mStartVolume = -1;
    private int mVolume = -1;
    private CallState mCallState;
    private boolean mPlaying;

    public VolumeTask(Context context, boolean isAppActive, Controller controller) {
        super(context, isAppActive, controller);
    }

    private boolean isInArea(int num, int comparedTo) {
        // Tolerance of 3 on each side: with a preferred level of 20, volumes from 17 to 23 count
        // as lowered.
        return (num <= comparedTo + 3 && num >= comparedTo - 3);
    }

    @Override public void onCallEvent() {
        // Nothing is sent while stopped, or when the current volume equals the start volume and is
        // already below the preferred level, for example start 10 with preferred 20.
        if (!mPlaying || (mVolume == mStartVolume && mVolume < mPrefVolume)) {
            if (mCallState == CallState.CALL_FINISHED)
                mStartVolume = -1;
            return;
        }

        // status 1 is the player volume
        if (mCallState != CallState.CALL_FINISHED)
            mControl.setStatus(1, mPrefVolume, this);
        else
            if (isInArea(mVolume, mPrefVolume) && mCallState == CallState.CALL_FINISHED) {
                // The volume is restored only if it still sits near the preferred level, so a
                // volume changed away from it during the call is left as it is.
                mControl.setStatus(1, mStartVolume, this);
            }

        if (mCallState == CallState.CALL_FINISHED)
            mStartVolume = -1;
    }

    @Override public void onInitialization(AimpRc aimpRc, PanelState state, CallState callState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference is stored as a string, so it is parsed here. A non-numeric value throws
        // NumberFormatException.
        mPrefVolume = Integer.valueOf(preferences.getString(getContext().getString(R.string.key_calls_lower_to),
                getContext().getString(R.string.pref_call_lower_to_default)));
        mVolume = state.getVolume();
        mPlaying = state.isPlaying();
        this.mCallState = callState;

        // The first phase of a call captures the start volume, and later phases keep it.
        if (mStartVolume == -1) {
            mStartVolume = state.getVolume();
            mVolume = mStartVolume;
        } else
            mVolume = state.getVolume();
    }

    @Override
    public void onResult(Integer volume) {
        Utils.getCallToast(
                isInArea(volume, mPrefVolume) ? getContext().getString(R.string.vol_lowered) : getContext().getString(R.string.vol_renewed),
                getContext()
        ).show();
    }
}
