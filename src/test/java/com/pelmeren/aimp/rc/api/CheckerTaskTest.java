/*
 * Runs one full CheckerTask refresh against a local player server and checks its results: the
 * finished broadcast with its failure flag and event list, the PlaybackState2 filled from the
 * player, and the result toast. The player is set up first with track 7 playing, track 3 queued
 * and a 600-second pause timer. The profile and the state object are then registered with
 * AppContext. Finally the task is started from an activity's fragment manager, and the main looper
 * is idled until the broadcast arrives or 10 seconds pass.
 */
package com.pelmeren.aimp.rc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.receivers.LocalReceiver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.player.Player;
import standin.player.StandInPlayer;

@RunWith(RobolectricTestRunner.class)
public class CheckerTaskTest {
    /**
     * The receiver sets this when the CHECKER_FINISHED broadcast arrives, and the wait loop below
     * polls it.
     */
    private Intent finished;

    @Test
    public void fullRefreshFillsThePlaybackStateAndShowsTheResultToast() throws Exception {
        StandInPlayer server = StandInPlayer.start(0);
        try {
            Player player = server.player();
            player.play(7);
            player.enqueue(3);
            player.setTimer("pause_playback", 600);
            ConnectionProfile profile = new ConnectionProfile("127.0.0.1", server.getPort(), "Desk");
            AppContext.setConnectionProfile(profile);
            PlaybackState2 state = new PlaybackState2();
            // The state is tied to the same profile set on AppContext, and is registered as the
            // playlist store the refresh fills.
            state.setPlayer(profile);
            AppContext.setPlaylistStore(state);
            Context app = RuntimeEnvironment.getApplication();
            new LocalReceiver("com.pelmeren.aimp.rc.CHECKER_FINISHED") {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finished = intent;
                }
            }.register(app);
            // A plain AppCompatActivity supplies the fragment manager that CheckerTask.start
            // needs.
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

            CheckerTask.start(activity.getSupportFragmentManager(), 1); // as asked by the user
            long end = System.currentTimeMillis() + 10000;
            while (finished == null && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }

            assertNotNull(finished);
            // The default is true, so a missing extra counts as a failed update.
            assertFalse(finished.getBooleanExtra("update_failed", true));
            List<String> events = finished.getStringArrayListExtra("update_events");
            assertTrue(events.contains("com.pelmeren.aimp.rc.events.LISTS_CHANGED"));
            assertTrue(events.contains("com.pelmeren.aimp.rc.events.SONG_CHANGED"));
            assertTrue(events.contains("com.pelmeren.aimp.rc.events.QUEUE_CHANGED"));
            assertEquals(3, state.getPlaylists().size());
            // Track 7, started above, is reported as "Second Wind" in playlist 2.
            assertEquals("Second Wind", state.getCurrentTrack().getTitle());
            assertEquals(2, state.getCurrentTrack().getListId());
            assertTrue(state.isPlaying());
            assertEquals(70, state.getVolumeLevel());
            // The single queued item comes from enqueue(3), and the timer set above is reported as
            // enabled.
            assertEquals(1, state.getQueue().getItemCount());
            assertTrue(state.getTimer().isEnabled());
            assertEquals(app.getString(R.string.checker_refreshed), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
