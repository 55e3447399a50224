// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library), which is not
// served here. Like the real class it is read from the purchase's JSON: "productIds" (or
// "productId"), "purchaseState" (4 is pending, anything else purchased), "purchaseToken" and
// "acknowledged" (true when absent).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = parsedJson.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++)
                products.add(ids.optString(i));
        }
        else if (parsedJson.has("productId")) {
            products.add(parsedJson.optString("productId"));
        }
        return products;
    }

    /**
     * 1 is PURCHASED, 2 is PENDING, as PurchaseState names them.
     */
    public int getPurchaseState() {
        return parsedJson.optInt("purchaseState", 0) == 4 ? 2 : 1;
    }

    public String getPurchaseToken() {
        return parsedJson.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return parsedJson.optBoolean("acknowledged", true);
    }
}
