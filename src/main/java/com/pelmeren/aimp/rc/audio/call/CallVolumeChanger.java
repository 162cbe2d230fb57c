/*
 * Reacts to phone call phases by reading the player's panel state and handing it to the call task
 * picked in preferences. manageCall records the phase and picks a controller: the application's
 * own when AIMP state is known, or else a new one for the default connection profile. It then
 * builds the task and requests the panel state with this object as listener. onResult passes the
 * state and phase to the task, initializing it before running it.
 */
package com.pelmeren.aimp.rc.audio.call;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.PanelState;
import com.pelmeren.aimp.rc.prefs.AppPrefs;
import com.pelmeren.aimp.rc.prefs.ProfilesDatabase;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.onResultListener;

public class CallVolumeChanger extends onResultListener<PanelState> {
    private AimpRc mAimpRc;
    private CallState mCallState;
    private SharedPreferences mPreferences;
    private Controller mControl;
    private CallTask mCurrentTask;
    private boolean mAppActive;

    public CallVolumeChanger(AimpRc aimpRc) {
        super(aimpRc);
        mAimpRc = aimpRc;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mAimpRc);
    }

    private CallTask getCurrentTask() {
        String action = mPreferences.getString(mAimpRc.getString(R.string.key_calls_action),
                mAimpRc.getString(R.string.pref_call_action_default));

        // The stored action string is matched against enum names, and an unrecognised value yields
        // no task.
        if (action.equals(AppPrefs.onCallAction.LOWER_VOLUME.toString()))
            return new VolumeTask(mAimpRc, mAppActive, mControl);
        else if (action.equals(AppPrefs.onCallAction.PLAY_PAUSE.toString()))
            return new PauseTask(mAimpRc, mAppActive, mControl);
        return null;
    }

    private boolean isTaskSet() {
        String action = mPreferences.getString(mAimpRc.getString(R.string.key_calls_action),
                mAimpRc.getString(R.string.pref_call_action_default));
        try {
            // valueOf throws for any string that is not an enum constant name, so this returns
            // false and manageCall does nothing.
            AppPrefs.onCallAction.valueOf(action);
        } catch (Exception ex) { return false; }
        return true;
    }

    public void manageCall(CallState state) {
        this.mCallState = state;
        // The app counts as active only when the application exists and already holds AIMP state.
        this.mAppActive = mAimpRc != null && mAimpRc.getAimpState() != null;
        if (isTaskSet()) {
            if (mAppActive)
                mControl = mAimpRc.getController();
            else {
                ProfilesDatabase.ConnectionProfile defaultProfile = mAimpRc.getPreferences().getDefaultProfile();
                // With no default profile there is nowhere to connect, so the call phase is
                // ignored.
                if (defaultProfile != null)
                    mControl = new Controller(defaultProfile.getIp(), defaultProfile.getPort());
                else
                    return;
            }
            // The task gets the controller chosen above. It must exist before getPanelState,
            // because onResult uses it.
            mCurrentTask = getCurrentTask();
            mControl.getPanelState(this);
        }
    }

    @Override public void onResult(PanelState state) {
        // Initialization must come before onCallEvent, which reads the fields it sets.
        mCurrentTask.onInitialization(mAimpRc, state, mCallState);
        mCurrentTask.onCallEvent();
    }

    @Override public void onException(Exception e) { }
}
