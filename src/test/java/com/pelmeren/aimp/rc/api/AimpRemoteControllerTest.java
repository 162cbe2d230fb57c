package com.pelmeren.aimp.rc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.filechooser.FileChooserItem;
import com.pelmeren.aimp.rc.filechooser.RemoteItem;
import com.pelmeren.aimp.rc.misc.PageDirection;
import com.pelmeren.aimp.rc.model.CoverArt;
import com.pelmeren.aimp.rc.model.PlayerFlags;
import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.model.RepeatInfo;
import com.pelmeren.aimp.rc.model.Track;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.scheduler.ScheduleState;
import com.pelmeren.aimp.rc.scheduler.TimerAction;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.auth.AuthenticationException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.player.Player;
import standin.player.StandInPlayer;

/** Each call family of the controller against the stand-in player, blocking (no listener). */
@RunWith(RobolectricTestRunner.class)
public class AimpRemoteControllerTest {
    /**
     * Each test gets a new one, and player reads the server's state to check what the controller's
     * calls did.
     */
    private StandInPlayer server;
    private Player player;
    private AimpRemoteController rc;

    @Before
    public void setUp() throws IOException {
        // Port 0 is passed, and the port actually used is read back with getPort for the profile.
        server = StandInPlayer.start(0);
        player = server.player();
        rc = AimpRemoteController.create(new ConnectionProfile("127.0.0.1", server.getPort(), "Desk"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The server's error code, read from a failed blocking call as callers do. */
    private static int errorCode(Runnable call) {
        // A blocking call with no listener reports failure as a LoadingException; parseErrorCode
        // turns its cause's message into the server's code. A call that returns normally fails the
        // test.
        try {
            call.run();
        } catch (LoadingException e) {
            return AimpRemoteController.parseErrorCode(e.getCause().getMessage());
        }
        throw new AssertionError("no error");
    }

    @Test
    public void versionAndReachability() {
        assertTrue(rc.checkConnection(null));
        // getVersion reuses the connection the controller already holds.
        AimpRemoteController.VersionInfo version = rc.getVersion(null, rc.getConnection());
        assertEquals("5.11.0.2400", version.getAimpVersion().toString());
        assertEquals("1.4.0.120", version.getPluginVersion().toString());
    }

    @Test
    public void panelStateAndPlayback() throws Exception {
        // The starting panel state the later steps build on is stopped, volume 70, current track
        // 1.
        PlayerFlags flags = rc.getPlayerControlPanelState(null);
        assertFalse(flags.isPlaying());
        assertEquals(70, flags.getVolume());
        assertEquals(1, flags.getMode()); // the current track's id

        rc.play(4, null);
        assertEquals("playing", player.playbackState());
        assertEquals(4, player.currentTrackId());
        assertTrue(rc.getPlayerControlPanelState(null).isPlaying());
        assertTrue(rc.pause(null));
        assertTrue(rc.stop(null));
        assertEquals("stopped", player.playbackState());
        rc.playNext(null); // track 5 is disabled
        assertEquals(1, player.currentTrackId());
        // From track 1, playPrevious lands back on track 4, the track playNext started from.
        rc.playPrevious(null);
        assertEquals(4, player.currentTrackId());
    }

    @Test
    public void playlistsEntriesAndSearch() throws Exception {
        // Sorted by BY_TITLE_COMPARATOR, "Archive (read-only)" comes before "Evening Mix", which
        // fixes the indexes 0 and 1 used below.
        List<Playlist> lists = rc.getPlaylists(null, AimpRemoteController.BY_TITLE_COMPARATOR);
        assertEquals("Archive (read-only)", lists.get(0).getName());
        assertTrue(lists.get(0).isReadonly());
        Playlist mix = lists.get(1);
        assertEquals("Evening Mix", mix.getName());
        assertFalse(mix.isReadonly());
        // The CRC the controller reports must equal the one the player computes for the same
        // playlist id.
        assertEquals(player.crc32(mix.getId()), mix.getCrc());

        List<Track2> entries = rc.loadPlaylistEntries(mix.getId(), null);
        assertEquals(5, entries.size());
        Track2 first = entries.get(0);
        assertEquals("Paper Lanterns", first.getTitle());
        assertEquals("The Tin Orchard", first.getArtist());
        assertEquals(215, first.getDuration());
        assertEquals(4, first.getTrackNumber()); // rating
        assertTrue(first.isFavorite()); // enabled
        assertFalse(entries.get(4).isFavorite());

        // The search for "VE" spans playlists: the positions [1, 1, 2, 2] mean two hits in
        // playlist 1, then two in playlist 2, and the third hit is "Run the Grid".
        List<Track2> found = rc.loadPlaylistEntriesBySearch(0, "VE", null);
        List<Integer> where = new ArrayList<>();
        for (Track2 t : found) {
            where.add(t.getPosition()); // playlist id
        }
        assertEquals(Arrays.asList(1, 1, 2, 2), where);
        assertEquals("Run the Grid", found.get(2).getTitle());
    }

    @Test
    public void trackInfoWithCoverAndCoverImage() {
        // The arguments 120 and 100 come back in the cover URI as 100x120, and the large image
        // loaded from it is 100 wide and 120 high.
        Track track = rc.getTrackInfo(1, 120, 100, null);
        assertEquals("Paper Lanterns", track.getTitle());
        assertEquals("Small Lights", track.getAlbum());
        assertEquals("2014", track.getDate());
        assertEquals(215, track.getDuration());
        assertEquals(4, track.getRating()); // as the track info dialog reads it
        assertEquals(2, track.getChannels());
        assertEquals(44, track.getSampleRate());
        assertEquals(320, track.getBitrate());
        // getFileSize is a double, so it is compared with a tolerance of zero.
        assertEquals(6400.0, track.getFileSize(), 0);
        assertEquals(1, track.getListId());
        assertEquals("covers/1/100x120.png", track.getCoverUri());

        // CoverImage only carries the requested preview size here, 50 wide and 60 high.
        AimpRemoteController.CoverImage size = new AimpRemoteController.CoverImage();
        size.width = 50;
        size.height = 60;
        CoverArt art = rc.loadCover(track.getCoverUri(), size, null);
        // The player shows the full-size image, the notification the preview of the asked size.
        assertEquals(100, art.getLarge().getWidth());
        assertEquals(120, art.getLarge().getHeight());
        assertEquals(50, art.getSmall().getWidth());
        assertEquals(60, art.getSmall().getHeight());
    }

    @Test
    public void queueReadAddRemoveMove() {
        rc.enqueueTrack(3, null);
        rc.enqueueTrack(7, null);
        // Track 3 is queued before and after track 7, giving three queue entries.
        rc.enqueueTrack(3, null);
        List<RepeatInfo> queued = rc.getQueuedEntries(null);
        assertEquals(3, queued.size());
        assertEquals("Second Wind", queued.get(1).getTitle());
        assertEquals(2, queued.get(1).getPlaylistId());
        assertSame(queued.get(0), queued.get(2)); // one entry for a track queued twice

        // Moving index 0 to index 1 turns the queue [3, 7, 3] into [7, 3, 3].
        rc.moveQueueTrack(0, 1, null);
        assertEquals(Arrays.asList(7, 3, 3), player.queue());
        // Removing track 3 takes out only one of its two entries, leaving [7, 3].
        rc.removeTrackFromPlayQueue(3, null);
        assertEquals(Arrays.asList(7, 3), player.queue());
    }

    @Test
    public void statusGetAndSet() throws Exception {
        // Status 1 starts at 70, the same value the panel reports as volume; getStatusAsync(1, 40)
        // sets it and returns the new value 40, which the player confirms.
        assertEquals(70, (int) rc.getStatus(1, null));
        assertEquals(40, (int) rc.getStatusAsync(1, 40, null));
        assertEquals(40, player.status(1));
        rc.play(1, null);
        // Status 31 is set to 100 while track 1 plays, and the player's position afterwards is at
        // least 100 seconds.
        rc.getStatusAsync(31, 100, null);
        assertTrue(player.positionSeconds() >= 100);
        // Each of statuses 41, 29 and 38 is set to 1, and the player's values confirm all three.
        rc.getStatusOnExecutor(41, 1, null);
        rc.getStatusOnExecutor(29, 1, null);
        rc.getStatusOnExecutor(38, 1, null);
        assertEquals(1, player.status(41));
        assertEquals(1, player.status(29));
        assertEquals(1, player.status(38));
        assertEquals(30, (int) rc.getStatusAsync(2, 30, null)); // an effect (balance)
        assertEquals(30, (int) rc.getStatus(2, null));
    }

    @Test
    public void trackAndPlaylistEdits() throws Exception {
        // The requested rating of 7 ends up as 5 in the player.
        rc.setTrackRating(2, 1, 7, null);
        assertEquals(5, player.trackValue(2, "rating"));
        rc.setTrackEnabled(null, 2, false);
        assertEquals(false, player.trackValue(2, "enabled"));
        // After track 6 is removed, playlist 2 holds tracks 7 and 8; adding a URL brings it to
        // three entries.
        rc.removeTrack(6, 2, false, null);
        assertEquals(Arrays.asList(7, 8), player.trackIds(2));
        rc.addUrlToPlaylist("http://localhost/stream", 2, null);
        assertEquals(3, player.trackIds(2).size());

        // createPlaylist returns the new id, which the rename and the removal then use.
        int id = rc.createPlaylist(null, "Road Trip");
        assertEquals("Road Trip", player.playlistTitle(id));
        rc.renamePlaylist(id, "Long Road", null);
        assertEquals("Long Road", player.playlistTitle(id));
        rc.removePlaylist(id, null);
        assertFalse(player.playlistIds().contains(id));
    }

    @Test
    public void capabilitiesAndScheduler() {
        AimpRemoteController.PluginCapabilities caps = rc.getPluginCapabilities(null);
        // All three capabilities must be reported before the scheduler calls below are checked.
        assertTrue(caps.uploadTrack && caps.physicalTrackDeletion && caps.isSchedulerAvailable());

        // A 600-second pause timer is checked against at least 599 seconds left, which allows for
        // a second passing between the call and the read.
        ScheduleState set = rc.scheduleAction(600, TimerAction.PAUSE_PLAYBACK, null);
        assertTrue(set.isEnabled());
        assertTrue(set.getDelay() >= 599);
        assertEquals(5, set.getPendingActions().size());
        assertTrue(player.timerSecondsLeft() >= 599);
        assertTrue(rc.getTimer(null).isEnabled());
        // Cancelling returns a disabled state and the player then reports -1 seconds left; a
        // second cancel fails with CANCEL_NOT_AVAILABLE.
        assertFalse(rc.cancelTimer(null).isEnabled());
        assertEquals(-1, player.timerSecondsLeft());
        assertEquals(CheckerCodes.CANCEL_NOT_AVAILABLE, errorCode(() -> rc.cancelTimer(null)));
    }

    @Test
    public void remoteFilesAndFormats() throws Exception {
        // A null path lists the roots, and the first root's path, M:\, is then browsed.
        List<RemoteItem> roots = rc.browseFiles(null, null);
        assertEquals("M:\\", roots.get(0).getPath());
        assertEquals("Music (M:)", roots.get(0).getDisplayName());
        List<RemoteItem> items = rc.browseFiles(roots.get(0).getPath(), null);
        assertEquals(3, items.size()); // two folders, then the one audio file
        RemoteItem folder = items.get(1);
        assertEquals("M:\\Quiet Harbour", folder.getPath());
        assertEquals(FileChooserItem.ItemType.FILE, items.get(2).getType());

        // Adding the folder takes playlist 2 from three tracks to five, and the fourth id holds
        // the folder's first file.
        rc.addFiles(2, Collections.<FileChooserItem>singletonList(folder), null);
        List<Integer> ids = player.trackIds(2);
        assertEquals(5, ids.size());
        assertEquals("01 Morning Tide", player.trackValue(ids.get(3), "title"));
        assertEquals(Arrays.asList(".mp3", ".flac", ".ogg", ".wav", ".m4a"), rc.getFormats(null));
        // Browsing the unknown root N:\ fails with EXPECTED_ERROR.
        assertEquals(CheckerCodes.EXPECTED_ERROR, errorCode(() -> rc.browseFiles("N:\\", null)));
    }

    @Test
    public void messageAdjacentTrackLyricsEqualizer() {
        rc.showMessage(null, "Hello from the phone");
        assertEquals(Collections.singletonList("Hello from the phone"), player.messages());
        // With track 1 current, Next gives 2 and Prev gives 4.
        assertEquals(2, (int) rc.getAdjacentTrack(null, PageDirection.Next));
        assertEquals(4, (int) rc.getAdjacentTrack(null, PageDirection.Prev));
        assertTrue(rc.getLyrics(1, null).startsWith("Paper lanterns on the water"));
        AimpRemoteController.Equalizer equalizer = rc.getEqualizer(null);
        assertFalse(equalizer.isActive());
        // The equalizer starts inactive, with ten bands.
        assertEquals(10, equalizer.getBands().size());
    }

    @Test
    public void trackNotFoundGivesThePlaceholder() {
        // Track id 999 does not exist; both info calls return the unknown placeholder instead of
        // failing.
        assertTrue(rc.getTrackInfo(999, 100, 100, null).isUnknown());
        assertTrue(rc.getPlaylistEntryInfo(999, null).isUnknown());
    }

    @Test
    public void unreachableServerFailsAndTellsTheUser() {
        server.stop(); // nothing listens on the port any more
        assertFalse(rc.checkConnection(null));
        try {
            // A blocking call with no listener throws a LoadingException whose cause is the
            // IOException from the failed connection.
            rc.getPlayerControlPanelState(null);
            fail();
        } catch (LoadingException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        // With a LifecycleTask as the listener, the same failure reaches the user as the
        // no_connection_toast; the loop idles the main looper until a toast appears or 10 seconds
        // pass.
        rc.getPlayerControlPanelState(new LifecycleTask<PlayerFlags>(RuntimeEnvironment.getApplication(), null));
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_connection_toast),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void digestAuthWithAndWithoutCredentials() throws Exception {
        // Own loopback address: digest schemes are cached per host for the whole process.
        StandInPlayer secure = StandInPlayer.start(new InetSocketAddress("127.0.0.2", 0), StandInPlayer.defaultLibrary(), null);
        try {
            // Once credentials are set, a profile with no user name or password gets an
            // AuthenticationException from fetchVersion.
            secure.setCredentials("anna", "secret");
            ConnectionProfile anonymous = new ConnectionProfile("127.0.0.2", secure.getPort(), "Desk");
            try {
                AimpRemoteController.fetchVersion(anonymous, 5000);
                fail();
            } catch (AuthenticationException e) {
                assertTrue(anonymous.isActive()); // auth is needed
            }
            // A profile with the matching user and password gets the version and then a normal
            // panel state, with volume 70.
            ConnectionProfile named = new ConnectionProfile("127.0.0.2", secure.getPort(), "Desk", "anna", "secret");
            assertNotNull(AimpRemoteController.fetchVersion(named, 5000));
            assertEquals(70, AimpRemoteController.create(named).getPlayerControlPanelState(null).getVolume());
        } finally {
            secure.stop();
        }
    }
}
