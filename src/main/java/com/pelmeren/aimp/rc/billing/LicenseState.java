package com.pelmeren.aimp.rc.billing;

/**
 * Holds a single license status set at construction.
 */
public class LicenseState {
    private LicenseStatus status;

    public LicenseState(LicenseStatus status) {
        this.status = status;
    }
}
