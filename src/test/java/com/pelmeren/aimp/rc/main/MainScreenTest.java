/*
 * Checks the main screen in two cases: connected, where the player and playlist fragments show and
 * the sliding panel moves, and with no connection, where the activity finishes and starts the
 * launcher. The static helpers moveTo and settle are shared with LocateTrackTest. settle steps the
 * panel's slide by hand until it reaches the wanted state.
 */
package com.pelmeren.aimp.rc.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.launcher.LauncherActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 1: after connecting, the main screen shows the player and the playlists; the panel opens and closes. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Connected app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void showsPlayerAndPlaylistsAndMovesThePanel() {
        app = Connected.start();
        GeneralActivity main = app.main();
        assertTrue(GeneralActivity.findPlayerFragment(main, main.getSupportFragmentManager()).isVisible());
        assertTrue(GeneralActivity.findPlaylistsFragment(main, main.getSupportFragmentManager()).isVisible());
        assertEquals(PanelState.EXPANDED, main.getPanel().getPanelState());

        moveTo(main.getPanel(), PanelState.COLLAPSED);
        // GeneralActivity.panelState is a static copy that the activity updates on its own;
        // reading it checks that the activity saw the settled state and not just the panel.
        assertEquals(PanelState.COLLAPSED, GeneralActivity.panelState);
        moveTo(main.getPanel(), PanelState.EXPANDED);
        assertEquals(PanelState.EXPANDED, GeneralActivity.panelState);
    }

    @Test
    public void withoutAConnectionGoesToTheLauncher() {
        // Resets the app without a connection, so the activity built next has none to use.
        Connected.freshApp();
        GeneralActivity main = Robolectric.buildActivity(GeneralActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sets the state and lets the slide run to its end. */
    static void moveTo(SlidingUpPanelLayout panel, PanelState state) {
        panel.setPanelState(state);
        settle(panel, state);
    }

    /** Lets a running slide reach the state (nothing draws here, so its frames are driven by hand). */
    static void settle(SlidingUpPanelLayout panel, PanelState state) {
        // Each poll advances the main looper by 50 ms and calls computeScroll, which moves the
        // slide one step. await repeats this until the state matches.
        Connected.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            panel.computeScroll();
            return panel.getPanelState() == state;
        });
    }
}
