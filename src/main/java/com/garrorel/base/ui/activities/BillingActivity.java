/*
 * Wraps the Play Billing client for an activity that sells one-time products, and caches which
 * products the user owns in shared preferences. billingSetup builds the client and connects; on a
 * successful connection the owned purchases and the details of "donate_ad" are fetched, and
 * onResume refetches purchases. Purchase results arrive through the listener, are acknowledged in
 * handlePurchase, and every successful load or acknowledgment ends in a main-thread call to the
 * subclass's checkPurchases. isPurchased answers from the preference cache until the first
 * purchase query has finished, then from the live list.
 */
package com.garrorel.base.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;
import com.garrorel.base.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingActivity extends BaseActivity {

    private static String TAG = "BillingActivity";
    /**
     * Prefix for per-product cache keys: the product id is appended, so "donate_ad" is stored
     * under "BILLING_CACHE_KEYdonate_ad".
     */
    private static String BILLING_CACHE_KEY = "BILLING_CACHE_KEY";

    SharedPreferences prefs;
    com.android.billingclient.api.BillingClient billingClient;
    /**
     * Replaced wholesale by each successful product-details response; empty until then, so
     * purchase(String) finds nothing and getProductPrice returns "---".
     */
    List<ProductDetails> productDetailsList = new ArrayList<>();

    /**
     * Cleared and refilled on each successful purchase query, so it holds only the latest result.
     */
    List<Purchase> userPurchases = new ArrayList<>();
    /**
     * Bound to the main looper so that callback follow-ups such as checkPurchases and the Toast
     * run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set true only once a purchase query has succeeded; until then isPurchased falls back to the
     * preference cache.
     */
    boolean userPurchasesLoaded = false;

    /**
     * Hook for the subclass to refresh its state from isPurchased; it is called after setup, after
     * each purchase load and after each acknowledgment, and the return value is ignored here.
     */
    public abstract boolean checkPurchases();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = Prefs.getPrefs(this);
    }

    /**
     * Refreshes owned purchases each time the activity returns to the foreground, so a purchase
     * made elsewhere is picked up.
     */
    @Override
    public void onResume() {
        super.onResume();
        queryPurchases();
    }

    /**
     * Must run before anything that uses billingClient, since the client is only created here.
     */
    protected void billingSetup() {

        LogHelper.i(TAG, "billingSetup");

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                LogHelper.d(TAG, "onPurchasesUpdated", billingResult.getResponseCode(), billingResult.getDebugMessage());
                // A response code of 0 is BillingResponseCode.OK; other codes, such as a cancelled
                // flow, and a null list are ignored.
                if (billingResult.getResponseCode() == 0
                        && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        };


        com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(this);
        builder.setListener(purchasesUpdatedListener);
        // Enables pending purchases on the builder; handlePurchase acts only on purchases in state
        // 1.
        builder.enablePendingPurchases();


        billingClient = builder.build();



        startConnection();
        // Runs before the connection callback, so userPurchasesLoaded is normally still false and
        // isPurchased answers from the cache.
        checkPurchases();
    }

    /**
     * Reconnects itself after a disconnect, every 5000 ms through the main handler, with no limit
     * on retries.
     */
    private void startConnection() {
        LogHelper.i(TAG, "startConnection");
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LogHelper.d(TAG, "onBillingSetupFinished", billingResult.getResponseCode(), billingResult.getDebugMessage());
                // Only a successful setup triggers the two queries; a failed setup is logged and
                // no retry is scheduled from here.
                if (billingResult.getResponseCode() == 0) {
                    // The BillingClient is ready. You can query purchases here.
                    queryPurchases();
                    querySkuDetails();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                LogHelper.d(TAG, "onBillingServiceDisconnected");
                // Try to reconnect after a short delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startConnection();
                    }
                }, 5000L);
            }
        });
    }


    /**
     * Replaces userPurchases with the owned in-app purchases, marks each purchase's first product
     * id as owned in the cache, then flags the list as loaded and calls checkPurchases on the main
     * thread; a failed query leaves the list, the flag and the cache unchanged.
     */
    private void queryPurchases() {

        LogHelper.i(TAG, "queryPurchases, already loaded", userPurchasesLoaded);
        com.android.billingclient.api.BillingClient billingClient = this.billingClient;
        QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder();
        builder.setProductType("inapp");

        billingClient.queryPurchasesAsync(builder.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
                LogHelper.d(TAG, "onQueryPurchasesResponse", billingResult.getResponseCode(), billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == 0) {
                    userPurchases.clear();
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        LogHelper.d(TAG, "queryPurchases", purchase.getOriginalJson());
                        userPurchases.add(purchase);
                        // Writes true for the first product of each returned purchase whatever its
                        // state; isPurchased later rewrites the entry with the state-checked
                        // answer.
                        prefs.edit().putBoolean(BILLING_CACHE_KEY + purchase.getProducts().get(0), true).apply();
                    }
                    // The loaded flag is set inside the posted runnable, so it flips on the main
                    // thread just before checkPurchases reads it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            userPurchasesLoaded = true;
                            checkPurchases();
                        }
                    });
                } else {
                    LogHelper.d(TAG, "queryPurchases failed", billingResult.getDebugMessage());
                }
            }
        });
    }


    /**
     * Only logs the raw JSON of each history record; nothing is stored or acted on.
     */
    protected void queryPurchasesHistory() {
        com.android.billingclient.api.BillingClient billingClient = this.billingClient;
        QueryPurchaseHistoryParams.Builder builder = QueryPurchaseHistoryParams.newBuilder();
        builder.setProductType("inapp");

        billingClient.queryPurchaseHistoryAsync(builder.build(), new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                for (PurchaseHistoryRecord record : list) {
                    LogHelper.i(TAG, "onPurchaseHistoryResponse", record.getOriginalJson());
                }
            }
        });
    }


    /**
     * Requests details for the single in-app product "donate_ad"; on success they feed
     * purchase(String) and getProductPrice.
     */
    private void querySkuDetails() {
        LogHelper.i(TAG, "querySkuDetails");

        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        QueryProductDetailsParams.Product[] productParams = new QueryProductDetailsParams.Product[1];
        QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
        productBuilder.setProductId("donate_ad");
        productBuilder.setProductType("inapp");
        productParams[0] = productBuilder.build();
        builder.setProductList(ImmutableList.copyOf(productParams));
        QueryProductDetailsParams queryProductDetailsParams = builder.build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> pdList) {

                LogHelper.d(TAG, "onProductDetailsResponse", billingResult.getResponseCode(), billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == 0) {
                    // Price lookups here and in getProductPrice go through
                    // getOneTimePurchaseOfferDetails, which applies to one-time in-app products
                    // like this one.
                    productDetailsList = pdList;
                    for (ProductDetails productDetails : pdList) {
                        LogHelper.d(TAG, "Details", productDetails.getName(), productDetails.getDescription(), productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    }
                }
            }
        });
    }


    /**
     * Acknowledges a purchased, not-yet-acknowledged purchase; on success it thanks the user and
     * rechecks purchases on the main thread, while already acknowledged or other-state purchases
     * trigger nothing.
     */
    void handlePurchase(Purchase purchase) {
        LogHelper.i(TAG, "handlePurchase");
        // Only purchases whose getPurchaseState() is 1 are acted on; purchases in other states are left
        // untouched.
        if (purchase.getPurchaseState() == 1) {

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                com.android.billingclient.api.AcknowledgePurchaseParams.Builder builder = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();

                // The acknowledgment is asynchronous; a failed response is only logged, and the
                // purchase stays unacknowledged until it reaches this method again.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        LogHelper.d(TAG, "onAcknowledgePurchaseResponse", billingResult.getResponseCode(), billingResult.getDebugMessage());

                        if (billingResult.getResponseCode() == 0) {
                            LogHelper.i(TAG, "donate_ad", " - purchased");
                            // purchase acknowledged, update UI
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(BillingActivity.this, R.string.thank_you, Toast.LENGTH_LONG).show();
                                    checkPurchases();
                                }
                            });
                        }
                    }
                });
            }

        }
    }

    /**
     * Wraps one product in the billing flow parameters and launches the purchase UI; the outcome
     * comes back through the PurchasesUpdatedListener set in billingSetup, and a non-zero launch
     * code is only logged.
     */
    private void purchase(ProductDetails productDetails) {

        BillingFlowParams.ProductDetailsParams[] productParams = new BillingFlowParams.ProductDetailsParams[1];
        BillingFlowParams.ProductDetailsParams.Builder productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        productBuilder.setProductDetails(productDetails);
        productParams[0] = productBuilder.build();
        ImmutableList productDetailsParamsList = ImmutableList.copyOf(productParams);

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setProductDetailsParamsList(productDetailsParamsList);
        BillingFlowParams billingFlowParams = builder.build();

        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);

        if (billingResult.getResponseCode() != 0) {
            LogHelper.d(TAG, "Launch billing flow result", billingResult.getResponseCode());
        }
    }


    /**
     * Launches a flow for each loaded product whose id matches; if details have not loaded yet,
     * nothing happens.
     */
    public void purchase(String productId) {
        LogHelper.i(TAG, "purchase", productId);
        for (ProductDetails productDetails : productDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                purchase(productDetails);
            }
        }
    }


    /**
     * Before the first successful query it returns the cached value, with false for an unknown id.
     * Afterwards it returns true only if some loaded purchase lists the id and has state 1, and
     * stores that answer in the cache. For example, after an empty result,
     * isPurchased("donate_ad") returns false and overwrites an earlier cached true.
     */
    public boolean isPurchased(String productId) {
        if (!userPurchasesLoaded) {
            boolean cachedVal = prefs.getBoolean(BILLING_CACHE_KEY + productId, false);
            LogHelper.i(TAG, "isPurchased cached", productId, cachedVal);
            return cachedVal;
        }
        for (Purchase purchase : userPurchases) {
            for (String sku : purchase.getProducts()) {
                if (sku.equals(productId)) {
                    if (purchase.getPurchaseState() == 1) {
                        LogHelper.i(TAG, "isPurchased", productId, true);
                        prefs.edit().putBoolean(BILLING_CACHE_KEY + productId, true).apply();
                        return true;
                    }
                }
            }
        }
        LogHelper.i(TAG, "isPurchased", productId, false);
        prefs.edit().putBoolean(BILLING_CACHE_KEY + productId, false).apply();
        return false;
    }


    /**
     * Returns the store-formatted price string for a loaded product, or "---" when details have
     * not loaded or the id is unknown.
     */
    public String getProductPrice(String productId) {
        LogHelper.i(TAG, "getProductPrice", productId);
        for (ProductDetails productDetails : productDetailsList) {
            if (productDetails.getProductId().equals(productId)) {
                return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
        }
        return "---";
    }

}
