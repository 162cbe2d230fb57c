/*
 * Background service that keeps a player connection alive and mirrors the player's state into a
 * foreground media notification, lock-screen controls and local broadcasts. initialize wires
 * receivers, the Informer subscription checker, audio focus and the lock-screen controllers, and
 * marks the service started. onDestroy tears those down only if that happened. Informer callbacks
 * fetch data through the shared AimpRemoteController and write it into the shared PlaybackState2
 * before broadcasting. Screen-off can schedule an alarm that stops the checker, while screen-on,
 * network refreshes and checker start/finish broadcasts re-check the connection and drive the
 * notification state.
 */
package com.pelmeren.aimp.rc;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.CheckerTask;
import com.pelmeren.aimp.rc.api.Informer;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.audio.AudioFocusController;
import com.pelmeren.aimp.rc.callbacks.ControllerHost;
import com.pelmeren.aimp.rc.model.CoverArt;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.model.PlayerFlags;
import com.pelmeren.aimp.rc.model.RepeatInfo;
import com.pelmeren.aimp.rc.model.Track;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.media.CoverController;
import com.pelmeren.aimp.rc.media.LegacyLockScreenController;
import com.pelmeren.aimp.rc.media.LollipopLockScreenController;
import com.pelmeren.aimp.rc.media.PreferenceBoundMonitor;
import com.pelmeren.aimp.rc.receivers.ActionReceiver;
import com.pelmeren.aimp.rc.receivers.ConnectionStateReceiver;
import com.pelmeren.aimp.rc.receivers.ConnectionStateReceiver.ConnectionState;
import com.pelmeren.aimp.rc.receivers.ConnectivityReceiver;
import com.pelmeren.aimp.rc.receivers.DynamicReceiver;
import com.pelmeren.aimp.rc.receivers.LocalReceiver;
import com.pelmeren.aimp.rc.scheduler.ScheduleState;
import com.pelmeren.aimp.rc.scheduler.TimerService;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class UpdateService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
        ControllerHost, Informer.Callback, Informer.Listener {

    private static final String TAG = UpdateService.class.getSimpleName();

    private AimpRemoteController dataClient;

    private AimpRc app;

    private ConnectivityManager connectivityManager;

    MediaNotification notificationController;

    CoverController lockController;

    private Informer connectionChecker;

    private AudioFocusController audioController;

    private LegacyLockScreenController widgetController;

    private PreferenceBoundMonitor notifier;

    PlaybackState2 playlistStore;

    /**
     * Set false in onCreate and true at the start of onDestroy; onStatusChanged returns early once
     * it is true.
     */
    private boolean destroyed;

    /**
     * Set only as the last step of initialize. onStartCommand, onDestroy's teardown, foreground
     * toggling and preference handling check it, because the controllers they use are still null
     * before initialize.
     */
    private boolean started;

    /**
     * True between ACTION_SCREEN_OFF and ACTION_SCREEN_ON. It blocks network-triggered checks and
     * most checker-finished updates, and isRunning reports it.
     */
    private boolean screenOff;

    /**
     * Static count of pending requests: acquire raises it and tryRelease takes one off at a time.
     */
    private static int pendingCount;
    /**
     * True from ConnectionCallback.onStart until its onResult, so a network refresh does not start
     * a second check while one is running.
     */
    private boolean requestInProgress;

    /**
     * Tracks whether startForeground is in effect, so setConnectionState only calls showForeground
     * when the service has dropped out of the foreground.
     */
    private boolean foregroundActive;

    /**
     * Incremented for each onTrackChanged. Each TrackLoadCallback keeps its own value, so results
     * from an older request can be told apart and dropped.
     */
    private int requestCounter;

    private DynamicReceiver screenReceiver = new DynamicReceiver(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF) {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    onScreenOff();
                    break;
                case Intent.ACTION_SCREEN_ON:
                    onScreenOn();
                    break;
            }
        }
    };

    /**
     * Receives the alarm set in onScreenOff. It stops the checker only while it has subscriptions,
     * and it assigns UNDEFINED directly instead of calling setConnectionState, so no broadcast is
     * sent and the foreground state is left as it is.
     */
    private DynamicReceiver lockTimeoutReceiver = new DynamicReceiver("com.pelmeren.aimp.rc.LOCK_TIMEOUT") {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (connectionChecker.hasActiveSubscriptions()) {
                connectionChecker.stop();
                connectionState = ConnectionStateReceiver.ConnectionState.UNDEFINED;
            }
        }
    };

    private LocalReceiver coverReceiver = new LocalReceiver("com.pelmeren.aimp.rc.events.COVER_CHANGED") {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCoverChanged(intent);
        }
    };

    private LocalReceiver stopReceiver = new LocalReceiver("com.pelmeren.aimp.rc.DOWN") {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    private NetworkMonitor networkMonitor;

    /**
     * Last reported connection state, also returned through getReceiverCallback.
     */
    private ConnectionState connectionState = ConnectionState.UNDEFINED;

    /**
     * Stays -1 until the monitor reports a first network. checkNetwork treats any difference from
     * the active network type as a disconnect.
     */
    private int lastNetworkType = -1;

    /**
     * Ids of playlists with a load in flight. An id is added before the request and removed in
     * onResult, which stops the same playlist from being requested twice.
     */
    private Set<Integer> loadingPlaylists = new HashSet<>();

    private boolean skipCheckerCallback;

    /**
     * Reads the store and controller from AppContext, so both must already be set there. It also
     * uses connectivityManager, so onCreate must have run first. started is set only after every
     * controller exists.
     */
    public void initialize() {
        app = (AimpRc) getApplication();
        playlistStore = AppContext.getPlaylistStore();
        dataClient = AppContext.getDataClient();
        lockController = new CoverController(this, this);

        checkerReceiver.register(this);
        stopReceiver.register(this);
        screenReceiver.register(this);

        notificationController = new MediaNotification(this);

        // The notification is marked CONNECTED up front, and showForeground is queued on the
        // notification controller rather than called here, so it runs once the notification can be
        // built.
        notificationController.setState(MediaNotification.ConnectionState.CONNECTED);
        notificationController.enqueue(new Runnable() {
            @Override
            public void run() {
                showForeground();
            }
        });

        networkMonitor = new NetworkMonitor(connectivityManager);
        networkMonitor.register(this);

        coverReceiver.register(this);
        // The checker is created with this service as both callback and listener, so the Informer
        // events and status changes below arrive here.
        connectionChecker = new Informer(this, this, playlistStore, dataClient);
        connectionChecker.start();

        audioController = new AudioFocusController(this);

        applyAudioSettings();

        widgetController = new LegacyLockScreenController(this, this);
        widgetController.bind();

        notifier = LollipopLockScreenController.create(this, this);
        notifier.bind();

        lockTimeoutReceiver.register(this);
        // Using request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every
        // screen-off, so a new alarmManager.set replaces the previous alarm and cancelAlarm
        // removes it.
        lockTimeoutIntent = PendingIntent.getBroadcast(this, 0,
                new Intent("com.pelmeren.aimp.rc.LOCK_TIMEOUT"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (lockController.hasCover()) {
            lockController.reloadCover();
        }

        started = true;
        // Marked active even though the queued showForeground may not have run yet.
        foregroundActive = true;
    }

    /**
     * When buildPlayingNotification returns null, the method queues itself again and returns
     * without touching foregroundActive. Otherwise it promotes the service with the fixed
     * notification id.
     */
    protected void showForeground() {
        Notification notification = notificationController.buildPlayingNotification(false);
        if (notification == null) {
            // The icons are still loading; the call is repeated once the load finishes.
            notificationController.enqueue(new Runnable() {
                @Override
                public void run() {
                    showForeground();
                }
            });
            return;
        }
        startForeground(MediaNotification.getNotificationId(), notification);
        foregroundActive = true;
    }

    /**
     * Foreground handling applies only after initialize. DISCONNECTED drops the foreground but
     * keeps the notification (stopForeground(false)), and any other state re-promotes the service
     * if it was dropped. The state is stored and broadcast in every case.
     */
    private void setConnectionState(ConnectionState connectionState) {
        if (isStarted()) {
            if (connectionState == ConnectionState.DISCONNECTED) {
                stopForeground(false);
                foregroundActive = false;
            } else if (!foregroundActive) {
                showForeground();
            }
        }
        this.connectionState = connectionState;
        Utils.sendLocalBroadcast(new Intent("com.pelmeren.aimp.rc.events.CONNECTION_STATE_CHANGED")
                .putExtra("connectionState", this.connectionState), this);
    }

    /**
     * Refreshes the notification and the lock-screen widget without forcing either, so they pick
     * up the new cover.
     */
    private void onCoverChanged(Intent intent) {
        notificationController.updateNotification(false);
        setWidgetVisible(false);
    }

    /**
     * Only grabs the connectivity manager and registers the preference listener here; everything
     * else waits for initialize.
     */
    @Override
    public void onCreate() {
        destroyed = false;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Media button intents are handed to the widget controller only after initialize.
     * START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isStarted()) {
            widgetController.handleMediaButton(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set first so that any onStatusChanged arriving during teardown is ignored.
        destroyed = true;
        if (isStarted()) {
            audioController.setEnabled(false);

            // networkMonitor is included because ConnectivityReceiver is an ActionReceiver, and
            // this loop releases all four receivers that only initialize registered.
            for (ActionReceiver receiver : new ActionReceiver[] {
                    lockTimeoutReceiver, coverReceiver, screenReceiver, networkMonitor }) {
                receiver.unregister(this);
            }
            connectionChecker.stop();

            notificationController.unregisterReceiver();
            widgetController.unbind();
            notifier.unbind();
            lockController.unregisterPreferenceListener();
            // true removes the notification along with the foreground status.
            stopForeground(true);
            app.reset();
        }
        stopReceiver.unregister(this);
        checkerReceiver.unregister(this);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Each bind returns a new LocalBinder, which gives in-process clients the service through
     * getService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onOthersChanged(Informer.Event e) {
        Utils.sendLocalBroadcast(new Intent("com.pelmeren.aimp.rc.events.OTHERS_CHANGED"), this);
    }

    /**
     * Every playback change is broadcast as SONG_PAUSED, then the notification and the lock-screen
     * controls are refreshed.
     */
    @Override
    public void onPlaybackChanged(Informer.Event e) {
        Utils.sendLocalBroadcast(new Intent("com.pelmeren.aimp.rc.events.SONG_PAUSED"), this);
        notificationController.updateNotification(false);
        refreshControls();
    }

    /**
     * A read-only toggle is applied in place to the stored playlist, so getPlaylist must return
     * the playlist for that id. Any other playlist event starts a full checker run with reason 0,
     * which handleCheckerFinished treats as neither forced nor broadcast, unless
     * skipCheckerCallback is set. The flag is then cleared so it covers at most one event.
     */
    @Override
    public void onPlaylistsChanged(Informer.Event e) {
        if (e instanceof Informer.ReadonlyPlaylistEvent) {
            Informer.ReadonlyPlaylistEvent event = (Informer.ReadonlyPlaylistEvent) e;
            playlistStore.getPlaylist(event.getId()).setReadonly(event.isReadonly());
            Utils.sendLocalBroadcast(new Intent("com.pelmeren.aimp.rc.events.LISTS_CHANGED"), this);
        } else {
            if (!skipCheckerCallback) {
                CheckerTask.start(null, 0);
            }
            skipCheckerCallback = false;
        }
    }

    /**
     * Each event bumps requestCounter and the callback keeps that value. If events 5 and 6 arrive
     * and the result for 5 comes back after 6 was issued, hasListener is true and result 5 is
     * dropped. With covers enabled, full track info is fetched at the default cover size;
     * otherwise only the playlist entry info is fetched.
     */
    @Override
    public void onTrackChanged(final Informer.Event eventArg) {
        Informer.PlayerStateEvent e = (Informer.PlayerStateEvent) eventArg;
        TrackLoadCallback callback = new TrackLoadCallback(++requestCounter, e.getState()) {
            @Override
            protected void onTrackLoaded(Track track, PlayerFlags flags) {
                Intent intent = new Intent("com.pelmeren.aimp.rc.events.SONG_CHANGED");
                lockController.onTrackChanged(intent, flags, track.getCoverUri());
                playlistStore.setTrack(track);
                Utils.sendLocalBroadcast(intent, UpdateService.this);
                // If a request is pending, tryRelease takes it and false is passed; otherwise true
                // is passed.
                notificationController.updateNotification(!tryRelease());
                setWidgetVisible(false);
            }
        };
        if (lockController.isCoverEnabled()) {
            int height = CoverArt.getDefaultHeight();
            int width = CoverArt.getDefaultWidth();
            dataClient.getTrackInfo(playlistStore.getPlayMode(), height, width, callback);
        } else {
            dataClient.getPlaylistEntryInfo(playlistStore.getPlayMode(), callback);
        }
    }

    /**
     * After storing and broadcasting the new timer, it is handed to TimerService only when it has
     * a non-zero delay or is disabled. An enabled timer with zero delay is stored and broadcast
     * but not applied.
     */
    @Override
    public void onTimerChanged(Informer.Event e) {
        dataClient.getTimer(new LifecycleTask<ScheduleState>(this, null) {
            @Override
            public void onSuccess(ScheduleState timer) {
                playlistStore.setTimer(timer);
                Utils.sendLocalBroadcast(new Intent("com.pelmeren.aimp.rc.events.TIMER_CHANGED"), UpdateService.this);
                if (timer.getDelay() != 0 || !timer.isEnabled()) {
                    TimerService.applyTimer(timer, UpdateService.this);
                }
                super.onSuccess(timer);
            }
        });
    }

    /**
     * Stores the queued entries in the playback store, then broadcasts QUEUE_CHANGED.
     */
    @Override
    public void onQueueChanged(Informer.Event e) {
        dataClient.getQueuedEntries(new LifecycleTask<List<RepeatInfo>>(this, null) {
            @Override
            public void onSuccess(List<RepeatInfo> repeatInfoList) {
                super.onSuccess(repeatInfoList);
                playlistStore.setQueue(repeatInfoList);
                Utils.sendLocalBroadcast(new Intent("com.pelmeren.aimp.rc.events.QUEUE_CHANGED"), UpdateService.this);
            }
        });
    }

    /**
     * Result handler for dataClient.checkConnection. reason is passed on to CheckerTask.start; it
     * is 3 from network refreshes and 2 from screen-on, and handleCheckerFinished treats both as
     * broadcast but not forced.
     */
    private class ConnectionCallback extends LifecycleTask<Boolean> {

        private int reason;

        private ConnectionCallback(int reason) {
            super(UpdateService.this, null);
            this.reason = reason;
        }

        @Override
        public void onStart() {
            requestInProgress = true;
        }

        /**
         * After marking the connection as DISCONNECTED, it falls through to onSuccess so that a
         * checker run is still started when the Informer has no subscriptions.
         */
        @Override
        public void showError(Exception error) {
            super.showError(error);
            setConnectionState(ConnectionState.DISCONNECTED);
            onSuccess(true);
        }

        /**
         * With no active subscriptions a checker run is started with this reason; otherwise the
         * connection is reported as CONNECTED right away.
         */
        @Override
        public void onSuccess(Boolean hasError) {
            if (!connectionChecker.hasActiveSubscriptions()) {
                CheckerTask.start(null, reason);
            } else {
                setConnectionState(ConnectionState.CONNECTED);
            }
        }

        /**
         * Clears the flag set in onStart, so network refreshes can start checks again.
         */
        @Override
        public void onResult(Boolean hasError) {
            requestInProgress = false;
        }
    }

    /**
     * Focus action on gives enabled and not suspended. Focus off with lock controls on gives
     * enabled but suspended. Both off gives disabled.
     */
    private void applyAudioSettings() {
        AppSettings settings = AppSettings.getInstance();
        audioController.setSuspended(!settings.hasFocusAction() && settings.isShowLockControls());
        audioController.setEnabled(settings.hasFocusAction() || settings.isShowLockControls());
    }

    /**
     * Changes before initialize are ignored because the controllers do not exist yet. The
     * notif_black change is queued and forces a rebuild. A playlists_sort change starts a checker
     * run with reason -1, which counts as neither broadcast nor forced.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!isStarted()) return;
        if (key.equals(getString(R.string.key_focus_action)) || key.equals(getString(R.string.key_show_lock_controls))) {
            applyAudioSettings();
        }
        if (key.equals(getString(R.string.key_notif_max_priority))) {
            notificationController.updateNotification(false);
        }
        if (key.equals(getString(R.string.key_notif_black))) {
            notificationController.enqueue(new Runnable() {
                @Override
                public void run() {
                    notificationController.updateNotification(true);
                }
            });
        } else if (key.equals(getString(R.string.key_playlists_sort))) {
            CheckerTask.start(null, -1);
        }
        if (key.equals(getString(R.string.key_notif_white_labels))) {
            notificationController.updateNotification(false);
        }
    }

    /**
     * Returns at once if a load for this id is already in flight or the playlist is already
     * loaded. A success adds the tracks and broadcasts playlist_loaded with success true; an error
     * broadcasts it with success false. The id is freed in onResult.
     */
    public void loadPlaylist(final int playlistId) {
        if (loadingPlaylists.contains(playlistId)) return;
        if (playlistStore.getPlaylist(playlistId).isLoaded()) return;

        loadingPlaylists.add(playlistId);
        dataClient.loadPlaylistEntries(playlistId, new LifecycleTask<List<Track2>>(this, null) {
            @Override
            public void onSuccess(List<Track2> tracks) {
                onPlaylistLoaded(tracks);
            }

            // Separate named methods let the anonymous class call the LifecycleTask super
            // implementations.
            public void onPlaylistLoaded(List<Track2> tracks) {
                super.onSuccess(tracks);
                playlistStore.addTracks(tracks, playlistId);
                Utils.sendLocalBroadcast(new Intent("playlist_loaded")
                        .putExtra("playlist_id", playlistId).putExtra("playlist_success", true), UpdateService.this);
            }

            @Override
            public void showError(Exception error) {
                super.showError(error);
                Utils.sendLocalBroadcast(new Intent("playlist_loaded")
                        .putExtra("playlist_id", playlistId).putExtra("playlist_success", false), UpdateService.this);
            }

            @Override
            public void onResult(List<Track2> result) {
                onPlaylistResult(result);
            }

            public void onPlaylistResult(List<Track2> result) {
                super.onResult(result);
                loadingPlaylists.remove(playlistId);
            }
        });
    }

    /**
     * Turns network refreshes into a connection check with reason 3, and records the network type
     * that checkNetwork compares against.
     */
    private final class NetworkMonitor extends ConnectivityReceiver {
        private NetworkMonitor(ConnectivityManager connectivityManager) {
            super(connectivityManager);
        }

        @Override
        public void onNetworkRefreshed() {
            super.onNetworkRefreshed();
            // Checks only when the Informer has no subscriptions, no check is running and the
            // screen is on.
            if (!connectionChecker.hasActiveSubscriptions() && !requestInProgress && !screenOff) {
                checkNetwork(3);
            }
        }

        @Override
        public void onFirstNetwork(int type) {
            super.onFirstNetwork(type);
            // checkNetwork compares the active network against lastNetworkType.
            lastNetworkType = type;
        }

        @Override
        public void onNetworkChanged(NetworkInfo info) {
            // Records the new type without calling super.
            lastNetworkType = info.getType();
        }
    }

    // Checks the connection only if the active network type has not changed.
    private void checkNetwork(int reason) {
        // With no active network nothing happens. If the type differs from lastNetworkType, for
        // example Wi-Fi recorded but mobile now active, the service reports DISCONNECTED without
        // sending a request.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (lastNetworkType == networkInfo.getType()) {
                dataClient.checkConnection(new ConnectionCallback(reason));
            } else {
                setConnectionState(ConnectionState.DISCONNECTED);
            }
        }
    }

    private AlarmManager alarmManager;
    private PendingIntent lockTimeoutIntent;
    private boolean alarmScheduled;

    /**
     * Unless keep-connection is on, a one-shot RTC_WAKEUP alarm is set for now plus the lock
     * timeout. A timeout of 5 gives 300000 ms.
     */
    final void onScreenOff() {
        screenOff = true;
        if (!AppSettings.getInstance().isKeepConnection()) {
            int timeout = AppSettings.getInstance().getLockTimeout();
            long time = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(timeout);
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, lockTimeoutIntent);
            alarmScheduled = true;
        }
    }

    /**
     * Cancels any pending lock timeout. If the checker has no subscriptions, for example after the
     * alarm stopped it, the network is checked with reason 2; otherwise a pending cover is
     * reloaded.
     */
    final void onScreenOn() {
        screenOff = false;

        if (alarmScheduled) {
            cancelAlarm();
        }
        if (!connectionChecker.hasActiveSubscriptions()) {
            checkNetwork(2);
        } else if (lockController.isCoverPending()) {
            lockController.reloadCover();
        }
    }

    private void cancelAlarm() {
        alarmManager.cancel(lockTimeoutIntent);
        alarmScheduled = false;
    }

    /**
     * Called when the checker starts: the notification goes to CONNECTED, the state is broadcast
     * and the lock-screen controls are refreshed.
     */
    @Override
    public void onStarted() {
        notificationController.updateState(MediaNotification.ConnectionState.CONNECTED, false);
        setConnectionState(ConnectionState.CONNECTED);
        refreshControls();
    }

    /**
     * With the screen off the state becomes UNDEFINED without a broadcast or foreground change;
     * with the screen on DISCONNECTED is reported and the foreground is dropped. AIMP_CLOSED also
     * marks the store ready before the stop is announced.
     */
    @Override
    public void onStatusChanged(Informer.InformerStatus status) {
        if (destroyed) return;
        if (alarmScheduled) {
            cancelAlarm();
        }
        notificationController.updateState(MediaNotification.ConnectionState.DISCONNECTED, false);
        if (!screenOff) {
            setConnectionState(ConnectionState.DISCONNECTED);
        } else {
            connectionState = ConnectionState.UNDEFINED;
        }
        refreshControls();
        if (status == Informer.InformerStatus.AIMP_CLOSED) {
            playlistStore.setReady(true);
        }
        Informer.sendStopped(getApplicationContext(), status);
    }

    private LocalReceiver checkerReceiver = new LocalReceiver("com.pelmeren.aimp.rc.CHECKER_FINISHED",
            "com.pelmeren.aimp.rc.CHECKER_STARTED") {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.pelmeren.aimp.rc.CHECKER_FINISHED":
                    handleCheckerFinished(intent);
                    break;
                case "com.pelmeren.aimp.rc.CHECKER_STARTED":
                    handleCheckerStarted(intent);
                    break;
            }
        }
    };
    /**
     * A missing reason reads as -1. Reason 1 forces a restart of the checker; any reason of 1 or
     * more counts as broadcast; other reasons only start the checker if it has no subscriptions.
     * With reason 0, isBroadcast and force are both false.
     */
    private void handleCheckerFinished(Intent intent) {
        int reason = intent.getIntExtra("trigger_reason", -1);

        boolean isBroadcast = reason >= 1;
        boolean force = reason == 1;
        if (force) {
            connectionChecker.restart();
        } else if (!connectionChecker.hasActiveSubscriptions()) {
            connectionChecker.start();
        }

        boolean mustUpdate = notificationController.getState() != MediaNotification.ConnectionState.CONNECTED;
        // When the notification is moved to CONNECTED here, the separate updateNotification below
        // is skipped.
        boolean connectionPending = (connectionChecker.hasActiveSubscriptions() || force) && mustUpdate;
        if (connectionPending) {
            notificationController.updateState(MediaNotification.ConnectionState.CONNECTED, isBroadcast);
        }
        setConnectionState(ConnectionState.CONNECTED);
        if (isBroadcast) {
            lockController.reloadCover();
        }

        List<String> updateEvents = intent.getStringArrayListExtra("update_events");
        boolean possibleRdsUpdate = intent.getBooleanExtra("possible_rds_update", false);

        // While the screen is off, only a possible RDS update gets past this point. Past it, the
        // intent must carry update_events.
        if (screenOff && !possibleRdsUpdate) return;

        boolean songChanged = updateEvents.contains("com.pelmeren.aimp.rc.events.SONG_CHANGED");
        boolean playbackChanged = updateEvents.contains("com.pelmeren.aimp.rc.events.SONG_PAUSED");
        if (songChanged || playbackChanged) {
            // A song or playback change is acted on here only for a non-zero reason or a possible
            // RDS update. A song change or RDS update shows the widget with force; a playback-only
            // change just refreshes the controls.
            if (reason != 0 || possibleRdsUpdate) {
                if (!connectionPending) {
                    notificationController.updateNotification(!tryRelease());
                }
                if (songChanged || possibleRdsUpdate) {
                    setWidgetVisible(true);
                } else {
                    refreshControls();
                }
            }
        }
        boolean checkerUpdateEvent = intent.getBooleanExtra("is_checker", false) && songChanged;
        // The cover is reloaded when the current track is unknown or when a checker-sourced event
        // reports a song change.
        if (playlistStore.getCurrentTrack().isUnknown() || checkerUpdateEvent) {
            lockController.reloadCover();
        }
    }

    private void setWidgetVisible(boolean force) {
        widgetController.onPlaybackChanged(force);
    }

    private void refreshControls() {
        widgetController.refresh();
        notifier.refresh();
    }

    /**
     * Only reasons of 1 or more show CONNECTING, so runs with reason 0 or -1 leave the
     * notification state unchanged.
     */
    private void handleCheckerStarted(Intent intent) {
        int reason = intent.getIntExtra("trigger_reason", -1);
        if (reason >= 1) {
            notificationController.updateState(MediaNotification.ConnectionState.CONNECTING, false);
        }
    }

    /**
     * Gives in-process clients that bind the service a direct reference to it.
     */
    public class LocalBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    /**
     * Answers the ControllerHost queries from service state: getReceiverCallback gives
     * connectionState, isRunning gives screenOff and isPaused gives alarmScheduled.
     */
    @Override
    public ConnectionState getReceiverCallback() {
        return connectionState;
    }

    @Override
    public boolean isRunning() {
        return screenOff;
    }

    @Override
    public boolean isPaused() {
        return alarmScheduled;
    }

    public CoverController getLockController() {
        return lockController;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Adds one pending request for tryRelease to take.
     */
    public static void acquire() {
        ++pendingCount;
    }

    // Consumes one pending request, if there is any.
    static boolean tryRelease() {
        // With a count of 2, tryRelease returns true twice and then false.
        if (pendingCount > 0) {
            --pendingCount;
            return true;
        }
        return false;
    }

    /**
     * Base for track requests that drops any result arriving after a newer onTrackChanged request
     * was issued. It also keeps the player flags captured when the request was made.
     */
    abstract class TrackLoadCallback extends LifecycleTask<Track> {
        private PlayerFlags flags;
        private int requestId;

        TrackLoadCallback(int requestId, PlayerFlags flags) {
            super(UpdateService.this, null);
            this.requestId = requestId;
            this.flags = flags;
        }

        // True when a newer track request has been issued since this one.
        private boolean hasListener() {
            return requestId != requestCounter;
        }

        @Override
        public void onSuccess(Track track) {
            // super is called before the stale check, so the task's own handling runs even for
            // dropped results.
            super.onSuccess(track);
            if (hasListener()) return;
            onTrackLoaded(track, flags);
        }

        protected abstract void onTrackLoaded(Track track, PlayerFlags flags);
    }
}
