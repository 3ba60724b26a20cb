/*
 * Wraps a product's details held as a JSON string, parsing it once in the constructor and
 * answering every getter from the parsed object. The untouched input string is kept so toString
 * hands back exactly what was passed in.
 */
package com.pn.sdk.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private final String productDetailsJsonStr;
    private final JSONObject detailsJsonObj;

    /**
     * Throws JSONException for text that is not a JSON object, and IllegalArgumentException when
     * productId or type is missing or empty, so a constructed instance always has both.
     */
    public ProductDetails(String productDetailsJsonStr) throws JSONException {
        this.productDetailsJsonStr = productDetailsJsonStr;
        detailsJsonObj = new JSONObject(productDetailsJsonStr);
        if (TextUtils.isEmpty(detailsJsonObj.optString("productId"))) {
            throw new IllegalArgumentException("productId cannot be empty.");
        }
        if (TextUtils.isEmpty(detailsJsonObj.optString("type"))) {
            throw new IllegalArgumentException("ProductType cannot be empty.");
        }
    }

    public String getTitle() {
        return detailsJsonObj.optString("title");
    }

    public String getDescription() {
        return detailsJsonObj.optString("description");
    }

    public String getProductId() {
        return detailsJsonObj.optString("productId");
    }

    /**
     * Product type, either "subs" or "inapp"
     */
    public String getProductType() {
        return detailsJsonObj.optString("type");
    }

    public String getDisplayPrice() {
        return detailsJsonObj.optString("displayPrice");
    }

    public String getPriceSymbol() {
        return detailsJsonObj.optString("price_symbol");
    }

    public double getPrice() {
        // optDouble gives NaN when "price" is absent or not numeric, whereas the string getters
        // give an empty string and optLong below gives 0.
        return detailsJsonObj.optDouble("price");
    }

    public long getPriceAmountMicros() {
        return detailsJsonObj.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return detailsJsonObj.optString("price_currency_code");
    }

    @Override
    public String toString() {
        return productDetailsJsonStr;
    }
}
