/* Stand-in for com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult of the HMS IAP SDK (not served
 * on Maven Central): the consumed purchase's data. */
package com.huawei.hms.iap.entity;

/**
 * Unlike the SDK's result, this one has no data signature.
 */
public class ConsumeOwnedPurchaseResult {
    private final String consumePurchaseData;

    public ConsumeOwnedPurchaseResult(String consumePurchaseData) {
        this.consumePurchaseData = consumePurchaseData;
    }

    public String getConsumePurchaseData() {
        return consumePurchaseData;
    }
}
