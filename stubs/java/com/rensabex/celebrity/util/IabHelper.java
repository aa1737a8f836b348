// Stand-in for the in-app billing helper (Google Play billing v3) that CoinList drives.
// There is no Play Store here, so the answers are: setup succeeds, nothing is owned, and a
// purchase flow ends unpaid. Only a test's own call to setTestPurchase lets the next purchase
// flow be paid. Every flow finishes inside the call that starts it, on the caller's thread.
// The public key is taken as it is: nothing is decoded and no signature is checked.
package com.rensabex.celebrity.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // Thrown when another flow is still running; here every flow ends at once, so it never is.
    public static class IabAsyncInProgressException extends Exception {
    }

    // The order id the next purchase flow is paid with (set only by setTestPurchase).
    private static String testOrderId;
    // Paid purchases not yet consumed, by sku: what the store reports as owned.
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    /**
     * TEST ONLY: never call this from the app. The next launchPurchaseFlow is then paid: it
     * succeeds with a Purchase of its sku, its extraData as developer payload and this order
     * id, which stays owned (in every queried Inventory) until consumeAsync consumes it.
     * null resets the stand-in: no paid flow pending and nothing owned.
     */
    public static void setTestPurchase(String orderId) {
        testOrderId = orderId;
        if (orderId == null) {
            owned.clear();
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(true));
    }

    /**
     * Ignores activity and requestCode and needs no finished setup first, where the library throws
     * IllegalStateException without one.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        if (testOrderId == null) {
            listener.onIabPurchaseFinished(new IabResult(false), null);
            return;
        }
        Purchase purchase = new Purchase(sku, extraData, testOrderId);
        testOrderId = null;
        owned.put(sku, purchase);
        listener.onIabPurchaseFinished(new IabResult(true), purchase);
    }

    // Purchase flows end inside launchPurchaseFlow, so no activity result is the helper's.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * querySkuDetails and both sku lists are ignored: the Inventory holds owned purchases only,
     * never sku details.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(new IabResult(true), new Inventory(owned));
    }

    /**
     * Consumes only the very Purchase object held in owned, as Purchase keeps Object's equals; the
     * library consumes by the purchase token.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean consumed = owned.remove(purchase.getSku(), purchase);
        listener.onConsumeFinished(purchase, new IabResult(consumed));
    }

    public void disposeWhenFinished() {
    }
}
