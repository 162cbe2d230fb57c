package com.pelmeren.aimp.rc.api;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.callbacks.DialogCallback;
import com.pelmeren.aimp.rc.fragments.dialogs.WaitFragment;
import com.pelmeren.aimp.rc.misc.CrashReporter;

import java.util.concurrent.RejectedExecutionException;

/**
 * Encapsulates loading logic that reports to a {@link WaitFragment}
 * <p>
 * Use {@link #bindTo(WaitFragment)} to cancel the loading when the fragment is dismissed.
 * 
 */
public abstract class LoaderTask extends AsyncTask<Void, Integer, Void> {
	
	private WaitFragment owner;
	protected boolean failed;
	/**
	 * When false, dismissing the bound fragment leaves the task running.
	 */
	private boolean cancelOnDismiss = true;

	@Override
	protected void onProgressUpdate(Integer... values) {
		showProgress(values);
	}
	
	/**
	 * This uses NetworkException so doInBackground routes it to onLoadCancelled without setting
	 * failed.
	 */
	protected void throwIfCancelled() {
		if (isCancelled()) {
			throw new NetworkException("Loading cancelled");
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			loadData();
		} catch (NetworkException ignore) {
			onLoadCancelled(ignore);
		} catch (LoadingException e) {
			failed = true;
			reportError(e);
		} catch (RejectedExecutionException ignore) {
			// executor rejected a task
			failed = true;
		} catch (Exception e) {
			failed = true;
			CrashReporter.recordException(e);
		}
		return null;
	}

	/**
	 * Shows loading progress; a value of -1 means the loading is being cancelled
	 * 
	 * @param values
	 *            progress
	 */
	protected void showProgress(Integer... values) {
		// Only the first value is read; -1 is the cancellation signal sent by bindTo.
		int i = values[0];
		if (i == -1) {
			if (isOwnerAlive()) {
				owner.setMessage(getString(R.string.loading_cancelling));
			}
		}
	}

	/**
	 * Associate loader task with a fragment to communicate with
	 * 
	 * @param owner
	 *            fragment to be associated with loader task
	 */
	public void setOwner(WaitFragment owner) {
		this.owner = owner;
	}

	public WaitFragment getOwner() {
		return owner;
	}

	/**
	 * @param resId
	 *            the resource identifier of the string
	 * 
	 * @return string resolved by the owner fragment
	 */
	protected String getString(int resId) {
		// This requires setOwner to have been called, since owner isn't null-checked here.
		return owner.getString(resId);
	}

	/**
	 * @param resId
	 *            the resource identifier of the string
	 * @param formatArgs
	 *            the format arguments that will be used for substitution.
	 * 
	 * @return string resolved and formatted by the owner fragment
	 */
	protected String getString(int resId, Object... formatArgs) {
		return owner.getString(resId, formatArgs);
	}
	
	/**
	 * do all the loading job here
	 * 
	 * <p>
	 * loader automatically catches any exceptions and handles them
	 */
	protected abstract void loadData();
	
	/**
	 * {@link NetworkException} was thrown during loading
	 * 
	 * @param exception
	 *        network exception that occurred
	 */
	protected void onLoadCancelled(NetworkException exception) {
	}
	

	protected boolean isOwnerAlive() {
		return owner != null && owner.getShowsDialog() && owner.isAdded();
	}

	/**
	 * Final so subclasses that override onCancelled can still reach the base AsyncTask handling.
	 */
	protected final void finishCancelled(Void result) {
		super.onCancelled(result);
	}

	@Override
	protected void onCancelled(Void result) {
		finishCancelled(result);
	}

	protected void setCancelOnDismiss(boolean onDismiss) {
		cancelOnDismiss = onDismiss;
	}

	protected void reportError(LoadingException e) {
		CrashReporter.recordException(e);
	}

	/**
	 * Bind this loader to fragment specified
	 * 
	 * <p>
	 * loader will cancel if fragment is dismissed
	 */
	public void bindTo(WaitFragment wait) {
		wait.setCancelListener(new DialogCallback() {

			@Override
			public void onDismiss(DialogInterface d) {
				if (cancelOnDismiss) {
					// This is published before cancel because AsyncTask drops progress updates
					// once the task is cancelled. Passing true interrupts the background thread.
					publishProgress(-1);
					cancel(true);
				}
			}
		});
	}

}
