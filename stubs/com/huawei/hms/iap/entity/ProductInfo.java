/* Stand-in for com.huawei.hms.iap.entity.ProductInfo of the HMS IAP SDK (not served on Maven
 * Central): one product on sale: id, type (IapClient.PriceType), display price with symbol (e.g.
 * "$0.99"), price in micros and ISO 4217 currency. */
package com.huawei.hms.iap.entity;

/**
 * No product name or description, both of which the SDK's ProductInfo reports.
 */
public class ProductInfo {
    private final String productId;
    private final int priceType;
    private final String price;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, int priceType, String price, long microsPrice, String currency) {
        this.productId = productId;
        this.priceType = priceType;
        this.price = price;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getPrice() {
        return price;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
