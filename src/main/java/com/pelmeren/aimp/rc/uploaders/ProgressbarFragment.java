/*
 * Progress dialog fragment that switches to a horizontal bar measured in megabytes; setFileSizeKb
 * must be called before the dialog is created, since the maximum is set only then.
 */
package com.pelmeren.aimp.rc.uploaders;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.pelmeren.aimp.rc.fragments.dialogs.ProgressFragment;

/**
 * Custom progress fragment to show percentage of progress and uploaded file size
 */
public class ProgressbarFragment extends ProgressFragment {
    private int mFileSizeKb;

    public void setFileSizeKb(int fileSizeKb) {
        mFileSizeKb = fileSizeKb;
    }

    public ProgressbarFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = (ProgressDialog) super.onCreateDialog(savedInstanceState);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Integer division turns kilobytes into megabytes; for example, 5120 gives 5, and anything
        // under 1024 gives 0.
        progressDialog.setMax(mFileSizeKb / 1024);
        // Shows progress and maximum as "x MB/y MB", so progress set through getProgressDialog
        // must also be in megabytes.
        progressDialog.setProgressNumberFormat("%1d MB/%2d MB");
        return progressDialog;
    }

    public ProgressDialog getProgressDialog() {
        return (ProgressDialog) getDialog();
    }
}
