/*
 * Checks that locating a track selects that track's playlist page on the main screen. The test
 * takes the last playlist in the store and calls locateTrack for its first track. It then delivers
 * the resulting intent back to the already running main activity as a new intent and checks the
 * pager and the panel.
 */
package com.pelmeren.aimp.rc.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.playlists.PlaylistsFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: a track opened from elsewhere shows in its playlist. */
@RunWith(RobolectricTestRunner.class)
public class LocateTrackTest {
    private Connected app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void locatedTrackShowsInItsPlaylist() {
        app = Connected.start();
        GeneralActivity main = app.main();
        // With n playlists, last is n - 1, which is also the pager index of that playlist's page.
        int last = AppContext.getPlaylistStore().getPlaylists().size() - 1;
        int playlistId = AppContext.getPlaylistStore().getPlaylists().get(last).getId();

        GeneralActivity.locateTrack(main, playlistId, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent is handed back through onNewIntent because the main activity is
        // already running and should handle it in place.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
        app.idle();

        PlaylistsFragment playlists = GeneralActivity.findPlaylistsFragment(main, main.getSupportFragmentManager());
        assertEquals(last, playlists.getViewPager().getCurrentItem());
        // Beyond the pager check, locating must also let the sliding panel settle to COLLAPSED.
        MainScreenTest.settle(main.getPanel(), PanelState.COLLAPSED);
    }
}
