/*
 * Dialog showing the fragment_trial_started layout with a single OK button. The button has a null
 * listener, so pressing it only dismisses the dialog.
 */
package com.pelmeren.aimp.rc.billing;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.util.Utils;

public class TrialStartedDialog extends BaseDialogFragment2 {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = Utils.inflateView((Context) getActivity(), R.layout.fragment_trial_started);

        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setPositiveButton(android.R.string.ok, null)
                .setView(view)
                .create();
    }
}
