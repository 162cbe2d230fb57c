/*
 * Tests each way of adding tracks to a player playlist: this device's files, files on the player's
 * computer, a stream URL, files and links shared from other apps, and the refusal when the player
 * allows no uploads. Every test starts its own Connected app, which close() stops. Test files are
 * written under the external storage directory. The helpers work the choosers and dialogs as a
 * user would. Most waits end only when the player's track ids and the page the app shows agree.
 * The public static helpers are also used by TracksTest.
 */
package com.pelmeren.aimp.rc.upload;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.pelmeren.aimp.rc.Connected;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.filechooser.*;
import com.pelmeren.aimp.rc.files.UploaderActivity;
import com.pelmeren.aimp.rc.fragments.dialogs.StringInputDialog;
import com.pelmeren.aimp.rc.launcher.LauncherActivity;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.playlists.AddTrackSourceDialog;
import com.pelmeren.aimp.rc.playlists.PlaylistsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/** Adding tracks to a playlist from the phone, the player's computer, a URL and other apps. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private Connected c;
    /**
     * The external storage directory, where every file written here is created and where the
     * shared files come from.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @After
    public void close() {
        if (c != null) {
            c.close();
        }
    }

    @Test
    public void localFilesOfThePlayersFormatsUploadWithProgressAndCancel() throws Exception {
        c = Connected.start();
        // The chooser lists "One.MP3" and hides "notes-mp3", so the listing ignores case in the
        // extension and needs it to follow a dot.
        write("One.MP3");
        write("notes-mp3");
        // A pipe: the upload reads it as the test feeds it.
        File slow = new File(storage, "slow.mp3");
        // Creates the named pipe with the system's mkfifo command. waitFor blocks until the pipe
        // exists, so it is listed.
        new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor();
        int pid = playlistId();
        // After one finished upload and one cancelled upload, the list must hold exactly before +
        // 1 tracks.
        int before = ids(pid).size();

        AbstractFileChooser chooser = localChooser();
        // "..." is the parent-folder row.
        assertTrue(rows(chooser).containsAll(Arrays.asList("...", "One.MP3", "slow.mp3")));
        assertFalse(rows(chooser).contains("notes-mp3"));
        pick(chooser, "One.MP3");
        // The new track's title is the file name without its extension.
        c.waitFor(() -> ids(pid).size() == before + 1 && "One".equals(title(last(pid))));

        pick(localChooser(), "slow.mp3");
        UploadProgressDialog progress = waitFor(c.main(), UploadProgressDialog.class);
        try (FileOutputStream feed = new FileOutputStream(slow)) {
            // 32 << 10 is 32768 bytes. The first block lets progress rise above zero, and the
            // dialog is then cancelled while the pipe is still open.
            feed.write(new byte[32 << 10]);
            c.waitFor(() -> ((ProgressBar) progress.getDialog().findViewById(R.id.uploading_progressBar)).getProgress() > 0);
            progress.getDialog().cancel();
            c.idle();
            // A second block is written after the cancel, and then the pipe closes. The cancelled
            // upload must still add nothing.
            feed.write(new byte[32 << 10]);
        }
        c.waitFor(() -> "Upload cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, ids(pid).size());
        c.waitFor(() -> pageIds(c.main()).equals(ids(pid)));
    }

    @Test
    public void filesOnThePlayersComputerAreBrowsedAndAdded() {
        c = Connected.start();
        int pid = playlistId();
        // Position 1 is the player's computer.
        chooseSource(1);
        AbstractFileChooser chooser = waitFor(c.main(), RemoteChooserFragment.class);
        // The top level lists the player's drives by label, with no parent row.
        c.waitFor(() -> rows(chooser).equals(Arrays.asList("Music (M:)", "Disc drive (N:)")));
        row(chooser, "Music (M:)").performClick();
        c.waitFor(() -> rows(chooser).contains("Quiet Harbour"));
        row(chooser, "Quiet Harbour").performClick();
        // Inside a folder, "..." comes first, followed by the folder's files.
        c.waitFor(() -> rows(chooser).equals(Arrays.asList("...", "01 Morning Tide.mp3", "02 Salt and Rope.mp3")));
        pick(chooser, "02 Salt and Rope.mp3");
        c.waitFor(() -> "02 Salt and Rope".equals(title(last(pid))) && pageIds(c.main()).equals(ids(pid)));
    }

    @Test
    public void aStreamUrlIsAddedAnEmptyOneCantBeSent() {
        c = Connected.start();
        int pid = playlistId();
        shadowOf(c.main()).clickMenuItem(R.id.menu_upload_stream);
        AlertDialog input = (AlertDialog) waitFor(c.main(), StringInputDialog.class).getDialog();
        // The send button stays disabled while the field is empty, and setting text enables it.
        assertFalse(input.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) input.findViewById(R.id.editText)).setText("http://localhost/radio.m3u");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        c.waitFor(() -> "http://localhost/radio.m3u".equals(title(last(pid))) && pageIds(c.main()).equals(ids(pid)));
    }

    @Test
    public void aSharedFileOrLinkGoesToTheChosenPlaylistAndPlaysIfAsked() throws Exception {
        // Not connected yet: the launcher takes the file.
        FragmentActivity early = share(Uri.fromFile(write("Shared.mp3")));
        // The launcher receives the file as a serializable "file" extra. The connected part passes
        // that extra to a new UploaderActivity.
        Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(early.isFinishing());

        // Connected: the launcher hands it on.
        c = Connected.start();
        // The player's first playlist is the row answer() picks, row 0.
        int pid = c.player().playlistIds().get(0);
        FragmentActivity uploader = Robolectric.buildActivity(UploaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UploaderActivity.class)
                        .putExtra("file", launcher.getSerializableExtra("file"))).setup().get();
        // The positive answer means the track plays after upload. The wait therefore also expects
        // the new track to be current.
        answer(uploader, DialogInterface.BUTTON_POSITIVE);
        grantStorage(uploader);
        c.waitFor(() -> "Shared".equals(title(last(pid))) && c.player().currentTrackId() == last(pid)
                && uploader.isFinishing());

        FragmentActivity link = share(Uri.parse("http://localhost/live.mp3"));
        // The negative answer adds the link without the current-track check.
        answer(link, DialogInterface.BUTTON_NEGATIVE);
        c.waitFor(() -> "http://localhost/live.mp3".equals(title(last(pid))) && link.isFinishing()
                && pageIds(c.main()).equals(ids(pid)));
    }

    @Test
    public void aSharedFileKeepsAPlusAndAHashInItsName() throws Exception {
        c = Connected.start();
        int pid = c.player().playlistIds().get(0);
        // The title must keep both characters, so nothing between the file URI and the player may
        // turn "+" into a space or cut the name at "#".
        FragmentActivity uploader = share(Uri.fromFile(write("A+B #1.mp3")));
        answer(uploader, DialogInterface.BUTTON_NEGATIVE);
        grantStorage(uploader);
        c.waitFor(() -> "A+B #1".equals(title(last(pid))) && uploader.isFinishing());
    }

    @Test
    public void whereThePlayerAllowsNoUploadsTheAppSaysSoAndUploadsNothing() throws Exception {
        c = Connected.start();
        // With the first capability flag false, the upload menu shows a message dialog instead of
        // the source picker.
        c.player().setCapabilities(false, true, true, true);
        playlistId();
        shadowOf(c.main()).clickMenuItem(R.id.menu_upload_track);
        waitFor(c.main(), PermissionCheckDialog.MessageDialog.class);
        assertNull(find(c.main(), AddTrackSourceDialog.class));

        // Shared: the message, then how to allow it, and the screen closes.
        FragmentActivity uploader = share(Uri.fromFile(write("Refused.mp3")));
        // A shared file leads to the same message, then a help dialog, and after both are
        // confirmed the activity finishes.
        press(waitFor(uploader, PermissionCheckDialog.MessageDialog.class), DialogInterface.BUTTON_POSITIVE);
        press(waitFor(uploader, PermissionCheckDialog.PermissionHelpDialog.class), DialogInterface.BUTTON_POSITIVE);
        c.waitFor(uploader::isFinishing);
    }

    private File write(String name) throws Exception {
        storage.mkdirs();
        // 100 zero bytes, because only the name matters. The returned File is what share() turns
        // into a URI.
        return Files.write(new File(storage, name).toPath(), new byte[100]).toFile();
    }

    private int playlistId() {
        // Waits until the playlists fragment exists and shows a current playlist, whose id is then
        // returned.
        c.waitFor(() -> playlists(c.main()) != null && playlists(c.main()).getCurrentPlaylist() != null);
        return playlists(c.main()).getCurrentPlaylist().getPlaylistId();
    }

    private static PlaylistsFragment playlists(FragmentActivity main) {
        return (PlaylistsFragment) main.getSupportFragmentManager()
                .findFragmentByTag(main.getString(R.string.fragment_tag_playlists));
    }

    public static List<Integer> pageIds(FragmentActivity main) {
        // The page's track indexes are compared with the player's track ids, so a page counts as
        // current only when both lists match in order.
        return playlists(main).getCurrentPlaylist().getPlaylist().getTracks().stream().map(Track2::getIndex)
                .collect(Collectors.toList());
    }

    /** Upload track, then the source at that position: 0 this device, 1 the player's computer. */
    private void chooseSource(int position) {
        // clickMenuItem runs the activity's options handler for the upload item. Tapping the given
        // row of the source dialog then picks the source.
        shadowOf(c.main()).clickMenuItem(R.id.menu_upload_track);
        ((AlertDialog) waitFor(c.main(), AddTrackSourceDialog.class).getDialog()).getListView()
                .performItemClick(null, position, position);
    }

    private AbstractFileChooser localChooser() {
        chooseSource(0);
        // Choosing this device asks for storage access first, and the chooser opens after the
        // grant. The wait needs "One.MP3" to have been written beforehand.
        grantStorage(c.main());
        AbstractFileChooser chooser = waitFor(c.main(), FileChooserFragment.class);
        c.waitFor(() -> rows(chooser).contains("One.MP3"));
        return chooser;
    }

    /** Android's answer to the app's storage permission request: granted. */
    private void grantStorage(FragmentActivity activity) {
        // The request may come after asynchronous steps, so the test waits for it to be recorded
        // before answering it.
        c.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PERMISSION_GRANTED}));
    }

    private List<String> rows(AbstractFileChooser chooser) {
        List<String> rows = new ArrayList<>();
        // With no dialog or no list this returns an empty list, so polls keep going instead of
        // throwing.
        RecyclerView list = chooser.getDialog() == null ? null : chooser.getDialog().findViewById(R.id.list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Only rows that currently have views are read.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.fileLabel)).getText().toString());
        }
        return rows;
    }

    private View row(AbstractFileChooser chooser, String label) {
        // rows() reads the same children in the same order, so the label's position is the child
        // index.
        return ((RecyclerView) chooser.getDialog().findViewById(R.id.list)).getChildAt(rows(chooser).indexOf(label));
    }

    private void pick(AbstractFileChooser chooser, String label) {
        row(chooser, label).performClick();
        // The row tap selects the entry, and the positive button confirms it.
        press(chooser, DialogInterface.BUTTON_POSITIVE);
    }

    private FragmentActivity share(Uri uri) {
        // A VIEW intent with the URI, which is how another app's file or link reaches
        // UploaderActivity.
        return Robolectric.buildActivity(UploaderActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    /** Picks the first playlist and answers "play after upload?" with that button. */
    private void answer(FragmentActivity uploader, int button) {
        RecyclerView list = uploader.findViewById(R.id.list);
        // Waits until the playlist list has rows before tapping the first one.
        c.waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        press(waitFor(uploader, UploaderActivity.PlaylistDialogFragment.class), button);
    }

    /**
     * Every dialog pressed here must be a support AlertDialog. idleMain runs the button's handlers
     * before returning.
     */
    public static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        Connected.idleMain();
    }

    public static <T extends DialogFragment> T waitFor(FragmentActivity activity, Class<T> type) {
        // Both the fragment and its dialog are required, because a DialogFragment creates its
        // dialog only after it has been added.
        Connected.await(() -> find(activity, type) != null && find(activity, type).getDialog() != null);
        return find(activity, type);
    }

    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        // The first support fragment of the given type, or null.
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).map(type::cast)
                .findFirst().orElse(null);
    }

    private int last(int playlistId) {
        // The last id in player order, which is the track most recently added.
        return ids(playlistId).get(ids(playlistId).size() - 1);
    }

    private List<Integer> ids(int playlistId) {
        return ask(() -> c.player().trackIds(playlistId));
    }

    private String title(int trackId) {
        return (String) ask(() -> c.player().trackValue(trackId, "title"));
    }

    public static <T> T ask(Callable<T> question) {
        try {
            return question.call();
        } catch (Exception e) {
            // Wrapping checked exceptions lets player calls run inside the lambdas that the waits
            // poll.
            throw new AssertionError(e);
        }
    }
}
