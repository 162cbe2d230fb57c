// Stand-in for the app store's in-app billing inventory. Part of the billing stand-in that answers
// as a store where this app is NOT bought: it holds no purchase unless a test marked one owned.
package com.pelmeren.aimp.rc.billing.iab;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
