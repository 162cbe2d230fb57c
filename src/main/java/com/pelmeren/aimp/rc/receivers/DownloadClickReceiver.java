package com.pelmeren.aimp.rc.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class DownloadClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // The clicked downloads come with the broadcast.
        long[] downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadIds);
        Cursor c = downloadManager.query(query);
        // Opens the downloads screen only if the download manager still returns a row for these
        // ids. An empty cursor does nothing.
        if (c.moveToFirst()) {
            Intent action = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // Required because the activity is started from a receiver context, not from an
            // activity.
            action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(action);
        }
        c.close();
    }
}
