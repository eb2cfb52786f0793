// Stand-in for the Play Billing Library's BillingClient: it answers unpaid (no purchases, a billing flow ends cancelled) and answers the connection later on the main thread, as Play does; the other calls answer before they return.
package com.android.billingclient.api;

import J.a_2;
import J.b_2;
import J.d_2;
import J.e_2;
import J.f_2;
import J.g_2;
import J.h_2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    // Filled only by a test's own addTestPurchase call.
    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final g_2 purchasesListener;

    private BillingClient(g_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private g_2 purchasesListener;

        // Pending purchases need nothing here: the stand-in has none.
        public Builder b() {
            return this;
        }

        public Builder setListener(g_2 purchasesListener) {
            this.purchasesListener = purchasesListener;
            return this;
        }

        public BillingClient a() {
            // A missing listener passes here; the Play Billing Library's build throws instead.
            return new BillingClient(purchasesListener);
        }
    }

    /** For tests only: later queryPurchasesAsync calls report this product as purchased. */
    public static void addTestPurchase(String productId, String purchaseToken) {
        testPurchases.add(new Purchase(productId, Purchase.PurchaseState.PURCHASED, purchaseToken));
    }

    public void startConnection(d_2 listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(new BillingResult(BillingResponseCode.OK)));
    }

    // Ends the connection: the stand-in holds nothing to close.
    public void b() {
    }

    public void queryPurchasesAsync(h_2 params, f_2 listener) {
        listener.a(new BillingResult(BillingResponseCode.OK), new ArrayList<>(testPurchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, e_2 listener) {
        List<ProductDetails> productDetailsList = new ArrayList<>();
        // Every id gets details with one offer; Play returns only products it knows.
        for (QueryProductDetailsParams.Product product : params.productList) {
            productDetailsList.add(new ProductDetails(product.productId,
                    Collections.singletonList(new ProductDetails.Offer(product.productId + "-offer"))));
        }
        listener.a(new BillingResult(BillingResponseCode.OK), productDetailsList);
    }

    public void acknowledgePurchase(a_2 params, b_2 listener) {
        for (Purchase purchase : testPurchases) {
            if (purchase.d().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        listener.a(new BillingResult(BillingResponseCode.OK));
    }

    // The flow opens and the user leaves it: the purchases listener hears USER_CANCELED.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        purchasesListener.a(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        return new BillingResult(BillingResponseCode.OK);
    }
}
