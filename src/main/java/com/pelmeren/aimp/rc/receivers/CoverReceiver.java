/*
 * Keeps a cover display in step with the shared AimpState through two channels. As a broadcast
 * receiver for COVER_STATE_CHANGED, it always reports the current cover as finished loading. As a
 * song-change listener, it reads the intent extras to decide whether to report a loading cover, a
 * finished cover, or nothing. The cover itself is always read from AimpState, never from the
 * intent. register must run before unregisterReceiver, because it stores the context and the
 * AimpEventReceiver handle that unregistering uses.
 */
package com.pelmeren.aimp.rc.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelmeren.aimp.rc.aimp.AimpEventReceiver;
import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.CoverArt;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.remote.Checker;

public class CoverReceiver extends BroadcastReceiver implements AimpEventReceiver.onAimpSongChangedListener {

	private AimpState mAimpState;
	private CoverCallbacks mCoverCallbacks;
	private Context mContext;
	private AimpEventReceiver mAimpEventReceiver;

	public interface CoverCallbacks {
		void updateCover(boolean loading, CoverArt coverArt);
	}

	public CoverReceiver(CoverCallbacks coverCallbacks, AimpState aimpState) {
		mCoverCallbacks = coverCallbacks;
		mAimpState = aimpState;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		mCoverCallbacks.updateCover(false, mAimpState.getCoverArt());
	}

	@Override
	public void onSongChanged(Intent intent) {
		boolean loading = intent.getBooleanExtra("cover_is_loading", false);
		boolean coverChanged = intent.getBooleanExtra("cover_changed", false);
		// A trigger_reason of 1 or more (REASON_USER, REASON_SCREEN or REASON_CONNECTION in
		// Checker) counts as a possible pause trigger. REASON_PLAYLISTS (0), REASON_NONE (-1) and
		// a missing extra do not.
		boolean possiblePauseTrigger = intent.getIntExtra(Checker.EXTRA_REASON, -1) >= 1 ? true : false;

		// Loading takes priority: with cover_is_loading set, the callback gets loading=true even
		// if cover_changed is also set. If none of the three flags holds, the callback is not
		// called at all.
		if (loading) mCoverCallbacks.updateCover(true, mAimpState.getCoverArt());
		else if (coverChanged || possiblePauseTrigger) mCoverCallbacks.updateCover(false, mAimpState.getCoverArt());
	}

	/**
	 * Lets a caller push an arbitrary intent through the same decision that live song-change
	 * events use.
	 */
	public void syncCover(Intent intent) {
		onSongChanged(intent);
	}

	public void register(Context context) {
		mContext = context;
		Utils.registerReceiver(this, context,
				new IntentFilter("com.pelmeren.aimp.rc.events.COVER_STATE_CHANGED"));
		mAimpEventReceiver = AimpEventReceiver.registerForEvents(context, this);
	}

	public void unregisterReceiver() {
		mAimpEventReceiver.unregisterEventsReceiver(mContext);
		Utils.unregisterReceiver(this, mContext);
	}
}
