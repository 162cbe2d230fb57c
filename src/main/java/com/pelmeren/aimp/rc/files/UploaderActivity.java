/*
 * Lets the user pick a playlist on the remote player and add a shared local file or an http(s)
 * link to it. The incoming Intent becomes a FileInfo, either from an extra written by start or by
 * reading the data Uri's scheme. Clicking a playlist opens a dialog asking whether to play after
 * adding. Files go through FilesUploadFragment and links through the data client. When play is
 * chosen, the activity shows a progress dialog and waits, under a timeout, for onListsChanged to
 * report one more entry. It then plays the last entry and finishes.
 */
package com.pelmeren.aimp.rc.files;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.base.BaseActivity;
import com.pelmeren.aimp.rc.base.BaseDialogFragment;
import com.pelmeren.aimp.rc.launcher.LauncherActivity;
import com.pelmeren.aimp.rc.receivers.ConnectionStateReceiver;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;
import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.model.range.Interval;
import com.pelmeren.aimp.rc.upload.BaseUploadFragment;
import com.pelmeren.aimp.rc.upload.FilesUploadFragment;
import com.pelmeren.aimp.rc.upload.PermissionCheckDialog;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.util.ViewFinder;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

/**
 * If the app is not ready or the player is disconnected, onCreate hands the file to
 * LauncherActivity and finishes at once, so the listener and adapter fields are set only on the
 * ready path.
 */
public class UploaderActivity extends BaseActivity
        implements PlayerEventReceiver.ListsListener,
        BaseDialogFragment.Listener,
        BaseUploadFragment.UploadListener {

    /**
     * Intent extra key shared by start, hasFileExtra, getFileInfo and parseFileInfo; it carries a
     * serialized FileInfo.
     */
    private static final String KEY_FILE = "file";

    /** Time to wait for the playlist update, in milliseconds */
    private static final int ADD_REQUEST_TIMEOUT = 30 * 1000;

    /**
     * Registered in onCreate and unregistered in onDestroy; it delivers onListsChanged while the
     * activity lives.
     */
    private PlayerEventReceiver playlistManager;
    private PlaylistAdapter adapter;
    /**
     * Id of the playlist whose growth is awaited, or -1 when nothing is awaited; onListsChanged
     * acts only while it is not -1.
     */
    private int pendingPlaylistId = -1;
    /**
     * Entry count of the pending playlist at the start of the wait; completion is detected when
     * the count reaches this value plus one.
     */
    private int pendingEntriesCount = -1;
    private Handler handler;
    /**
     * Created anew for each wait by awaitPlaylistUpdate; finishWithTrack and onAwaitFailed call
     * markUpdated on it to close it.
     */
    private ProgressDialogFragment progressFragment;
    // playlist whose update is awaited once the upload completes
    private Playlist pendingPlaylist;
    // activity is about to be closed
    private boolean finishing;
    private FileInfo fileInfo;

    /**
     * Resolved file path.
     */
    public static class FileInfo implements Serializable {
        /**
         * File paths are uploaded as files, while Stream values are http or https links added by
         * URL.
         */
        public enum FileType {File, Stream}

        /**
         * Serializable so the whole object can travel as an Intent extra between this activity and
         * LauncherActivity.
         */
        private FileType type;
        private String path;

        public FileInfo(FileType type, String path) {
            this.type = type;
            this.path = path;
        }

        @Override
        public String toString() {
            return "FileInfo{" +
                    "mType=" + type +
                    ", mPath='" + path + '\'' +
                    '}';
        }

        /**
         * Returns the path unchanged: a local file path for File, or the full link for Stream.
         */
        public String getPath2() {
            return path;
        }

        public FileType getType() {
            return type;
        }
    }

    /**
     * Posted by awaitPlaylistUpdate for ADD_REQUEST_TIMEOUT (30 000 ms). If the playlist has not
     * grown by then, it abandons the wait and tells the user.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onAwaitFailed();
            Toast.makeText(UploaderActivity.this, R.string.uploader_activity_await_failed, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileInfo = parseFileInfo(getIntent());

        AimpRc app = Utils.getAimpApp(this);

        boolean isReady = app.isReady();
        // Offline counts only when the app is ready, because the update service is queried only in
        // that case.
        boolean isOffline = isReady && app.getUpdateService().getReceiverCallback() == ConnectionStateReceiver.ConnectionState.DISCONNECTED;

        if (isReady && !isOffline) {
            setContentView(R.layout.activity_uploader);
            trackScreen("Activity_Uploader");

            TextView type = Utils.findActivityView(this, R.id.attachment_type);
            TextView info = Utils.findActivityView(this, R.id.attachment_info);
            boolean isFile = fileInfo.type == FileInfo.FileType.File;
            type.setText(isFile ? R.string.uploader_activity_choose_playlist_track : R.string.uploader_activity_choose_playlist_link);
            info.setText(isFile ? new File(fileInfo.path).getName(): fileInfo.path);
            setHomeUpEnabled(true);

            // Registered before the adapter is filled, so list changes arriving after this point
            // refresh the adapter through onListsChanged.
            playlistManager = new PlayerEventReceiver(this);
            playlistManager.register(this);

            RecyclerView lv = Utils.findActivityView(this, R.id.list);
            lv.setLayoutManager(new LinearLayoutManager(this));
            // Seeds the list from the store's current playlists; later refreshes replace the list
            // through setPlaylists.
            adapter = new PlaylistAdapter(AppContext.getPlaylistStore().getPlaylists());
            lv.setAdapter(adapter);
            handler = new Handler();
            // Only file uploads are checked against the plugin's capabilities; links skip the
            // check. A denial is handled through the dialogs in onDialogResult, so onPermitted has
            // nothing to do.
            if (fileInfo.getType() == FileInfo.FileType.File) {
                AppContext.getDataClient().getPluginCapabilities(new PermissionCheckDialog(this, getSupportFragmentManager(),
                        PermissionCheckDialog.Action.UPLOADING,
                        R.string.upload_not_allowed,
                        R.string.permissions_how_to_enable) {
                    @Override
                    protected void onPermitted() {
                    }
                });
            }
        } else {
            // A disconnected player is announced with a broadcast before handing off, so the
            // launcher starts from the offline state.
            if (isOffline) {
                Utils.sendDownBroadcastSync(this);
            }
            LauncherActivity.startWithFile(this, fileInfo);
            // Makes onDestroy skip cleanup, because playlistManager and handler were never created
            // on this path.
            finishing = true;
            finish();
        }
    }

    @Override
    public void onDialogResult(BaseDialogFragment dialog, boolean isPositiveAnswer) {
        // Closes the screen when the user declines the missing-permission message or closes the
        // help dialog. A positive answer to the message keeps the activity open.
        if ((dialog instanceof PermissionCheckDialog.MessageDialog && !isPositiveAnswer)
                || dialog instanceof PermissionCheckDialog.PermissionHelpDialog) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finishing) return;
        playlistManager.unregister(this);
        cancelTimeout();
    }

    /**
     * Refreshes the list on every change. While a wait is pending, completion means the count is
     * exactly one above the saved count: a saved count of 5 completes when the store reports 6.
     * Any other count keeps waiting until the timeout.
     */
    @Override
    public void onListsChanged(Intent intent) {
        List<Playlist> playlists = AppContext.getPlaylistStore().getPlaylists();
        if (pendingPlaylistId != -1) {
            Playlist playlist = AppContext.getPlaylistStore().getPlaylist(pendingPlaylistId);
            if (playlist.getPosition() == pendingEntriesCount + 1) {
                addPlaylistTrack(playlist);
                // Cleared after the match so later list updates don't start a second play.
                pendingPlaylistId = -1;
            }
        }
        adapter.setPlaylists(playlists);
    }

    @Override
    public void onUploaded() {
        // pendingPlaylist is set only when the user chose to play after upload. It is cleared so
        // that a repeated onUploaded does not start a second wait. Without it the screen is done.
        if (pendingPlaylist != null) {
            awaitPlaylistUpdate(pendingPlaylist);
            pendingPlaylist = null;
        } else {
            finish();
        }
    }

    /**
     * An explicit FileInfo extra wins over the data Uri. Otherwise the Uri's scheme picks the
     * type: content and file give File, http and https give Stream. Any other scheme throws, and
     * both paths go through checkFilePath.
     */
    private FileInfo parseFileInfo(Intent intent) {
        FileInfo.FileType type = null;
        String path = null;

        if (intent.hasExtra(KEY_FILE)) {
            FileInfo extraInfo = (FileInfo) Utils.getSerializableExtra(getIntent(), KEY_FILE);
            checkFilePath(extraInfo);
            return extraInfo;
        }

        String scheme = intent.getScheme();
        // A URI without a scheme is a plain file path.
        if (scheme == null) {
            scheme = ContentResolver.SCHEME_FILE;
        }
        if (scheme != null) {
            switch (scheme) {
                case ContentResolver.SCHEME_CONTENT: {
                    // A content Uri is turned into a file path through the MediaStore data column,
                    // because the upload needs a real File.
                    path = resolveFilePath(this, intent.getData());
                    type = FileInfo.FileType.File;
                    break;
                }
                case ContentResolver.SCHEME_FILE: {
                    String strPath = intent.getDataString();
                    try {
                        // Only the fallback below uses the whole string decoded. URLDecoder also
                        // turns '+' into a space.
                        strPath = URLDecoder.decode(strPath, "UTF-8");
                    } catch (UnsupportedEncodingException ignore) {
                        // UTF-8 is always supported
                    }
                    // The path is decoded after the Uri is split, so an escaped '#' or '?' and a
                    // '+' stay in the file name.
                    String decodedPath = intent.getData().getPath();
                    // Falls back to the decoded string when the Uri yields no path.
                    path = decodedPath != null ? decodedPath : strPath;
                    type = FileInfo.FileType.File;
                    break;
                }
                // Links are kept as the full data string, query included, and are sent to the
                // player as is.
                case "http":
                case "https": {
                    path = intent.getDataString();
                    type = FileInfo.FileType.Stream;
                    break;
                }
                // The exception is thrown from onCreate, so an unsupported share target cannot
                // open this screen.
                default: {
                    throw new IllegalArgumentException("Not supported scheme: " + scheme);
                }
            }
        }

        FileInfo info = new FileInfo(type, path);
        checkFilePath(info);
        return info;
    }

    /**
     * Rejects a File whose canonical path is the app's own data directory or lies under it.
     * Streams, null info and null paths pass. The separator suffix keeps a sibling such as
     * ".../app2" from matching ".../app".
     */
    private void checkFilePath(FileInfo info) {
        if (info == null || info.type != FileInfo.FileType.File || info.path == null) {
            return;
        }
        boolean insideDataDir;
        // Canonical paths resolve ".." and symbolic links before the prefix comparison, so a path
        // like "/sdcard/../data/..." is compared in its resolved form.
        try {
            String canonical = new File(info.path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            insideDataDir = canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as inside the data directory, so it is
            // rejected.
            insideDataDir = true;
        }
        if (insideDataDir) {
            throw new IllegalArgumentException("Not supported path: " + info.path);
        }
    }

    /**
     * Requires handler, which exists only on the ready path of onCreate.
     */
    private void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Plays the newest entry. Loaded tracks give it from memory; otherwise the entries are fetched
     * first. This relies on the new file or link being the last entry of the playlist.
     */
    private void addPlaylistTrack(Playlist playlist) {
        if (playlist.hasTracks()) {
            List<Track2> tracks = playlist.getTracks();
            int index = tracks.get(tracks.size() - 1).getIndex();
            finishWithTrack(index);
        } else {
            AppContext.getDataClient().loadPlaylistEntries(playlist.getId(), new LifecycleTask<List<Track2>>(getApplicationContext(), null) {
                @Override
                public void onSuccess(List<Track2> result) {
                    super.onSuccess(result);
                    // get last added track
                    Track2 t = result.get(result.size() - 1);
                    // The index comes from the last element of the fetched list, matching the
                    // in-memory branch above.
                    UploaderActivity.this.finishWithTrack(t.getIndex());
                }
            });
        }
    }

    /**
     * markUpdated must come first: it flags the progress dialog as updated, so its onDestroy does
     * not report a failed wait. Then playback starts, the timeout is removed and the screen
     * closes.
     */
    private void finishWithTrack(int index) {
        progressFragment.markUpdated();
        uploadTrack(index);
        cancelTimeout();
        finish();
    }

    /**
     * Reads one row of the media data column. The finally block closes the cursor whether the read
     * returns or throws.
     */
    public String resolveFilePath(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // The column name is borrowed from the images table, but the query runs against
            // whatever provider contentUri points to.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            // Without a cursor the URI can't be read as a file, like an unsupported scheme.
            if (cursor == null) {
                throw new IllegalArgumentException("Not supported uri: " + contentUri);
            }
            cursor.moveToFirst();
            return Utils.getStringColumn(cursor, MediaStore.Images.Media.DATA);
        } finally {
            Utils.closeCursor(cursor);
        }
    }

    // wait for the playlist to be updated
    private void awaitPlaylistUpdate(Playlist playlist) {
        // The dialog is shown before the timeout is posted, so onAwaitFailed always finds a
        // progressFragment when the timeout fires.
        progressFragment = new ProgressDialogFragment();
        progressFragment.show(getSupportFragmentManager(), null);
        handler.postDelayed(timeoutRunnable, ADD_REQUEST_TIMEOUT);
        // pendingPlaylistId receives the playlist id and pendingEntriesCount its entries count
        // (held as its position). onListsChanged compares against these.
        this.pendingPlaylistId = playlist.getId();
        this.pendingEntriesCount = playlist.getPosition();
    }

    /**
     * Asks the data client to play the entry at trackIndex in the player.
     */
    private void uploadTrack(int trackIndex) {
        AppContext.getDataClient().play(trackIndex, new LifecycleTask<Interval>(this, null));
    }

    public void onPlaylistSelected(Playlist playlist) {
        showPlaylistDialog(playlist);
    }

    private void showPlaylistDialog(Playlist playlist) {
        PlaylistDialogFragment dlgPlaylist = PlaylistDialogFragment.newInstance(playlist);
        dlgPlaylist.show(getSupportFragmentManager(), null);
    }

    /**
     * Holds its playlist in the fragment arguments, so the dialog rebuilds with the same playlist
     * after recreation. The answer is passed to addFileToPlaylist, with yes meaning play after
     * adding.
     */
    public static class PlaylistDialogFragment extends BaseDialogFragment {

        @Override
        protected BaseActivity getBaseActivity() {
            return getUploaderActivity();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Fails early if the fragment was created without the "playlist" argument that
            // newInstance writes.
            Utils.requireKeys(getArguments(), new String[]{"playlist"});
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Playlist playlist = getPlaylist();
            return new AlertDialog.Builder(getContext())
                    .setTitle(playlist.getName())
                    .setMessage(getString(R.string.uploader_activity_play_after_upload))
                    .setPositiveButton(getString(R.string.uploader_activity_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onPlayChoice(true);
                                }
                            })
                    .setNegativeButton(getString(R.string.uploader_activity_no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onPlayChoice(false);
                                }
                            }).create();
        }

        private void onPlayChoice(boolean playAfter) {
            Playlist playlist = getPlaylist();
            getUploaderActivity().addFileToPlaylist(playlist, playAfter);
            dismiss();
        }

        private Playlist getPlaylist() {
            return (Playlist) Utils.getSerializable(getArguments(), "playlist");
        }

        /**
         * Narrows the host to UploaderActivity, so this dialog works only inside this activity.
         */
        protected UploaderActivity getUploaderActivity() {
            return (UploaderActivity) super.getBaseActivity();
        }

        public static PlaylistDialogFragment newInstance(Playlist playlist) {
            Bundle args = new Bundle();
            args.putSerializable("playlist", playlist);
            PlaylistDialogFragment f = new PlaylistDialogFragment();
            f.setArguments(args);
            return f;
        }
    }

    /**
     * Ends a wait that failed or was cut short. Resetting the id stops late list updates from
     * starting playback. The screen closes only if a progress dialog was shown.
     */
    private void onAwaitFailed() {
        pendingPlaylistId = -1;
        if (progressFragment != null) {
            // Setting the flag before the dialog is dismissed keeps its onDestroy from calling
            // back into this method a second time.
            progressFragment.markUpdated();
            cancelTimeout();
            finish();
        }
    }

    /**
     * File entries are uploaded through FilesUploadFragment, while Stream entries are added by
     * URL. Both take the same play-after flag.
     */
    private void addFileToPlaylist(Playlist playlist, boolean awaitUpdate) {
        switch (fileInfo.getType()) {
            case File: {
                uploadFile(playlist, awaitUpdate);
                break;
            }
            case Stream: {
                addUrlToPlaylist(playlist, awaitUpdate);
                break;
            }
        }
    }

    private void uploadFile(Playlist playlist, boolean awaitUpdate) {
        // Read by onUploaded once the transfer ends; null means finish without waiting for the
        // list.
        this.pendingPlaylist = awaitUpdate ? playlist : null;
        FilesUploadFragment fragment = FilesUploadFragment.newInstance(playlist.getId(),
                Arrays.asList(new File(fileInfo.getPath2())), null);
        // The fragment reports back through the UploadListener methods of this activity,
        // onUploaded among them.
        fragment.attachTo(this);
    }

    private void addUrlToPlaylist(final Playlist playlist, final boolean awaitUpdate) {
        AppContext.getDataClient().addUrlToPlaylist(fileInfo.path, playlist.getId(),
                new LifecycleTask<Void>(this, null) {
                    @Override
                    public void onSuccess(Void result) {
                        super.onSuccess(result);
                        Toast.makeText(UploaderActivity.this, R.string.uploader_activity_url_added, Toast.LENGTH_SHORT).show();
                        // With play-after chosen, the wait starts only once the server accepted
                        // the link. On failure, showError only shows a message and the user stays
                        // on the list to try again.
                        if (awaitUpdate) {
                            UploaderActivity.this.awaitPlaylistUpdate(playlist);
                        } else {
                            UploaderActivity.this.finish();
                        }
                    }

                    @Override
                    public void showError(Exception exception) {
                        super.showError(exception);
                        Toast.makeText(UploaderActivity.this, R.string.uploader_activity_url_add_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shown while waiting for the playlist to grow. Its destruction without markUpdated, for
     * example after a cancel, counts as a failed wait.
     */
    public static class ProgressDialogFragment extends BaseDialogFragment {

        /**
         * True once the wait ended through finishWithTrack or onAwaitFailed; it stops onDestroy
         * from reporting a failure a second time.
         */
        private boolean updated;

        protected UploaderActivity getUploaderActivity() {
            return (UploaderActivity) super.getBaseActivity();
        }

        @Override
        protected BaseActivity getBaseActivity() {
            return getUploaderActivity();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getContext());
            dialog.setMessage(getString(R.string.uploader_activity_awaiting_for_update));
            return dialog;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (!updated) {
                getUploaderActivity().onAwaitFailed();
            }
        }

        public void markUpdated() {
            this.updated = true;
            // Dismissal allowing state loss lets it close even when the activity has already saved
            // its state, for example when the timeout fires in the background.
            dismissAllowingStateLoss();
        }
    }

    public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

        private List<Playlist> playlists;

        public PlaylistAdapter(List<Playlist> playlists) {
            this.playlists = playlists;
        }

        @Override
        public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_drawer, parent, false);
            return new PlaylistViewHolder(vi);
        }

        @Override
        public void onBindViewHolder(PlaylistViewHolder holder, int position) {
            holder.titleView.setText(getPlaylist(position).getName());
            // Playlist position holds the entry count, so each row shows the playlist's size next
            // to its name.
            holder.sizeView.setText("" + getPlaylist(position).getPosition());
        }

        @Override
        public int getItemCount() {
            return playlists.size();
        }

        /**
         * Replaces the list and redraws all rows, because each change delivers the store's full
         * list.
         */
        public void setPlaylists(List<Playlist> playlists) {
            this.playlists = playlists;
            notifyDataSetChanged();
        }

        private Playlist getPlaylist(int position) {
            return playlists.get(position);
        }

        public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final TextView titleView;
            public final TextView sizeView;

            public PlaylistViewHolder(View itemView) {
                super(itemView);
                this.titleView = Utils.findViewById(itemView, android.R.id.text1);
                this.sizeView = Utils.findViewById(itemView, R.id.item_size);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position may be NO_POSITION if the row was removed after layout, so such
                // clicks are ignored.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onPlaylistSelected(getPlaylist(getAdapterPosition()));
                }
            }
        }
    }

    /**
     * Lets callers tell a screen started by start, which carries a ready FileInfo, from a shared
     * data Uri.
     */
    public static boolean hasFileExtra(Intent intent) {
        return intent.hasExtra(KEY_FILE);
    }

    public static UploaderActivity.FileInfo getFileInfo(Intent intent) {
        return (UploaderActivity.FileInfo) ViewFinder.getSerializableExtra(intent, KEY_FILE);
    }

    /**
     * Puts the already resolved FileInfo in KEY_FILE, so parseFileInfo skips Uri parsing on the
     * new screen.
     */
    public static void start(Context context, FileInfo fileInfo) {
        Intent intent = new Intent(context, UploaderActivity.class);
        intent.putExtra(KEY_FILE, fileInfo);
        context.startActivity(intent);
    }
}
