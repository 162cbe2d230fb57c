/*
 * Checks the app's work once its main screen has left the foreground. This covers the expanded
 * notification's buttons, media and headset keys, volume keys, audio focus, cover downloads by
 * network type, and how the connection reacts to network loss and screen-off timeouts. start
 * writes preferences, connects, then pauses and stops the main activity, and it keeps the
 * UpdateService that the application exposes. Most checks compare the player's own state, read
 * over RPC, with the app's playlist store, and waitFor polls until both agree. Notification,
 * alarm, audio and connectivity state come from Robolectric shadows, and the media session and its
 * controllers are reached by reflection on private field names.
 */
package com.pelmeren.aimp.rc.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.UpdateService;
import com.pelmeren.aimp.rc.model.CoverArt;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.receivers.ConnectionStateReceiver.ConnectionState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.player.Player;
import standin.player.StandInPlayer;

/**
 * The app playing in the background: connected to the stand-in through the launcher, then the
 * main screen paused and stopped; the player's state is the check.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final AimpRc rc = (AimpRc) RuntimeEnvironment.getApplication();
    /**
     * Set by start. tearDown closes it after replacement is stopped.
     */
    private Connected app;
    /**
     * Only set by dropConnection: a second player started on the first server's port once that
     * server is stopped.
     */
    private StandInPlayer replacement;
    private UpdateService service;

    /** Settings as key resource / value pairs, then connected and sent to the background. */
    private void start(Object... settings) {
        // The preferences are committed before Connected.start so the app reads them as it starts.
        // Arguments come as key-string resource id, value pairs: a Boolean is stored as a boolean
        // and anything else is cast to String. An odd count of arguments reads past the end of the
        // array.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(rc).edit();
        for (int i = 0; i < settings.length; i += 2) {
            String key = rc.getString((Integer) settings[i]);
            if (settings[i + 1] instanceof Boolean) editor.putBoolean(key, (Boolean) settings[i + 1]);
            else editor.putString(key, (String) settings[i + 1]);
        }
        editor.commit();
        app = Connected.start();
        ((ActivityController<?>) ReflectionHelpers.getField(app, "main")).pause().stop();
        // Fetched after the app is in the background. Every later check on the service, its
        // controllers and its connection state goes through this reference.
        service = rc.getUpdateService();
    }

    @After
    public void tearDown() {
        if (replacement != null) replacement.stop();
        if (app != null) app.close();
    }

    private Player player() {
        return app.player();
    }

    /**
     * Turns the player's checked exceptions into AssertionError, so that player calls can sit
     * inside the lambdas given to waitFor.
     */
    private <T> T rpc(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True when the title of the player's current track equals the title in the app's store,
     * meaning the app has caught up with the player.
     */
    private boolean synced(Player player) {
        return rpc(() -> player.trackValue(player.currentTrackId(), "title")).equals(store().getTrackTitle());
    }

    /**
     * Counts how many calls are waiting on the player for PANEL_EVENT. Above zero means the app is
     * polling for changes, and zero means it has stopped.
     */
    private int subscribers(Player player) {
        return rpc(() -> player.waitingSubscribers(Player.PANEL_EVENT));
    }

    private int track() {
        return player().currentTrackId();
    }

    private int volume() {
        return rpc(() -> player().status(1));
    }

    private PlaybackState2 store() {
        return AppContext.getPlaylistStore();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) rc.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Android hands a key to the active session through the session's callback binder. */
    private void press(MediaSession session, int keyCode) {
        // The binder stub behind the session, read from its private field mCbStub.
        ISessionCallback callback = ReflectionHelpers.getField(session, "mCbStub");
        // Each key goes in as a press and a release, so every call sends two intents in that
        // order.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            rpc(() -> { callback.onMediaButton("com.android.systemui", 0, 0, intent, 0, null); return null; });
        }
        app.idle();
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) rc.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Android's connectivity broadcast, as it comes on a change of the active network. */
    private void network(int type) {
        setNetwork(type);
        rc.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.idle();
    }

    /** A tap on a button of the expanded notification. */
    private void click(int viewId) {
        // Builds a fresh view from notification 126's expanded layout each time and clicks the
        // button with the given id.
        notification(126).bigContentView.apply(rc, new FrameLayout(rc)).findViewById(viewId).performClick();
    }

    @Test
    public void notificationShowsTrackAndDrivesThePlayer() {
        start();
        // The notification's title is only compared once the app's store holds the player's
        // current track.
        app.waitFor(() -> synced(player()));
        View view = notification(126).bigContentView.apply(rc, new FrameLayout(rc));
        assertEquals(store().getTrackTitle(), ((TextView) view.findViewById(R.id.notif_exp_title)).getText().toString());
        // At start the player is paused, so the small icon is the paused one.
        assertEquals(R.drawable.ic_stat_small_paused, notification(126).getSmallIcon().getResId());

        click(R.id.notif_exp_pause);
        // The subscription's thread sets the flags before the main thread updates the notification.
        app.waitFor(() -> player().playbackState().equals("playing") && store().isPlaying()
                && notification(126).getSmallIcon().getResId() == R.drawable.ic_stat_small_playing);
        int first = track();
        click(R.id.notif_exp_next);
        app.waitFor(() -> track() != first);
        click(R.id.notif_exp_prev);
        app.waitFor(() -> track() == first);

        // Close stops the service itself, and the shadow records stopSelf.
        click(R.id.notif_exp_close);
        app.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mediaButtonsAndHeadsetDriveThePlayer() {
        start(R.string.key_adv_headset_enabled, true);
        // The media session is reached through the private fields widgetController and
        // mediaSessionCompat.
        MediaSessionCompat compat = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "widgetController"), "mediaSessionCompat");
        MediaSession session = (MediaSession) compat.getMediaSession();

        press(session, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Moves the main looper on by a second before the play state is checked.
        idleFor(1000);
        app.waitFor(() -> player().playbackState().equals("playing"));

        int first = track();
        press(session, KeyEvent.KEYCODE_MEDIA_NEXT);
        app.waitFor(() -> track() != first);
        int second = track();
        press(session, KeyEvent.KEYCODE_MEDIA_NEXT);
        app.waitFor(() -> track() != second);
        // the advanced headset button: two clicks within 500 ms go back one track
        press(session, KeyEvent.KEYCODE_HEADSETHOOK);
        press(session, KeyEvent.KEYCODE_HEADSETHOOK);
        // Moves the clock 600 ms, past the 500 ms double-click window, so the pair of clicks is
        // handled as one double click.
        idleFor(600);
        app.waitFor(() -> track() == second);
        press(session, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        app.waitFor(() -> track() == first);
    }

    @Test
    public void volumeKeysSetThePlayersVolumeInTheSettingsStep() {
        // With a step of "10", volume starts at 70. One raise gives 80, and two lowers give 70 and
        // then 60.
        start(R.string.key_volume_buttons_global, true, R.string.key_volume_step, "10");
        assertEquals(70, volume());
        // This session belongs to the notifier, unlike the widget controller's session used for
        // media buttons.
        MediaSession session = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "notifier"), "mediaSession");
        ISessionCallback callback = ReflectionHelpers.getField(session, "mCbStub");

        rpc(() -> { callback.onAdjustVolume("com.android.systemui", 0, 0, AudioManager.ADJUST_RAISE); return null; });
        app.waitFor(() -> volume() == 80);
        rpc(() -> { callback.onAdjustVolume("com.android.systemui", 0, 0, AudioManager.ADJUST_LOWER); return null; });
        rpc(() -> { callback.onAdjustVolume("com.android.systemui", 0, 0, AudioManager.ADJUST_LOWER); return null; });
        app.waitFor(() -> volume() == 60);
    }

    @Test
    public void otherAppsAudioFocusPausesOrLowersAndRestores() {
        // With PLAY_PAUSE, a transient focus loss pauses the player and posts notification 37.
        // Regaining focus resumes play and removes the notification.
        start(R.string.key_focus_action, "PLAY_PAUSE");
        rpc(() -> { player().play(-1); return null; });
        app.waitFor(() -> store().isPlaying());
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) rc.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        app.waitFor(() -> player().playbackState().equals("paused") && !store().isPlaying() && notification(37) != null);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        app.waitFor(() -> player().playbackState().equals("playing") && notification(37) == null);

        // The action is changed while the app keeps running. The next focus loss follows
        // LOWER_VOLUME, so the setting is read when the change happens and not only at start.
        PreferenceManager.getDefaultSharedPreferences(rc).edit()
                .putString(rc.getString(R.string.key_focus_action), "LOWER_VOLUME").commit();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // From 70, the volume lands at 20. The restore action below brings it back to exactly 70.
        app.waitFor(() -> volume() == 20 && notification(37) != null);
        // the notification's restore action
        rpc(() -> { notification(37).contentIntent.send(); return null; });
        app.waitFor(() -> volume() == 70 && notification(37) == null);
    }

    @Test
    public void coverFollowsTheTrackButNotOverMobileData() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        start(R.string.key_covers, true, R.string.key_covers_wifi_only, true);
        // the first track's cover lands first, so that it can't stand in for the next one's
        app.waitFor(() -> store().getArtwork().getSmall() != null);
        CoverArt first = store().getArtwork();
        rpc(() -> { player().playNext(); return null; });
        app.waitFor(() -> synced(player()) && store().getArtwork() != first && store().getArtwork().getSmall() != null);

        // With wifi only set, a change to mobile data leaves the next track's small cover null
        // once the store has synced.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        rpc(() -> { player().playNext(); return null; });
        app.waitFor(() -> synced(player()));
        assertNull(store().getArtwork().getSmall());
    }

    /** The connection breaks with the network; the player is back on its port, changed meanwhile. */
    private Player dropConnection() throws Exception {
        // The server stops before the network goes away, so the app cannot reach the old player
        // when it checks.
        app.server().stop();
        network(-1);
        app.waitFor(() -> service.getReceiverCallback() == ConnectionState.DISCONNECTED);
        // Binds the new player to the same loopback port, so the app finds a player at its old
        // address with a different current track.
        replacement = StandInPlayer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), app.server().getPort()),
                StandInPlayer.defaultLibrary(), null);
        // Moving this player on a track makes synced false until the app refreshes from it.
        replacement.player().playNext();
        // the network is back a while later (the app's pooled connections older than 2 s are checked)
        Thread.sleep(2100);
        return replacement.player();
    }

    @Test
    public void networkDropRefreshesAndScreenOffPastTheTimeoutStopsTheConnection() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        start(R.string.key_lock_timeout, "5");
        // Android delivers the current network to a new receiver
        network(ConnectivityManager.TYPE_WIFI);
        Player player = dropConnection();
        network(ConnectivityManager.TYPE_WIFI);
        // Connected, synced and polling again: the refresh after the network returns reached the
        // new player.
        app.waitFor(() -> service.getReceiverCallback() == ConnectionState.CONNECTED && synced(player)
                && subscribers(player) > 0);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) rc.getSystemService(Context.ALARM_SERVICE));
        // With keep connection on, turning the screen off must schedule no alarm.
        PreferenceManager.getDefaultSharedPreferences(rc).edit().putBoolean(rc.getString(R.string.key_keep_connection), true).commit();
        rc.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.idle();
        assertNull(alarms.peekNextScheduledAlarm());
        rc.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        PreferenceManager.getDefaultSharedPreferences(rc).edit().putBoolean(rc.getString(R.string.key_keep_connection), false).commit();
        rc.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // A lock timeout of "5" schedules the alarm 5 × 60,000 ms ahead, with 5 s of slack for the
        // time between scheduling and this check.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 5 * 60_000) < 5_000);
        // Fires the alarm at once instead of waiting for its trigger time.
        alarm.operation.send();
        app.idle();
        // the connection has stopped: a change wakes the old polls and none follow
        player.playNext();
        app.waitFor(() -> subscribers(player) == 0);
        // No poll is left to learn of the track change, so the store keeps the old title.
        assertFalse(synced(player));

        // Screen on starts polling again and brings the store up to date.
        rc.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.waitFor(() -> subscribers(player) > 0 && synced(player));
    }

    @Test
    public void afterAChangeOfNetworkTypeItsNextRefreshChecksTheConnection() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        start();
        network(ConnectivityManager.TYPE_WIFI);
        Player player = dropConnection();
        // Wifi to mobile, then no network, then mobile again. The final mobile broadcast must
        // still lead to a refresh that reaches the new player.
        network(ConnectivityManager.TYPE_MOBILE);
        network(-1);
        network(ConnectivityManager.TYPE_MOBILE);
        app.waitFor(() -> service.getReceiverCallback() == ConnectionState.CONNECTED && synced(player));
    }
}
