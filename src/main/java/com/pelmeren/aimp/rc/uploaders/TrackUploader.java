/*
 * A retained fragment first asks the controller for capabilities, and opens a file chooser limited
 * to audio extensions only if uploading is granted. Picking a file starts a Loader task. Its
 * onPreExecute builds the upload URL from mListId and shows a progress dialog, doInBackground
 * sends the file with an auth header, and onPostExecute or onCancelled reports the result and
 * removes the fragment. The list id in effect when a file is picked is the one used. Picking
 * nothing removes the fragment at once.
 */
package com.pelmeren.aimp.rc.uploaders;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.filechooser.FileChooserDialogFragment;
import com.pelmeren.aimp.rc.interfaces.onBackPressedListener;
import com.pelmeren.aimp.rc.remote.Controller;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;

/**
 * Retained fragment that lets the user pick an audio file and uploads it to an AIMP playlist
 * in the background, showing a progress dialog.
 * The target playlist is set with {@link #setListId(long) setListId()}.
 */
public class TrackUploader extends Fragment implements FileChooserDialogFragment.onFileSelectedListener {

    /** Controller used to talk to AIMP */
    private Controller mControl;
    /** Playlist id to which tracks are uploaded */
    private long mListId;
    /** Selected file to upload */
    private File mSelectedFile;
    /** Files chooser fragment used by uploader when user needs to select new file */
    private FileChooserDialogFragment mChooserFragment;

    /** Removes this fragment from its activity */
    private void detach() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps mControl, the chooser and the running Loader across
        // activity recreation.
        setRetainInstance(true);
        AimpRc application = ((AimpRc) getActivity().getApplication());
        mControl = application.getController();

        // The chooser is created only inside onPermissionsGranted, so when uploading is not
        // allowed no chooser is created here.
        mControl.getCapabilities(new OnCapabilitiesListener(getActivity(), getFragmentManager(),
                OnCapabilitiesListener.AimpPermissions.UPLOADING, R.string.upload_not_allowed, null,
                R.string.permissions_how_to_enable) {
            @Override
            protected void onPermissionsGranted() {
                mChooserFragment = new FileChooserDialogFragment();
                mChooserFragment.setOnFileSelectedListener(TrackUploader.this);
                // Only files whose names match one of these extension patterns are offered for
                // upload.
                mChooserFragment.getChooserCore().setFilter(".*CDA|.*AAC|.*AC3|.*APE|.*DTS|.*FLAC|.*IT|.*MIDI|.*MO3|.*MOD|.*M4A|.*M4B|.*MP1|.*MP2|.*MP3|.*MPC|.*MTM|.*OFR|.*OGG|.*OPUS|.*RMI|.*S3M|.*SPX|.*TAK|.*TTA|.*UMX|.*WAV|.*WMA|.*WV|.*XM");
                mChooserFragment.show(TrackUploader.this.getFragmentManager(), null);
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onFileSelected(FileChooserDialogFragment chooserFragment, File file) {
        // Stored before the task starts, because onPreExecute reads this file for the message, the
        // size and the uploader.
        mSelectedFile = file;
        chooserFragment.dismiss();
        // Each selection starts one new task, and that task removes the fragment when it ends.
        new Loader().execute();
    }

    @Override
    public void onNothingSelected() {
        // With no file there is nothing to upload, so the fragment removes itself.
        detach();
    }

    /** Set current list id that accepts tracks */
    public void setListId(long listId) {
        mListId = listId;
    }

    /** Background task for uploading tracks. */
    private class Loader extends AsyncTask<Void, Integer, Void> {

        /** Upload progress dialog */
        private ProgressbarFragment mProgressFragment;
        /** Upload worker */
        private MultipartHttpFileUploader mUploader;
        /** Set to true if any error occurred during upload. */
        private boolean mFailed;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // auth header for the upload request
                HttpPost post = new HttpPost(mUploader.getUrl());
                // This HttpPost targets the same URL and is built only so the client can compute
                // an auth header. The transfer itself runs through mUploader.
                Header header = mControl.getUnderlyingClient().generateAuthHeaderFor(post);
                mUploader.performUpload(header);
            } catch (Exception ex) {
                // Any exception, including one from the header step, sets mFailed so onPostExecute
                // shows the error toast instead of success.
                mFailed = true;
                Crashlytics.logException(ex);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // After cancellation AsyncTask calls onCancelled instead of onPostExecute, so this
            // path must close the connection, dismiss the dialog and remove the fragment itself.
            mUploader.getConnection().disconnect();
            mProgressFragment.dismiss();
            detach();
            Toast.makeText(getActivity(), R.string.upload_track_cancelled,
                    Toast.LENGTH_LONG).show();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The state-loss variants let the task finish while the activity is stopped without
            // throwing.
            mProgressFragment.dismissAllowingStateLoss();

            // report the result
            if (!mFailed)
                Toast.makeText(TrackUploader.this.getActivity(), R.string.upload_track_uploaded, Toast.LENGTH_LONG)
                        .show();
            else
                Toast.makeText(TrackUploader.this.getActivity(), R.string.loading_unexpected_error, Toast.LENGTH_LONG).show();

            getFragmentManager().beginTransaction().remove(TrackUploader.this).commitAllowingStateLoss();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            String uploadUrl = mControl.makeTrackUploadUrl(mListId);
            mUploader = new MultipartHttpFileUploader(mSelectedFile, uploadUrl);
            // Off Wi-Fi the uploader gets a 30 KB buffer.
            if(!Utils.isWiFiEnabled(getActivity()))
                mUploader.setBufferSizeKb(30); // smaller buffer when not on Wi-Fi
            mUploader.setProgressListener(new MultipartHttpFileUploader.onUploadProgressListener() {
                @Override
                public boolean onUploadProgress(int uploadedBytes, long totalBytes) {
                    // Updates arriving before the dialog exists are dropped. Bytes become whole
                    // megabytes, e.g. 3,500,000 bytes gives 3.
                    if (mProgressFragment.getProgressDialog() != null) {
                        // notify progress changes on dialog progress bar
                        publishProgress(uploadedBytes / 1024 / 1024);
                    }
                    // Returns false once cancel(true) has been called from the back handler.
                    return !isCancelled();
                }
            });

            // Show upload progress dialog.
            mProgressFragment = new ProgressbarFragment();
            String messageTemplate = getString(R.string.upload_track_uploading);
            String message = String.format(messageTemplate, mSelectedFile.getName());
            mProgressFragment.setMessage(message);
            mProgressFragment.setOnBackPressedListener(new onBackPressedListener() {
                @Override
                public void onBackPressed(DialogInterface dialog) {
                    mProgressFragment.setMessage(getString(R.string.loading_cancelling));
                    // The message is changed first so the dialog reads as cancelling while
                    // cancel(true) interrupts the background thread.
                    cancel(true);
                }
            });
            // Size in whole kilobytes, e.g. 2,097,152 bytes gives 2048.
            mProgressFragment.setFileSizeKb((int) (mSelectedFile.length() / 1024));
            mProgressFragment.show(getFragmentManager(), null);

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the megabyte count published by the progress listener.
            mProgressFragment.getProgressDialog().setProgress(values[0]);
            super.onProgressUpdate(values);
        }
    }
}
