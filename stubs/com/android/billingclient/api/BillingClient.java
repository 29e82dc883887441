// Stand-in for Google Play Billing's BillingClient: answers unpaid (no purchases; a purchase flow fails) unless a test sets a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static String testProductType;
    private static Purchase testPurchase;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    /** For tests only: the store then holds this purchase of the given product type ("subs"/"inapp"); null clears it. */
    public static void setTestPurchase(String productType, Purchase purchase) {
        testProductType = productType;
        testPurchase = purchase;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Reports success (0) at once with no service connection, whereas the library binds to the
        // Play service and can report errors or disconnects.
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(0)));
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = testPurchase != null && params.productType.equals(testProductType)
                ? Collections.singletonList(testPurchase) : new ArrayList<>();
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(0), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            // Every asked product is found here, while the library returns only products
            // configured in the store.
            details.add(new ProductDetails(product.productId));
        }
        handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(0), new QueryProductDetailsResult(details)));
    }

    /** No store here: the flow fails with BILLING_UNAVAILABLE (3) unless a test set a purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(testPurchase != null ? 0 : 3);
        List<Purchase> purchases = testPurchase != null ? Collections.singletonList(testPurchase) : null;
        handler.post(() -> listener.onPurchasesUpdated(result, purchases));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Always answers OK (0) and ignores the token, unlike the library, which checks it with
        // the store.
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(0)));
    }
}
