/*
 * Tracks whether the app's single in-app product is unlocked. It chains in-app billing setup, a
 * background inventory query and a trial check, then publishes each result on the shared event
 * bus. initialize() moves from UNINITIALIZED to INITIALIZING_PLAY and starts helper setup;
 * onSetupFinished() launches InventoryLoader, whose finishLoad() moves to INITIALIZING_PENDING and
 * starts TrialCheck, and refreshState() derives the final LicenseState from both results. Calls to
 * initialize() or startTrial() made during INITIALIZING_PLAY are only recorded as flags and acted
 * on after the inventory loads. Failures at any step go through setFailed(), which logs them and
 * sets FAILED.
 */
package com.pelmeren.aimp.rc.billing;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelmeren.aimp.rc.EventBus;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.billing.iab.IabException;
import com.pelmeren.aimp.rc.billing.iab.IabHelper;
import com.pelmeren.aimp.rc.billing.iab.IabResult;
import com.pelmeren.aimp.rc.billing.iab.Inventory;
import com.pelmeren.aimp.rc.billing.iab.Purchase;
import com.pelmeren.aimp.rc.billing.purchase.PurchaseReceiver;
import com.pelmeren.aimp.rc.misc.AnalyticsHelper;
import com.pelmeren.aimp.rc.misc.CrashReporter;
import com.pelmeren.aimp.rc.util.BackgroundTask;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.util.Versions;
import com.squareup.otto.Produce;

import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

public class BillingManager implements IabHelper.OnSetupFinishedListener,
        IabHelper.OnPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {
    public static final String LOG_TAG = "j";
    protected Inventory inventory;
    protected IabHelper iabHelper;
    private String failReason;
    private String failDetails;

    /**
     * Changed through setState(), except in refreshState(), which writes it directly and then
     * notifies.
     */
    protected LicenseState state = LicenseState.UNINITIALIZED;
    protected LicenseStatus billingStatus = LicenseStatus.UNKNOWN;
    protected LicenseStatus trialStatus = LicenseStatus.UNKNOWN;

    protected TrialManager trialHelper;
    protected Purchase purchase;
    private InventoryLoader loaderTask;
    private IabResult setupResult;
    private TrialCheck trialCheck;
    /**
     * Set when startTrial() arrives during INITIALIZING_PLAY; finishLoad() starts the trial check
     * whenever restartInit is false, whatever this holds.
     */
    private boolean retryPending;
    private boolean registered;
    /**
     * The two states in which isBusy() is true and in which startTrial() may proceed or defer.
     */
    private final LicenseState[] initStates = new LicenseState[] { LicenseState.INITIALIZING_PLAY,
            LicenseState.INITIALIZING_PENDING };
    /**
     * Set when initialize() arrives during INITIALIZING_PLAY. finishLoad() then calls initialize()
     * again from INITIALIZING_PENDING, which clears this flag, reuses the successful setupResult
     * and starts a fresh inventory load instead of the trial check.
     */
    private boolean restartInit;
    protected Context context;
    private PurchaseReceiver purchaseReceiver;

    public PurchaseReceiver getPurchaseReceiver() {
        return purchaseReceiver;
    }

    public BillingManager(Context context) {
        // Keeping only the application context means the manager holds no reference to a caller's
        // activity.
        this.context = context.getApplicationContext();
        purchaseReceiver = new PurchaseReceiver(this, this.context);
    }

    /**
     * The cancelled flag turns callbacks from a check superseded by reset() into no-ops, so a
     * stale result cannot overwrite the new state.
     */
    private class TrialCheck implements TrialManager.TrialCallback {
        private boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        public void start() {
            // When the product is already owned no trial check is needed; the state is derived
            // at once.
            if (ownsPurchase(inventory)) {
                refreshState();
                return;
            }

            trialHelper.checkTrial(this);
        }

        @Override
        public void onSuccess(long timeToGo) {
            if (cancelled) {
                return;
            }

            // The trial status comes from trialHelper, not from the timeToGo argument.
            if (trialHelper.isTrialActive()) {
                setTrialStatus(LicenseStatus.OWNED);
            } else {
                setTrialStatus(LicenseStatus.NOT_OWNED);
            }

            refreshState();
        }

        @Override
        public void onError(Exception e) {
            if (cancelled) {
                return;
            }

            // refreshState() recomputes the state right after this, so the FAILED set here stands
            // only if refreshState() also finds failure, for example when no trial is recorded and
            // nothing is owned.
            setFailed(context.getString(R.string.billing_reason_trial),
                    e.getMessage(), e, null);
            refreshState();
        }
    }

    /**
     * Queries the inventory through the executor started in onSetupFinished(); any query error is
     * kept in loadError and reported by finishLoad().
     */
    private class InventoryLoader extends BackgroundTask<Void> {
        private IabException loadError;

        @Override
        protected void onPostExecute(Void result) {
            finishLoad(result);
        }

        @Override
        protected void runInBackground() {
            // The query covers only the one product id.
            final List<String> skuList = Arrays.asList(getProductId());

            try {
                try {
                    inventory = iabHelper.queryInventory(false, skuList);
                } catch (NullPointerException e) {
                    loadError = new IabException(-1, "Unknown");
                }
                // A null inventory without an exception leaves loadError null; finishLoad() then
                // sets billing status FAILED but still moves on to the trial check.
                if (inventory == null) {
                    return;
                }
                // Kept so purchase() can consume it later.
                purchase = inventory.getPurchase(getProductId());
            } catch (IabException e) {
                loadError = e;
            }
        }

        protected void finishLoad(Void result) {
            super.onPostExecute(result);

            if (loadError != null) {
                setBillingStatus(LicenseStatus.FAILED);
                setFailed(getPurchaseReason(), describeException(loadError), loadError,
                        null);
            } else {
                // Owned requires a successful setup; a loaded inventory without the product is
                // NOT_OWNED; a null inventory falls through to FAILED.
                if (setupResult.isSuccess() && ownsPurchase(inventory)) {
                    setBillingStatus(LicenseStatus.OWNED);
                } else if (inventory != null && !ownsPurchase(inventory)) {
                    setBillingStatus(LicenseStatus.NOT_OWNED);
                } else {
                    setBillingStatus(LicenseStatus.FAILED);
                }

                // Leave INITIALIZING_PLAY first: initialize() and startTrial() only record a
                // pending request while that state is set, so calling them earlier would just set
                // the flags again. The trial check always follows a loaded inventory.
                setState(LicenseState.INITIALIZING_PENDING, true);
                if (restartInit) {
                    initialize();
                } else {
                    startTrial();
                }
            }
        }
    }

    private class BillingException extends RuntimeException {
        private BillingException(Throwable e) {
            super(e);
        }

        private BillingException() {
        }
    }

    /**
     * isResolved() is true only for UNLOCKED_TRIAL, UNLOCKED, LOCKED and FAILED, and isDisposed()
     * only for the two disposed states; the initializing states return false from both.
     */
    public enum LicenseState {
        UNINITIALIZED,
        INITIALIZING_PLAY,
        INITIALIZING_PENDING,
        INITIALIZING_TRIAL, 
        UNLOCKED_TRIAL {
            @Override
            public boolean isResolved() {
                return true;
            }
        }, 
        UNLOCKED {
            @Override
            public boolean isResolved() {
                return true;
            }
        }, 
        LOCKED {
            @Override
            public boolean isResolved() {
                return true;
            }
        }, 
        FAILED {
            @Override
            public boolean isResolved() {
                return true;
            }
        }, 
        DISPOSED {
            @Override
            public boolean isDisposed() {
                return true;
            }
        }, DISPOSED_UNLOCKED {
            @Override
            public boolean isDisposed() {
                return true;
            }
        };

        /**
         * Called with no arguments it returns true, since the empty list contains nothing.
         */
        public boolean isNotIn(LicenseState... states) {
            return !Arrays.asList(states).contains(this);
        }

        public boolean isResolved() {
            return false;
        }

        public boolean isDisposed() {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPhoneStatePermission(Context context) {
        // Before Marshmallow, permissions are granted at install time, so no runtime check is
        // made.
        return !Versions.isMarshmallowOrLater() ||
               context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static String[] getRequiredPermissions() {
        return new String[] {Manifest.permission.READ_PHONE_STATE};
    }

    /**
     * The registered flag makes repeated calls register once; unregister2() clears it.
     */
    public void register2() {
        if (!registered) {
            EventBus.getBus().register(this);
            registered = true;
        }
    }

    /**
     * The stored purchase is consumed only while the state shows it owned or still pending; in any
     * other state a toast reports the current state instead.
     */
    public void purchase() {
        Assert.assertTrue(false);
        if (purchase == null) {
            Toast.makeText(context, "Not purchased", Toast.LENGTH_SHORT).show();
            return;
        }

        LicenseState currentState = getLicenseState();
        boolean canConsume = (currentState == LicenseState.UNLOCKED)
                || (currentState == LicenseState.DISPOSED_UNLOCKED)
                || (currentState == LicenseState.INITIALIZING_PENDING);

        if (canConsume) {
            iabHelper.consumeAsync(purchase, this);
        } else {
            showConsumeFailure(currentState, null);
        }
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        Assert.assertTrue(false);
        if (result.isSuccess()) {
            Log.d(LOG_TAG, "Consumed");
            if (getTrialHelper().isTrialActive()) {
                setState(LicenseState.UNLOCKED_TRIAL, true);
            } else {
                setState(LicenseState.LOCKED, true);
            }
            setBillingStatus(LicenseStatus.NOT_OWNED);
        } else {
            Log.d(LOG_TAG, "Not consumed");
            showConsumeFailure(getLicenseState(), result.getMessage());
        }
    }

    private void showConsumeFailure(LicenseState state, String additionalInfo) {
        // For state LOCKED and no extra info this gives "Not consumed (LOCKED) "; with info "x" it
        // gives "Not consumed (LOCKED)  : x".
        String toastText = String.format("Not consumed (%s) %s", state.toString(),
                !TextUtils.isEmpty(additionalInfo) ? " : " + additionalInfo : "");
        Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseFinished(IabResult result, Purchase info) {
        // Only the details string reaches the user, as a toast; the first argument to
        // showMessage() is not shown.
        if (result.isFailure()) {
            // Response code -1005 is not reported to the user
            if (result.getResponse() != -1005) {
                showMessage("Failed to purchase " + result,
                        context.getString(R.string.billing_purchase_failed), null);
            }
            return;
        } else if (!info.getSku().equals(getProductId())) {
            return;
        }

        purchase = info;
        // UNLOCKED is published here and then replaced by DISPOSED_UNLOCKED in markUnlocked(), so
        // subscribers see both states in turn.
        setState(LicenseState.UNLOCKED, true);
        setBillingStatus(LicenseStatus.OWNED);

        showMessage("Purchased: " + result,
                context.getString(R.string.billing_purchased), null);
        markUnlocked();
    }

    /**
     * Unlike isSetupSuccessful(), this also requires a loaded inventory.
     */
    public boolean isReady() {
        return (setupResult != null) && setupResult.isSuccess()
                && (inventory != null);
    }

    /**
     * Posts a LicenseEvent on every call, even when the status is unchanged.
     */
    protected void setBillingStatus(LicenseStatus status) {
        this.billingStatus = status;
        EventBus.getBus().post(new LicenseEvent(status));
    }

    @Override
    public void onSetupFinished(IabResult result) {
        setupResult = result;

        if (result.isFailure()) {
            setBillingStatus(LicenseStatus.FAILED);
            setFailed(getPurchaseReason(), describeResponseCode(result.getResponse()),
                    null, result.getMessage());
        } else {
            loaderTask = new InventoryLoader();
            loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * startTrial() and reset() pass false so their intermediate states are not posted.
     */
    public void setState(LicenseState state, boolean notify) {
        this.state = state;
        if (notify) {
            notifyStateChanged();
        }
    }

    /**
     * FAILED returns silently. Any state outside initStates is logged as wrong. INITIALIZING_PLAY
     * only records the request, since finishLoad() starts the check later. So the check itself
     * starts only from INITIALIZING_PENDING.
     */
    public void startTrial() {
        if (state == LicenseState.FAILED) {
            return;
        }

        if (state.isNotIn(initStates)) {
            reportWrongState(state);
            return;
        }

        retryPending = state == LicenseState.INITIALIZING_PLAY;
        if (retryPending) {
            return;
        }

        setState(LicenseState.INITIALIZING_TRIAL, false);
        trialCheck = new TrialCheck();
        trialCheck.start();
    }

    /**
     * An exception thrown while starting the flow becomes a failed result passed through
     * onPurchaseFinished(), so the user gets the same failure toast as for a callback failure.
     */
    public void launchPurchase(Activity activity) {
        if (!isSetupSuccessful()) {
            Toast.makeText(context, context.getString(R.string.upgrade_unavailable),
                    Toast.LENGTH_LONG).show();
            return;
        }

        try {
            iabHelper.launchPurchaseFlow(activity, getProductId(),
                    10001, this, "");
        } catch (Exception e) {
            onPurchaseFinished(new IabResult(6,
                    "Method failed (not a callback): " + e.getMessage()), null);
        }
    }

    /**
     * Moves to DISPOSED_UNLOCKED and releases the billing helper; unlike dispose(), it stays
     * registered on the bus.
     */
    public void markUnlocked() {
        setState(LicenseState.DISPOSED_UNLOCKED, true);
        disposeHelper();
    }

    /**
     * Errors from dispose are recorded rather than thrown, so a state already published stays in
     * effect.
     */
    protected void disposeHelper() {
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (Exception e) {
                CrashReporter.recordException(e);
            }
        }
    }

    public void dispose() {
        unregister2();
        setState(LicenseState.DISPOSED, true);
        disposeHelper();
    }

    public void unregister2() {
        if (registered) {
            EventBus.getBus().unregister(this);
            registered = false;
        }
    }

    private static void reportWrongState(LicenseState state) {
        Utils.logException(new IllegalStateException("Wrong state (" + state + ")!"));
    }

    /**
     * The silent reset to UNINITIALIZED lets initialize() pass its state check. After it starts
     * setup, the state is INITIALIZING_PLAY, so startTrial() only records the request. If the Play
     * Store is missing, initialize() sets FAILED and startTrial() returns silently. If the
     * permission is missing, initialize() throws before startTrial() runs.
     */
    public void reset() {
        setState(LicenseState.UNINITIALIZED, false);

        if (loaderTask != null) {
            loaderTask.cancel(true);
        }

        if (trialCheck != null) {
            trialCheck.cancel();
        }

        initialize();
        startTrial();
    }

    protected boolean hasPlayStore() {
        return Utils.isPackageInstalled("com.android.vending", context);
    }

    protected boolean hasLuckyPatcher() {
        return Utils.isPackageInstalled("com.android.vending.billing.InAppBillingService.LUCK",
                context);
    }

    /**
     * Throws without the phone-state permission. Any state other than UNINITIALIZED,
     * INITIALIZING_PENDING or INITIALIZING_PLAY is logged as wrong and ignored.
     */
    public void initialize() {
        if (!hasPhoneStatePermission(context)) {
            throw new IllegalStateException("No permissions granted.");
        }

        if (state.isNotIn(LicenseState.UNINITIALIZED, LicenseState.INITIALIZING_PENDING,
                LicenseState.INITIALIZING_PLAY)) {
            reportWrongState(state);
            return;
        }

        restartInit = state == LicenseState.INITIALIZING_PLAY;
        if (restartInit) {
            return;
        }

        setState(LicenseState.INITIALIZING_PLAY, true);

        // The billing helper is reused across resets, while a new TrialManager is built on every
        // run.
        if (iabHelper == null) {
            iabHelper = new IabHelper(context, getPublicKey());
        }

        trialHelper = new TrialManager(context);

        // These package checks only feed the crash log and analytics; they do not change the flow.
        final boolean hasLp = hasLuckyPatcher();
        CrashReporter.log("Has LP: " + hasLp);
        AnalyticsHelper.setUserProperty("HasLuckyPatcher", Utils.boolToString(hasLp));

        final boolean hasGp = hasPlayStore();
        AnalyticsHelper.setUserProperty("NoGooglePlay", Utils.boolToString(hasGp));

        // Without the Play Store package, setup and the trial check never start, and the state
        // ends as FAILED.
        if (!hasGp) {
            setBillingStatus(LicenseStatus.FAILED);
            setFailed(getPurchaseReason(),
                    context.getString(R.string.billing_details_no_gp), null, "No GP installed");
            return;
        }

        // A cached successful setup skips the helper and goes straight to a new inventory load.
        if ((setupResult != null) && setupResult.isSuccess()) {
            onSetupFinished(setupResult);
            return;
        }

        try {
            iabHelper.startSetup(this);
        } catch (Exception e) {
            onSetupFinished(new IabResult(6,
                    "Method failed (not a callback): " + e.getMessage()));
        }
    }

    /**
     * A BillingException wraps the cause, or is empty when there is none, so the crash reporter
     * always receives an exception. The state then becomes FAILED and is posted.
     */
    private void setFailed(String reason, String details, Throwable e,
            String logMsg) {
        if (logMsg != null) {
            CrashReporter.log(logMsg);
        }
        CrashReporter.log("Reason: " + reason);
        CrashReporter.log("Details: " + details);
        final BillingException be = e != null ? new BillingException(e) : new BillingException();
        CrashReporter.recordException(be);
        failReason = reason;
        failDetails = details;
        setState(LicenseState.FAILED, true);
    }

    public String getFailReason() {
        return failReason;
    }

    public String getFailDetails() {
        return failDetails;
    }

    public TrialManager getTrialHelper() {
        return trialHelper;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    // Derives the final state from the billing and trial results
    private void refreshState() {
        final boolean trialRecorded = trialHelper.isTrialRecorded();
        final boolean trialActive = trialRecorded && trialHelper.isTrialActive();
        final boolean purchased = setupResult.isSuccess() && ownsPurchase(inventory);
        // Failure means nothing owned and no trial recorded, or setup failed without an active
        // trial. With failed setup and an active recorded trial the result is UNLOCKED_TRIAL. With
        // successful setup, no purchase and an expired recorded trial it is LOCKED. With
        // successful setup, no purchase and no trial record it is FAILED.
        final boolean failed = !(purchased || trialRecorded)
                || !(setupResult.isSuccess() || trialActive);

        if (failed) {
            state = LicenseState.FAILED;
        } else if (purchased) {
            state = LicenseState.UNLOCKED;
        } else if (trialActive) {
            state = LicenseState.UNLOCKED_TRIAL;
        } else {
            state = LicenseState.LOCKED;
        }

        notifyStateChanged();

        // As in onPurchaseFinished(), UNLOCKED is posted first and then replaced by
        // DISPOSED_UNLOCKED.
        if ((state == LicenseState.UNLOCKED)) {
            markUnlocked();
        }
    }

    /**
     * True only in INITIALIZING_PLAY and INITIALIZING_PENDING.
     */
    public boolean isBusy() {
        return !getLicenseState().isNotIn(initStates);
    }

    private boolean isSetupSuccessful() {
        return (setupResult != null) && setupResult.isSuccess();
    }

    /**
     * The exception is recorded, and only the details text is shown as a long toast.
     */
    private void showMessage(String reason, String details, Exception ex) {
        if (ex != null) {
            CrashReporter.recordException(ex);
        }
        if (details != null) {
            Toast.makeText(context, details, Toast.LENGTH_LONG).show();
        }
    }

    private boolean ownsPurchase(Inventory inventory) {
        return (inventory != null) && inventory.hasPurchase(getProductId());
    }

    protected void notifyStateChanged() {
        // Analytics are skipped in the disposed states, so after markUnlocked() the Purchased=true
        // value recorded for UNLOCKED stays in place.
        if (!state.isNotIn(LicenseState.DISPOSED, LicenseState.DISPOSED_UNLOCKED)) {
            AnalyticsHelper.setUserProperty("Purchased",
                    Utils.boolToString(state == LicenseState.UNLOCKED));
            AnalyticsHelper.setUserProperty("OnTrial",
                    Utils.boolToString(state == LicenseState.UNLOCKED_TRIAL));
        }

        EventBus.getBus().post(new CallbackHolder(state));
    }

    public LicenseStatus getOwnershipState() {
        return billingStatus;
    }

    public LicenseState getLicenseState() {
        return state;
    }

    /**
     * Otto calls these producers when a subscriber registers, handing it the latest status; they
     * only work while this object is registered through register2().
     */
    @Produce
    public LicenseEvent produceBillingEvent() {
        return new LicenseEvent(billingStatus);
    }

    @Produce
    public TrialEvent produceTrialEvent() {
        return new TrialEvent(trialStatus);
    }

    @Produce
    public CallbackHolder produceVersionEvent() {
        return new CallbackHolder(state);
    }

    private String getPurchaseReason() {
        return context.getString(R.string.billing_reason_purchase);
    }

    public static String describeException(IabException e) {
        return describeResponseCode(e.getResult().getResponse());
    }

    /**
     * Keeps the text after the last colon and appends the code. A description "A:B" with code 3
     * gives "B [3]". A description made only of colons splits into no parts, so it is returned
     * unchanged.
     */
    public static String describeResponseCode(int responseCode) {
        final String response = IabHelper.getResponseDesc(responseCode);
        final String[] parts = response.split(":");

        return parts.length > 0 ? (parts[parts.length - 1] + " [" + responseCode + "]")
                                : response;
    }

    /**
     * Posts a TrialEvent on every call, like setBillingStatus() does for billing.
     */
    private void setTrialStatus(LicenseStatus status) {
        this.trialStatus = status;
        EventBus.getBus().post(new TrialEvent(status));
    }

    /**
     * Passed to the IabHelper constructor in initialize().
     */
    private String getPublicKey() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAndZKCOWpsHuknZ99d1pfQ1k2iFG90/w+" +
                "YFIANkxlZ+JnaBRL0YpLzbAf9sV2UHR+mWX89boVMX6sK4r8le0RHa1GO7wN5JIDKkuweCGU5fLCGE" +
                "+ULw72m0Onf72zO+12oHkmTf7UWllYhNn7tJwYu+ouSpA+HTVPMOGBA+bFA5p8iGUG/mJhj+V0LC4i" +
                "5pDAgnR6xE+vAmT3FqDS6OcnmpU5sRGkO1dQre/N1Zz4kyFgiKaa6wBUBmXQFfX4gXvxgovDu9FH+g" +
                "QuXUHBunLPt9EhpraLhxuCCbUHMbJurtj8Q0XTNOPDD60Jj2mriQMuFFAQjQqF3rtS0BS5C69t6QID" +
                "AQAB";
    }

    /**
     * The only SKU queried for inventory, matched against purchase results and consumed by
     * purchase().
     */
    public String getProductId() {
        return "7771";
    }
}
