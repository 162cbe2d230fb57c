/*
 * Event that holds a LicenseStatus but has no getter to read it back.
 */
package com.pelmeren.aimp.rc.billing;

public class TrialEvent {
    private LicenseStatus status;

    public TrialEvent(LicenseStatus status) {
        this.status = status;
    }
}
