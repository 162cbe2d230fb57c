/*
 * Checks the equalizer and effects screens against the player's status values, each opened from
 * the drawer of a connected app. Status 1 backs the volume row, 2 the balance row and 52 the gain
 * row. Values are set on the player, the screen is opened or refreshed, and then either the seek
 * bars or the player's values are compared. open and clickMenu both wait until the content view is
 * visible, the sign that loading has ended.
 */
package com.pelmeren.aimp.rc.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.player.RpcException;

/** The equalizer and effects screens, opened from the drawer of a connected app. */
@RunWith(RobolectricTestRunner.class)
public class EffectsScreenTest {
    private Connected app;

    @Before
    public void setUp() {
        app = Connected.start();
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    /**
     * Starts a screen by the intent its drawer row sends once the licence allows it (the drawer
     * itself is not reachable from the main screen yet).
     */

    private Activity open(int title, Class<? extends Activity> type) {
        // A loaded screen shows its content view, so the wait here keeps asserts from reading rows
        // still being filled.
        Activity screen = app.openFromDrawer(title, type);
        app.waitFor(() -> screen.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return screen;
    }

    private void clickMenu(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        app.waitFor(() -> screen.findViewById(R.id.content).getVisibility() == View.VISIBLE);
    }

    private static EffectItemView row(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private int status(int id) {
        try {
            // Wraps the RPC's checked exception so the call can be used inside waitFor lambdas.
            return app.player().status(id);
        } catch (RpcException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void equalizerRowsShowThePlayersValues() throws Exception {
        app.player().setStatus(2, 30);
        app.player().setStatus(52, 80);
        Activity screen = open(R.string.equalizer, EqualizerActivity.class);
        // Volume was not set here and reads as 70, the player's value at connection.
        assertEquals(70, row(screen, R.id.effect_volume).getSeekBar().getProgress());
        assertEquals(30, row(screen, R.id.effect_balance).getSeekBar().getProgress());
        assertEquals(80, row(screen, R.id.effect_gain).getSeekBar().getProgress());
    }

    @Test
    public void movingARowSetsThePlayersValue() {
        Activity screen = open(R.string.equalizer, EqualizerActivity.class);
        SeekBar gain = row(screen, R.id.effect_gain).getSeekBar();
        // A single right key press on the gain bar moves it above the middle of 50. The player's
        // value then has to follow the bar's new position.
        gain.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(gain.getProgress() > 50);
        app.waitFor(() -> status(52) == gain.getProgress());
    }

    @Test
    public void refreshResetAndLongPressOnATitle() throws Exception {
        Activity screen = open(R.string.equalizer, EqualizerActivity.class);
        app.player().setStatus(1, 30);
        app.player().setStatus(2, 20);
        app.player().setStatus(52, 90);
        clickMenu(screen, R.id.eq_refresh);
        // Refresh rereads the player: balance shows the 20 just set.
        assertEquals(20, row(screen, R.id.effect_balance).getSeekBar().getProgress());

        clickMenu(screen, R.id.eq_reset);
        // Reset puts balance and gain at 50 and leaves volume at the 30 set above.
        assertEquals(30, status(1));
        assertEquals(50, status(2));
        assertEquals(50, status(52));
        assertEquals(50, row(screen, R.id.effect_gain).getSeekBar().getProgress());

        app.player().setStatus(2, 90);
        // A long press on a row's title resets that row alone: balance goes from 90 back to 50.
        row(screen, R.id.effect_balance).getTitleGroup().performLongClick();
        app.waitFor(() -> status(2) == 50);
    }

    @Test
    public void effectsShowBalanceSidesAndDecibels() throws Exception {
        app.player().setStatus(2, 30);
        app.player().setStatus(52, 75);
        Activity screen = open(R.string.eq_effects, EffectsActivity.class);
        // Balance 30 is 20 below the middle of 50 and shows as L +40%. Later, 80 is 30 above it
        // and shows as R +60%. Gain 75 shows as 7.50 dB.
        assertEquals("L +40%", row(screen, R.id.effect_balance).getTitleValueView().getText().toString());
        assertEquals("7.50 dB", row(screen, R.id.effect_gain).getTitleValueView().getText().toString());

        app.player().setStatus(2, 80);
        clickMenu(screen, R.id.eq_refresh);
        assertEquals("R +60%", row(screen, R.id.effect_balance).getTitleValueView().getText().toString());
    }

    @Test
    public void aSilentPlayerIsReportedAndTheScreenStaysUsable() throws Exception {
        app.player().setStatus(52, 80);
        Activity screen = open(R.string.eq_effects, EffectsActivity.class);
        // With the server stopped, the refresh gets no answer. The screen must show the
        // no-connection toast, hide its progress bar and keep the 80 it last loaded.
        app.server().stop();
        clickMenu(screen, R.id.eq_refresh);
        assertEquals(screen.getString(R.string.no_connection_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.content_progressBar).getVisibility());
        assertEquals(80, row(screen, R.id.effect_gain).getSeekBar().getProgress());
    }
}
