package com.pelmeren.aimp.rc.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.d;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.DialogHolderFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.WaitFragment;
import com.pelmeren.aimp.rc.misc.CrashReporter;
import com.pelmeren.aimp.rc.util.Toasts;
import com.pelmeren.aimp.rc.util.Utils;

/**
 * Sends the stored artist and title to the lyrics service. If the plugin is missing it shows an
 * install prompt. If the plugin is not running yet, it shows a wait dialog and polls before
 * sending.
 */
public class MusixmatchLyricsFragment extends BaseFragment {

    private String artist;
    private String title;
    private boolean fetching;
    private WaitFragment waitDialog;
    private com.c.a.a_2 lyricsService;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        e(true);
        b("Func_Lyrics_MusixMatch");

        lyricsService = new com.c.a.a_2(t());
        lyricsService.a(false);

        // setTrack only stores the track while t() is null, so a track set before this point is
        // sent here, once lyricsService exists.
        boolean trackIsAvailable = (artist != null && title != null);
        if (trackIsAvailable) connectLyricsPlugin();
    }

    @Override
    public void c() {
        // Using try/catch just in case of a 'not registered' type of exception.
        // It is unimportant and may happen.
        try {
            // f() is only called when a() reports true. Exceptions with a null message, or with a
            // message containing "not registered", are not reported.
            if (lyricsService.a()) lyricsService.f();
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg != null && !msg.contains("not registered")) {
                CrashReporter.recordException(e);
            }
        }
        super.c();
    }

    public void setTrack(String artist, String title) {
        this.artist = artist;
        this.title = title;

        boolean attached = t() != null;
        // While waitForPlugin is polling, a new track is only stored. When the poll ends,
        // sendTrack reads whatever artist and title are set at that time.
        if (attached && !fetching) {
            connectLyricsPlugin();
        }
    }

    private void showPluginMissingDialog() {
        d dialog = new d.a_2(t())
                .b(R.string.lyrics_plugin_not_installed)
                .a(R.string.lyrics_plugin_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Utils.launchUrl(a(R.string.musixmath_store_url), t());
                            // finish() is reached only if launchUrl did not throw
                            // ActivityNotFoundException.
                            t().finish();
                        } catch (ActivityNotFoundException e) {
                            Toasts.showNoActivityToast(e, t());
                        }
                    }
                }).b();

        DialogHolderFragment.newInstance(dialog).a(t().f(), null);
    }

    private void waitForPlugin() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                fetching = true;
                lyricsService.e();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    int timePassed = 0;
                    try {
                        // Checks every 100 ms for at most 3000 ms, which is about 30 checks. An
                        // interrupt ends the wait early, and onLaunchFinished then decides from
                        // a().
                        while (!lyricsService.a() && timePassed < 3000) {
                            Thread.sleep(100);
                            timePassed += 100;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } finally {
                    // fetching is cleared on the background thread, before onPostExecute runs on
                    // the main thread.
                    fetching = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onLaunchFinished(aVoid);
            }

            protected void onLaunchFinished(Void aVoid) {
                super.onPostExecute(aVoid);
                // waitDialog is always assigned in connectLyricsPlugin before waitForPlugin is
                // called.
                waitDialog.e();
                if (!lyricsService.a()) {
                    Toast.makeText(t(), R.string.lyrics_plugin_launch_failed, Toast.LENGTH_LONG).show();
                } else {
                    sendTrack();
                }
            }
        }.execute();
    }

    private void connectLyricsPlugin() {
        if (!lyricsService.b()) {
            showPluginMissingDialog();
        } else if (!lyricsService.a()) {
            waitDialog = new WaitFragment();
            waitDialog.setMessage(a(R.string.musixmatch_starting));
            waitDialog.a(t().f(), null);
            waitForPlugin();
        } else {
            sendTrack();
        }
    }

    private void sendTrack() {
        try {
            lyricsService.a(artist, title);
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
    }

}
