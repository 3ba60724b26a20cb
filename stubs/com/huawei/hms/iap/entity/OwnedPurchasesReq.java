/* Stand-in for com.huawei.hms.iap.entity.OwnedPurchasesReq of the HMS IAP SDK (not served on Maven
 * Central): the product type whose owned purchases are asked for. */
package com.huawei.hms.iap.entity;

/**
 * Unlike the SDK's request, this one has no continuation token for paging.
 */
public class OwnedPurchasesReq {
    private int priceType;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
