/*
 * Fetches a remote track's name and size, asks the user to confirm, then hands the download to the
 * system DownloadManager. The constructor captures the controller and builds an authorisation
 * header for a GET of the URL; performDownload posts mInfoGetter to the controller. mInfoGetter's
 * worker step fills the shared fields mFileName and mFileSizeBytes. Its result step shows a
 * confirmation dialog whose Download button calls downloadTrack. The same auth header, when
 * non-null, goes on both the info request and the DownloadManager request.
 */
package com.pelmeren.aimp.rc.track;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.Formatter;
import android.util.Pair;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.fragments.dialogs.ProgressFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.RetainedDialogFragment;
import com.pelmeren.aimp.rc.receivers.DownloadClickReceiver;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnWorkerResultListener;
import com.pelmeren.aimp.rc.settings.profiles.ConnectionProfile;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;

/**
 * Performs downloading of track from specified url with authorisation (if needed)
 * <p>Usage:<br>
 * <code>
 * TrackDownloader downloader = new TrackDownloader(url, activity);<br>
 * downloader.performDownload();
 * </code>
 * </p>
 */
public class TrackDownloader {

    private Context mContext;
    private FragmentManager mFragmentManager;
    private String mTrackUrl;
    private String mFileName;
    private int mFileSizeBytes;
    private Controller mControl;
    /**
     * Worker-thread listener: onPrepare shows a progress dialog and onFinish dismisses it,
     * onWorkerThread probes the URL, and onResult builds the confirmation from the fields that
     * probe wrote.
     */
    private OnWorkerResultListener<Void> mInfoGetter = new OnWorkerResultListener<Void>(mContext) {
        private ProgressFragment mProgressFragment;

        @Override
        public void onPrepare() {
            mProgressFragment = new ProgressFragment();
            mProgressFragment.setMessage(mContext.getString(R.string.downloader_getting_info));
            mProgressFragment.show(mFragmentManager, null);
            super.onPrepare();
        }

        @Override
        public void onResult(Void object) {

            final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                    .setMessage(String.format(mContext.getString(R.string.downloader_confirmation),
                            mFileName,
                            Formatter.formatFileSize(mContext, mFileSizeBytes)))
                    .setPositiveButton(R.string.download_track, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Downloads under the name read from the server's Content-Disposition
                            // header on the worker thread, or the URL's last path segment when the
                            // header carries no file name.
                            TrackDownloader.this.downloadTrack(mFileName, mTrackUrl, mControl.getConnectionProfile());
                        }
                    }).setNegativeButton(android.R.string.cancel, null)
                    .create();
            // The dialog is wrapped in a RetainedDialogFragment before it is shown through the
            // fragment manager.
            RetainedDialogFragment retainedDialogFragment = RetainedDialogFragment.newInstance(alertDialog);
            retainedDialogFragment.show(mFragmentManager, null);

        }

        @Override
        public void onFinish(Void object) {
            mProgressFragment.dismissAllowingStateLoss();
        }

        @Override
        public Void onWorkerThread() {
            // Stores the probe's results in the outer fields so the confirmation text and the
            // Download button can read them.
            Pair<String, Integer> fileInfo = getFileInfo(mTrackUrl);
            mFileName = fileInfo.first;
            mFileSizeBytes = fileInfo.second;
            return null;
        }


        private Pair<String, Integer> getFileInfo(String trackUrl) {
            Pair<String, Integer> result = null;
            URL url;
            HttpURLConnection conn = null;
            try {
                url = new URL(trackUrl);
                conn = (HttpURLConnection) url.openConnection();

                if (mAuthHeader != null) {
                    conn.setRequestProperty(mAuthHeader.getName(), mAuthHeader.getValue());
                }
                conn.connect();
                conn.setInstanceFollowRedirects(false);
                String disposition = conn.getHeaderField("Content-Disposition");
                // Splitting on "filename=" leaves the name in parts[1]; for example, attachment;
                // filename="song.mp3" yields "song.mp3" once the quotes are stripped and it is
                // trimmed.
                String[] parts = disposition != null ? disposition.split("filename=") : new String[0];
                String fileName;
                if (parts.length > 1) {
                    String encodedFileName = parts[1]
                            .replace("filename=", "")
                            .replace("\"", "").trim();
                    // Takes each header character as one byte and decodes those bytes as UTF-8, so
                    // a UTF-8 encoded name such as a Cyrillic one comes out readable.
                    fileName = new String(encodedFileName.getBytes("ISO-8859-1"), "UTF-8");
                } else {
                    // Without a file name in the header, the last segment of the URL path is used.
                    fileName = Uri.parse(trackUrl).getLastPathSegment();
                }
                // getContentLength gives -1 when the server sends no length, and that value is
                // what the confirmation then formats.
                int fileSize = conn.getContentLength();
                result = new Pair<>(fileName, fileSize);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Stays null when opening or reading the connection throws an IOException.
            return result;
        }

    };
    private Header mAuthHeader;

    public TrackDownloader(String trackUrl, FragmentActivity activity) {
        mFragmentManager = activity.getSupportFragmentManager();
        mContext = activity;
        mTrackUrl = trackUrl;
        mControl = ((AimpRc) activity.getApplication()).getController();
        HttpGet httpGet = new HttpGet(trackUrl);
        // The controller's client builds the header for this URL; it may be null, and both
        // requests check for that before adding it.
        mAuthHeader = mControl.getUnderlyingClient().generateAuthHeaderFor(httpGet);
    }

    /**
     * Only starts the info probe; nothing is downloaded until the user confirms the dialog.
     */
    public void performDownload() {
        mControl.postTask(mInfoGetter);
    }

    private void downloadTrack(String fileName, String trackUrl,
                               ConnectionProfile currentProfile) {
        try {

            // Any exception in building or enqueuing the request is caught below and shown as a
            // toast, including a rejected file name.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(trackUrl));
            request.setDescription(mContext.getString(R.string.downloading_from_aimp)
                    + " (" + currentProfile.getName() + ")");
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("audio/*");
            // set destination
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, toLocalFileName(fileName));
            request.setTitle(fileName);
            if (mAuthHeader != null) {
                request.addRequestHeader(mAuthHeader.getName(), mAuthHeader.getValue());
            }

            // get download service and enqueue file
            DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            long code = manager.enqueue(request);
            // Hands the id returned by enqueue to DownloadClickReceiver as the last download code.
            DownloadClickReceiver.setLastCode(code);
        } catch (Exception e) {
            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the text after the last '/' or '\'; for example, "a/b\c.mp3" becomes "c.mp3". A name
     * with no separator is kept whole, since max(-1, -1) + 1 = 0. An empty result, "." or ".."
     * throws IllegalArgumentException.
     */
    private static String toLocalFileName(String fileName) {
        String name = fileName.substring(
                Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        return name;
    }
}
