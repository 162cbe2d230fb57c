/*
 * Shows a progress dialog while the full player state is loaded from the remote AIMP in the
 * background, then hands the result to the host activity. The host must implement
 * onAimpLoaderResult. The fragment starts out waiting, and its one-shot task runs only after
 * setWaiting(false) while resumed, or at the next onStart. The task checks reachability, then
 * loads playlists, queue, panel state and current song into one AimpState. Its progress codes
 * become dialog messages, and it finishes by calling the succeed or the failed callback.
 */
package com.pelmeren.aimp.rc.aimp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.PanelState;
import com.pelmeren.aimp.rc.aimp.storage.Playlist;
import com.pelmeren.aimp.rc.aimp.storage.ReceivedSongInfo;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.fragments.dialogs.ProgressFragment;
import com.pelmeren.aimp.rc.model.CoverArt;
import com.pelmeren.aimp.rc.queue.QueueItem;
import com.pelmeren.aimp.rc.remote.AimpRemoteException;
import com.pelmeren.aimp.rc.remote.AimpUpdateTask;
import com.pelmeren.aimp.rc.remote.Controller;

import java.util.ArrayList;
import java.util.List;

public class AimpStateLoader extends ProgressFragment  {
	@SuppressWarnings("unused")
	private static final String TAG = AimpStateLoader.class.getSimpleName();
	
	private Controller mControl;
	private Context mContext;
	
	private AimpLoaderTask mStateTask;
	private onAimpLoaderResult mClientActivity;
	private AimpState mAimpState;
	/**
	 * Last progress text, kept so that onStart can show it again when the dialog is recreated.
	 */
	private String mCurrentHint;
	/**
	 * True from onCreate until setWaiting(false), so the task never starts on its own.
	 */
	private boolean mWaiting;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mClientActivity = (onAimpLoaderResult) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onAimpLoaderResult interface!");
        }
    }
    
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		mWaiting = true;
		AimpRc app = (AimpRc) getActivity().getApplication();
		mControl = app.getController();
		mContext = getActivity().getApplicationContext();
		mCurrentHint = getString(R.string.dialog_checking);
		mStateTask = new AimpLoaderTask();
		mStateTask.setCancelListener(this);
		mStateTask.setProgressFragment(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (!mWaiting) {
			executeLoader();
		}
		if (!TextUtils.isEmpty(mCurrentHint)){
			setMessage(mCurrentHint);
		}
	}
	
	private void executeLoader(){
		// An AsyncTask can be executed only once, so only a never-started task is run. Later calls
		// from onStart or setWaiting do nothing.
		if (mStateTask.getStatus() == AsyncTask.Status.PENDING)
			mStateTask.execute();
	}

	@Override
	public void setMessage(String aMessage) {
		// Stored even when no dialog is shown, so the text is not lost before the dialog appears.
		mCurrentHint = aMessage;
		if (getShowsDialog()){
			super.setMessage(mCurrentHint);
		}
	}
	
	public void setWaiting(boolean aWaiting) {
		this.mWaiting = aWaiting;
		// If the fragment is not resumed yet, onStart starts the task instead.
		if (!mWaiting && isResumed()){
			executeLoader();
		}
	}
	
	public boolean isWaiting() {
		return mWaiting;
	}

	public interface onAimpLoaderResult {

        public void onStateLoadingSucceed(AimpState aState);

        /**
         * Will be called in case if loading failed
         * 
         * @param aCancelled true if loading was cancelled
         */
        public void onStateLoadingFailed(boolean aCancelled);

    }
	
	private class AimpLoaderTask extends AimpUpdateTask {
		private boolean mReachable;
		private String mFailureHint;

		@Override
		protected void onCancelled() {
			// Reports a cancelled load. The state-loss variant of dismiss avoids failing when the
			// host has already saved its instance state.
			mClientActivity.onStateLoadingFailed(true);
			AimpStateLoader.this.dismissAllowingStateLoss();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!mReachable) {
				// An unreachable server means nothing was loaded, so the message names the server
				// address tried, built as ip:port from the controller.
				Toast.makeText(mContext,
						String.format(mContext.getString(R.string.aimp_not_found),
								mControl.getServerIp() + ":"
										+ mControl.getServerPort()),
						Toast.LENGTH_SHORT).show();
				mClientActivity.onStateLoadingFailed(false);
				
			} else {
				// mTaskFailed comes from AimpUpdateTask. mFailureHint then names the step that was
				// running when the failure happened, and the generic message is used only if the
				// hint is empty.
				if (mTaskFailed) {
					if (!TextUtils.isEmpty(mFailureHint))
						Toast.makeText(mContext, mFailureHint, Toast.LENGTH_LONG)
						.show();
					else 
						Toast.makeText(
								mContext,
								mContext.getString(R.string.loading_unexpected_error),
								Toast.LENGTH_LONG).show();
					mClientActivity.onStateLoadingFailed(false);
					
				} else {
					mClientActivity.onStateLoadingSucceed(mAimpState);
					
				}
				super.onPostExecute(result);
			}
		}

		@Override
		protected void onAimpRemoteException(AimpRemoteException e) {
			super.onAimpRemoteException(e);
			try {
				Throwable cause = e.getCause();
				// Appends the error code to the step hint, so code 7 gives "<hint> (7)". If no
				// code can be extracted, the IllegalArgumentException is swallowed and the hint
				// stays as it was.
				int code = Utils.extractJsonErrorCode(cause);
				mFailureHint += String.format(" (%d)", code);
			} catch (IllegalArgumentException e1) {
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (getProgressFragmentShown()){
				String message = "";
				// Codes 1 to 3 match the steps published by doBackgroundRequest, and -1 shows the
				// cancelling text. Any other value leaves the message empty, so only " ..." is
				// shown.
				switch (values[0]) {
				case -1:
					message = getString(R.string.loading_cancelling);
					break;
				case 1:
					message = String.format(getString(R.string.dialog_lists_loading));
					break;
				case 2:
					message = getString(R.string.dialog_state_loading);
					break;
				case 3:
					message = getString(R.string.dialog_state_ready);
					break;
				default:
					break;
				}
				getProgressFragment().setMessage(message + " ...");
			}
		}

		@Override
		protected void doBackgroundRequest() throws Exception {
			// Each step below sets mFailureHint before its request, so a failure is reported
			// against that step. ensureNotCancelled runs between the steps.
			mReachable = mControl.isAimpReachable(null);
			if (mReachable) {
				mAimpState = new AimpState();	
				ensureNotCancelled();
				
				// load playlists
				mFailureHint = mContext.getString(R.string.loading_error_playlists);
				publishProgress(1);
				// Playlists are loaded first because setCurrentSong searches them for the current
				// song's playlist.
				List<Playlist> playlists = mControl.getFilledPlaylists(Utils.getCurrentPlaylistsComparator());
				mAimpState.setPlaylists(playlists);
				
				//load and prepare queued items
				ensureNotCancelled();
				mFailureHint = mContext.getString(R.string.loading_error_queue);
				List<QueueItem> queue = mControl.getQueuedItems(null);
				// A null queue is replaced by an empty list, so the queue manager always receives
				// a list.
				if (queue == null){
					queue = new ArrayList<QueueItem>();
				}
				mAimpState.getQueueManager().setQueue(queue);
				
				publishProgress(2);
				
				// load current panel state
				ensureNotCancelled();
				mFailureHint = mContext.getString(R.string.loading_error_state_panel);
				// The panel state must come before the song, since its track id selects which
				// track is fetched.
				PanelState panel = mControl.getPanelState(null);
				mAimpState.setPanelState(panel);

				// and load current song
				ensureNotCancelled();
				mFailureHint = mContext.getString(R.string.loading_error_current_track);
				ReceivedSongInfo song = mControl.getTrackInfoInclCover(panel.getTrackId(), 
																	   CoverArt.getDefaultHeight(), 
																	   CoverArt.getDefaultWidth(), 
																	   mAimpState, 
																	   null);
				mAimpState.setCurrentSong(song);
				publishProgress(3);
			}
		}
	}
}
