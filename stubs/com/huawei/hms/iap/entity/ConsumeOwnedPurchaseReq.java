/* Stand-in for com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq of the HMS IAP SDK (not served on
 * Maven Central): the purchase token to consume. */
package com.huawei.hms.iap.entity;

/**
 * Only the token is held; the SDK's request also takes a developer challenge.
 */
public class ConsumeOwnedPurchaseReq {
    private String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
