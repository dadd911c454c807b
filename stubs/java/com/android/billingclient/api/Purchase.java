/* Stand-in for the Play Billing client API (com.android.billingclient.api): written from the game's calls,
 * not the vendor's code. It never answers "paid" by itself. Log tag "Billing". */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A purchase read from its JSON. The stand-in never makes one; test code does, with
 * new Purchase(json, signature), and hands it to the game's PurchasesUpdatedListener.
 *
 * JSON read: "productIds" (array) or else "productId" (string) -> getProducts(); "purchaseToken";
 * "acknowledged" (boolean, default false); "purchaseState" in the store's JSON format:
 * 0 -> PurchaseState.PURCHASED, 4 -> PurchaseState.PENDING, anything else or missing ->
 * PurchaseState.UNSPECIFIED_STATE. ("orderId" is left in the JSON; the game reads it from there.)
 */
public final class Purchase {
    /** States answered by getPurchaseState(). */
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private static final int JSON_STATE_PURCHASED = 0;
    private static final int JSON_STATE_PENDING = 4;

    private final String originalJson;
    private final String signature;
    private final List<String> products;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;

        List<String> ids = new ArrayList<>();
        JSONArray array = json.optJSONArray("productIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getString(i));
            }
        }
        else if (json.has("productId")) {
            ids.add(json.getString("productId"));
        }
        this.products = Collections.unmodifiableList(ids);

        this.purchaseToken = json.optString("purchaseToken", "");
        this.acknowledged = json.optBoolean("acknowledged", false);

        int state = json.optInt("purchaseState", -1);
        if (state == JSON_STATE_PURCHASED) {
            this.purchaseState = PurchaseState.PURCHASED;
        }
        else if (state == JSON_STATE_PENDING) {
            this.purchaseState = PurchaseState.PENDING;
        }
        else {
            this.purchaseState = PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase " + originalJson;
    }
}
