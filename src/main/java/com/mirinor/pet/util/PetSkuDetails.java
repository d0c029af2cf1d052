/*
 * Parses one product's JSON details into fields that the getters return. Missing keys do not
 * throw: strings become empty, the price in micros becomes 0, and a missing type falls back to the
 * caller's itemType. Only text that is not a JSON object raises JSONException.
 */
package com.mirinor.pet.util;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details as Play's billing service reports them.
public class PetSkuDetails {
    String mSku;
    String mType;
    String mPrice;
    long mPriceAmountMicros;
    String mPriceCurrencyCode;
    String mTitle;
    String mDescription;

    public PetSkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mType = o.optString("type", itemType);
        mPrice = o.optString("price");
        // Micros are millionths of the currency unit, so 1990000 means 1.99 in
        // price_currency_code.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
}
