/*
 * Wraps a single static Play Billing client that loads subscription purchases and product details
 * and fans each result out to registered listeners. initialize builds the client and calls
 * startConnection; on a successful connection it runs both queries, waits on a shared latch for
 * their callbacks, then calls onSetupFinished on every listener. Purchase results from the billing
 * flow that purchaseItem launches go to the client's purchase listener, which records them,
 * acknowledges where needed and forwards the list to listeners. All state is static and shared:
 * the client, the purchase list, the label-keyed listener map and the latch.
 */
package com.talronix.android;

import J.a_2;
import J.b_2;
import J.d_2;
import J.e_2;
import J.f_2;
import J.g_2;
import J.h_2;

import android.widget.Toast;

import app.buoy.Logger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BillingManager {

    public interface BillingListener {
        void onSetupFinished();
        void onProductDetails(List<ProductDetails> productDetailsList);
        void onPurchasesUpdated(List<Purchase> purchaseList);
    }

    /**
     * Null until initialize succeeds and again after endConnection; each method that uses it
     * except purchaseItem returns early while it is null.
     */
    public static BillingClient billingClient;

    /**
     * handlePurchase appends to the list held here, while loadSubscriptionPurchases swaps in a
     * whole new list from its query callback.
     */
    public final static AtomicReference<List<Purchase>> purchases = new AtomicReference<>();
    public final static AtomicReference<HashMap<String, BillingListener>> listeners = new AtomicReference<>();
    /**
     * Replaced with a fresh count-of-two latch on each successful connection, so each query
     * callback's countDown targets the latest one.
     */
    static AtomicReference<CountDownLatch> queryLatch = new AtomicReference<>();

    static {
        // Seeding both references at class load lets addListener, removeListener and
        // handlePurchase call get() straight away without a null check.
        purchases.set(new ArrayList<>());
        listeners.set(new HashMap<>());
    }

    static void reconnect() {
        startConnection();
    }

    private static void acknowledgePurchase(Purchase purchase) {
        if (billingClient == null) {
            return;
        }
        // Only purchases for which f() returns false are sent; the result callback is empty, so a
        // failed acknowledgement is not retried here.
        if (!purchase.f()) {
            a_2 acknowledgePurchaseParams =
                    a_2.b()
                            .b(purchase.d())
                            .a();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new b_2() {
                @Override
                public void a(BillingResult billingResult) { }
            });
        }
    }

    /**
     * Labels are map keys, so adding a second listener under an existing label replaces the first.
     */
    public static void addListener(String label, BillingListener listener) {
        listeners.get().put(label, listener);
    }

    private static void handlePurchase(Purchase purchase) {

        purchases.get().add(purchase);

        // Every purchase is recorded, but only one whose state equals PURCHASED goes on to
        // acknowledgePurchase.
        if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
            acknowledgePurchase(purchase);
        }

    }

    public static void queryProductDetails() {

        if (billingClient == null) {
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Asks about exactly one product, of type "subs", so listeners receive details for that
        // product alone.
        productList.add(QueryProductDetailsParams.Product.a()
            .b("mw_ad_free_monthly")
            .c("subs")
            .a()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.a()
                        .setProductList(productList)
                        .a();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new e_2() {
                    @Override
                    public void a(BillingResult billingResult,
                                  List<ProductDetails> productDetailsList) {
                        // Listeners get the list whatever the result code in billingResult, and
                        // the latch is counted down afterwards in every case.
                        for (BillingListener listener : listeners.get().values()) {
                            listener.onProductDetails(productDetailsList);
                        }
                        queryLatch.get().countDown();
                    }
                }
        );

    }

    public static void loadSubscriptionPurchases() {

        try {

            if (billingClient == null) {
                Logger.logEvent("error: billing client was null.");
                return;
            }

            billingClient.queryPurchasesAsync(
                    h_2.a().b("subs").a(),
                    new f_2() {

                        @Override
                        public void a(BillingResult billingResult, List<Purchase> purchaseList) {
                            // The callback's list replaces the stored one instead of merging with
                            // it, so purchases added earlier by handlePurchase are dropped.
                            purchases.set(purchaseList);
                            for (Purchase purchase : purchaseList) {
                                if (!purchase.f()) {
                                    acknowledgePurchase(purchase);
                                }
                            }
                            // This is the second countDown that the startConnection latch waits
                            // for; the other comes from queryProductDetails.
                            queryLatch.get().countDown();
                        }

                    }
            );

        }
        catch (Exception e) {
            Logger.logError("error loadSubscriptionPurchases: " + e.getMessage());
        }

    }

    public static void purchaseItem(ProductDetails productDetails) {
        try {
            // Retrieve a value for "productDetails" by calling queryProductDetailsAsync()
            // Get the offerToken of the first offer
            String offerToken = productDetails.d().get(0)
                    .a();

            // Set the parameters for the offer that will be presented
            // in the billing flow
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList ;
            productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.a()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .a()
            );

            // Launch the billing flow
            BillingFlowParams billingFlowParams =
                    BillingFlowParams.a()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .a();
            int responseCode = billingClient
                    .launchBillingFlow(AppHelper.activity, billingFlowParams)
                    .b();
            // Any non-OK code from the launch call is shown as a number in a short toast; the
            // outcome of the purchase itself arrives later in the listener set up in initialize.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Toast.makeText(AppHelper.activity, "error response code: " + responseCode, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
            Toast.makeText(AppHelper.activity, "Error purchasing item." , Toast.LENGTH_SHORT).show();
        }
    }

    public static void removeListener(String label) {
        listeners.get().remove(label);
    }

    public static void initialize() {
        try {
            // Returning early keeps repeated calls from building a second client while one exists.
            if (billingClient != null) {
                return;
            }
            billingClient = BillingClient.newBuilder(AppHelper.activity)
                    .b()
                    .setListener(new g_2() {
                        @Override
                        public void a(BillingResult billingResult, List<Purchase> purchases) {

                            if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                                // With an OK code and a null list, the method returns before the
                                // listener loop, so listeners are not called in that case.
                                if (purchases == null) {
                                    return;
                                }
                                for (Purchase purchase : purchases) {
                                    handlePurchase(purchase);
                                }
                            } else if (billingResult.b() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                // the user cancelled the flow, nothing to report
                            } else if (billingResult.b() == BillingClient.BillingResponseCode
                                    .ITEM_ALREADY_OWNED
                                    ) {
                                Toast.makeText(
                                         AppHelper.activity,
                                        "You already own this item.",
                                        Toast.LENGTH_SHORT).show();
                            } else if (billingResult.b() == BillingClient.BillingResponseCode
                                    .ITEM_UNAVAILABLE
                                    ) {
                                Toast.makeText(
                                         AppHelper.activity,
                                        "This item is currently not available.",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(
                                         AppHelper.activity,
                                         "Please retry. Billing error code: "
                                                + billingResult.b(),
                                                 Toast.LENGTH_SHORT).show();
                            }

                            // Reached for every non-OK code too, including USER_CANCELED, so
                            // listeners can receive the list that came with a failed result.
                            for (BillingListener listener : listeners.get().values()) {
                                listener.onPurchasesUpdated(purchases);
                            }

                        }
                    }).a();
            startConnection();
        }
        catch (Exception e) {
            Toast.makeText(AppHelper.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
            Logger.logError(e.getMessage());

            // Clearing the client after a failure lets a later initialize call try again instead
            // of returning early.
            endConnection();
        }
    }

    private static void startConnection() {

         if (billingClient == null) {
             return;
         }

         billingClient.startConnection(new d_2() {

                @Override
                public void a(BillingResult billingResult) {
                    if (billingResult.b() == BillingClient.BillingResponseCode.OK) {

                        // Count of two matches the two queries below, each of which counts down
                        // once in its callback.
                        queryLatch.set(new CountDownLatch(2));

                        loadSubscriptionPurchases();
                        queryProductDetails();

                        // wait up to five seconds for the "queryLatch" countdown to get to zero;
                        // it is released at the end of loadSubscriptionPurchases() and
                        // queryProductDetails()
                        try {
                            // The boolean from await is ignored, so listeners hear onSetupFinished
                            // either when both callbacks have run or after five seconds. For
                            // example, with purchases back at one second and details never
                            // returning, await returns at five seconds.
                            queryLatch.get().await(5, TimeUnit.SECONDS);
                        }
                        catch (Exception e) {
                            System.out.println(e.getMessage());
                        }

                        for (BillingListener listener : listeners.get().values()) {
                            listener.onSetupFinished();
                        }

                    }
                }

                @Override
                public void b() {
                    // The second callback method starts the connection again through reconnect,
                    // reusing the same client.
                    reconnect();
                }

            });

    }

    public static void endConnection() {
        if (billingClient != null) {
            // Nulling the field after calling b() makes later null checks skip their work until
            // initialize builds a new client.
            billingClient.b();
            billingClient = null;
        }
    }

}
