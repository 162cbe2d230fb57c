package com.pelmeren.aimp.rc.billing;

/**
 * Holds one license callback given at construction, which cannot be replaced afterwards.
 */
public class CallbackHolder {
    private BillingManager.LicenseCallback callback;
	public CallbackHolder(BillingManager.LicenseCallback callback) {
        this.callback = callback;
	}

    public BillingManager.LicenseCallback getCallback() {
        return callback;
    }
}
