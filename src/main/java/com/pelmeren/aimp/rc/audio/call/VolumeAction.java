/*
 * Lowers the remote player's volume while a call is active and brings it back afterwards. The
 * constructor snapshots the current volume and playing flag from the service's panel state and
 * reads the call volume from Preferences. onSet saves the start volume to shared preferences
 * before lowering, and onRestore reads it back, so a later instance can restore what an earlier
 * one saved. Each change the controller answers updates mCurrentVolume and posts a toast through
 * reportState.
 */
package com.pelmeren.aimp.rc.audio.call;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.settings.storage.Preferences;

public class VolumeAction extends AbstractCallAction {

	private static final String STORE_START_VOLUME = "call_start_volume";

	private static final int VOLUME_NONE = -1;

	private final int mDecreasedVolume;

	private int mCurrentVolume;
	private boolean mPlaying;

	public VolumeAction(CallActionService callActionService) {
		super(callActionService);
		mDecreasedVolume = Preferences.get().getCallVolumePercents();
		mCurrentVolume = callActionService.getPanelState().getVolume();
		mPlaying = callActionService.getPanelState().isPlaying();
	}

	// cleanup state from garbage (if needed).
	@Override
	public void cleanUpState() {
		mSharedPrefs.edit().remove(STORE_START_VOLUME).commit();
	}

	@Override
	public boolean hasSavedState() {
		return readStartVolume() != VOLUME_NONE;
	}

	@Override
	protected void informUser() {
		String text = mCallState == CallActionService.CallState.CALL_STARTED ? mContext
				.getString(R.string.toast_vol_lowered) : mContext
				.getString(R.string.toast_vol_renewed);

		Utils.getCallToast(text, mContext).show();
	}

	@Override
	public boolean isRestoreWithoutSavedState() {
		return false;
	}

	/**
	 * True when the current volume lies within two steps of value; e.g. a target of 30 accepts 28
	 * to 32.
	 */
	private boolean isVolumeAround(int value) {
		return Utils.isInRangeIncl(mCurrentVolume, value - 2, value + 2);
	}

	@Override
	public void onRestore(boolean playert_state) {
		// Restores only while the volume still sits near the lowered level, so a volume the user
		// changed during the call is left alone.
		if (isVolumeAround(mDecreasedVolume)) {
			setVolumeAndReport(readStartVolume());
		}
	}

	@Override
	public void onSet() {
		// Lowers only while playing and above the target; the start volume is saved first so that
		// onRestore can find it.
		if (mCurrentVolume > mDecreasedVolume && mPlaying) {
			saveStartVolume(mCurrentVolume);
			setVolumeAndReport(mDecreasedVolume);
		}
	}

	private int readStartVolume() {
		return mSharedPrefs.getInt(STORE_START_VOLUME, VOLUME_NONE);
	}

	private void saveStartVolume(int volume) {
		mSharedPrefs.edit().putInt(STORE_START_VOLUME, volume).commit();
	}

	private void setVolumeAndReport(int newVolume) {
		// status 1 is the volume
		Integer volume = mControl.setStatus(1,
				newVolume, null);
		if (volume != null) {
			// On a null reply neither mCurrentVolume changes nor a toast is shown.
			mCurrentVolume = volume;
			reportState();
		}
	}

}
