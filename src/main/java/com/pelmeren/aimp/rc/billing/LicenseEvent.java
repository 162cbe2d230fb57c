/*
 * Bus event carrying a LicenseStatus; UpgradeDialog dismisses itself when the status is OWNED.
 */
package com.pelmeren.aimp.rc.billing;

public class LicenseEvent {

    private LicenseStatus status;

    public LicenseStatus getStatus() {
        return status;
    }

    public LicenseEvent(LicenseStatus status) {
        this.status = status;
    }
}
