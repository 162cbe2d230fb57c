/*
 * Upgrade prompt that cannot be dismissed during a five-second countdown. Until DeferCountdown
 * finishes, the defer button stays disabled and shows the seconds left; after that it is enabled
 * and the dialog becomes cancelable. The purchase button starts a purchase through the version
 * manager without closing the dialog, and a LicenseEvent with status OWNED on the event bus
 * dismisses it. The fragment registers on the bus in onCreate and unregisters in onDestroy, and
 * its host must be a GeneralActivity.
 */
package com.pelmeren.aimp.rc.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelmeren.aimp.rc.EventBus;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.util.CountdownTimer;
import com.pelmeren.aimp.rc.util.Utils;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

public class UpgradeDialog extends BaseDialogFragment2 implements DialogInterface.OnShowListener {
    private static final String TAG = "c";
    private android.support.v7.app.AlertDialog dialog;
    private Button deferButton;
    private Button purchaseButton;
    private DeferCountdown deferCountdown;
    private boolean deferFinished;
    private boolean registering;



    @Override
    public void onResume() {
        super.onResume();
        // finished is set as soon as the countdown starts, so each instance starts it at most once
        // across several resumes.
        if (!deferCountdown.isFinished()) {
            deferCountdown.startCountdown();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deferCountdown.cancel();
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // JUnit's Assert throws AssertionFailedError when the host is not a GeneralActivity.
        Assert.assertTrue(activity instanceof GeneralActivity);
    }

    @Subscribe
    public void onBillingEvent(LicenseEvent event) {
        // Skips events that arrive synchronously during register().
        if (!registering){
            if (event.getStatus() == LicenseStatus.OWNED) {
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deferCountdown = new DeferCountdown();

        // ignore events delivered while registering
        registering = true;
        // Otto hands a registered producer's current event to a new subscriber inside register,
        // and the flag blocks that event.
        EventBus.getBus().register(this);
        registering = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = Utils.inflateView((Context) getActivity(), R.layout.fragment_upgrade);

        dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(R.string.upgrade_defer, null)
                .setPositiveButton(R.string.purchase, null)
                .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);

        setCancelable(false);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        deferButton = dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE);
        // deferFinished covers the case where the countdown ends before the dialog's buttons
        // exist.
        deferButton.setEnabled(deferFinished);

        purchaseButton = dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE);
        // Replacing the button's listener after the dialog is shown stops AlertDialog from
        // dismissing when purchase is pressed.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.getVersionManager().launchPurchase(getActivity());
            }
        });
    }

    private class DeferCountdown extends CountdownTimer {
        private boolean finished;

        private DeferCountdown() {
            // Runs for 5000 ms in total and ticks every 1000 ms.
            super(TimeUnit.SECONDS.toMillis(5), TimeUnit.SECONDS.toMillis(1));
        }

        @Override
        public void onTick(long l) {
            // Rounds up, so 4300 ms left shows "(5)" and 300 ms left shows "(1)".
            int seconds = (int) Math.ceil(l/1000f);
            // Ticks can arrive before onShow has fetched the button.
            if(deferButton != null) {
                deferButton.setText(String.format("%s (%d)", getString(R.string.upgrade_defer), seconds));
            }
        }

        @Override
        public void onFinish() {
            if(deferButton != null) {
                deferButton.setText(getString(R.string.upgrade_defer));
                deferButton.setEnabled(true);
            }
            // Only from this point can a back press close the dialog.
            setCancelable(true);
            deferFinished = true;
        }

        public void startCountdown() {
            start();
            // Marks the countdown as started, not as done.
            finished = true;
        }

        public boolean isFinished() {
            return finished;
        }
    }

    public interface IntCallback {
        void onValue(int value);
    }
}
