/*
 * An HMS InAppPurchaseData that also keeps the exact string it was parsed from, together with that
 * string's signature.
 */
package com.pn.sdk.huawei;

import com.huawei.hms.iap.entity.InAppPurchaseData;

import org.json.JSONException;

/**
 * HMS purchase data kept together with its raw JSON string and the signature IAP returned for it,
 * so the pair can be passed on as a receipt.
 */
public class InAppPurchaseDataMy extends InAppPurchaseData {

    private final String inAppPurchaseData;

    private final String inAppSignature;

    /**
     * Throws JSONException when inAppPurchaseData is not valid JSON.
     */
    public InAppPurchaseDataMy(String inAppPurchaseData, String inAppSignature) throws JSONException {
        // The superclass parses the same string, so the parsed getters and the raw text always
        // describe one purchase.
        super(inAppPurchaseData);
        // Kept verbatim because serializing the parsed fields again could change the signed text.
        this.inAppPurchaseData = inAppPurchaseData;
        this.inAppSignature = inAppSignature;
    }

    /** 购买数据原始JSON，签名针对的就是这段文本 */
    public String getInAppPurchaseData() {
        return inAppPurchaseData;
    }

    /** 购买数据签名 */
    public String getInAppSignature() {
        return inAppSignature;
    }

    @Override
    public String toString() {
        // Shows the raw JSON but not the signature.
        return "InAppPurchaseDataMy:" + inAppPurchaseData;
    }
}
