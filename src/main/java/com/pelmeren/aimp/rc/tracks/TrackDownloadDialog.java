/*
 * Downloads a playlist track from the server to the device's public Music folder through the
 * system DownloadManager. It is a headless fragment. onCreate resolves the track's download URL
 * and builds an auth header for it. startDownload checks the storage-write permission first,
 * requesting it with code 1 if needed, and then submits DownloadInfoTask. That task shows a wait
 * dialog and issues a GET to learn the file name and size. It then swaps the URL's host for its
 * resolved IPv4 address and asks the user to confirm with the name and formatted size. Confirming
 * enqueues the download, carrying the auth header.
 */
package com.pelmeren.aimp.rc.tracks;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.util.Pair;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.util.PermissionUtils;
import com.pelmeren.aimp.rc.fragments.dialogs.DialogHolderFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.WaitFragment;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.CallableTask;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;

public class TrackDownloadDialog extends BaseFragment {
    private FragmentManager fragmentManager;
    private AimpRemoteController aimpService;

    private String downloadUrl;
    private int trackId;
    private int trackListId;
    private Context context;
    /**
     * The auth header is computed once in onCreate against the original URL and reused unchanged
     * for the DownloadManager request.
     */
    private Header authHeader;
    private DownloadInfoTask downloadInfoTask;

    public static TrackDownloadDialog newInstance(int trackId, int trackListId) {
        Bundle args = new Bundle();
        args.putInt("track_id", trackId);
        args.putInt("track_list_id", trackListId);
        TrackDownloadDialog fragment = new TrackDownloadDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            trackId = getArguments().getInt("track_id");
            trackListId = getArguments().getInt("track_list_id");
        }

        fragmentManager = getActivity().getSupportFragmentManager();
        context = getActivity();
        aimpService = AppContext.getDataClient();
        downloadUrl = aimpService.getDownloadUrl(trackId, trackListId);
        downloadInfoTask = new DownloadInfoTask(context);
        HttpGet localRequest = new HttpGet(downloadUrl);
        // The header is built for a throwaway GET of the same URL; only the header object is kept.
        authHeader = aimpService.getApiClient().createAuthHeader((HttpRequest) localRequest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the requestPermissions call in startDownload. In both the granted and the
        // denied case this fragment then removes itself once runWhenReady allows it.
        if (requestCode == 1) {
            if (PermissionUtils.allGranted(grantResults)) {
                runInfoTask();
            }
            runWhenReady(new Runnable() {
                @Override
                public void run() {
                    TrackDownloadDialog.this.fragmentManager.beginTransaction().remove(TrackDownloadDialog.this).commit();
                }
            });
        }
    }

    /**
     * If the permission is already held, the info task starts at once; otherwise it starts only
     * from onRequestPermissionsResult.
     */
    public void startDownload() {
        if (PermissionUtils.isPermissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            runInfoTask();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    private void runInfoTask() {
        aimpService.submitCall(downloadInfoTask);
    }

    /**
     * Runs execute through submitCall and stores the file name and size in fields. onSuccess then
     * reads those fields to build the confirmation.
     */
    private class DownloadInfoTask extends CallableTask<Void> {
        private WaitFragment progressDialog;
        private String fileName;
        private int fileSize;

        public DownloadInfoTask(Context context) {
            super(context);
        }

        @Override
        public void onStart() {
            progressDialog = new WaitFragment();
            progressDialog.setMessage(TrackDownloadDialog.this.context.getString(R.string.downloader_getting_info));
            TrackDownloadDialog.this.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show(fragmentManager, null);
                }
            });
            super.onStart();
        }

        @Override
        public void onSuccess(Void result) {
            // The AlertDialog is wrapped in a DialogHolderFragment so it is shown through the
            // fragment manager. Its message fills downloader_confirmation with the name and a
            // human-readable size; for example, 5242880 bytes becomes roughly "5.2 MB" or "5.0 MB"
            // depending on the platform.
            DialogHolderFragment.newInstance(
                    new AlertDialog.Builder(TrackDownloadDialog.this.context)
                            .setMessage(String.format(TrackDownloadDialog.this.context.getString(R.string.downloader_confirmation),
                                    fileName,
                                    Formatter.formatFileSize(TrackDownloadDialog.this.context, fileSize))
                            )
                            .setPositiveButton(R.string.download_track, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // downloadUrl is read when the button is clicked, so the
                                    // download uses the host-resolved URL that execute stored.
                                    enqueueDownload(fileName, downloadUrl, aimpService.getConnection());
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
            ).show(fragmentManager, null);
        }

        @Override
        public void onResult(Void aVoid) {
            // The wait dialog is dismissed with state loss allowed, so this works even after the
            // activity has saved its state.
            progressDialog.dismissAllowingStateLoss();
        }

        @Override
        public Void execute() {
            // File info is fetched from the original URL before the host is replaced below.
            Pair<String, Integer> fileInfo = fetchFileInfo(downloadUrl);
            try {
                // Rebuilds the URL with the IPv4 address that the connection's host resolves to.
                // If resolution fails, downloadUrl keeps its earlier value.
                downloadUrl = canShowError();
            } catch (UnknownHostException ignored) {
            }
            fileName = fileInfo.first;
            fileSize = fileInfo.second;
            return null;
        }

        private String canShowError() throws UnknownHostException {
            return AimpRemoteController.buildDownloadUrl(
                    Inet4Address.getByName(aimpService.getConnection().getIp()).getHostAddress(),
                    aimpService.getConnection().getPort(),
                    trackId, trackListId);
        }

        /**
         * Checked exceptions from the request, from closing it and from the charset names are
         * rethrown undeclared, so they leave execute as failures.
         */
        @SneakyThrows
        private Pair<String, Integer> fetchFileInfo(String url) {
            CloseableHttpResponse response = null;
            try {
                response = aimpService.getApiClient().executeGet(url);
                HttpEntity entity = response.getEntity();
                Header[] content = response.getHeaders("Content-Disposition");
                // HttpEntity reports -1 when the length is unknown. The int cast keeps only the
                // low 32 bits of larger sizes.
                int fileSize = (int) entity.getContentLength();
                // Without the header, the last segment of the URL path names the file.
                String fileName = content.length > 0 ? parseFileName(content[0].getValue())
                        : Uri.parse(url).getLastPathSegment();
                // Header text is read as ISO-8859-1, so re-encoding it to bytes and decoding them
                // as UTF-8 recovers UTF-8 names; for example, "Ã©" becomes "é".
                fileName = new String(fileName.getBytes("ISO-8859-1"), "UTF-8");
                // Drops any leading path, so the name cannot point outside the Music folder given
                // to DownloadManager.
                fileName = toBaseName(fileName);
                return new Pair<>(fileName, fileSize);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }

        /**
         * Keeps only the text after the last '/'; for example, "a/b/song.mp3" becomes "song.mp3"
         * and "x/.." becomes "". A name without '/' is returned whole.
         */
        private String toBaseName(String name) {
            String base = name.substring(name.lastIndexOf('/') + 1);
            if (base.equals(".") || base.equals("..")) {
                return "";
            }
            return base;
        }

        /**
         * The greedy group takes everything between the first and the last double quote; for
         * example, attachment; filename="song.mp3" yields song.mp3. A value with no quoted part
         * yields "".
         */
        private String parseFileName(String str) {
            String pattern = "\"(.*)\"";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(str);
            if (m.find()) {
                if (m.groupCount() >= 1) {
                    return m.group(1);
                }
            }
            return "";
        }
    }

    /**
     * Any failure while building or enqueuing the request, such as an empty name or missing
     * storage, is shown as a long toast of the exception message instead of being thrown.
     */
    private void enqueueDownload(String fileName, String url, ConnectionProfile profile) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription(context.getString(R.string.downloading_from_aimp)
                    + " (" + profile.getName() + ")");
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("audio/*");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, fileName);
            request.setTitle(fileName);
            // Copying the header lets the DownloadManager request authenticate the same way the
            // info request did.
            if (authHeader != null)
                request.addRequestHeader(authHeader.getName(), authHeader.getValue());

            DownloadManager manager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
