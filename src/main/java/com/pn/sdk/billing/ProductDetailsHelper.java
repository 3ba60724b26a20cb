/*
 * Converts Play Billing product details into this package's JSON-backed ProductDetails and
 * supplies the price formatting used for them. Each library object is copied field by field into a
 * JSONObject, with prices taken from the one-time offer for in-app products or from the first
 * pricing phase of the first offer for subscriptions. The JSON text is then parsed back by the
 * ProductDetails constructor. formatPrice and getPriceDouble are public and stateless, so they can
 * also be called on their own.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.BillingClient;
import com.pn.sdk.utils.PnLog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsHelper {
    private static final String TAG = "AlraLor ProductDetailsHelper";

    /**
     * Returns null, not an empty list, for a null or empty input; null entries and entries whose
     * conversion yields null are left out, so the result can be shorter than the input.
     */
    public static List<ProductDetails> convertToPnProductDetailsList(List<com.android.billingclient.api.ProductDetails> productDetailsList) {
        if (productDetailsList == null || productDetailsList.size() == 0) {
            return null;
        }
        List<ProductDetails> pnProductDetailsList = new ArrayList<>();
        for (com.android.billingclient.api.ProductDetails productDetails : productDetailsList) {
            ProductDetails pnProductDetails = convertToPnProductDetails(productDetails);
            if (pnProductDetails != null) {
                pnProductDetailsList.add(pnProductDetails);
            }
        }
        return pnProductDetailsList;
    }

    private static ProductDetails convertToPnProductDetails(com.android.billingclient.api.ProductDetails productDetails) {
        if (null == productDetails) {
            PnLog.e(TAG, "convertToPnProductDetails productDetails cannot be null");
            return null;
        }
        ProductDetails pnProductDetails = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", productDetails.getProductId());
            jsonObject.put("type", productDetails.getProductType());
            // When an in-app product has no one-time offer details, or a subscription has no
            // offers, only productId and type are written, and the price, title and description
            // getters later fall back to their defaults.
            if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                // 获取一次性购买价格信息
                com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                if (oneTimePurchaseOfferDetails != null) {
                    long priceMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
                    String priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                    jsonObject.put("displayPrice", formatPrice(priceMicros, priceCurrencyCode));
                    jsonObject.put("price", getPriceDouble(priceMicros));
                    jsonObject.put("price_symbol", oneTimePurchaseOfferDetails.getFormattedPrice());
                    jsonObject.put("price_amount_micros", priceMicros);// 价格（微）
                    jsonObject.put("price_currency_code", priceCurrencyCode);// 货币代码
                    jsonObject.put("title", productDetails.getTitle());
                    jsonObject.put("description", productDetails.getDescription());
                }
            }
            if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                // 获取订阅 首个可用 报价
                List<com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
                    com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails firstOffer = subscriptionOfferDetails.get(0);
                    // Both branches write the same keys, so ProductDetails reads in-app and
                    // subscription prices identically.
                    long priceMicros = firstOffer.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
                    String priceCurrencyCode = firstOffer.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                    jsonObject.put("displayPrice", formatPrice(priceMicros, priceCurrencyCode));
                    jsonObject.put("price", getPriceDouble(priceMicros));
                    jsonObject.put("price_symbol", firstOffer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                    jsonObject.put("price_amount_micros", priceMicros);// 价格（微）
                    jsonObject.put("price_currency_code", priceCurrencyCode);// 货币代码
                    jsonObject.put("title", productDetails.getTitle());
                    jsonObject.put("description", productDetails.getDescription());
                }
            }
            // JSON errors are logged and yield null, but an empty productId or type makes the
            // constructor throw IllegalArgumentException, which is not caught here and reaches the
            // caller.
            pnProductDetails = new ProductDetails(jsonObject.toString());
        } catch (JSONException e) {
            PnLog.e(TAG, "ProductDetails convertTo PnProductDetails error:"+ e.getMessage());
            e.printStackTrace();
        }
        return pnProductDetails;
    }

    /**
     * 格式化价格，如：$2.99
     *
     * @param priceMicros      价格单位 micros，谷歌使用 10^-6（百万分之一）作为最小单位
     *                         （如：9.99美元 → 9990000）
     * @param priceCurrencyCode 货币代码，如：USD
     * @return 格式化后的价格
     */
    public static String formatPrice(long priceMicros, String priceCurrencyCode) {
        PnLog.d(TAG, "formatPrice()");
        // The "0.00" pattern first produces exactly two decimals; the steps below then drop them
        // for whole amounts.
        DecimalFormat formatter = new DecimalFormat("0.00");
        String formatPrice;
        try {
            PnLog.d(TAG, "格式化价格：formatPrice(" + priceMicros + "," + priceCurrencyCode + ")");
            formatPrice = formatter.format((double) priceMicros / 1000000L);
            // Trailing zeros are stripped, a bare trailing point removed, and any remaining
            // fraction formatted back to two places. Example: 3000000 gives "3.00", then "3.",
            // then "3"; 2500000 gives "2.50", "2.5", then "2.50" again. The check looks for a
            // literal '.', so trimming runs only when the formatted text uses that separator.
            if (formatPrice.indexOf(".") > 0) {
                // 正则表达
                formatPrice = formatPrice.replaceAll("0+?$", "");//去掉后面无用的零
                formatPrice = formatPrice.replaceAll("[.]$", "");//如小数点后面全是零则去掉小数点
                if (formatPrice.indexOf(".") > 0) { //仍有小数时补足两位小数
                    formatPrice = formatter.format(Double.valueOf(formatPrice));
                }
            }
            // Currency.getInstance throws for a null or unrecognised code, sending control to the
            // catch block; getSymbol depends on the default locale, e.g. "$" for USD in a US
            // locale.
            formatPrice = Currency.getInstance(priceCurrencyCode).getSymbol() + formatPrice;
        } catch (Exception e) {
            PnLog.e(TAG, "格式化价格：货币符号发生错误> ");
            e.printStackTrace();
            // The fallback keeps the fixed two-decimal form with no currency symbol, e.g. 3000000
            // gives "3.00"; zero or negative micros give "-".
            if (priceMicros > 0) {
                double price = priceMicros / 1000000.0;
                try {
                    formatPrice = formatter.format(price);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    formatPrice = "--";
                }
            } else {
                formatPrice = "-";
            }
        }
        PnLog.d(TAG, "格式化价格：formatPrice>> " + formatPrice);
        return formatPrice;
    }

    /**
     * 获取价格
     * @param priceMicros 价格单位 micros，谷歌使用 10^-6（百万分之一）作为最小单位 （如：9.99美元 → 9990000）
     * @return 价格
     */
    public static double getPriceDouble(long priceMicros) {
        // Micros are divided by one million and rounded up to two places, i.e. away from zero:
        // 1234567 gives 1.234567 and then 1.24, while 9990000 stays 9.99.
        double price = (double) priceMicros / 1000000L;
        try {
            BigDecimal bigDecimal = BigDecimal.valueOf(price);
            //bigDecimal保留两位小数（向上舍入）
            bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_UP);
            price = bigDecimal.doubleValue();
            PnLog.d(TAG, "getPriceDouble(" + priceMicros + ") >> " + price);
        } catch (Exception e) {
            PnLog.e(TAG, "getPriceDouble()发生异常：");
            e.printStackTrace();
            return 0.00;
        }
        return price;
    }
}
