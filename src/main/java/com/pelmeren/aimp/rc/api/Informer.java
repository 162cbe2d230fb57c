/*
 * Keeps the app in step with a remote AIMP player by running four long-poll subscriptions on a
 * thread pool, each repeatedly asking the server for one kind of state-change event. start() first
 * checks that the host answers, then launches the subscriptions. Each reply is turned into a set
 * of ChangeType values plus an Event and posted to the Handler's thread, where the matching
 * Listener methods run. Status changes reach the Callback the same way. When every subscription
 * has ended, their separate stop reasons are merged into one InformerStatus, delivered at most
 * once per successful start.
 */
package com.pelmeren.aimp.rc.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.model.PlayerFlags;
import com.pelmeren.aimp.rc.misc.NamedThreadFactory;
import com.pelmeren.aimp.rc.receivers.LocalReceiver;
import com.pelmeren.aimp.rc.scheduler.ScheduleState;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Informer {
    private static final String TAG = "f";

    /**
     * Broadcasts the stop reason locally under the INFORMER_STOPPED action;
     * InformerStoppedReceiver listens for the same action and reads the "reason" extra back.
     */
    public static void sendStopped(Context context, InformerStatus reason) {
        Intent event = new Intent("com.pelmeren.aimp.rc.events.INFORMER_STOPPED");
        event.putExtra("reason", reason);
        Utils.sendLocalBroadcast(event, context);
    }

    /**
     * STARTED reports code 2 and every other constant 0, so getCode alone cannot tell AIMP_CLOSED,
     * LISTENERS_DISCONNECTED and LISTENERS_STOPPED apart.
     */
    public enum InformerStatus {
        STARTED {
            @Override
            public int getCode() {
                return 2;
            }
        },
        AIMP_CLOSED,
        LISTENERS_DISCONNECTED,
        LISTENERS_STOPPED;

        public int getCode() {
            return 0;
        }
    }

    /**
     * Set once the reachability check passes and cleared when the merged stop reason is delivered,
     * so that reason goes out at most once per successful start.
     */
    private boolean connected;
    /**
     * Holds the code of the last posted status; start() sets it to 1, a value no InformerStatus
     * code uses.
     */
    private int status = InformerStatus.AIMP_CLOSED.getCode();
    /**
     * True during restart(). It suppresses the STARTED callback and deliverStopReason until
     * start()'s pool task resets it.
     */
    private boolean restarting = false;
    private Listener listener;
    private Callback callback;
    private PlaybackState2 playerController;
    /**
     * Created with no Looper argument, so it posts to the thread that constructed the Informer;
     * every Listener and Callback call runs there.
     */
    private Handler handler = new Handler();
    /**
     * Empty until start() swaps in a fixed four-element list.
     */
    private List<Subscription> subscriptions;
    private ExecutorService executor;
    private ConnectionInfo connectionInfo;

    public Informer(final Listener listener, final Callback callback, PlaybackState2 playerController,
                    ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
        this.listener = listener;
        this.callback = callback;
        this.playerController = playerController;
        subscriptions = new ArrayList<>();
    }

    /**
     * Stops any earlier subscriptions and their pool, then replaces the subscriptions with four
     * fresh ones on a new pool. Reachability is checked on a pool thread before anything
     * subscribes.
     */
    public void start() {
        // A live pool means subscriptions may still be running. stop() ends them and shuts the
        // pool down, which makes the check below build a new one.
        if ((executor != null) && !executor.isShutdown()) stop();

        status = 1;
        subscriptions = Arrays.asList(new ControlPanelListener(), new PlaylistsListener(),
                                      new TimerListener(), new QueueListener());
        if ((executor == null) || executor.isShutdown()) {
            NamedThreadFactory threadFactory = new NamedThreadFactory("Informer");
            // One thread per subscription. The reachability task also takes a thread, so the
            // fourth subscription waits in the queue until that task returns.
            executor = Executors.newFixedThreadPool(subscriptions.size(), threadFactory);
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking network probe kept off the caller's thread. An unreachable host
                    // ends the start with LISTENERS_DISCONNECTED, and no subscription runs.
                    boolean reachable = AppContext.getDataClient()
                                                  .isReachable(connectionInfo.getHost(),
                                                               connectionInfo.getPort());
                    if (!reachable) {
                        postStatus(InformerStatus.LISTENERS_DISCONNECTED);
                        return;
                    }
                    connected = true;
                    if (!restarting) postStatus(InformerStatus.STARTED);
                    for (Subscription subscription : subscriptions) subscription.start(executor);
                } finally {
                    // Runs on every path, including the unreachable return, so a failed restart
                    // does not leave later stop reasons suppressed.
                    restarting = false;
                }
            }
        });
    }

    /**
     * Compares new flags with the stored ones. Example: playing going false to true and volume
     * going 40 to 50 gives PLAYBACK_CHANGED and OTHERS_CHANGED. Identical flags give an empty set,
     * unless both secondary indexes are 0 or less, which always adds TRACK_CHANGED.
     */
    private Set<ChangeType> diffChanges(PlayerFlags current, PlayerFlags previous) {
        Set<ChangeType> changes = new HashSet<>();

        if (current.isPlaying() != previous.isPlaying()) {
            changes.add(ChangeType.PLAYBACK_CHANGED);
        }
        boolean noPlaylist =
            (previous.getSecondaryIndex() <=
                0) && (current.getSecondaryIndex() <= 0);
        if ((current.getMode() != previous.getMode()) || noPlaylist) {
            changes.add(ChangeType.TRACK_CHANGED);
        }

        if ((current.getVolume() != previous.getVolume()) || (current.isPaused() != previous.isPaused()) ||
            (current.isStopped() != previous.isStopped()) || (current.isRepeat() != previous.isRepeat()) ||
            (current.getIndex() != previous.getIndex())) {
            changes.add(ChangeType.OTHERS_CHANGED);
        }
        return changes;
    }

    /**
     * Skips subscriptions already ended or already stopping, so an abort is not repeated for one
     * that is on its way out.
     */
    private void stopSubscriptions() {
        for (Subscription subscription : subscriptions) {
            if (subscription.isActive() && !subscription.isStopping()) subscription.stop();
        }
    }

    // true only when the list is not empty and every subscription is active
    public boolean hasActiveSubscriptions() {
        for (Subscription subscription : subscriptions) {
            if (!subscription.isActive()) return false;
        }
        return subscriptions.size() > 0;
    }

    /**
     * Merges the reasons by walking the list in order. An AIMP_CLOSE met before any mismatch wins,
     * and the walk stops at the first reason differing from the first subscription's. A mismatch,
     * or null reasons, maps to LISTENERS_DISCONNECTED. Examples: USER, USER, AIMP_CLOSE gives
     * AIMP_CLOSED; USER, EXCEPTION, AIMP_CLOSE gives LISTENERS_DISCONNECTED; all USER gives
     * LISTENERS_STOPPED.
     */
    private void deliverStopReason() {
        if (restarting) return;

        StopReason first = subscriptions.get(0).getReason();

        for (Subscription subscription : subscriptions) {
            if (subscription.getReason() == StopReason.AIMP_CLOSE) {
                first = StopReason.AIMP_CLOSE;
                break;
            } else {
                if (first != subscription.getReason()) {
                    first = null;
                    break;
                }
            }
        }
        if (first == null) {
            postStatus(InformerStatus.LISTENERS_DISCONNECTED);
        } else {
            switch (first) {
                case AIMP_CLOSE:
                    postStatus(InformerStatus.AIMP_CLOSED);
                    break;
                case USER:
                    postStatus(InformerStatus.LISTENERS_STOPPED);
                    break;
                case EXCEPTION:
                    postStatus(InformerStatus.LISTENERS_DISCONNECTED);
                    break;
            }
        }
    }

    /**
     * One failing subscription stops all the others. It is synchronized with onSubscriptionStopped
     * because both are called from pool threads.
     */
    private synchronized void onSubscriptionError(Subscription subscription, Exception e) {
        stopSubscriptions();
    }

    /**
     * Called by each subscription as it ends, after it has cleared its own active flag. Only a
     * call that finds none active, with connected still true, delivers the merged reason; it then
     * clears connected, so later calls do nothing.
     */
    private synchronized void onSubscriptionStopped(Subscription subscription) {
        boolean allStopped = true;
        for (Subscription sb : subscriptions) {
            if (sb.isActive() && allStopped) allStopped = false;
        }

        if (allStopped && connected) {
            deliverStopReason();
            connected = false;
        }
    }

    /**
     * Posts the listener calls instead of making them, so Listener methods never run on the pool
     * thread that received the event. A null set posts a task that does nothing.
     */
    private void dispatchChanges(final Set<ChangeType> changes, final Event event) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (changes != null) {
                    for (ChangeType changeType : changes) {
                        changeType.dispatch(listener, event);
                    }
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * The code is stored at once on the calling thread. The callback runs later on the Handler's
     * thread, with STARTED routed to onStarted and any other status to onStatusChanged.
     */
    private void postStatus(final InformerStatus status) {
        if (status != null) this.status = status.getCode();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (status != null) {
                    if (status != InformerStatus.STARTED) {
                        callback.onStatusChanged(status);
                    } else {
                        callback.onStarted();
                    }
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Sets the flag first so the stop and the restart are not reported. stop() is called here only
     * when every subscription is active; start() also stops a pool that is still live.
     */
    public void restart() {
        restarting = true;
        if (hasActiveSubscriptions()) stop();
        start();
    }

    /**
     * Asks each subscription to stop, interrupts the pool threads, then waits up to 1500 ms for
     * them; an interrupted wait just returns.
     */
    public void stop() {
        stopSubscriptions();
        executor.shutdownNow();
        try {
            executor.awaitTermination(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }
    public interface Event {}

    public interface Listener {
        void onPlaybackChanged(Event event);

        void onOthersChanged(Event event);

        void onTrackChanged(Event event);

        void onPlaylistsChanged(Event event);

        void onTimerChanged(Event event);

        void onQueueChanged(Event event);
    }

    public interface Callback {
        void onStarted();

        void onStatusChanged(InformerStatus reason);
    }

    /**
     * Built from a timer event. When "active" is false, only enabled is set, and actions and delay
     * keep the values ScheduleState gives them. A missing key throws JSONException, which ends all
     * subscriptions with an EXCEPTION reason.
     */
    public class TimerEvent extends ScheduleState implements Event {
        public TimerEvent(JSONObject rawData) throws JSONException {
            enabled = rawData.getBoolean("active");
            if (enabled) {
                actions = AimpRemoteController.parseActions(rawData.getJSONArray("actions"));
                delay = rawData.getInt("expires_in");
            }
        }
    }

    /**
     * Base receiver for the broadcast sent by sendStopped; subclasses get the reason already cast
     * back to InformerStatus.
     */
    public abstract static class InformerStoppedReceiver extends LocalReceiver {
        public InformerStoppedReceiver() {
            super("com.pelmeren.aimp.rc.events.INFORMER_STOPPED");
        }

        private InformerStatus getReason(Intent intent) {
            return (InformerStatus) intent.getSerializableExtra("reason");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            onInformerStopped(getReason(intent), intent);
        }

        protected abstract void onInformerStopped(InformerStatus reason, Intent intent);
    }

    /**
     * Carries the newly parsed flags. By the time a listener runs, the controller already holds
     * these flags, not the previous ones.
     */
    public class PlayerStateEvent implements Event {
        private PlayerFlags state;

        public PlayerStateEvent(PlayerFlags state) {
            this.state = state;
        }

        public PlayerFlags getState() {
            return state;
        }
    }

    /**
     * Built only for "readonly_changed" playlist events. It reads readonly and id from the nested
     * "playlist" object and throws JSONException when either is missing.
     */
    public static class ReadonlyPlaylistEvent implements Event {
        private boolean readonly;
        private int id;

        public ReadonlyPlaylistEvent(JSONObject response) throws JSONException {
            JSONObject playlist = response.getJSONObject("playlist");
            this.readonly = playlist.getBoolean("readonly");
            this.id = playlist.getInt("id");
        }

        public boolean isReadonly() {
            return readonly;
        }

        public int getId() {
            return id;
        }
    }

    private enum StopReason {
        AIMP_CLOSE, EXCEPTION, USER
    }
    /**
     * One long-poll loop on a pool thread. Each iteration sends SubscribeOnAIMPStateUpdateEvent
     * with this subscription's event name, blocks until the server answers, and hands the reply to
     * handleEvent. A true return ends every subscription.
     */
    private abstract class Subscription implements Runnable {
        /**
         * Set by start() before submission and cleared only in run()'s finally block; the loop
         * polls while it stays true.
         */
        private boolean active;
        private JsonRpcClient client;
        private StopReason reason;
        /**
         * Set by stop() before aborting the request, so the abort's exception counts as a
         * requested stop.
         */
        private boolean stopRequested;

        public abstract String getEventName();

        public abstract boolean handleEvent(JSONObject rawData) throws JSONException;

        public StopReason getReason() {
            return reason;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isStopping() {
            return isActive() && stopRequested;
        }

        @Override
        public void run() {
            // Returns at once if the subscription is no longer marked active when the pool runs
            // it.
            if (!active) return;

            // Timeout 0 means no connect or read limit, so a poll waits as long as the server
            // holds the event; only abort() or a network error ends the wait.
            client = JsonRpcClient.create(playerController.getPlayer(), 0);
            // Reuses one request object for every poll so that stop() can reach the in-flight call
            // through client.abort(), which aborts that stored request.
            client.setCreateRequestPerCall(false);

            JSONObject params = new JSONObject();

            try {
                params.put("event", getEventName());
                while (active) {
                    if (handleEvent(client.invokeForObject("SubscribeOnAIMPStateUpdateEvent", params))) {
                        setReason(StopReason.AIMP_CLOSE);
                        stopSubscriptions();
                        break;
                    }
                }
            } catch (Exception e) {
                // An error while a stop was requested is not treated as a failure.
                boolean isEx = !stopRequested;
                stopRequested = true;
                if (isEx) {
                    setReason(StopReason.EXCEPTION);
                    onSubscriptionError(this, e);
                }
            } finally {
                // active must be cleared before onSubscriptionStopped, so its all-stopped check
                // counts this subscription as finished.
                active = false;
                stopRequested = false;
                client.shutdown();
                onSubscriptionStopped(this);
            }

        }

        /**
         * Keeps only the first reason. Example: after AIMP_CLOSE is set, stopSubscriptions also
         * calls stop() on this still-active subscription, and the USER reason it sets is ignored.
         */
        private void setReason(StopReason reason) {
            if (this.reason == null) this.reason = reason;
        }

        /**
         * The isActive guard keeps a running subscription from being submitted a second time.
         */
        public void start(ExecutorService service) {
            if (isActive()) return;
            active = true;
            service.submit(this);
        }

        /**
         * Acts only while active. The client is null until run() creates it; in that case no
         * request is aborted.
         */
        public void stop() {
            if (!isActive()) return;
            stopRequested = true;
            if (client != null) client.abort();
            setReason(StopReason.USER);
        }
    }

    /**
     * Maps each kind of change to one Listener method; dispatchChanges calls dispatch on each
     * value in its set.
     */
    private enum ChangeType {
        OTHERS_CHANGED {
            @Override
            protected void notifyListener(Listener listener, Event event) {
                listener.onOthersChanged(event);
            }
        },
        PLAYBACK_CHANGED {
            @Override
            protected void notifyListener(Listener listener, Event event) {
                listener.onPlaybackChanged(event);
            }
        },
        PLAYLISTS_CHANGED {
            @Override
            protected void notifyListener(Listener listener, Event event) {
                listener.onPlaylistsChanged(event);
            }
        },
        TRACK_CHANGED {
            @Override
            protected void notifyListener(Listener listener, Event event) {
                listener.onTrackChanged(event);
            }
        },
        TIMER_CHANGED {
            @Override
            protected void notifyListener(Listener listener, Event event) {
                listener.onTimerChanged(event);
            }
        },
        QUEUE_CHANGED {
            @Override
            protected void notifyListener(Listener listener, Event event) {
                listener.onQueueChanged(event);
            }
        };

        public final void dispatch(Listener listener, Event event) {
            notifyListener(listener, event);
        }

        protected abstract void notifyListener(Listener listener, Event event);
    }

    /**
     * Every queue event, whatever its body, posts QUEUE_CHANGED with a null Event and keeps
     * polling.
     */
    private class QueueListener extends Subscription {
        private final Set<ChangeType> subscribedEvents = new HashSet<>();

        public QueueListener() {
            subscribedEvents.add(ChangeType.QUEUE_CHANGED);
        }

        @Override
        public boolean handleEvent(JSONObject rawData) {
            dispatchChanges(subscribedEvents, null);
            return false;
        }

        @Override
        public String getEventName() {
            return "queue_content_change";
        }
    }
    private class TimerListener extends Subscription {
        private final Set<ChangeType> subscribedEvents = new HashSet<>();

        public TimerListener() {
            subscribedEvents.add(ChangeType.TIMER_CHANGED);
        }

        @Override
        public boolean handleEvent(JSONObject rawData) throws JSONException {
            TimerEvent event = new TimerEvent(rawData);
            dispatchChanges(subscribedEvents, event);
            return false;
        }

        @Override
        public String getEventName() {
            return "timer_state_change";
        }
    }
    /**
     * A muted state is taken as AIMP exiting. Its flags are stored without notifying listeners,
     * and the true return ends all subscriptions.
     */
    private class ControlPanelListener extends Subscription {
        @Override
        public boolean handleEvent(JSONObject rawData) throws JSONException {
            PlayerFlags state = AimpRemoteController.parsePlayerState(rawData);
            boolean exited = state.isMuted(); // true ends the subscription as AIMP closing
            if (exited) {
                playerController.setFlags(state);
            } else {
                // Must read the stored flags before setFlags below replaces them; in the other
                // order the state would be compared with itself.
                Set<ChangeType> events = diffChanges(state, playerController.getFlags());
                playerController.getFlags();
                PlayerStateEvent stateEvent = new PlayerStateEvent(state);
                playerController.setFlags(state);
                dispatchChanges(events, stateEvent);
            }
            return exited;
        }

        @Override
        public String getEventName() {
            return "control_panel_state_change";
        }
    }

    /**
     * Posts PLAYLISTS_CHANGED for every playlist event. The Event is a ReadonlyPlaylistEvent only
     * for "readonly_changed" and null otherwise. A reply with no "event" string throws
     * JSONException and ends the subscriptions.
     */
    private class PlaylistsListener extends Subscription {
        private final Set<ChangeType> subscribedEvents = new HashSet<>();

        public PlaylistsListener() {
            subscribedEvents.add(ChangeType.PLAYLISTS_CHANGED);
        }

        @Override
        public boolean handleEvent(JSONObject rawData) throws JSONException {
            ReadonlyPlaylistEvent event = null;
            if (rawData.getString("event").equals("readonly_changed")) {
                event = new ReadonlyPlaylistEvent(rawData);
            }

            dispatchChanges(subscribedEvents, event);
            return false;
        }

        @Override
        public String getEventName() {
            return "playlists_content_change";
        }
    }
}
