/*
 * Opens lyrics for a track through a connector to an external lyrics plugin, and shows a wait
 * dialog while the plugin's service binds. setTrack stores the artist and title. Once the fragment
 * has an activity, connectLyricsPlugin takes one of three paths: an install dialog when the plugin
 * is missing, a bind-and-poll background task when it is installed but unbound, or sendTrack
 * straight away when it is already bound. The fetching flag, set while a bind wait runs, stops
 * setTrack from starting a second connection. The fragment is retained, so the connector and the
 * stored track outlive activity recreation.
 */
package com.pelmeren.aimp.rc.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.DialogHolderFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.WaitFragment;
import com.pelmeren.aimp.rc.misc.CrashReporter;
import com.pelmeren.aimp.rc.util.Toasts;
import com.pelmeren.aimp.rc.util.Utils;

public class MusixmatchLyricsFragment extends BaseFragment {

    /**
     * Both artist and title are passed to startLyricsActivity, and onCreate connects only when
     * both are non-null.
     */
    private String artist;
    private String title;
    /**
     * True from onPreExecute of the wait task until doInBackground ends; while it is true,
     * setTrack only stores the new values.
     */
    private boolean fetching;
    /**
     * Created only on the unbound path of connectLyricsPlugin and dismissed in onLaunchFinished,
     * so it exists whenever the wait task completes.
     */
    private WaitFragment waitDialog;
    private com.musixmatch.lyrics.musiXmatchLyricsConnector lyricsService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the bound connector and the stored track across
        // configuration changes instead of rebuilding them.
        setRetainInstance(true);
        trackScreen("Func_Lyrics_MusixMatch");

        lyricsService = new com.musixmatch.lyrics.musiXmatchLyricsConnector(getActivity());
        lyricsService.setTestMode(false);

        // setTrack only stores the track while getActivity() is null, so a track set before this point is
        // sent here, once lyricsService exists.
        boolean trackIsAvailable = (artist != null && title != null);
        if (trackIsAvailable) connectLyricsPlugin();
    }

    @Override
    public void onDestroy() {
        // Using try/catch just in case of a 'not registered' type of exception.
        // It is unimportant and may happen.
        try {
            // doUnbindService() is only called when getIsBound() reports true. Exceptions with a
            // null message, or with a message containing "not registered", are not reported.
            if (lyricsService.getIsBound()) lyricsService.doUnbindService();
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg != null && !msg.contains("not registered")) {
                CrashReporter.recordException(e);
            }
        }
        super.onDestroy();
    }

    public void setTrack(String artist, String title) {
        this.artist = artist;
        this.title = title;

        boolean attached = getActivity() != null;
        // During a running bind wait the new track is only stored; sendTrack at the end of that
        // wait reads the fields, so it opens the latest artist and title.
        if (attached && !fetching) {
            connectLyricsPlugin();
        }
    }

    private void showPluginMissingDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.lyrics_plugin_not_installed)
                .setPositiveButton(R.string.lyrics_plugin_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Utils.launchUrl(getString(R.string.musixmath_store_url), getActivity());
                            // The host activity finishes only after the store URL launched; if no
                            // app handles it, the activity stays and a toast reports the missing
                            // handler.
                            getActivity().finish();
                        } catch (ActivityNotFoundException e) {
                            Toasts.showNoActivityToast(e, getActivity());
                        }
                    }
                }).create();

        // The built AlertDialog is wrapped in a DialogHolderFragment so the fragment manager shows
        // it.
        DialogHolderFragment.newInstance(dialog).show(getActivity().getSupportFragmentManager(), null);
    }

    private void waitForPlugin() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread, so fetching is set and binding has begun before the
                // background loop starts polling.
                fetching = true;
                lyricsService.doBindService();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    int timePassed = 0;
                    try {
                        // Checks every 100 ms for at most 3000 ms, which is about 30 checks. An
                        // interrupt ends the wait early, and onLaunchFinished then decides from
                        // getIsBound().
                        while (!lyricsService.getIsBound() && timePassed < 3000) {
                            Thread.sleep(100);
                            timePassed += 100;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } finally {
                    // The finally block clears fetching however the loop ends, so later setTrack
                    // calls can connect again.
                    fetching = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onLaunchFinished(aVoid);
            }

            protected void onLaunchFinished(Void aVoid) {
                // Reached on the main thread through onPostExecute; the wait dialog closes in both
                // outcomes, and a failed bind only shows a toast, with no retry.
                super.onPostExecute(aVoid);
                waitDialog.dismiss();
                if (!lyricsService.getIsBound()) {
                    Toast.makeText(getActivity(), R.string.lyrics_plugin_launch_failed, Toast.LENGTH_LONG).show();
                } else {
                    sendTrack();
                }
            }
        }.execute();
    }

    private void connectLyricsPlugin() {
        // The install check comes first, because binding is only attempted for an installed
        // plugin.
        if (!lyricsService.getIsLyricsPluginInstalled()) {
            showPluginMissingDialog();
        } else if (!lyricsService.getIsBound()) {
            waitDialog = new WaitFragment();
            waitDialog.setMessage(getString(R.string.musixmatch_starting));
            waitDialog.show(getActivity().getSupportFragmentManager(), null);
            waitForPlugin();
        } else {
            sendTrack();
        }
    }

    private void sendTrack() {
        try {
            lyricsService.startLyricsActivity(artist, title);
        } catch (Exception e) {
            // A failure to start the lyrics screen is only reported to CrashReporter; the user
            // sees no message.
            CrashReporter.recordException(e);
        }
    }

}
