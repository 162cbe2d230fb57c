package com.pelmeren.aimp.rc.billing;

/**
 * License states carried by LicenseEvent and LicenseState.
 */
public enum LicenseStatus {
    OWNED,
    NOT_OWNED,
    FAILED,
    UNKNOWN;
}
