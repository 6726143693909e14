/*
 * Wraps one purchase record. The raw JSON and the signature are kept exactly as given, and the SKU
 * and token are parsed from that JSON once, in the constructor. Malformed JSON makes the
 * constructor throw JSONException.
 */
package com.symelor.justhack.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it: the signed JSON and its signature.
 */
public class Purchase {
    private final String mSku;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        // Reads "token" first and falls back to "purchaseToken"; when neither key is present,
        // optString gives an empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
