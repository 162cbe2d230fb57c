/*
 * Exercises the player controls of the main screen against a live player connection: playback,
 * track changes, seeking, volume, shuffle, repeat, capture, rating, likes, covers and the menu.
 * Each test clicks or touches views of the player fragment and then polls the player through rpc
 * until the expected state arrives. Two tests check the other direction, where the player changes
 * state and the screen follows. The gesture helpers swipe and doubleTap build MotionEvent
 * sequences with their own timestamps, and menuItem searches the view tree for a toolbar's menu
 * item.
 */
package com.pelmeren.aimp.rc.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.favorites.FavoritesDatabase;
import com.pelmeren.aimp.rc.fragments.PlayerFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.TrackInfoDialog;
import com.pelmeren.aimp.rc.views.SlidingCoverView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.player.Player;

/**
 * The player's controls on the main screen, from the launcher, against the stand-in player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlayerControlsTest {
    private Connected app;
    private PlayerFragment fragment;

    @Before
    public void setUp() {
        app = Connected.start();
        fragment = GeneralActivity.findPlayerFragment(app.main(), app.main().getSupportFragmentManager());
        // Requires a non-empty title so that every test starts with a current track already shown.
        app.waitFor(() -> fragment.getView() != null && !title().isEmpty());
    }

    @After
    public void tearDown() {
        app.close();
    }

    private Player player() {
        return app.player();
    }

    /**
     * Reads a numbered status from the player; the numbers are the player's own ids.
     */
    private int status(int id) {
        return rpc(() -> player().status(id));
    }

    /**
     * Turns any checked exception into an AssertionError, so player calls fit into waitFor lambdas
     * and assertions.
     */
    private static <T> T rpc(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The generic return lets callers assign the result to any view type; a wrong type fails with
     * a ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return fragment.getView().findViewById(id);
    }

    private String title() {
        return ((TextView) view(R.id.track_title)).getText().toString();
    }

    @Test
    public void playPauseAndLongPressStops() {
        view(R.id.play_button).performClick();
        app.waitFor(() -> player().playbackState().equals("playing"));
        view(R.id.play_button).performClick();
        app.waitFor(() -> player().playbackState().equals("paused"));
        view(R.id.play_button).performLongClick();
        // A long press must both stop playback and return the position to 0.
        app.waitFor(() -> player().playbackState().equals("stopped") && player().positionSeconds() == 0);
    }

    @Test
    public void nextPreviousAdjacentNameAndCoverSwipe() {
        int first = player().currentTrackId();
        view(R.id.next_track_button).performClick();
        app.waitFor(() -> player().currentTrackId() != first);
        view(R.id.prev_track_button).performClick();
        app.waitFor(() -> player().currentTrackId() == first);

        view(R.id.next_track_button).performLongClick();
        // A long click on next only shows the next track's name in a toast; the following assert
        // checks that the track did not change.
        app.waitFor(() -> "Next: The Tin Orchard - Copper Sky".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(first, player().currentTrackId());

        SlidingCoverView cover = view(R.id.sliding_cover);
        app.waitFor(() -> ((ImageView) cover.getCenterView().findViewById(R.id.cover_view)).getDrawable() != null);
        // A swipe also works while a cover loads, when the item shows only a spinner.
        fragment.onCoverChanged(true, null);
        app.idle();
        int width = cover.getWidth();
        swipe(cover, width * 0.9f, width * 0.1f, cover.getHeight() / 2f);
        app.waitFor(() -> player().currentTrackId() != first);
    }

    /**
     * Sends a down event, five moves and an up event along a line at height y. For a width of 360,
     * it goes from 324 to 36 in steps of 57.6 (266.4, 208.8, 151.2, 93.6, 36) at t+10 to t+50, and
     * lifts at t+60.
     */
    private static void swipe(View v, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            float x = fromX + (toX - fromX) * i / 5;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void seekAndVolume() throws Exception {
        player().play(-1);
        SeekBar progress = view(R.id.player_progress);
        // Setting the progress alone does not seek; the listener's onStopTrackingTouch is called
        // as if the user had released the bar.
        progress.setProgress(100);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        app.waitFor(() -> player().positionSeconds() >= 100);

        // A double tap on the cover, then a drag right over a quarter of its width: +25.
        View cover = view(R.id.sliding_cover);
        float x = cover.getWidth() / 4f;
        doubleTap(cover, x, x * 2);
        // With the +25 of the comment above, a result of 95 means the test expects a starting
        // value of 70.
        app.waitFor(() -> status(1) == 95);

        // A double tap without a drag after the volume changed on the player sends nothing.
        player().setStatus(1, 60);
        app.waitFor(() -> app.main().getSeekBar().getProgress() == 60);
        doubleTap(cover, x, x);
        // Polls until one second of wall time has passed, giving a wrongly sent change time to
        // reach the player before the check.
        long until = System.currentTimeMillis() + 1000;
        app.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(60, status(1));

        PreferenceManager.getDefaultSharedPreferences(app.main()).edit()
                .putBoolean(app.main().getString(R.string.key_volume_buttons), true).commit();
        // Only after the volume-buttons preference is turned on should the key event lower the
        // value below 60.
        app.main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        app.waitFor(() -> status(1) < 60);
    }

    /** A double tap at x, its second touch held and moved to toX before it is lifted. */
    private static void doubleTap(View v, float x, float toX) {
        float y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_MOVE, toX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 200, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void shuffleRepeatAndRadioCapture() throws Exception {
        view(R.id.shuffle_button).performClick();
        // Each button is expected to switch its own status id to 1.
        app.waitFor(() -> status(41) == 1);
        view(R.id.repeat_button).performClick();
        app.waitFor(() -> status(29) == 1);
        // Capture is offered for a radio stream.
        player().play(player().addUrl(player().playlistIds().get(0), "http://127.0.0.1:9/stream"));
        app.waitFor(() -> view(R.id.radio_cap_button).getVisibility() == View.VISIBLE);
        view(R.id.radio_cap_button).performClick();
        app.waitFor(() -> status(38) == 1);
    }

    @Test
    public void ratingAndLike() throws Exception {
        int track = player().currentTrackId();
        // Stars are 24 px with 4 px between: x = 61 lies on the third.
        View stars = view(R.id.track_ratingbar);
        long t = SystemClock.uptimeMillis();
        // With 24 px stars and 4 px gaps, the stars span 0–24, 28–52 and 56–80, so x = 61 lands in
        // the third star and the rating becomes 3.
        stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 61, 5, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 61, 5, 0));
        app.waitFor(() -> Integer.valueOf(3).equals(rpc(() -> player().trackValue(track, "rating"))));

        FavoritesDatabase favs = FavoritesDatabase.getInstance();
        view(R.id.like_button).performClick();
        // The like is checked both by the track's artist and title and by the total count, so a
        // second entry would fail.
        app.waitFor(() -> favs.isFavorite("The Tin Orchard", "Paper Lanterns") && favs.count() == 1);
        view(R.id.like_button).performClick();
        app.waitFor(() -> favs.count() == 0);
    }

    @Test
    // Native graphics, as on a device, where a cover decodes into an offered bitmap only if it fits.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverFollowsTrackAndFillSetting() throws Exception {
        ImageView cover = ((SlidingCoverView) view(R.id.sliding_cover)).getCenterView().findViewById(R.id.cover_view);
        // Waiting for a LayerDrawable means the cover has loaded and been wrapped, not just that a
        // placeholder is showing.
        app.waitFor(() -> cover.getDrawable() instanceof LayerDrawable);
        assertEquals(ImageView.ScaleType.FIT_CENTER, cover.getScaleType());
        Drawable first = cover.getDrawable();
        int firstColor = centreColour(cover);

        // Slow Engines, on another album.
        int other = rpc(() -> player().trackIds(player().currentPlaylistId()).get(2));
        player().play(other);
        app.waitFor(() -> cover.getDrawable() instanceof LayerDrawable && cover.getDrawable() != first);
        assertNotEquals(firstColor, centreColour(cover));

        PreferenceManager.getDefaultSharedPreferences(app.main()).edit()
                .putBoolean(app.main().getString(R.string.key_covers_fill), true).commit();
        // With fill on, the view is expected to hold a plain BitmapDrawable with CENTER_CROP
        // instead of the layered FIT_CENTER form.
        app.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
        assertEquals(ImageView.ScaleType.CENTER_CROP, cover.getScaleType());
    }

    /**
     * Reads the centre pixel of the bitmap in layer 0, so it throws if the cover is not a
     * LayerDrawable over a BitmapDrawable.
     */
    private static int centreColour(ImageView cover) {
        Bitmap bitmap = ((BitmapDrawable) ((LayerDrawable) cover.getDrawable()).getDrawable(0)).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void changesOnThePlayerShowWithoutATouch() throws Exception {
        player().playNext();
        app.waitFor(() -> title().equals("Copper Sky"));
        ImageView play = view(R.id.play_button);
        // The drawable's source resource shows which animation ran: play-to-pause after playback
        // starts, pause-to-play after a pause.
        app.waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ai_drawable_play_to_pause);
        player().pause();
        app.waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ai_drawable_pause_to_play);

        player().setStatus(1, 40);
        app.waitFor(() -> app.main().getSeekBar().getProgress() == 40);
        player().setStatus(41, 1);
        ImageView shuffle = view(R.id.shuffle_button);
        int accent = ContextCompat.getColor(app.main(), R.color.accent);
        // An active shuffle is expected to tint the button with the accent colour in SRC_ATOP
        // mode; PorterDuffColorFilter equality compares colour and mode.
        app.waitFor(() -> new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_ATOP).equals(shuffle.getColorFilter()));
    }

    @Test
    public void menuShareQueueInfoAndHelp() throws Exception {
        // Share: the chosen app gets "artist - title".
        ComponentName target = new ComponentName("share.target", "share.target.Send");
        shadowOf(app.main().getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(app.main().getPackageManager()).addIntentFilterForActivity(target,
                new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        shadowOf(app.main()).clickMenuItem(R.id.menu_share);
        MenuItem share = menuItem(app.main().getWindow().getDecorView(), R.id.menu_share);
        // A PopupMenu anchored on the play button only supplies a SubMenu for the action provider
        // to fill with its share choices.
        SubMenu choices = new PopupMenu(app.main(), play()).getMenu().addSubMenu("share");
        MenuItemCompat.getActionProvider(share).onPrepareSubMenu(choices);
        choices.performIdentifierAction(choices.getItem(0).getItemId(), 0);
        assertEquals("The Tin Orchard - Paper Lanterns",
                shadowOf(app.main()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(app.main()).clickMenuItem(R.id.menu_add_to_queue);
        app.waitFor(() -> player().queue().contains(player().currentTrackId()));

        view(R.id.track_more_info).performClick();
        // Polls every fragment for a TrackInfoDialog whose dialog exists and shows the current
        // title, since the dialog appears asynchronously.
        app.waitFor(() -> app.main().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TrackInfoDialog && ((DialogFragment) f).getDialog() != null)
                .map(f -> ((TextView) ((DialogFragment) f).getDialog().findViewById(R.id.info_title)).getText())
                .anyMatch(text -> text.toString().equals("Paper Lanterns")));

        view(R.id.help_close).performClick();
        // Closing help must remove the help view from the fragment; the menu item must bring it
        // back.
        assertNull(view(R.id.help_close));
        shadowOf(app.main()).clickMenuItem(R.id.menu_help);
        app.waitFor(() -> view(R.id.help_close) != null);
    }

    private View play() {
        return view(R.id.play_button);
    }

    /**
     * Searches depth first and returns the item from the first Toolbar whose menu has the id, or
     * null if there is none. Views that are not ViewGroups end the loop at once.
     */
    private static MenuItem menuItem(View v, int id) {
        if (v instanceof Toolbar && ((Toolbar) v).getMenu().findItem(id) != null) {
            return ((Toolbar) v).getMenu().findItem(id);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            MenuItem item = menuItem(((ViewGroup) v).getChildAt(i), id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }
}
