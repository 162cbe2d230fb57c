package com.pelmeren.aimp.rc.billing;

/**
 * License states carried by LicenseEvent and TrialEvent.
 */
public enum LicenseStatus {
    OWNED,
    NOT_OWNED,
    FAILED,
    UNKNOWN;
}
