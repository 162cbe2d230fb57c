package com.pelmeren.aimp.rc.billing.purchase;

import android.app.Activity;
import android.content.Context;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.billing.BillingManager;
import com.pelmeren.aimp.rc.billing.LicenseStatus;

/**
 * Purchase entry offered by the billing manager: available while the store reports the product as
 * not owned; launching it starts the billing manager's purchase flow.
 */
public class PurchaseReceiver {
    private final BillingManager billingManager;
    private final Context context;

    public PurchaseReceiver(BillingManager billingManager, Context context) {
        this.billingManager = billingManager;
        this.context = context;
    }

    public boolean isAvailable() {
        return billingManager.getOwnershipState() == LicenseStatus.NOT_OWNED;
    }

    public String getTitle() {
        return context.getString(R.string.purchase);
    }

    public int getIcon() {
        return R.drawable.ic_purchase;
    }

    public void launchPurchase(Activity activity) {
        billingManager.launchPurchase(activity);
    }
}
