/*
 * Wraps the Play Billing client for one-time in-app products and keeps a local list of owned
 * product ids. The constructor loads the list cached in the default shared preferences, then
 * connects. On a successful connection it queries existing purchases, merges them, writes the list
 * back and tells the listener that billing is ready. Purchases started by purchaseItem come back
 * through the purchases-updated listener, which merges them and hands the whole list to
 * onPurchaseHistoryRestored. isPurchased answers from the in-memory list, so it shows the cached
 * state until the query has merged.
 */
package org.ralverex.sportygo.wear.general;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingService {
    private final String TAG = "Billing v5";
    private final BillingClient billingClient;
    private final String ITEMS_KEY = "purchased_items";
    /**
     * In this class ids are only added, never removed, and listeners receive this same list
     * object.
     */
    private final ArrayList<String> purchasedItems;
    /**
     * Set on a successful setup and cleared on disconnect; purchaseItem and consumeItem do nothing
     * while it is false.
     */
    private boolean readyToPurchase = false;
    private final Activity mActivity;

    public interface OnPurchasingListener {
        void onPurchase();

        void onError();
    }

    public interface OnInitializedListener {
        void onBillingInitialized();

        void onPurchaseHistoryRestored(List<String> purchases);
    }

    public BillingService(Context ctx, OnInitializedListener listener) {
        purchasedItems = new ArrayList<>();
        // The cache is read only when the context is an Activity; mActivity is also the activity
        // that launchBillingFlow receives.
        if (ctx instanceof Activity) {
            mActivity = (Activity) ctx;

            try {
                // A stored value such as "a,b," splits into a and b, because String.split drops
                // trailing empty strings. Any exception while reading leaves the list empty.
                Collections.addAll(purchasedItems,
                        PreferenceManager.getDefaultSharedPreferences(mActivity).
                                getString(ITEMS_KEY, "").split(","));
            } catch (Exception ignored) {
            }
        } else
            mActivity = null;

        // Runs for purchases made through launchBillingFlow. It updates the in-memory list, and
        // writing to preferences is left to update().
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            Log.e(TAG, "onPurchasesUpdated: list of items: " + (purchases != null ? purchases.size() : "-1"));
            if (purchases != null)
                for (int n = 0; n < purchases.size(); n++)
                    handlePurchase(purchases.get(n));

            // Reports the whole list, not just the new purchases, and runs even when purchases is
            // null.
            listener.onPurchaseHistoryRestored(purchasedItems);
        };

        billingClient = BillingClient.newBuilder(ctx).enablePendingPurchases().setListener(purchasesUpdatedListener).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // update runs before onBillingInitialized, but its query is asynchronous, so the
                // listener can fire before owned items are merged.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    readyToPurchase = true;
                    update();
                    listener.onBillingInitialized();
                } else
                    Log.e(TAG, "NEW API: failed " + billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                readyToPurchase = false;
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        List<String> products = purchase.getProducts();
        Log.e(TAG, "purchased: " + products);

        // Pending purchases already count as owned in the local list. Only PURCHASED ones that are
        // not yet acknowledged get acknowledged below.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ||
                purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            for (int n = 0; n < products.size(); n++) {
                String product = products.get(n);
                // The contains check keeps the list free of duplicates when the same product
                // arrives from both the query and the update listener.
                if (!purchasedItems.contains(product)) {
                    Log.e(TAG, "item added: " + product);
                    purchasedItems.add(product);
                }
            }
        }
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> Log.e(TAG, "item acknowledged " + billingResult));
        }

    }

    public void purchaseItem(String itemName, OnPurchasingListener listener) {
        if (!readyToPurchase) {
            return;
        }

        // Asks for details of exactly one INAPP product; if the query fails or returns no details,
        // nothing happens and no callback runs.
        List<QueryProductDetailsParams.Product> skuList = Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(itemName)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(skuList).build();

        Log.w(TAG, "start purchasing product: " + itemName);
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (!productDetailsList.isEmpty()) {
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            Collections.singletonList(
                                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetailsList.get(0)).build());

                    Log.w(TAG, "purchase " + productDetailsParamsList.size() + " item: " + productDetailsList.get(0).getName());

                    // Launch the billing flow
                    billingClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build());
                }
            }
        });
    }

    public boolean isPurchased(String itemName) {
        // On builds whose fingerprint contains this text, every item reports as purchased.
        if (Build.FINGERPRINT.contains("google/sdk_")) {
            return true;
        } else if (purchasedItems.contains(itemName)) {
            return true;
        } else {
            return false;
        }
    }

    public void consumeItem(String purchaseToken) {
        if (!readyToPurchase)
            return;

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

        billingClient.consumeAsync(consumeParams, (billingResult, s) -> Log.i(TAG, "consumed item: " + s));
    }

    private void storePurchases() {
        StringBuilder str = new StringBuilder();
        // Writes each id followed by a comma, so ["a","b"] becomes "a,b,", the format the
        // constructor splits.
        for (int n = 0; n < purchasedItems.size(); n++)
            str.append(purchasedItems.get(n)).append(",");

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
        editor.putString(ITEMS_KEY, str.toString());
        editor.apply();
    }

    /**
     * Public so callers can re-sync. It merges every non-null purchase returned, then always
     * writes the full list to preferences.
     */
    public void update() {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchaseList) -> {
            for (Purchase purchase : purchaseList) {
                if (purchase != null) {
                    handlePurchase(purchase);
                }
            }
            storePurchases();
        });
    }
}
