// Stand-in for the app store's in-app billing client helper (the real one talks to the store app's
// billing service). It answers as a store where this app is NOT bought: setup succeeds, the inventory
// holds no purchase, and a purchase flow ends unbought. Only a test may mark a product as owned, via
// setOwnedForTest(); nothing in the app calls it.
package com.pelmeren.aimp.rc.billing.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class IabHelper {
    private static final Set<String> ownedForTest = new CopyOnWriteArraySet<>();

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook only: marks (or unmarks) a product as owned in this stand-in store. */
    public static void setOwnedForTest(String sku, boolean owned) {
        if (owned) {
            ownedForTest.add(sku);
        } else {
            ownedForTest.remove(sku);
        }
    }

    public void startSetup(OnSetupFinishedListener listener) {
        listener.onSetupFinished(new IabResult(0, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (ownedForTest.contains(sku)) {
                    inventory.addPurchase(new Purchase(sku));
                }
            }
        }
        return inventory;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnPurchaseFinishedListener listener, String extraData) {
        if (ownedForTest.contains(sku)) {
            listener.onPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku));
        } else {
            listener.onPurchaseFinished(new IabResult(4, "Item unavailable"), null);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (purchase != null && ownedForTest.remove(purchase.getSku())) {
            listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume"));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned"));
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No purchase activity is ever started, so no result is handled here.
        return false;
    }

    public void dispose() {
        // Nothing is bound, so there is nothing to release.
    }

    public static String getResponseDesc(int code) {
        String[] descs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        if (code >= 0 && code < descs.length) {
            return descs[code];
        }
        return code + ":Unknown";
    }
}
