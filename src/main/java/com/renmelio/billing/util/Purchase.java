/*
 * Parses one purchase's JSON into its fields while keeping the string and its signature as
 * received.
 */
package com.renmelio.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the billing service's purchase data (its original JSON) and kept with
 * its signature, which the game verifies.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Throws JSONException only when the string is not a JSON object; the fields use
        // optString, so a missing key gives an empty string, not an exception.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // Kept exactly as received, not rebuilt from the parsed object, since the game's signature
        // check needs the original text.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }

    @Override
    public String toString() {
        return "PurchaseInfo: " + mOriginalJson;
    }
}
