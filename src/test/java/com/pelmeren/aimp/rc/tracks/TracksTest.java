/*
 * Tests the download and delete actions for the playing track on one Connected app per test, which
 * the field initializer starts and close() stops. It uses UploadTest's static helpers. waitFor
 * returns a dialog fragment once its dialog exists, press taps a dialog button and runs the main
 * looper, pageIds reads the track ids the playlists page shows, and ask turns checked player
 * exceptions into assertion errors. Each result is checked on the player side (track ids, files,
 * downloads) and against the app's PlaylistStore or page.
 */
package com.pelmeren.aimp.rc.tracks;

import static com.pelmeren.aimp.rc.upload.UploadTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.fragments.dialogs.DialogHolderFragment;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.upload.PermissionCheckDialog;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import standin.player.Player;

/** Downloading and deleting the playing track from the player's swipe menu. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own app, started
     * before the test body runs.
     */
    private final Connected c = Connected.start();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        c.close();
    }

    @Test
    public void aTrackDownloadsToMusicWithTheProfilesAuthAndItsNotificationOpensDownloads() throws Exception {
        // Granting storage up front keeps a permission request from coming before the download.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectionProfile profile = AppContext.getDataClient().getConnection();
        profile.setUsername("user");
        profile.setPassword("secret");
        c.server().setCredentials("user", "secret");
        c.player().fireEvent(Player.PLAYLISTS_EVENT);
        // The playlists event makes the app contact the server again. The wait ends once the API
        // client can build an Authorization header for the profile's base URL, which the download
        // must carry.
        c.waitFor(() -> AppContext.getDataClient().getApiClient().createAuthHeader(new HttpGet(profile.getBaseUrl())) != null);
        int track = playing();
        int list = c.player().currentPlaylistId();

        c.main().findViewById(R.id.track_more_download).performClick();
        DialogFragment confirm = waitFor(c.main(), DialogHolderFragment.class);
        String message = ((TextView) confirm.getDialog().findViewById(android.R.id.message)).getText().toString();
        // The message is passed to the assertion for a readable failure. It must name the
        // destination file and a size text containing "6.4".
        assertTrue(message, message.contains("The Tin Orchard - Paper Lanterns.mp3") && message.contains("6.4"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request means the confirmation queued a single download.
        c.waitFor(() -> shadowOf(manager).getRequestCount() == 1);
        Cursor row = manager.query(new DownloadManager.Query());
        row.moveToFirst();
        // An unfiltered query has that download as its only row, and the row's id selects its
        // shadow request.
        long id = row.getLong(row.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        // The URL is the profile's base URL followed by downloadTrack and the current playlist and
        // track ids as path segments.
        assertEquals(profile.getBaseUrl() + "downloadTrack/playlist_id/" + list + "/track_id/" + track,
                request.getUri().toString());
        assertEquals("Authorization", request.getRequestHeaders().get(0).first);
        assertTrue(request.getRequestHeaders().get(0).second.startsWith("Digest username=\"user\""));
        // The file goes to the public Music directory under the same name the dialog showed.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "The Tin Orchard - Paper Lanterns.mp3").getPath(), request.getDestination().getPath());

        // The notification-click broadcast is sent to the app's own package, and the app answers
        // by opening the system downloads view.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{id}));
        c.idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aTrackDeletedFromItsPlaylistIsGoneThereAndFromThePage() {
        int track = playing();
        int list = c.player().currentPlaylistId();
        delete(DialogInterface.BUTTON_POSITIVE);
        // The positive button removes the track from the player's list. The page must then show
        // the same ids as the player.
        c.waitFor(() -> !ids(list).contains(track) && pageIds(c.main()).equals(ids(list)));
    }

    @Test
    public void aTrackIsDeletedFromDiskOnlyWhereThePlayerAllowsIt() throws Exception {
        int list = c.player().currentPlaylistId();
        // the list's first load, begun at the start, ends before the list changes
        c.waitFor(() -> AppContext.getPlaylistStore().getPlaylist(list).hasTracks());
        // AddFiles appends one path to the list on the player side, so the new track is taken to
        // be the last id.
        c.player().call("AddFiles", Map.of("playlist_id", list, "files", List.of("M:\\Loose Ends.ogg")));
        int track = ids(list).get(ids(list).size() - 1);
        // The file's place in the player's folder, used to check whether it has been deleted from
        // disk.
        Path file = c.player().folder().resolve("Loose Ends.ogg");
        c.player().play(track);
        playing();
        // a refresh still loading when the track goes would be redone against the list without it
        c.waitFor(() -> AppContext.getPlaylistStore().findTrack(track) != null);
        c.settled();

        // With the second capability flag false, the neutral delete is refused with a message
        // dialog and neither the list nor the file changes. With it true, the same button removes
        // both the track and the file.
        c.player().setCapabilities(true, false, true, true);
        delete(DialogInterface.BUTTON_NEUTRAL);
        waitFor(c.main(), PermissionCheckDialog.MessageDialog.class);
        assertTrue(ids(list).contains(track) && Files.exists(file));

        c.player().setCapabilities(true, true, true, true);
        delete(DialogInterface.BUTTON_NEUTRAL);
        c.waitFor(() -> !ids(list).contains(track) && !Files.exists(file) && pageIds(c.main()).equals(ids(list)));
    }

    private int playing() {
        int track = c.player().currentTrackId();
        // Waits until the app's store agrees on the current track, so the track menu acts on this
        // track.
        c.waitFor(() -> AppContext.getPlaylistStore().getCurrentTrackId() == track);
        return track;
    }

    private void delete(int button) {
        c.main().findViewById(R.id.track_more_delete).performClick();
        // Opens the delete dialog from the track menu and presses the given button, which selects
        // the kind of delete.
        press(waitFor(c.main(), DeleteTrackDialog.class), button);
    }

    private List<Integer> ids(int list) {
        // The player's ids for the list, in list order.
        return ask(() -> c.player().trackIds(list));
    }
}
