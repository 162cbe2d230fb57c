/*
 * Keeps a live link to the remote player by running two long-polling listeners on a small thread
 * pool and turning their replies into callbacks. beginListening first checks the server and only
 * then starts a panel-state listener and a playlist listener. Each listener repeats one
 * subscription call until it fails, is stopped, or reports that the player is exiting. Panel
 * replies are compared with the state stored in AimpState to choose which player callbacks fire.
 * Every callback, including the start and stop notices, is posted to the Handler of the thread
 * that built the Informer.
 */
package com.pelmeren.aimp.rc.remote;

import android.os.Handler;

import com.pelmeren.aimp.rc.aimp.storage.AimpState;
import com.pelmeren.aimp.rc.aimp.storage.PanelState;
import com.pelmeren.aimp.rc.remote.json.JSONRPCHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class Informer {
	private static final String TAG = Informer.class.getSimpleName();

	public interface PlayerEventCallbacks {
		void onDispatchPlaylistsChanged(PanelState oldState);

		void onDispatchOthersChanged(PanelState oldState);

		void onDispatchPlaybackChanged(PanelState oldState);

		void onDispatchTrackChanged(PanelState oldState);
	}

	public interface OnInformerStateListener {
		void onInformerStart();

		void onInformerStop();
	}
	
	public interface OnInformerStateListenerExtended extends OnInformerStateListener {
		void onInformerRemoteClose();
		void onInformerForceDisconnect();
		void onInformerUserCancel();
	}

	public static final int STATUS_IDLE = 0;
	public static final int STATUS_CONNECTING = STATUS_IDLE + 1;
	public static final int STATUS_CONNECTED = STATUS_IDLE + 2;
	/**
	 * Pool size. The setup task in beginListening holds one of these threads while it submits both
	 * listeners, so the second listener starts running only after setup returns.
	 */
	private static final int LISTENERS_COUNT = 2;
	private PlayerEventCallbacks mPlayerEvents;
	private OnInformerStateListener mStateListener;
	/**
	 * Replaced as a whole by the setup task and volatile so other threads see the new list. It
	 * stays empty until a connection succeeds, which keeps isActive false until then.
	 */
	private volatile ArrayList<EventListener> mListeners = new ArrayList<EventListener>();
	private AimpState mAimpState;
	private ExecutorService mExecutor;
	private int mStatus = STATUS_IDLE;
	/**
	 * Set once the connection check passes and cleared when the last listener finishes, so the
	 * combined stop notice is sent once per session.
	 */
	private boolean mInformerActive;
	/**
	 * True only across restartListening. While it is set, the STARTED callback and the combined
	 * stop notice are both skipped, so clients see no stop/start pair.
	 */
	private boolean mRestarting = false;
	/**
	 * Created during construction, so callbacks run on the Looper of the constructing thread, and
	 * that thread must have one.
	 */
	private Handler mHandler = new Handler();
	private ServerData mServerData;

	/**
	 * Each constant forwards to its own PlayerEventCallbacks method and then to the empty base
	 * dispatch.
	 */
	private enum NewEvent {
		TRACK_CHANGED {
			@Override
			protected void dispatch(PlayerEventCallbacks events,
					PanelState oldState) {
				events.onDispatchTrackChanged(oldState);
				super.dispatch(events, oldState);
			}
		},
		PLAYLISTS_CHANGED {
			@Override
			protected void dispatch(PlayerEventCallbacks events,
					PanelState oldState) {
				events.onDispatchPlaylistsChanged(oldState);
				super.dispatch(events, oldState);
			}
		},
		PLAYBACK_CHANGED {
			@Override
			protected void dispatch(PlayerEventCallbacks events,
					PanelState oldState) {
				events.onDispatchPlaybackChanged(oldState);
				super.dispatch(events, oldState);
			}
		},
		OTHERS_CHANGED {
			@Override
			protected void dispatch(PlayerEventCallbacks events,
					PanelState oldState) {
				events.onDispatchOthersChanged(oldState);
				super.dispatch(events, oldState);
			}
		};

		protected void dispatch(PlayerEventCallbacks events,
				PanelState oldState) {
		}
	}

	/**
	 * STARTED maps to STATUS_CONNECTED; every other event falls back to STATUS_IDLE through the
	 * base method.
	 */
	private enum InformerEvent {
		STARTED {
			@Override
			public int getCorrespondingStatus() {
				return STATUS_CONNECTED;
			}
		},
		AIMP_CLOSED,
		LISTENERS_DISCONNECTED,
		LISTENERS_STOPPED;

		public int getCorrespondingStatus() {
			return STATUS_IDLE;
		}
	}

	public Informer(PlayerEventCallbacks playerEvents,
			OnInformerStateListener stateEvents, AimpState state, ServerData serverData) {
		mServerData = serverData;
		mPlayerEvents = playerEvents;
		mStateListener = stateEvents;
		mAimpState = state;
		mListeners = new ArrayList<>();
	}

	public void beginListening() {
		// When both listeners are already active, only the restart flag is cleared and no new
		// connection is made.
		if (isActive()) {
			mRestarting = false;
			return;
		}

		// Status stays CONNECTING until a successful connection check sets CONNECTED or a failure
		// event sets IDLE.
		mStatus = STATUS_CONNECTING;

		// A pool shut down by stopListening cannot accept tasks, so a fresh one is built.
		if ((mExecutor == null)
				|| ((mExecutor != null) && mExecutor.isShutdown())) {
			mExecutor = Executors.newFixedThreadPool(LISTENERS_COUNT);
		}


		mExecutor.submit(new Runnable() {
			@Override
			public void run() {

				try {
					Controller.checkConnection(mServerData.getServerUrl());

					mInformerActive = true;
					// During a restart, clients have already seen a start, so status goes straight
					// to CONNECTED without posting onInformerStart.
					if (!mRestarting) {
						processEvents(null, InformerEvent.STARTED);
					} else {
						mStatus = STATUS_CONNECTED;
					}
					ArrayList<EventListener> listeners = new ArrayList<EventListener>();
					listeners.add(new StateListener(mServerData.getServerUrl()));
					listeners.add(new PlaylistsListener(mServerData.getServerUrl()));
					mListeners = listeners;

					for (EventListener listener : mListeners) {
						listener.start(mExecutor);
					}

				} catch (IOException exception) {
					// Sets status to IDLE and posts onInformerStop; extended listeners also get
					// onInformerForceDisconnect.
					processEvents(null, InformerEvent.LISTENERS_DISCONNECTED);
				} finally {
					mRestarting = false;
				}
			}
		});
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * Returns an empty set when nothing differs. For example, a volume change alone yields only
	 * OTHERS_CHANGED, while a new track together with a play/pause flip yields TRACK_CHANGED and
	 * PLAYBACK_CHANGED.
	 */
	private Set<NewEvent> checkChanges(PanelState newState, PanelState oldState) {
		Set<NewEvent> events = new HashSet<NewEvent>();
		if (oldState.isPlaying() != newState.isPlaying()) {
			events.add(NewEvent.PLAYBACK_CHANGED);
		}
		if (oldState.getTrackId() != newState.getTrackId()) {
			events.add(NewEvent.TRACK_CHANGED);
		}

		if (!((oldState.getVolume() == newState.getVolume())
				&& (oldState.isRepeat() == newState.isRepeat())
				&& (oldState.isShuffle() == newState.isShuffle()) && (oldState
					.isRadioCapture() == newState.isRadioCapture()))) {
			events.add(NewEvent.OTHERS_CHANGED);
		}

		return events;
	}
	
	/**
	 * Skips listeners already stopping, so a repeated call does not abort their posts again or
	 * overwrite their stop reason.
	 */
	private void forceStop() {
		for (EventListener listener : mListeners) {
			if (listener.isActive() && !listener.isStopping()) {
				listener.stop();
			}
		}
	}

	/**
	 * An empty list, as before the first successful connection, gives false.
	 */
	public boolean isActive() {
		for (EventListener listener : mListeners) {
			if (!listener.isActive()) {
				return false;
			}
		}
		return (mListeners.size() > 0);
	}

	public boolean isRestarting() {
		return mRestarting;
	}

	/**
	 * AIMP_CLOSE from any listener wins. Mixed or null reasons post LISTENERS_DISCONNECTED, and
	 * all-USER posts LISTENERS_STOPPED. When all listeners stopped on EXCEPTION,
	 * LISTENERS_DISCONNECTED is posted. Nothing at all runs during a restart.
	 */
	private void onAllListenersStopped() {
		if (!mRestarting) {
			// Seeded with the first listener's reason and then compared against each listener in
			// turn.
			StopReason commonReason = mListeners.get(0).getStopReason();
			for (EventListener listener : mListeners) {
				if (listener.getStopReason() == StopReason.AIMP_CLOSE) {
					commonReason = StopReason.AIMP_CLOSE; //NOTE: no need to check other listeners
					break;
				} else {
					if (commonReason != listener.getStopReason()) {
						commonReason = null;
						break;
					}
				}
			}

			if (commonReason == null) {
				processEvents(null, InformerEvent.LISTENERS_DISCONNECTED);
			} else {
				switch (commonReason) {
				case AIMP_CLOSE:
					processEvents(null, InformerEvent.AIMP_CLOSED);
					break;
				case EXCEPTION:
					processEvents(null, InformerEvent.LISTENERS_DISCONNECTED);
					break;
				case USER:
					processEvents(null, InformerEvent.LISTENERS_STOPPED);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * An error in any listener stops all of them, so one failed subscription ends the whole
	 * session.
	 */
	private synchronized void onListenerFailed(
			EventListener failedlistener, Exception e) {
		forceStop();
	}

	private synchronized void onListenerFinished(
			EventListener finishedListener) {
		// A listener clears its own mActive before calling here, so it counts as stopped. The
		// first of the two to finish sees the other still active and does nothing.
		boolean allStopped = true;
		for (EventListener listener : mListeners) {
			if (listener.isActive() && allStopped) {
				allStopped = false;
			}
		}

		// Clearing mInformerActive after the notice keeps any later finish call in the same
		// session from reporting again.
		if (allStopped && mInformerActive) {
			onAllListenersStopped();
			mInformerActive = false;
		}
	}

	public enum StopReason {
		AIMP_CLOSE, EXCEPTION,
		USER
	};

	/**
	 * Runs one long-poll subscription on a pool thread. start marks it active and submits it, stop
	 * aborts its in-flight post, and run reports its end through onListenerFinished.
	 */
	private abstract class EventListener implements Runnable {
		private HttpPost mPost;
		private StopReason mStopReason;
		private String mUrl;
		private boolean mStopping;
		private boolean mActive;

		protected EventListener(String url) {
			mUrl = url;
		}

		public StopReason getStopReason() {
			return mStopReason;
		}

		public abstract String getEvent();

		public boolean isActive() {
			return mActive;
		}

		public boolean isStopping() {
			return isActive() && mStopping;
		}

		public abstract boolean onResult(JSONObject jObject)
				throws JSONException;

		@Override
		public void run() {
			if (mActive) {
				JSONRPCHttpClient mClient = new JSONRPCHttpClient(
						mUrl, mAimpState.getConnectionProfile(), 0);
				// Keeping the post lets stop(), called from another thread, abort the blocking
				// request.
				mClient.setKeepPost(true);
				mPost = mClient.getHttpPost();
				try {
					JSONObject result = null;
					JSONObject params = new JSONObject();
					params.put("event", getEvent());
					// mActive is cleared only in finally, so the loop actually ends only through
					// the break or an exception.
					while (true && mActive) {
						result = mClient.callJSONObject(
								"SubscribeOnAIMPStateUpdateEvent", params);
						if (onResult(result)) {
							// The reason is set before forceStop, which also calls stop() on this
							// listener. Because setStopReason keeps the first reason, AIMP_CLOSE
							// is not replaced by USER.
							setStopReason(StopReason.AIMP_CLOSE);
							forceStop();
							break;
						}
					}
				} catch (Exception e) {
					// Errors are reported, but not those caused by this listener's own
					// stop(), because stop() sets mStopping before aborting.
					boolean shouldReport = !mStopping;

					mStopping = true; // prevent nested calls

					if (shouldReport) {
						setStopReason(StopReason.EXCEPTION);
						onListenerFailed(this, e);
					}
				} finally {
					mActive = false;
					mStopping = false;
					mPost = null;
					mClient.close();
					onListenerFinished(this);
				}
			}
		}

		/**
		 * The first reason wins. Listeners are built fresh for each session, so each one starts
		 * with no reason.
		 */
		private void setStopReason(StopReason reason) {
			if (mStopReason == null) {
				mStopReason = reason;
			}
		}

		public void start(ExecutorService executor) {
			if (!isActive()) {
				// Set before submitting so isActive is true at once and the guard in run passes.
				mActive = true;
				executor.submit(this);
			}
		}

		public void stop() {
			if (isActive()) {
				// Marked as stopping before the abort, so the exception the abort raises in run is
				// not reported as a failure.
				mStopping = true;
				if (mPost != null) {
					mPost.abort();
				}
				setStopReason(StopReason.USER);
			}
		}
	}

	private class StateListener extends EventListener {
		public StateListener(String url) {
			super(url);
		}

		@Override
		public String getEvent() {
			return "control_panel_state_change";
		}

		@Override
		public boolean onResult(JSONObject jObject) throws JSONException {
			PanelState newPanel = Controller.parsePanelState(jObject);
			// An exiting state is stored but fires no change events. Returning true makes run
			// record AIMP_CLOSE and stop every listener.
			boolean shouldStop = newPanel.isExiting();

			if (shouldStop) {
				mAimpState.setPanelState(newPanel);
			} else {
				Set<NewEvent> newEvents = checkChanges(newPanel,
						mAimpState.getPanelState());
				// The previous state is captured before being overwritten so the callbacks receive
				// it alongside the new stored state.
				PanelState oldState = mAimpState.getPanelState();
				
				mAimpState.setPanelState(newPanel);
				processEvents(newEvents, null, oldState);
			}

			return shouldStop;
		}
	}

	private class PlaylistsListener extends EventListener {
		private final Set<NewEvent> EVENT = new HashSet<NewEvent>();

		public PlaylistsListener(String url) {
			super(url);

			EVENT.add(NewEvent.PLAYLISTS_CHANGED);
		}

		@Override
		public String getEvent() {
			return "playlists_content_change";
		}

		@Override
		public boolean onResult(JSONObject jObject) throws JSONException {
			// Every reply fires PLAYLISTS_CHANGED with no old state; this listener never asks to
			// stop.
			processEvents(EVENT, null);
			return false;
		}
	}

	private void processEvents(final Set<NewEvent> newEvents,
			final InformerEvent informerEvent) {
		processEvents(newEvents, informerEvent, null);
	}

	private void processEvents(final Set<NewEvent> newEvents,
			final InformerEvent informerEvent, final PanelState oldPlayerState) {
		// Status changes at once on the calling thread, while the callbacks run later on the
		// Handler thread.
		if (informerEvent != null) {
			mStatus = informerEvent.getCorrespondingStatus();
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (newEvents != null) {
					// HashSet iteration order is not fixed, so player callbacks must not rely on
					// one change firing before another. All of them run before the informer
					// notice.
					for (NewEvent newEvent : newEvents) {
						newEvent.dispatch(mPlayerEvents, oldPlayerState);
					}
				}

				if (informerEvent != null) {
					switch (informerEvent) {
					case STARTED:
						mStateListener.onInformerStart();
						break;
					default:
						// extended listeners also learn why the informer stopped
						if (mStateListener instanceof OnInformerStateListenerExtended) {
							OnInformerStateListenerExtended extended = (OnInformerStateListenerExtended) mStateListener;
							switch(informerEvent) {
								case LISTENERS_STOPPED:
									extended.onInformerUserCancel();
									break;
								case LISTENERS_DISCONNECTED:
									extended.onInformerForceDisconnect();
									break;
								case AIMP_CLOSED:
									extended.onInformerRemoteClose();
									break;
								default:
									break;
							}
						}
						mStateListener.onInformerStop();
						break;
					}
				}
			}
		};
		mHandler.post(runnable);
	}

	public void restartListening() {
		// Set first so that stopping the old listeners sends no stop notice and the next start
		// sends no start notice.
		mRestarting = true;
		forceStop();
		if (mExecutor != null) {
			stopListening();
		}
		beginListening();
	}

	public void stopListening() {
		if (isActive()) {
			forceStop();
		}
		// shutdownNow interrupts running tasks and drops queued ones. The wait is capped at 1500
		// ms, and an interruption during the wait is ignored.
		mExecutor.shutdownNow();
	    try {
	    	mExecutor.awaitTermination(1500, TimeUnit.MILLISECONDS);
	     } catch (InterruptedException e) { }
	}
}
