package com.pelmeren.aimp.rc.billing;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.util.Utils;

/**
 * Informational dialog with the trial-started layout and one OK button; the button has no listener
 * and only closes the dialog.
 */
public class TrialStartedDialog extends BaseDialogFragment2 {

    @Override
    public Dialog c(Bundle savedInstanceState) {
        View view = Utils.inflateView((Context) t(), R.layout.fragment_trial_started);

        return new android.support.v7.app.AlertDialog.Builder(t())
                .a(android.R.string.ok, null)
                .b(view)
                .b();
    }
}
