/*
 * Wait dialog that builds a fresh PlaybackState2 from the remote controller on a background task
 * and reports the result to the hosting activity. LoadTask.loadData runs its steps in order:
 * connection check, playlists, queue, control-panel flags, the timer if the scheduler is
 * available, then the current track, publishing progress codes that showProgress turns into dialog
 * messages. Before each step errorMessage is set to that step's text, so a failure reports where
 * loading stopped, and reportError appends details. finish and onCancelled hand the outcome to
 * LoadingCallback through the PendingTaskQueue, which onResume signals.
 */
package com.pelmeren.aimp.rc.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.LoaderTask;
import com.pelmeren.aimp.rc.api.LoadingException;
import com.pelmeren.aimp.rc.net.json.JsonException;
import com.pelmeren.aimp.rc.base.BaseActivity;
import com.pelmeren.aimp.rc.fragments.dialogs.WaitFragment;
import com.pelmeren.aimp.rc.misc.CrashReporter;
import com.pelmeren.aimp.rc.scheduler.ScheduleState;
import com.pelmeren.aimp.rc.scheduler.TimerService;
import com.pelmeren.aimp.rc.model.CoverArt;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.model.PlayerFlags;
import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.model.RepeatInfo;
import com.pelmeren.aimp.rc.model.Track;
import com.pelmeren.aimp.rc.util.PendingTaskQueue;
import com.pelmeren.aimp.rc.util.Utils;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class LoadingDialog extends WaitFragment {
	private static final String	TAG		= LoadingDialog.class.getSimpleName();

	/**
	 * Replaced by each run of loadData and published through onLoaded only when every step
	 * succeeded.
	 */
	private PlaybackState2			state;

	private AimpRemoteController			service;
	private Context				context;

	private LoadTask			loadTask;
	/**
	 * Current dialog message, kept so onStart can apply it again; onCreate sets it to the checking
	 * text.
	 */
	private String				loadingTitle;
	private String dialogTitle;

	private LoadingCallback			callback;
	private PendingTaskQueue presenter;

	/**
	 * An AsyncTask runs only once, so a finished task is replaced; a pending task is started, and
	 * a call during a running load starts nothing new.
	 */
	private void startLoading() {
		if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
			loadTask = createLoadTask();
		}
		if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
			loadTask.execute();
		}
	}

	private LoadTask createLoadTask() {
		LoadTask task = new LoadTask();
		task.bindTo(this);
		task.setOwner(this);
		return task;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement LoadingCallback, since the result of findListener is
		// cast to it.
		callback = (LoadingCallback)findListener(new Object[]{activity});
		// Recreated on every attach with the current activity.
		presenter = new PendingTaskQueue((BaseActivity)getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		service = AppContext.getDataClient();
		context = AppContext.getContext();
		loadingTitle = getString(R.string.dialog_checking);
		// A task exists before load is called; startLoading starts it while it is still pending.
		loadTask = createLoadTask();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (!TextUtils.isEmpty(dialogTitle)) {
			dialog.setTitle(dialogTitle);
		}
		return dialog;
	}

	@Override public void onStart() {
		super.onStart();
		if (!TextUtils.isEmpty(loadingTitle)) {
			setMessage(loadingTitle);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Signals the queue that the fragment has resumed; showError and onStateChanged submit
		// their callbacks to it through runWhenReady.
		presenter.onReady();
	}

	@Override
	public void setMessage(String message) {
		// The message is stored even when it cannot be shown yet, so that onStart() can apply it later.
		loadingTitle = message;
		if (isAdded()) {
			super.setMessage(loadingTitle);
		}
	}

	/**
	 * A null version skips only the log line.
	 */
	public void load(AimpRemoteController.VersionInfo version) {
		if (version != null) {
			CrashReporter.log("Loading: " + version.toString());
		}
		startLoading();
	}

	private class LoadTask extends LoaderTask {
		private Throwable error;
		private boolean succeeded;
		private String errorMessage;

		@Override
		protected void showProgress(Integer... values) {
			// Messages are dropped once the owner fragment is no longer alive.
			if (!isOwnerAlive()) return;

			String message;
			// Codes are -1 cancelling, 1 playlists, 2 state and 3 ready; loadData publishes 1 to
			// 3, and any other code yields a bare "...".
			switch (values[0]) {
				case -1:
					message = LoadingDialog.this.getString(R.string.loading_cancelling);
					break;
				case 1:
					String playlists = String.format(LoadingDialog.this.getString(R.string.dialog_lists_loading));
					message = playlists;
					break;
				case 2:
					message = LoadingDialog.this.getString(R.string.dialog_state_loading);
					break;
				case 3:
					message = LoadingDialog.this.getString(R.string.dialog_state_ready);
					break;
				default:
					message = "";
					break;
			}
			getOwner().setMessage(message + "...");
		}

		@Override
		protected void loadData() {
			// On a failed check the method returns before state is created, and finish then
			// reports the host and port as unreachable.
			succeeded = service.checkConnection(null);
			if (!succeeded) return;

			state = new PlaybackState2();
			throwIfCancelled();

			errorMessage = context.getString(R.string.loading_error_playlists);
			publishProgress(1);
			List<Playlist> playlists = service.getPlaylists(null, Utils.getSongComparator());
			// Playlists go in before the queue because setQueue rebuilds queue groups from them.
			state.setPlaylists(playlists);
			throwIfCancelled();

			errorMessage = context.getString(R.string.loading_error_queue);
			List<RepeatInfo> queue = service.getQueuedEntries(null);
			state.setQueue(queue);
			// Progress 2 is published only after the queue fetch, so the playlist message stays up
			// across both fetches.
			publishProgress(2);
			throwIfCancelled();

			errorMessage = context.getString(R.string.loading_error_state_panel);
			PlayerFlags flags = service.getPlayerControlPanelState(null);
			// Flags must be set before setTrack below, which writes the track id into them.
			state.setFlags(flags);

			// The timer is fetched only when the plugin reports scheduler support; otherwise
			// state.hasTimer stays false and finish skips TimerService.
			if (service.getPluginCapabilities(null).isSchedulerAvailable()) {
				ScheduleState scheduleState = service.getTimer(null);
				state.setTimer(scheduleState);
			}
			throwIfCancelled();

			errorMessage = context.getString(R.string.loading_error_current_track);
            // The flags' mode is sent as the current track id, and the artwork sizes come from the
            // CoverArt defaults.
            Track state2 = service.getTrackInfo(flags.getMode(), CoverArt.getDefaultHeight(), CoverArt.getDefaultWidth(), null);
			state.setTrack(state2);

			// Sends the player a connected message that includes this device's model.
			service.showMessage(null, LoadingDialog.this.getString(R.string.state_connected_msg, Build.MODEL));
			publishProgress(3);
		}

		@Override  protected void reportError(LoadingException e) {
			super.reportError(e);
			// The cause, not the wrapping LoadingException, is kept and later passed to onFailed.
			error = e.getCause();
			String description = describeError(error);
			if (!TextUtils.isEmpty(description)) {
				// For step text M and description D the result is M, a period, a newline, then D;
				// an empty description leaves the step text unchanged.
				errorMessage += ".";
				errorMessage += String.format("\n%s", description);
			}
		}

		/**
		 * Builds "description [code]" from the error message: the controller's parsed text, else
		 * the raw message unless it was a JSON parse error, else a connection hint for an
		 * IOException with no message. Code -1 means none, so code 5 alone gives "[5]", text alone
		 * gives just the text, and neither gives an empty string.
		 */
		private String describeError(Throwable error) {
			int code = AimpRemoteController.parseErrorCode(error.getMessage());
			String description = AimpRemoteController.parseErrorMessage(error.getMessage());
			boolean parseFailed = error instanceof JsonException || error instanceof JSONException;
			if (description == null && !parseFailed) {
				description = error.getMessage();
				if (TextUtils.isEmpty(description) && error instanceof IOException) {
					description = context.getString(R.string.loading_error_connection) + ".";
				}
			}
			boolean fetchError = !TextUtils.isEmpty(description);
			boolean aimpError = code != -1;
			String text = "";
			if (fetchError) {
				text += description;
				if (aimpError) {
					text += " ";
				}
			}
			if (aimpError) {
				text += "[" + code + "]";
			}
			return text;
		}

		/**
		 * Three outcomes: the connection check failed, a later step failed, or the state was fully
		 * built.
		 */
		protected void finish(Void result) {
			if (!succeeded) {
				Toast.makeText(context, String.format(context.getString(R.string.aimp_not_found),
						service.getHost() + ":" + service.getPort()), Toast.LENGTH_SHORT).show();
				showError(false, error);
				// This branch returns before the super.onPostExecute call at the end.
				return;
			} else if (failed) {
				// Falls back to a generic message when no step text was recorded.
				if (!TextUtils.isEmpty(errorMessage)) {
					Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, context.getString(R.string.loading_unexpected_error), Toast.LENGTH_LONG).show();
				}
				showError(false, error);
			} else { // state build completed
				// The timer is applied locally before the state is published.
				if (state.hasTimer()) {
					TimerService.applyTimer(state.getTimer(), context);
				}
				// publish state
				onStateChanged(state);
			}
			super.onPostExecute(result);
		}

		@Override protected void onPostExecute(Void result) {
			finish(result);
		}

		@Override protected void onProgressUpdate(Integer... values) {
			showProgress(values);
		}

		/**
		 * Reported as cancelled with a null error, separately from the two failure paths in
		 * finish.
		 */
		@Override protected void onCancelled() {
			showError(true, null);
		}
	}

	/**
	 * Both result paths go through runWhenReady instead of calling the callback directly.
	 */
	private void showError(final boolean cancelled, final Throwable error) {
		presenter.runWhenReady(new Runnable() {
			@Override
			public void run() {
				callback.onFailed(cancelled, error);
			}
		});
	}

	private void onStateChanged(final PlaybackState2 state) {
		presenter.runWhenReady(new Runnable() {
			@Override
			public void run() {
				callback.onLoaded(state);
			}
		});
	}

	/**
	 * Implemented by the hosting activity: onLoaded receives the complete state, and onFailed
	 * receives whether the load was cancelled plus the underlying cause, which may be null.
	 */
	public interface LoadingCallback {
		void onLoaded(PlaybackState2 state);
		void onFailed(boolean canceled, Throwable error);
	}
}
