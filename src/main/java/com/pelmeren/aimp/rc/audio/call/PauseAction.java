package com.pelmeren.aimp.rc.audio.call;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.common.Utils;

/**
 * Action that performs either pause or restore playback after call. Tries to
 * save playback state to retrieve it on restore.
 * 
 */
public class PauseAction extends AbstractCallAction {

	/**
	 * Kept in the default shared preferences so the flag outlives this object; hasSavedState()
	 * reads it back.
	 */
	private static final String STORAGE_WAS_PLAYING = "call_was_playing";

	private boolean mPlaying;

	public PauseAction(CallActionService callActionService) {
		super(callActionService);
		// Playback state is captured once here; later changes are not seen by onSet or onRestore.
		mPlaying = callActionService.getPanelState().isPlaying();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cleanUpState() {
		mSharedPrefs.edit().remove(STORAGE_WAS_PLAYING).commit();
	}

	private boolean getWasPlaying() {
		// Defaults to false when nothing is stored, so hasSavedState() is false after
		// cleanUpState().
		return mSharedPrefs.getBoolean(STORAGE_WAS_PLAYING, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasSavedState() {
		return getWasPlaying();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void informUser() {
		String text = mCallState == CallActionService.CallState.CALL_STARTED ? mContext
				.getString(R.string.toast_playing_paused) : mContext
				.getString(R.string.toast_playing_renewed);

		Utils.getCallToast(text, mContext).show();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRestoreWithoutSavedState() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRestore(boolean playert_state) {
		if (!mPlaying) {
			// Only an explicit false answer leads to a toast; null or true reports nothing.
			Boolean answer = mControl.pause(null);
			// informing only if rc was paused before call
			if (answer != null && !answer) {
				reportState();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSet() {
		if (mPlaying) {
			Boolean answer = mControl.pause(null);
			if (answer != null) { // informing only if rc was paused
				// now we start remember that `aimp`playback was paused
				setWasPlaying(true);
				reportState();
			}
		}
	}

	private void setWasPlaying(boolean isPlaying) {
		mSharedPrefs.edit().putBoolean(STORAGE_WAS_PLAYING, isPlaying).commit();
	}

}
