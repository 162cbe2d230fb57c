/*
 * Base for background loads from AIMP that run as an AsyncTask and can be tied to a
 * ProgressFragment dialog. Subclasses implement doBackgroundRequest and call ensureNotCancelled
 * between steps. A back press cancels the task, which ends the work by throwing
 * UserTaskCancellationException at the next check. doInBackground turns every exception into the
 * mTaskFailed flag rather than letting it escape, so completion code reads that flag. A progress
 * fragment must be set before getString is used.
 */
package com.pelmeren.aimp.rc.remote;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.fragments.dialogs.ProgressFragment;
import com.pelmeren.aimp.rc.interfaces.onBackPressedListener;

import java.util.concurrent.RejectedExecutionException;

public abstract class AimpUpdateTask extends AsyncTask<Void, Integer, Void> {
	// States
	protected static final int STATE_CANCELLING = -1;
	protected static final int STATE_LOADING_LISTS = 1;
	protected static final int STATE_LOADING_STATE = 2;
	protected static final int STATE_READY = 3;

	/**
	 * While false, back presses on the dialog are ignored. Subclasses clear it once the work
	 * reaches a point that must not be interrupted.
	 */
	private boolean mCancelable = true;
	private ProgressFragment mProgressFragment;
	/**
	 * Set on the background thread for any exception other than user cancellation, and read
	 * afterwards by main-thread callbacks.
	 */
	protected boolean mTaskFailed;

	protected void ensureNotCancelled() throws UserTaskCancellationException {
		if (isCancelled()) {
			throw new UserTaskCancellationException("Loading cancelled");
		}
	}

	@Override
	protected Void doInBackground(Void... notUsed) {
		try {
			doBackgroundRequest();
		} catch (UserTaskCancellationException e) {
			// User cancellation is not treated as a failure, so mTaskFailed stays false.
			onUserCancelled(e);
		} catch (AimpRemoteException e) {
			mTaskFailed = true;
			onAimpRemoteException(e);
		} catch (RejectedExecutionException e) {
			// Counted as a failure with no extra callback.
			mTaskFailed = true;
		} catch (Exception e) { //unknown exception
			mTaskFailed = true;
			// Any other exception is reported to Crashlytics and also marks the task failed.
			Crashlytics.logException(e);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Only STATE_CANCELLING changes the dialog, and only while the dialog is shown and
		// attached to its host.
		if (values[0] == STATE_CANCELLING && getProgressFragmentShown()) {
			mProgressFragment.setMessage(getString(R.string.loading_cancelling));
		}
	}

	/**
	 * Loads the needed data from AIMP in the background.
	 * @throws Exception
	 */
	protected abstract void doBackgroundRequest() throws Exception;

	public void setProgressFragment(ProgressFragment dialog) {
		mProgressFragment = dialog;
	}

	public ProgressFragment getProgressFragment() {
		return mProgressFragment;
	}

	/**
	 * Requires setProgressFragment to have been called, since the string is resolved through the
	 * fragment.
	 */
	protected String getString(int id) {
		return mProgressFragment.getString(id);
	}

	protected boolean getProgressFragmentShown() {
		return mProgressFragment != null && mProgressFragment.getShowsDialog() && mProgressFragment.isAdded();
	}

	protected void setFragmentsMessage(String message) {
		if (mProgressFragment != null && mProgressFragment.getShowsDialog()) mProgressFragment.setMessage(message);
	}

	@Override
	protected final void onCancelled(Void result) {
		super.onCancelled(result);
	}

	protected void setCancelable(boolean cancelable) {
		mCancelable = cancelable;
	}

	protected void onUserCancelled(UserTaskCancellationException e) {
	}

	protected void onAimpRemoteException(AimpRemoteException e) {
	}

	public void setCancelListener(ProgressFragment dialog) {
		dialog.setOnBackPressedListener(new onBackPressedListener() {
			@Override
			public void onBackPressed(DialogInterface dialog) {
				if (mCancelable) {
					// Progress is published before cancel because AsyncTask drops progress updates
					// once the task is cancelled. cancel(true) also interrupts the background
					// thread.
					publishProgress(STATE_CANCELLING);
					cancel(true);
				}
			}

		});
	}
}
