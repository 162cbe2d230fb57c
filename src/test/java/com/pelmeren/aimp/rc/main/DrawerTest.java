/*
 * Drives the navigation drawer of a connected main screen in one long test whose steps build on
 * each other. It checks the header's host name and the playlist rows, then moves the settings to
 * the top with every shortcut and follows the queue badge. After that it opens each shortcut's
 * activity in turn and ends with Disconnect. The helpers row, opens and badge find drawer rows by
 * their text1 label and read or click them.
 */
package com.pelmeren.aimp.rc.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.drawer.NavigationDrawerFragment;
import com.pelmeren.aimp.rc.equalizer.EffectsActivity;
import com.pelmeren.aimp.rc.equalizer.EqualizerActivity;
import com.pelmeren.aimp.rc.favorites.FavoritesActivity;
import com.pelmeren.aimp.rc.launcher.LauncherActivity;
import com.pelmeren.aimp.rc.queue.manager.QueueManagerActivity;
import com.pelmeren.aimp.rc.scheduler.TimerActivity;
import com.pelmeren.aimp.rc.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** Job 2: the drawer's host, playlist rows, shortcuts, placement settings and Disconnect. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private Connected app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void drawerShowsAndOpensItsRows() throws Exception {
        app = Connected.start();
        GeneralActivity main = app.main();
        NavigationDrawerFragment drawer = NavigationDrawerFragment.findFragment(main.getSupportFragmentManager());
        ListView list = drawer.getListView();
        // Adapter position 0 is taken as the header holding the host name and the Disconnect
        // button; it is kept for the last step.
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("127.0.0.1", ((TextView) header.findViewById(R.id.drawer_host_name)).getText().toString());
        // The playlists as rows; a row opens its playlist.
        assertEquals(AppContext.getPlaylistStore().getPlaylists().size(), drawer.getListAdapter().getCount());
        // Position header count + 1 is the second row after the headers, so the pager is expected
        // at index 1.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        app.idle();
        assertEquals(1, GeneralActivity.findPlaylistsFragment(main, main.getSupportFragmentManager())
                .getViewPager().getCurrentItem());
        // Placement: settings at the bottom, then on top with every shortcut.
        assertEquals(2, list.getFooterViewsCount());
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.key_drawer_settings_on_top), true)
                .putStringSet(main.getString(R.string.key_drawer_top_items), new HashSet<>(Arrays.asList(
                        "favourites", "queue", "timer", "equalizer", "effects"))).commit();
        // Idling lets the drawer react to the preference change; with both footers gone, the
        // settings and shortcuts are expected among the top rows.
        app.idle();
        assertEquals(0, list.getFooterViewsCount());
        // The queue's size follows the player.
        app.player().enqueue(app.player().trackIds(app.player().playlistIds().get(0)).get(0));
        // Enqueueing one track should raise the queue badge to "1" once the player's change
        // reaches the app; favourites stay at "0" because nothing was liked.
        app.waitFor(() -> "1".equals(badge(row(list, main.getString(R.string.queue)))));
        assertEquals("0", badge(row(list, main.getString(R.string.favourites))));

        // Each call consumes the activity it started, so the next call's getNextStartedActivity
        // sees only its own click.
        opens(main, list, R.string.settings, SettingsActivity.class);
        opens(main, list, R.string.timer, TimerActivity.class);
        opens(main, list, R.string.equalizer, EqualizerActivity.class);
        opens(main, list, R.string.eq_effects, EffectsActivity.class);
        opens(main, list, R.string.favourites, FavoritesActivity.class);
        opens(main, list, R.string.queue, QueueManagerActivity.class);
        // Disconnect: back to the launcher, without auto-boot.
        header.findViewById(R.id.drawer_disconnect).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // The default of -2 tells a missing extra apart from one set to -1; the test expects the
        // extra to be present with -1.
        assertEquals(-1, next.getIntExtra("request_boot", -2));
        app.waitFor(main::isFinishing);
    }

    /**
     * Clicks the row with the given title and checks that the next started activity has the
     * expected class name.
     */
    private static void opens(GeneralActivity main, ListView list, int title, Class<? extends Activity> screen) {
        row(list, main.getString(title)).performClick();
        assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Inflates a fresh view for each adapter position, headers and footers included, and returns
     * the first whose text1 matches. Rows without text1 are skipped, and an AssertionError is
     * thrown if no row matches. A click on the returned view runs its own listener, since it is
     * not attached to the list.
     */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            TextView text = view.findViewById(android.R.id.text1);
            if (text != null && title.contentEquals(text.getText())) {
                return view;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String badge(View row) {
        return ((TextView) row.findViewById(R.id.item_size)).getText().toString();
    }
}
