/*
 * Extends the Play Billing Purchase with the product type it was bought as. The getters pass
 * straight through to the base class, and toString labels the original JSON with that type.
 */
package com.pn.sdk.billing.util;

import org.json.JSONException;

/** 购买信息类 */
public class Purchase extends com.android.billingclient.api.Purchase {
    /**
     * Set only by the constructor and stored as given, without checking that it is "inapp" or
     * "subs".
     */
    String mItemType;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // The base constructor parses the purchase JSON and throws JSONException on malformed
        // text, so no object is created in that case.
        super(jsonPurchaseInfo, signature);
        mItemType = itemType;
    }

    /** 商品类型: "inapp" or "subs" */
    public String getItemType() {
        return this.mItemType;
    }

    /** 订单号 */
    @Override
    public String getOrderId() {
        return super.getOrderId();
    }

    /** 包名 */
    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    /** 购买时间 */
    @Override
    public long getPurchaseTime() {
        return super.getPurchaseTime();
    }

    /** 商品订单状态，见 {@link com.android.billingclient.api.Purchase.PurchaseState} */
    @Override
    public int getPurchaseState() {
        return super.getPurchaseState();
    }

    /** 开发者载荷字符串 */
    @Override
    public String getDeveloperPayload() {
        return super.getDeveloperPayload();
    }

    /** 商品令牌 */
    public String getToken() {
        // Same value as getPurchaseToken, exposed under a shorter name.
        return super.getPurchaseToken();
    }

    /** 商品原始JSON字符串 */
    @Override
    public String getOriginalJson() {
        return super.getOriginalJson();
    }

    /** 商品签名 */
    @Override
    public String getSignature() {
        return super.getSignature();
    }

    /** AutoRenewing */
    @Override
    public boolean isAutoRenewing() {
        return super.isAutoRenewing();
    }

    @Override
    public String toString() {
        // Example: type "subs" gives "PurchaseInfo(type:subs):" followed by the raw purchase JSON.
        return "PurchaseInfo(type:" + mItemType + "):" + getOriginalJson();
    }
}
