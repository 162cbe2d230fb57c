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

    /**
     * The target must be non-null and must implement ProgressListener; both are checked when the
     * dialog is created.
     */
    public static UploadProgressDialog newInstance(BaseFragment target) {
        Bundle args = new Bundle();
        BaseFragment.c(args);
        UploadProgressDialog fragment = new UploadProgressDialog();
        fragment.g(args);
        Assert.assertNotNull(target);
        fragment.a(target, 0);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        ao();
        listener = Utils.requireListener(ProgressListener.class, q());
        // Registers itself with the listener so a recreated dialog instance keeps receiving
        // progress updates.
        listener.attachDialog(this);
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        // Inflate progress dialog layout
        ViewGroup layout = (ViewGroup) Utils.inflateView(
                (Context) t(), R.layout.dialog_uploading_files);
        progressText = (TextView) a(layout, R.id.uploading_progressText);
        progressBar = (ProgressBar) a(layout, R.id.uploading_progressBar);
        // Init the progressbar
        setProgress(savedInstanceState != null ? savedInstanceState.getInt("progress") : 0);
        AlertDialog dialog = new AlertDialog.Builder(this.t())
                .b(layout)
                .b();
        // Outside touches are disabled because any teardown other than a configuration change
        // cancels the upload.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        // Restored when the dialog is rebuilt, so progress survives recreation.
        outState.putInt("progress", progressBar.getProgress());
    }

    @Override
    public void l() {
        super.l();
        // Cancels only when the dialog goes away for good while the upload is still running;
        // rotation or a finished upload leaves the task alone.
        boolean theCaseWhenNeedsToCloseDialog = !t().isChangingConfigurations() && !finished;
        if (theCaseWhenNeedsToCloseDialog && listener != null) {
            listener.cancelUpload();
        }
    }

    /**
     * Needs the views created in the dialog builder first. The value is a percentage, shown e.g.
     * as "42%".
     */
    public void setProgress(int progress) {
        progressText.setText(progress + "%");
        progressBar.setProgress(progress);
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
