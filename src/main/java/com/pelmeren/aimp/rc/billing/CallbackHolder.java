/*
 * Wraps one BillingManager.LicenseState so it can be passed around and read back through
 * getCallback.
 */
package com.pelmeren.aimp.rc.billing;

public class CallbackHolder {
    private BillingManager.LicenseState callback;
	public CallbackHolder(BillingManager.LicenseState callback) {
        this.callback = callback;
	}

    public BillingManager.LicenseState getCallback() {
        return callback;
    }
}
