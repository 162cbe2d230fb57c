/*
 * Checks that actions on the player reach the app as local broadcasts, one kind per action, and
 * that closing the player ends the informer with AIMP_CLOSED. Each receiver appends a fixed name
 * to the shared list got. Each step then acts on the player and calls expect, which blocks until
 * that name is in the list and then empties it. The informer-stopped receiver stores its reason in
 * stopped, and the last wait polls that field.
 */
package com.pelmeren.aimp.rc.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.receivers.LocalReceiver;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.player.Player;

/** Changes made on the player reach the app as the local broadcasts its screens listen to. */
@RunWith(RobolectricTestRunner.class)
public class InformerTest {
    private static final String EVENTS = "com.pelmeren.aimp.rc.events.";
    /**
     * Every receiver writes here and expect reads it. A copy-on-write list lets appends and the
     * polling reads in waitFor happen without a concurrent-modification failure.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();
    private Informer.InformerStatus stopped;
    private Connected app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    /**
     * Clearing after each match is what ties each expect to its own step. Without it, a name left
     * over from an earlier step would satisfy the next wait.
     */
    private void expect(String event) {
        app.waitFor(() -> got.contains(event));
        got.clear();
    }

    @Test
    public void playerChangesArriveAsBroadcastsUntilThePlayerCloses() throws Exception {
        app = Connected.start();
        Context context = RuntimeEnvironment.getApplication();
        new PlayerEventReceiver(new PlayerEventReceiver.AllEventsListener() {
            public void onSongChanged(Intent intent) { got.add("SONG_CHANGED"); }
            public void onSongPaused(Intent intent) { got.add("SONG_PAUSED"); }
            public void onOthersChanged(Intent intent) { got.add("OTHERS_CHANGED"); }
            public void onListsChanged(Intent intent) { got.add("LISTS_CHANGED"); }
            public void onQueueChanged(Intent intent) { got.add("QUEUE_CHANGED"); }
            public void onFavsChanged(Intent intent) { got.add("FAVS_CHANGED"); }
        }).register(context);
        new LocalReceiver(EVENTS + "TIMER_CHANGED") {
            @Override
            public void onReceive(Context c, Intent intent) { got.add("TIMER_CHANGED"); }
        }.register(context);
        new Informer.InformerStoppedReceiver() {
            @Override
            protected void onInformerStopped(Informer.InformerStatus reason, Intent intent) { stopped = reason; }
        }.register(context);
        Player player = app.player();
        // Drops whatever broadcasts the connection itself caused, so only the steps below can fill
        // the list.
        got.clear();

        player.play(7);
        expect("SONG_CHANGED");
        // The broadcast alone is not enough here: the playlist store must also hold track 7's
        // title by the time SONG_CHANGED has arrived.
        assertEquals("Second Wind", com.pelmeren.aimp.rc.AppContext.getPlaylistStore().getCurrentTrack().getTitle());
        player.pause();
        expect("SONG_PAUSED");
        player.setStatus(1, 25);
        expect("OTHERS_CHANGED");
        player.renamePlaylist(2, "Gym");
        expect("LISTS_CHANGED");
        player.enqueue(3);
        expect("QUEUE_CHANGED");
        player.setTimer("pause_playback", 600);
        expect("TIMER_CHANGED");

        player.shutDown();
        // stopped is set only by the receiver registered above, so a non-null value means the
        // informer has reported why it ended.
        app.waitFor(() -> stopped != null);
        assertEquals(Informer.InformerStatus.AIMP_CLOSED, stopped);
    }
}
