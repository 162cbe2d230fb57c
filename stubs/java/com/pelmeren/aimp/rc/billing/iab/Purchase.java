// Stand-in for the app store's in-app billing purchase record. Part of the billing stand-in that
// answers as a store where this app is NOT bought; one is made only for a product a test marked owned.
package com.pelmeren.aimp.rc.billing.iab;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
