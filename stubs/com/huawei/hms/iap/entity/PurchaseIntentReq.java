/* Stand-in for com.huawei.hms.iap.entity.PurchaseIntentReq of the HMS IAP SDK (not served on Maven
 * Central): the product to buy and its type. */
package com.huawei.hms.iap.entity;

/**
 * Unlike the SDK's request, no developer payload can be set here.
 */
public class PurchaseIntentReq {
    private String productId;
    private int priceType;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
