/*
 * Opens a lyrics viewer for the given artist and title through a lyrics plugin service, binding to
 * that service first if needed. A request stores artist and title, and bind() then picks one of
 * three paths: prompt to install the plugin, show a progress dialog while an AsyncTask polls for
 * the bind to finish, or open lyrics at once. If the request comes before the fragment has an
 * activity, onCreate starts the bind later. The mBinding flag is shared between the UI thread and
 * the background wait, and it stops a second bind from starting while one is in progress.
 */
package com.pelmeren.aimp.rc.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.common.Common;
import com.pelmeren.aimp.rc.fragments.dialogs.ProgressFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.RetainedDialogFragment;
import com.musixmatch.lyrics.musiXmatchLyricsConnector;

public class LyricsFragment extends Fragment {
    /**
     * Upper bound in milliseconds for the background wait on the service bind; with the 100 ms
     * step the loop sleeps at most 30 times.
     */
    private static final int BIND_TIME_LIMIT = 3000;
    private static final int BIND_DELAY_MS = 100;
    public static final String FRAGMENT_TAG = LyricsFragment.class.getSimpleName();

    private musiXmatchLyricsConnector mLyricsPlugin;
    private ProgressFragment mProgressFragment;
    private String mArtist;
    private String mTitle;
    /**
     * True from the moment a bind starts until the background wait ends; requestLyrics checks it
     * so a repeat request during the wait does not bind again.
     */
    private boolean mBinding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the connector, the pending artist and title, and any
        // running wait across activity recreation.
        setRetainInstance(true);

        mLyricsPlugin = new musiXmatchLyricsConnector(getActivity());
        mLyricsPlugin.setTestMode(false);

        // Artist and title are set only by requestLyrics, so this is true when lyrics were
        // requested before the fragment was created; the deferred bind starts here.
        boolean requestLyrics = mArtist != null && mTitle != null;
        if (requestLyrics) {
            bind();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unbinds only when bound; any exception from the connector is reported to
            // Crashlytics, so teardown still reaches super.onDestroy.
            if (mLyricsPlugin.getIsBound())
                mLyricsPlugin.doUnbindService();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        super.onDestroy();
    }

    public void requestLyrics(String artist, String title) {
        mArtist = artist;
        mTitle = title;

        // Without an activity no dialog or progress fragment can be shown, so the request is only
        // stored and onCreate acts on it later.
        boolean startActivity = getActivity() != null;
        if (startActivity && !mBinding) {
            bind();
        }
    }

    private void promtInstallation() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.lyrics_plugin_not_installed)
                .setPositiveButton(R.string.lyrics_plugin_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Uri marketUri = Uri.parse("market://details?id=com.musixmatch.android.lyrify");

                            Intent install = new Intent(Intent.ACTION_VIEW, marketUri);
                            startActivity(install);
                            // After the store page is opened, the hosting activity is closed.
                            getActivity().finish();
                        } catch (ActivityNotFoundException e) {
                            Common.onActivityNotFound(e, getActivity());
                        }
                    }
                })
                .create();

        RetainedDialogFragment fragment = RetainedDialogFragment.newInstance(dialog);
        fragment.show(getActivity().getSupportFragmentManager(), null);
    }

    private void startAndWaitForBind() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Set on the UI thread before the background work starts, so a request that
                // arrives right away already sees a bind in progress.
                mBinding = true;
                mLyricsPlugin.doBindService();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    int currentTime = 0;

                    try {
                        // Polls the bound flag and stops as soon as it is bound or after 3000 ms,
                        // whichever comes first.
                        while (!mLyricsPlugin.getIsBound() && currentTime < BIND_TIME_LIMIT) {
                            Thread.sleep(BIND_DELAY_MS);
                            currentTime += BIND_DELAY_MS;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt only ends the wait early; the bound check in onPostExecute
                        // still decides the outcome.
                        e.printStackTrace();
                    }
                } finally {
                    // Placed in finally so the flag is cleared however the wait ends.
                    mBinding = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                super.onPostExecute(res);

                // Back on the UI thread: the progress dialog shown by bind is hidden, then either
                // a long failure toast appears or lyrics open.
                mProgressFragment.dismiss();
                if (!mLyricsPlugin.getIsBound()) {
                    Toast.makeText(getActivity(), R.string.lyrics_plugin_launch_failed, Toast.LENGTH_LONG).show();
                } else {
                    startLyrics();
                }
            }
        }.execute();
    }

    private void bind() {
        // Three cases: a missing plugin prompts installation, an unbound plugin shows progress and
        // binds asynchronously, and an already bound plugin opens lyrics directly.
        if (!mLyricsPlugin.getIsLyricsPluginInstalled()) {
            promtInstallation();
        } else if (!mLyricsPlugin.getIsBound()) {
            mProgressFragment = new ProgressFragment();
            mProgressFragment.setMessage(getString(R.string.musixmatch_starting));
            mProgressFragment.show(getActivity().getSupportFragmentManager(), null);

            startAndWaitForBind();
        } else {
            startLyrics();
        }
    }

    private void startLyrics() {
        try {
            // Failures when launching the lyrics screen are logged rather than thrown.
            mLyricsPlugin.startLyricsActivity(mArtist, mTitle);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
