package com.pelmeren.aimp.rc.audio.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelmeren.aimp.rc.remote.Controller;

/**
 * All call actions implement this.
 * This defines main interface with which {@link CallActionService} communicates with
 * {@link VolumeAction} and {@link PauseAction}.
 * 
 */
abstract class AbstractCallAction {

	protected Controller mControl;
	protected Context mContext;
	protected SharedPreferences mSharedPrefs;
	protected CallActionService.CallState mCallState;

	private Handler mMainHandler;

	/**
	 * Abstract constructor, init all shared properties.
	 * 
	 * @param callActionService
	 *            {@link CallActionService} instance.
	 */
	public AbstractCallAction(CallActionService callActionService) {
		// The application context is kept instead of the service for preferences and toast text.
		mControl = callActionService.getController();
		mContext = callActionService.getApplicationContext();
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Bound to the main looper so informUser() can show toasts even when onSet or onRestore
		// runs off the main thread.
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Method to clean up state stored before. Can be called to delete older
	 * garbage from shared prefs.
	 */
	public abstract void cleanUpState();

	/**
	 * In subclasses determines whether current action has saved state that may
	 * be restored if active-play state is changed.
	 * 
	 * @return Whether plugin has action to restore state of itself or other
	 *         media player.
	 */
	public abstract boolean hasSavedState();

	/**
	 * In subclasses call corresponding toast reporting state of `AIMPRC` plugin
	 * (playback paused/renewed or volume decreased/increased).
	 */
	protected abstract void informUser();

	/**
	 * In subclasses determines if other media player state may be restored
	 * regardless of `AIMPRC` plugin state storage.
	 * 
	 * @return Whether current action falls into special case to request actual
	 *         poll of `AIMP` state for further restoration.
	 */
	public abstract boolean isRestoreWithoutSavedState();

	/**
	 * In subclasses suggest to restore call before-state of other player (if it
	 * has).
	 */
	public abstract void onRestore(boolean playerState);

	/**
	 * In subclasses suggest to set call-established-state for call before-state
	 * of other player.
	 */
	public abstract void onSet();

	/**
	 * Post method {@link #informUser()} to main thread.
	 */
	protected final void reportState() {
		// informUser() runs later, so it reads mCallState as it is when the post runs, not when it
		// was queued.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				informUser();
			}
		});
	}

	/**
	 * Set state of call for subclass.
	 * 
	 * @param state
	 *            {@link com.pelmeren.aimp.rc.audio.call.CallActionService.CallState}
	 */
	public void setCallState(CallActionService.CallState state) {
		// Subclasses choose their toast text from this; any state other than CALL_STARTED,
		// including null, selects the call-ended text.
		mCallState = state;
	}

}
