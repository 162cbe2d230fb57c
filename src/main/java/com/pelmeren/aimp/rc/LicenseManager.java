package com.pelmeren.aimp.rc;

import com.pelmeren.aimp.rc.billing.BillingManager;

/**
 * Static access to the application's licence: its billing manager and the values kept with it
 * for the running application (the application's extras).
 */
public class LicenseManager {

    public static BillingManager getBillingManager() {
        return AppContext.getActivity().getVersionManager();
    }

    public static Object getValue(String key) {
        return AppContext.getActivity().getExtra(key);
    }

    public static void setValue(String key, Object value) {
        AppContext.getActivity().putExtra(key, value);
    }
}
