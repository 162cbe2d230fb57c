package com.pelmeren.aimp.rc.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class DownloadClickReceiver extends BroadcastReceiver {
    /**
     * -1 until setDownloadId runs. The field is static, so every instance shares one id and only
     * the last id set is queried.
     */
    private static long downloadId = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        // Opens the downloads screen only if the download manager still returns a row for this id.
        // An empty cursor does nothing.
        if (c.moveToFirst()) {
            Intent action = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // Required because the activity is started from a receiver context, not from an
            // activity.
            action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(action);
        }
    }

    public static void setDownloadId(long downloadId) {
        DownloadClickReceiver.downloadId = downloadId;
    }
}
