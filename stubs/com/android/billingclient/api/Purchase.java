// Stand-in for Play Billing's Purchase (com.android.billingclient.api).
// Here it reads a purchase from the store's JSON; the stand-in itself never makes one.
// This is not the real Play Billing Library.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {

    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.json = new JSONObject(originalJson);
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId", null));
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", null);
    }

    /** Maps the store JSON's purchaseState (0 purchased, 4 pending) to PurchaseState. */
    public int getPurchaseState() {
        switch (json.optInt("purchaseState", -1)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
