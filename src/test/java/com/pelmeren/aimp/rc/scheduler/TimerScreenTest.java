/*
 * Tests the sleep timer screen, opened from the drawer, and the foreground notification of
 * TimerService. open waits until the dial is enabled, the sign that the player's timer state has
 * come in. touchDial sends a down/up pair at the dial point for a minute. timerService drains the
 * started-service intents, keeps the last one for TimerService and builds the service from it,
 * since the started intent alone does not run it here. Timers are set on app.player() as an action
 * name and seconds, and the tests read timerSecondsLeft() of -1 as no timer.
 */
package com.pelmeren.aimp.rc.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The sleep timer screen and its notification, opened from a connected app's drawer. */
@RunWith(RobolectricTestRunner.class)
public class TimerScreenTest {
    private Connected app;

    @Before
    public void setUp() {
        app = Connected.start();
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    /** Opens the timer and waits for the player's answer about its timer. */
    private TimerActivity open() {
        TimerActivity screen = app.openFromDrawer(R.string.timer, TimerActivity.class);
        // The dial stays disabled until the player's answer about its timer arrives, so tests can
        // check state right after open.
        app.waitFor(() -> dial(screen).isEnabled());
        return screen;
    }

    private static TimePickerView dial(TimerActivity screen) {
        return screen.findViewById(R.id.timePicker);
    }

    private static ToggleButton button(TimerActivity screen, int id) {
        return screen.findViewById(id);
    }

    /** Touches the dial where its hand points at this minute. */
    private static void touchDial(TimerActivity screen, int minute) {
        TimePickerView dial = dial(screen);
        // Each minute is 6 degrees; the -90 turns 0 to the top of the dial, since screen y grows
        // downward, and 0.5 degrees moves the touch just inside the minute. For 25: 150 - 90 + 0.5
        // = 60.5 degrees, which is below and to the right of the centre.
        double angle = Math.toRadians(minute * 6 - 90 + 0.5);
        // The radius is a third of the width, cut to an int before the cosine is applied.
        float x = dial.getWidth() / 2f + (float) (dial.getWidth() / 3 * Math.cos(angle));
        float y = dial.getHeight() / 2f + (float) (dial.getHeight() / 3 * Math.sin(angle));
        // A down at time 0 and an up 10 ms later at the same point make a tap.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Dialog dialog(TimerActivity screen, Class<?> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Returns the dialog of the first fragment of that type, or null when no such fragment
            // is attached.
            if (type.isInstance(f)) return ((DialogFragment) f).getDialog();
        }
        return null;
    }

    /** Android's part: creates TimerService for the last start the app asked for. */
    private TimerService timerService() {
        Intent[] last = {null};
        app.waitFor(() -> {
            // Drains every queued started service, so only the last start for TimerService is
            // used.
            for (Intent i; (i = shadowOf(app.main().getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(TimerService.class.getName())) last[0] = i;
            }
            return last[0] != null;
        });
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(TimerService.class, last[0]).create().startCommand(0, 1).get();
    }

    @Test
    public void showsThePlayersTimerAndSupportedActions() throws Exception {
        app.player().setSupportedTimerActions(Arrays.asList("machine_sleep", "pause_playback"));
        app.player().setTimer("machine_sleep", 600);
        TimerActivity screen = open();
        assertTrue(button(screen, R.id.timer_sleep).isChecked());
        assertTrue(button(screen, R.id.timer_stop_playback).isEnabled());
        assertFalse(button(screen, R.id.timer_hibernate).isEnabled());
        assertFalse(button(screen, R.id.timer_shutdown).isEnabled());
        assertTrue(dial(screen).isCountdownEnabled());
        // 600 s was set, and the check allows a few seconds to pass before the dial is read.
        assertTrue(dial(screen).getSeconds() > 590);
    }

    @Test
    public void setsATimerShowsItsEndAndRemembersTheTime() {
        TimerActivity screen = open();
        touchDial(screen, 25);
        // now is taken just before the click, as the base for the end time expected in the
        // notification.
        long now = System.currentTimeMillis();
        button(screen, R.id.timer_hibernate).performClick();
        // The chosen minute is saved under "last_timer_time" once the timer is set.
        app.waitFor(() -> Utils.getPreferences(screen).getInt("last_timer_time", -1) == 25);
        // 25 minutes is 1500 s; the bound of 1400 allows for the time taken.
        assertTrue(app.player().timerSecondsLeft() > 1400);

        Notification notification = shadowOf(timerService()).getLastForegroundNotification();
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The end is now plus the whole minutes left: 25, or 24 once a second has passed.
        String action = screen.getString(R.string.timer_hibernate_title);
        // Any end time from now + 24 to now + 26 minutes is accepted, so a minute boundary crossed
        // during the test does not fail it.
        assertTrue(text, Arrays.asList(24, 25, 26).stream().anyMatch(m -> text.equals(screen.getString(
                R.string.timer_notif_content, action, new SimpleDateFormat("HH:mm").format(new Date(now + m * 60_000))))));
    }

    @Test
    public void aZeroMinuteTimerAsksFirstUnlessTurnedOff() {
        TimerActivity screen = open();
        touchDial(screen, 0);
        button(screen, R.id.timer_sleep).performClick();
        app.idle();
        AlertDialog question = (AlertDialog) dialog(screen, TimerFragment.NowConfirmDialog.class);
        assertTrue(question.isShowing());
        // With the question still open nothing has been sent, so the player has no timer.
        assertEquals(-1, app.player().timerSecondsLeft());

        ((CheckBox) question.findViewById(R.id.checkbox)).setChecked(true);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        takenAtOnce(screen);

        // The player's timer fires at once; then the same click asks no more.
        app.waitFor(() -> app.player().timerSecondsLeft() == -1 && !dial(screen).isCountdownEnabled()
                && !button(screen, R.id.timer_sleep).isChecked());
        button(screen, R.id.timer_sleep).performClick();
        takenAtOnce(screen);
        // The second click goes straight through, with no question dialog.
        assertNull(dialog(screen, TimerFragment.NowConfirmDialog.class));
    }

    /** The chosen action went to the player as a 0-minute timer, whose answer clears the choice. */
    private void takenAtOnce(TimerActivity screen) {
        // The button is checked right after the click and cleared when the player answers, with no
        // toast shown.
        assertTrue(button(screen, R.id.timer_sleep).isChecked());
        app.waitFor(() -> !button(screen, R.id.timer_sleep).isChecked());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void cancelsFromTheScreenAndFromTheNotification() throws Exception {
        app.player().setTimer("machine_sleep", 600);
        TimerActivity screen = open();
        // Clicking the checked action cancels the running timer.
        button(screen, R.id.timer_sleep).performClick();
        app.waitFor(() -> app.player().timerSecondsLeft() == -1);
        assertFalse(button(screen, R.id.timer_sleep).isChecked());

        app.player().setTimer("machine_sleep", 600);
        TimerService service = timerService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's first action is fed back to the service as start id 2, as Android
        // would deliver it, and must cancel the player's timer.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        app.waitFor(() -> app.player().timerSecondsLeft() == -1);
    }

    @Test
    public void aTimerThatClosesThePlayerShowsItsAction() throws Exception {
        app.player().setTimer("player_shutdown", 600);
        TimerActivity screen = open();
        assertTrue(dial(screen).isCountdownEnabled());
        Notification notification = shadowOf(timerService()).getLastForegroundNotification();
        // The notification text starts with the title of the player-shutdown action.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .startsWith(screen.getString(R.string.timer_player_shutdown_title)));
    }

    @Test
    public void followsTimersSetAndCancelledOnThePlayer() throws Exception {
        TimerActivity screen = open();
        app.player().setTimer("machine_hibernate", 1200);
        // Timers set and cancelled on the player side alone must show on the open screen.
        app.waitFor(() -> button(screen, R.id.timer_hibernate).isChecked() && dial(screen).isCountdownEnabled());
        app.player().cancelTimer();
        app.waitFor(() -> !button(screen, R.id.timer_hibernate).isChecked() && !dial(screen).isCountdownEnabled());
    }

    @Test
    public void saysSoWhenThePlayerCannotSchedule() {
        // With the third capability off, the screen must show DisabledDialog with its message.
        app.player().setCapabilities(true, true, false, true);
        TimerActivity screen = open();
        app.waitFor(() -> dialog(screen, TimerFragment.DisabledDialog.class) != null);
        AlertDialog message = (AlertDialog) dialog(screen, TimerFragment.DisabledDialog.class);
        assertEquals(screen.getString(R.string.timer_disabled_msg),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // Acknowledging the message finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRunningTimerStaysShownWhenTheScreenComesBack() throws Exception {
        app.player().setTimer("machine_sleep", 600);
        TimerActivity screen = open();
        assertTrue(button(screen, R.id.timer_sleep).isChecked());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A pause and resume must not drop the running timer's state from the screen.
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        app.idle();
        assertTrue(button(screen, R.id.timer_sleep).isChecked());
        assertTrue(dial(screen).isCountdownEnabled());
        assertTrue(dial(screen).getSeconds() > 590);
    }
}
