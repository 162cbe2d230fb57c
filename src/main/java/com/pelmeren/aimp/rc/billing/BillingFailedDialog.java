/*
 * Non-cancelable dialog for a failed billing check. It fills two text lines from the
 * BillingManager's fail reason and fail details, and it offers a retry button. Pressing that
 * button sets a flag that callers read through isRetryRequested, resets the manager, and closes
 * the dialog.
 */
package com.pelmeren.aimp.rc.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.util.Utils;

public class BillingFailedDialog extends BaseDialogFragment2 {
    private TextView reasonView;
    private TextView detailsView;
    private boolean retryRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back press and outside taps cannot close it, so the retry button is the only way to
        // leave.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = Utils.inflateView((Context) getActivity(), R.layout.dialog_billing_failed);
        reasonView = (TextView) findViewById(view, R.id.billing_failed_reason);
        detailsView = (TextView) findViewById(view, R.id.billing_failed_details);
        // Runs after both text views are found and reads the manager's current state.
        updateDetails();

        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(getString(R.string.billing_failed_try_again),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The flag lives only in this fragment instance and is not saved
                                // to a bundle.
                                retryRequested = true;
                                app.getVersionManager().reset();
                            }
                        })
                .create()
                ;
    }

    public boolean isRetryRequested() {
        return retryRequested;
    }

    private void updateDetails() {
        BillingManager billingManager = app.getVersionManager();
        bindText(reasonView, getString(R.string.billing_failed_reason), billingManager.getFailReason());
        bindText(detailsView, getString(R.string.billing_failed_details), billingManager.getFailDetails());
    }

    private void bindText(TextView view, String format, String data) {
        // Each format string takes one placeholder for the value. A null or empty value is
        // replaced by the billing_failed_no_data string, so an empty fail reason still produces a
        // full sentence.
        view.setText(String.format(format, TextUtils.isEmpty(data) ? getString(R.string.billing_failed_no_data) : data));
    }
}
