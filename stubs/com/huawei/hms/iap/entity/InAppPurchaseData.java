/* Stand-in for com.huawei.hms.iap.entity.InAppPurchaseData of the HMS IAP SDK (not served on Maven
 * Central): reads the purchase JSON IAP returns (keys as Huawei documents them). Absent int fields
 * read as NOT_PRESENT. */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    public static final int NOT_PRESENT = Integer.MIN_VALUE;

    private final JSONObject json;

    public InAppPurchaseData(String inAppPurchaseData) throws JSONException {
        json = new JSONObject(inAppPurchaseData);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getOrderID() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    /** 0 purchased; -1 initialized, 1 cancelled, 2 refunded, 3 pending. */
    public int getPurchaseState() {
        return json.optInt("purchaseState", NOT_PRESENT);
    }

    /** Consumables only: 0 not consumed, 1 consumed. */
    public int getConsumptionState() {
        return json.optInt("consumptionState", NOT_PRESENT);
    }

    /** IapClient.PriceType of the product. */
    public int getKind() {
        return json.optInt("kind", NOT_PRESENT);
    }

    /** Subscriptions only: whether the subscription is in its service period. */
    public boolean isSubValid() {
        return json.optBoolean("subIsvalid");
    }
}
