package com.garrorel.base.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import b4.b0_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.b;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.k_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.m_2;
import com.android.billingclient.api.n_2;
import com.android.billingclient.api.o_2;
import com.android.billingclient.api.p_2;
import com.android.billingclient.api.q_2;
import com.android.billingclient.api.r_2;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;
import com.garrorel.base.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses decide what to unlock in checkPurchases. It is called after setup, after each
 * successful purchase query and after each acknowledgement, so it must cope with repeated calls.
 */
public abstract class BillingActivity extends BaseActivity {

    private static String TAG = "BillingActivity";
    /**
     * Prefix for the per-product cache flags. The key is this string plus the product id, so
     * "donate_ad" gives "BILLING_CACHE_KEYdonate_ad".
     */
    private static String BILLING_CACHE_KEY = "BILLING_CACHE_KEY";

    SharedPreferences prefs;
    com.android.billingclient.api.c billingClient;
    List<k_2> productDetailsList = new ArrayList<>();

    List<Purchase> userPurchases = new ArrayList<>();
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Until the first successful purchase query, isPurchased answers from the prefs cache, not
     * from userPurchases.
     */
    boolean userPurchasesLoaded = false;

    public abstract boolean checkPurchases();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = Prefs.getPrefs(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries on every resume. This relies on billingSetup having run first, because
        // billingClient is assigned only there.
        queryPurchases();
    }

    /**
     * Each call builds a new client and starts a new connection.
     */
    protected void billingSetup() {

        LogHelper.i(TAG, "billingSetup");

        o_2 purchasesUpdatedListener = new o_2() {
            @Override
            public void onPurchasesUpdated(g_2 billingResult, List<Purchase> purchases) {
                LogHelper.d(TAG, "onPurchasesUpdated", billingResult.b(), billingResult.a());
                // Only a result with code 0 and a non-null list reaches handlePurchase. Anything
                // else is just logged.
                if (billingResult.b() == 0
                        && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        };


        com.android.billingclient.api.c.a builder = com.android.billingclient.api.c.e(this);
        builder.c(purchasesUpdatedListener);
        builder.b();


        billingClient = builder.a();



        startConnection();
        // This runs before the connection finishes, so checkPurchases normally sees only cached
        // flags here.
        checkPurchases();
    }

    private void startConnection() {
        LogHelper.i(TAG, "startConnection");
        billingClient.l(new com.android.billingclient.api.e() {
            @Override
            public void onBillingSetupFinished(g_2 billingResult) {
                LogHelper.d(TAG, "onBillingSetupFinished", billingResult.b(), billingResult.a());
                // Purchases and product details are queried only after a successful setup. A
                // non-zero result is logged and no retry is scheduled.
                if (billingResult.b() == 0) {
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


    private void queryPurchases() {

        LogHelper.i(TAG, "queryPurchases, already loaded", userPurchasesLoaded);
        com.android.billingclient.api.c billingClient = this.billingClient;
        r_2.a builder = r_2.a();
        builder.b("inapp");

        billingClient.i(builder.a(), new n_2() {
            @Override
            public void onQueryPurchasesResponse(g_2 billingResult, List purchases) {
                LogHelper.d(TAG, "onQueryPurchasesResponse", billingResult.b(), billingResult.a());
                if (billingResult.b() == 0) {
                    // The list is replaced, not merged, so a purchase that is no longer returned
                    // drops out. Flags set to true below are not cleared here; isPurchased
                    // rewrites them later.
                    userPurchases.clear();
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        LogHelper.d(TAG, "queryPurchases", purchase.a());
                        userPurchases.add(purchase);
                        // Only the first product id of each purchase is cached.
                        prefs.edit().putBoolean(BILLING_CACHE_KEY + purchase.c().get(0), true).apply();
                    }
                    // The flag and the callback run together on the main looper, so checkPurchases
                    // sees the newly loaded list.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            userPurchasesLoaded = true;
                            checkPurchases();
                        }
                    });
                } else {
                    LogHelper.d(TAG, "queryPurchases failed", billingResult.a());
                }
            }
        });
    }


    protected void queryPurchasesHistory() {
        com.android.billingclient.api.c billingClient = this.billingClient;
        q_2.a builder = q_2.a();
        builder.b("inapp");

        billingClient.g(builder.a(), new m_2() {
            @Override
            public void onPurchaseHistoryResponse(g_2 billingResult, List<PurchaseHistoryRecord> list) {
                // The result code is not checked here; the records are only logged.
                for (PurchaseHistoryRecord record : list) {
                    LogHelper.i(TAG, "onPurchaseHistoryResponse", record.c());
                }
            }
        });
    }


    private void querySkuDetails() {
        LogHelper.i(TAG, "querySkuDetails");

        p_2.a builder = p_2.a();
        p_2.b[] productParams = new p_2.b[1];
        p_2.b.a productBuilder = p_2.b.a();
        // Only this one product is requested. purchase and getProductPrice find nothing for any
        // other id.
        productBuilder.b("donate_ad");
        productBuilder.c("inapp");
        productParams[0] = productBuilder.a();
        builder.b(b0_2.d(productParams));
        p_2 queryProductDetailsParams = builder.a();

        billingClient.f(queryProductDetailsParams, new l_2() {
            @Override
            public void onProductDetailsResponse(g_2 billingResult, List<k_2> pdList) {

                LogHelper.d(TAG, "onProductDetailsResponse", billingResult.b(), billingResult.a());
                if (billingResult.b() == 0) {
                    // Replaced as a whole. It stays empty until a query succeeds.
                    productDetailsList = pdList;
                    for (k_2 productDetails : pdList) {
                        LogHelper.d(TAG, "Details", productDetails.b(), productDetails.a(), productDetails.c().a());
                    }
                }
            }
        });
    }


    void handlePurchase(Purchase purchase) {
        LogHelper.i(TAG, "handlePurchase");
        // Only purchases whose d() is 1 are acted on; purchases in other states are left
        // untouched.
        if (purchase.d() == 1) {

            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.h()) {
                // An already acknowledged purchase gets no Toast and no checkPurchases call from
                // this path.
                com.android.billingclient.api.a.a_2 builder = com.android.billingclient.api.a.b();
                builder.b(purchase.e());
                com.android.billingclient.api.a acknowledgePurchaseParams = builder.a();

                billingClient.a(acknowledgePurchaseParams, new b() {
                    @Override
                    public void onAcknowledgePurchaseResponse(g_2 billingResult) {
                        LogHelper.d(TAG, "onAcknowledgePurchaseResponse", billingResult.b(), billingResult.a());

                        if (billingResult.b() == 0) {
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

    private void purchase(k_2 productDetails) {

        f.b[] productParams = new f.b[1];
        f.b.a productBuilder = f.b.a();
        productBuilder.b(productDetails);
        productParams[0] = productBuilder.a();
        b0_2 productDetailsParamsList = b0_2.d(productParams);

        f.a builder = f.a();
        builder.b(productDetailsParamsList);
        f billingFlowParams = builder.a();

        // The purchase outcome arrives later through onPurchasesUpdated. This result only tells
        // whether the flow launched.
        g_2 billingResult = billingClient.d(this, billingFlowParams);

        if (billingResult.b() != 0) {
            LogHelper.d(TAG, "Launch billing flow result", billingResult.b());
        }
    }


    public void purchase(String productId) {
        LogHelper.i(TAG, "purchase", productId);
        // Does nothing if details have not loaded yet or the id is unknown.
        for (k_2 productDetails : productDetailsList) {
            if (productDetails.d().equals(productId)) {
                purchase(productDetails);
            }
        }
    }


    /**
     * After loading, the answer is written back to the cache. A product missing from userPurchases
     * therefore gets its cached flag set to false.
     */
    public boolean isPurchased(String productId) {
        if (!userPurchasesLoaded) {
            boolean cachedVal = prefs.getBoolean(BILLING_CACHE_KEY + productId, false);
            LogHelper.i(TAG, "isPurchased cached", productId, cachedVal);
            return cachedVal;
        }
        for (Purchase purchase : userPurchases) {
            for (String sku : purchase.c()) {
                if (sku.equals(productId)) {
                    // A matching id in any other state counts as not purchased.
                    if (purchase.d() == 1) {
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


    public String getProductPrice(String productId) {
        LogHelper.i(TAG, "getProductPrice", productId);
        for (k_2 productDetails : productDetailsList) {
            if (productDetails.d().equals(productId)) {
                return productDetails.c().a();
            }
        }
        // Shown when no details for the id are loaded.
        return "---";
    }

}
