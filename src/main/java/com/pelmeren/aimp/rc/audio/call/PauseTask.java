/*
 * Pauses playback when a call starts and sends the same pause command to resume at call end. The
 * static mWasPlaying flag remembers across task instances whether this class stopped the player.
 */
package com.pelmeren.aimp.rc.audio.call;

import android.content.Context;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.PanelState;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.remote.Controller;

class PauseTask extends BaseTask<Boolean> {
    private CallState mCallState;
    private boolean mPlaying;
    /**
     * Static because each call phase gets a new task, and it carries the start phase's decision
     * over to the FINISHED phase.
     */
    private static boolean mWasPlaying = false;

    public PauseTask(Context context, boolean isAppActive, Controller controller) {
        super(context, isAppActive, controller);
    }

    @Override public void onCallEvent() {
        // For example, if the player is playing when the phone rings, pause is sent. After hangup,
        // if it is not playing and the flag is set, pause is sent again.
        if ((mPlaying && mCallState != CallState.CALL_FINISHED)
            || (!mPlaying && mCallState == CallState.CALL_FINISHED && mWasPlaying)) {
            mControl.pause(this);
        }

        // onResult reads the flag as set here to choose its toast: true means playback was paused,
        // false means it was renewed.
        if (mCallState == CallState.CALL_FINISHED)
            mWasPlaying = false;
        else mWasPlaying = (mCallState == CallState.CALL_IN_STARTED || mCallState == CallState.CALL_OUT_STARTED) && mPlaying;
    }

    @Override public void onInitialization(AimpRc aimpRc, PanelState state, CallState callState) {
        this.mPlaying = state.isPlaying();
        this.mCallState = callState;
    }

    @Override public void onResult(Boolean isPaused) {
        Utils.getCallToast(
                mWasPlaying ? getContext().getString(R.string.playing_paused)
                        : getContext().getString(R.string.playing_renewed),
                getContext()
        ).show();
    }
}
