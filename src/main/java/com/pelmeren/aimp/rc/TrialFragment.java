/*
 * Reacts to license state with UI while resumed. It shows a billing-failure dialog when licensing
 * FAILED, a one-time snackbar for a new trial, and an upgrade dialog while LOCKED. Two Handler
 * timers drive the upgrade dialog: a one-shot check after a short delay, and a slow timer that
 * repeats every two minutes while locked. onResume subscribes to CallbackHolder events on the bus,
 * and onPause unsubscribes and cancels both timers, so nothing fires while paused.
 */
package com.pelmeren.aimp.rc;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.billing.BillingFailedDialog;
import com.pelmeren.aimp.rc.billing.BillingManager;
import com.pelmeren.aimp.rc.billing.CallbackHolder;
import com.pelmeren.aimp.rc.billing.TrialStartedDialog;
import com.pelmeren.aimp.rc.billing.UpgradeDialog;
import com.pelmeren.aimp.rc.util.Utils;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

/**
 * Licensing-aware fragment that utilizes trial-related lifecycle hooks
 */
public class TrialFragment extends BaseFragment implements UpgradeDialog.IntCallback {
    public static final String TAG = "f";
    private static final String TRIAL_DIALOG_TAG = BillingFailedDialog.class.getName();
    private static final String CHECK_DIALOG_TAG = UpgradeDialog.class.getName();

    private Handler handler;
    private TrialCheckTimer checkTimer;
    private SlowTrialCheckTimer slowTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both timers post onto this Handler, so they are created after it and used only once
        // onCreate has run.
        handler = new Handler();
        checkTimer = new TrialCheckTimer();
        slowTimer = new SlowTrialCheckTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getBus().register(this);
    }

    @Subscribe
    public void onVersionEvent(CallbackHolder res) {
        showTrialDialogIfNeeded(); //first show the failure dialog if licensing failed
        // shouldShowNewTrialHint has side effects: when it returns true, it has just shown the
        // snackbar and stored its flag.
        if (!shouldShowNewTrialHint() && !isCheckDialogShown()) {
            //schedule a license check unless the new trial hint or the check dialog is showing
            checkLater();
        }
        // The slow timer keeps repeating only while the latest event reports LOCKED; any other
        // state stops it.
        if (res.getCallback() == BillingManager.LicenseState.LOCKED) {
            slowTimer.scheduleDefault();
        } else {
            slowTimer.cancelPending();
        }
    }

    protected void e() {
        Snackbar trialHintSnackbar = Snackbar.make(Utils.findActivityView(getActivity(), R.id.content_frame), R.string.trial_hint,
                0);
        // Overrides the duration passed to make, so the hint stays up for 5000 ms; its button
        // opens TrialStartedDialog.
        trialHintSnackbar.setDuration(5000);
        trialHintSnackbar.setAction(R.string.trial_hint_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TrialStartedDialog().show(getFragmentManager(), null);
            }
        });
        trialHintSnackbar.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getBus().unregister(this);
        checkTimer.cancelPending();
        slowTimer.cancelPending();
    }

    private boolean showTrialDialogIfNeeded() {
        // A new failure dialog appears only when no dialog with this tag exists, or when the
        // existing one has had a retry requested.
        if (getLicenseState() == BillingManager.LicenseState.FAILED && !isTrialDialogPending()) {
            new BillingFailedDialog().show(getFragmentManager(), TRIAL_DIALOG_TAG);
            return true;
        } else {
            return false;
        }
    }

    private BillingManager.LicenseState getLicenseState() {
        return LicenseManager.getBillingManager().getLicenseState();
    }

    @Override
    public void onValue(int result) {
        // result is the delay in milliseconds. The call is skipped until the state is resolved,
        // and while a check is pending, so repeated calls do not push the check further out.
        if (getLicenseState().isResolved() && !checkTimer.isRunning()) {
            // we're already in stable state, check license some time later
            checkTimer.scheduleDelayed(TimeUnit.MILLISECONDS, result);
        }
    }

    public void checkLater() {
        // A 700 ms delay that passes through the same guards as onValue.
        onValue(700);
    }

    private boolean isCheckDialogShown() {
        // Returns false when getFragmentManager() is null.
        return getFragmentManager() != null && getFragmentManager().findFragmentByTag(CHECK_DIALOG_TAG) != null;
    }

    private boolean isTrialDialogPending() {
        BillingFailedDialog dialog = (BillingFailedDialog) getFragmentManager().findFragmentByTag(TRIAL_DIALOG_TAG);
        return dialog != null && !dialog.isRetryRequested();
    }

    //Show the new trial hint if conditions are met. Works only once
    private boolean shouldShowNewTrialHint() {
        boolean available = LicenseManager.getBillingManager().getTrialHelper().isNewTrial();
        // A missing stored flag counts as not shown.
        boolean shown = LicenseManager.getValue("new_trial_shown") != null && (Boolean) LicenseManager.getValue("new_trial_shown");
        if (getLicenseState() == BillingManager.LicenseState.UNLOCKED_TRIAL && available && !shown) {
            // The flag is stored before the snackbar is shown, so the hint appears only once even
            // if this runs again.
            LicenseManager.setValue("new_trial_shown", true);
            e();
            return true;
        }
        return false;
    }

    /**
     * Handler-based timer that shows the upgrade dialog when the license is locked
     */
    private class TrialCheckTimer implements Runnable {
        /**
         * True from scheduling until run finishes or cancelPending is called. onValue checks it to
         * avoid rescheduling, and the slow timer checks it to skip its own check.
         */
        private boolean running = false;

        public void scheduleDelayed(TimeUnit unit, int time) {
            // Removing any earlier posting first keeps at most one pending run of this timer on
            // the handler.
            cancelPending();
            handler.postDelayed(this, unit.toMillis(time));
            setRunning(true);
        }

        public void scheduleDefault() {
            scheduleDelayed(TimeUnit.MILLISECONDS, 700);
        }

        public void cancelPending() {
            handler.removeCallbacks(this);
            setRunning(false);
        }

        @Override
        public void run() {
            // Shows the upgrade dialog only while LOCKED, when it is not already showing and
            // getFragmentManager() is non-null.
            if (getLicenseState() == BillingManager.LicenseState.LOCKED && !isCheckDialogShown() && getFragmentManager() != null) {
                new UpgradeDialog().show(getFragmentManager(), CHECK_DIALOG_TAG);
            }
            setRunning(false);
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean flag) {
            this.running = flag;
        }
    }

    private class SlowTrialCheckTimer extends TrialCheckTimer {
        @Override
        public void scheduleDefault() {
            scheduleDelayed(TimeUnit.MINUTES, 2);
        }

        @Override
        public void run() {
            // Skips its check while the fast timer is pending, then reschedules itself for two
            // minutes. It keeps repeating until cancelPending is called, which happens in onPause
            // or on a non-LOCKED event.
            if (!checkTimer.isRunning()) {
                super.run();
            }
            scheduleDefault();
        }
    }
}
