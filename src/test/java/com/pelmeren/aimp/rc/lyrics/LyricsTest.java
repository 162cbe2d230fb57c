/*
 * Runs the lyrics screen and the online lyrics entry against a connected app, driving them through
 * the main activity's menu. Before each test, setUp waits until the player view exists and the
 * playlist store can resolve the current track id. Each test opens a screen through openLyrics or
 * the menu and reads the text views that result. tearDown closes the connection whenever setUp got
 * as far as creating it.
 */
package com.pelmeren.aimp.rc.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.LyricsActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.fragments.PlayerFragment;
import com.pelmeren.aimp.rc.model.PlaybackState2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The player's lyrics of a track, and the online lyrics app, from the player's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LyricsTest {
    private Connected app;

    @Before
    public void setUp() {
        app = Connected.start();
        // Fetched before the wait so the lambda below can poll the fragment's view without looking
        // it up again.
        PlayerFragment player = GeneralActivity.findPlayerFragment(app.main(), app.main().getSupportFragmentManager());
        // the screen takes the title from the playlist's tracks, loaded apart from the player's state
        PlaybackState2 store = AppContext.getPlaylistStore();
        // Both conditions are needed because the title comes from the playlist store and the view
        // from the fragment, and either can be ready first.
        app.waitFor(() -> player.getView() != null && store.findTrack(store.getCurrentTrackId()) != null);
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    /**
     * Clicks the menu item, takes the intent the main activity started, and builds the lyrics
     * activity from it; setup() runs it through to resumed. It returns only once the progress bar
     * is GONE, so callers read finished text rather than a loading state.
     */
    private LyricsActivity openLyrics() {
        shadowOf(app.main()).clickMenuItem(R.id.menu_lyrics_offline);
        Intent intent = shadowOf(app.main()).getNextStartedActivity();
        LyricsActivity screen = Robolectric.buildActivity(LyricsActivity.class, intent).setup().get();
        app.waitFor(() -> screen.findViewById(R.id.lyrics_progressbar).getVisibility() == View.GONE);
        return screen;
    }

    private static String text(LyricsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePlayingTracksTitleAndLyrics() {
        LyricsActivity screen = openLyrics();
        assertEquals("Paper Lanterns", text(screen, R.id.lyrics_title));
        assertEquals("Paper lanterns on the water\nfloating where the river bends", text(screen, R.id.lyrics_text));
    }

    @Test
    public void saysSoWhenThePlayerHasNoLyrics() throws Exception {
        // Index 1 is the second track of the first playlist; the test expects it to have no lyrics
        // on the player.
        int copperSky = app.player().trackIds(app.player().playlistIds().get(0)).get(1);
        app.player().play(copperSky);
        // Waits for the store to report the new current track before opening, since the screen
        // takes its title from the store and would otherwise still show the previous track.
        app.waitFor(() -> AppContext.getPlaylistStore().getCurrentTrackId() == copperSky);
        LyricsActivity screen = openLyrics();
        assertEquals("Copper Sky", text(screen, R.id.lyrics_title));
        assertEquals(screen.getString(R.string.lyrics_not_found), text(screen, R.id.error_text));
        assertEquals("", text(screen, R.id.lyrics_text));
    }

    @Test
    public void onlineLyricsOfferToInstallTheLyricsApp() {
        shadowOf(app.main()).clickMenuItem(R.id.menu_lyrics_online);
        app.idle();
        // ShadowDialog returns the last dialog shown, so app.idle() must run first to let the menu
        // action post it.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.main().getString(R.string.lyrics_plugin_not_installed),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        Intent store = shadowOf(app.main()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.main().getString(R.string.musixmath_store_url), store.getDataString());
        // A null here proves the positive button started exactly one activity.
        assertNull(shadowOf(app.main()).getNextStartedActivity());
        assertTrue(app.main().isFinishing());
    }
}
