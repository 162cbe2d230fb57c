/*
 * Shows upload progress as a percentage and a bar, and turns a user close into a cancellation.
 * newInstance requires a target fragment implementing ProgressListener. onCreate hands this dialog
 * to that listener through attachDialog so the uploader can push progress into it. If the view is
 * destroyed outside a configuration change before setFinished(true), the listener's cancelUpload
 * is called. The current percentage is saved and restored across recreation.
 */
package com.pelmeren.aimp.rc.upload;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.util.Utils;

import junit.framework.Assert;

public class UploadProgressDialog extends BaseDialogFragment2 {
    private TextView progressText;
    private ProgressBar progressBar;
    private boolean finished;
    private ProgressListener listener;

    public interface ProgressListener {
        void cancelUpload();

        void attachDialog(UploadProgressDialog progressDialog);
    }

    public static UploadProgressDialog newInstance(BaseFragment target) {
        Bundle args = new Bundle();
        UploadProgressDialog fragment = new UploadProgressDialog();
        fragment.setArguments(args);
        // A null target fails here instead of later in onCreate, where the listener is looked up
        // on the target.
        Assert.assertNotNull(target);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener must be the target fragment; attachDialog also rebinds a retained uploader
        // to a recreated dialog.
        listener = Utils.requireListener(ProgressListener.class, getTargetFragment());
        listener.attachDialog(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate progress dialog layout
        ViewGroup layout = (ViewGroup) Utils.inflateView(
                (Context) getActivity(), R.layout.dialog_uploading_files);
        progressText = (TextView) findViewById(layout, R.id.uploading_progressText);
        progressBar = (ProgressBar) findViewById(layout, R.id.uploading_progressBar);
        // Init the progressbar
        setProgress(savedInstanceState != null ? savedInstanceState.getInt("progress") : 0);
        AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                .setView(layout)
                .create();
        // Only touches outside are ignored; other ways of closing the dialog still reach
        // onDestroyView and cancel the upload.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("progress", progressBar.getProgress());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A rotation keeps the upload running, and a finished upload is not cancelled when its
        // dialog is dismissed.
        boolean theCaseWhenNeedsToCloseDialog = !getActivity().isChangingConfigurations() && !finished;
        if (theCaseWhenNeedsToCloseDialog && listener != null) {
            listener.cancelUpload();
        }
    }

    public void setProgress(int progress) {
        // Both views show the same whole number; for example, 42 becomes "42%" and fills 42 steps
        // of the bar.
        progressText.setText(progress + "%");
        progressBar.setProgress(progress);
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
