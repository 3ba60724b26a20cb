/* Stand-in for com.huawei.hms.iap.entity.ProductInfoReq of the HMS IAP SDK (not served on Maven
 * Central): the product ids and the product type (IapClient.PriceType) to look up. */
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoReq {
    private int priceType;
    private List<String> productIds;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }
}
