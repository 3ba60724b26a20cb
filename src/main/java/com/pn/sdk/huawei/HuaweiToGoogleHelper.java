/*
 * Writes HMS IAP values into the JSON that SkuDetails, the SDK's ProductDetails and its Purchase
 * parse. The two list converters share the same rules: null for null or empty input, and an item
 * whose JSON fails is skipped rather than failing the whole list. All three conversions use one
 * price-type mapping to tell subscriptions from one-time products.
 */
package com.pn.sdk.huawei;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.huawei.hms.iap.IapClient.PriceType;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.ProductInfo;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.billing.ProductDetailsHelper;
import com.pn.sdk.billing.util.Purchase;
import com.pn.sdk.utils.PnLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts HMS IAP models to the Play Billing models and the SDK's own ProductDetails, so callers
 * handle Huawei results like Google ones.
 */
public class HuaweiToGoogleHelper {
    private static final String TAG = "AlraLor HuaweiToGoogleHelper";

    /**
     * Returns null for null or empty input. Products that fail conversion are dropped.
     */
    @Deprecated
    public static List<SkuDetails> convertProductInfoListToSkuDetailsList(List<ProductInfo> productInfoList) {
        // Empty input gives null, not an empty list, so callers must check for null.
        if (productInfoList == null || productInfoList.size() == 0) {
            return null;
        }
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (ProductInfo productInfo : productInfoList) {
            try {
                JSONObject jsonObject = new JSONObject();
                // These are the keys SkuDetails reads from its JSON.
                jsonObject.put("productId", productInfo.getProductId());
                jsonObject.put("type", getType(productInfo.getPriceType()));
                jsonObject.put("price", productInfo.getPrice());
                jsonObject.put("price_amount_micros", productInfo.getMicrosPrice());
                jsonObject.put("price_currency_code", productInfo.getCurrency());
                // SkuDetails throws JSONException on JSON it cannot read. The catch below drops
                // just that product.
                skuDetailsList.add(new SkuDetails(jsonObject.toString()));
            } catch (JSONException e) {
                PnLog.e(TAG, "ProductInfo convertTo SkuDetails error:" + e.getMessage());
            }
        }
        // This can be an empty list when every product failed.
        return skuDetailsList;
    }

    /**
     * Same keys as ProductDetailsHelper. Returns null for null or empty input; products that fail
     * conversion are dropped.
     */
    public static List<ProductDetails> convertProductInfoListToPnProductDetailsList(List<ProductInfo> productInfoList) {
        if (productInfoList == null || productInfoList.size() == 0) {
            return null;
        }
        List<ProductDetails> pnProductDetailsList = new ArrayList<>();
        for (ProductInfo productInfo : productInfoList) {
            // Micros and currency are read once and reused, so displayPrice, price and
            // price_amount_micros all come from the same amount.
            long priceMicros = productInfo.getMicrosPrice();
            String priceCurrencyCode = productInfo.getCurrency();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("productId", productInfo.getProductId());
                jsonObject.put("type", getType(productInfo.getPriceType()));
                // displayPrice is built by ProductDetailsHelper from micros and currency.
                // price_symbol keeps the HMS price string exactly as given.
                jsonObject.put("displayPrice", ProductDetailsHelper.formatPrice(priceMicros, priceCurrencyCode));
                jsonObject.put("price", ProductDetailsHelper.getPriceDouble(priceMicros));
                jsonObject.put("price_symbol", productInfo.getPrice());
                jsonObject.put("price_amount_micros", priceMicros);// 价格（微）
                jsonObject.put("price_currency_code", priceCurrencyCode);// 货币代码
                pnProductDetailsList.add(new ProductDetails(jsonObject.toString()));
            } catch (JSONException e) {
                PnLog.e(TAG, "ProductInfo convertTo PnProductDetails error:" + e.getMessage());
            }
        }
        // This can be an empty list when every product failed.
        return pnProductDetailsList;
    }

    /**
     * The purchase keeps the HMS purchase JSON as its original JSON, so the signature still
     * matches it. HMS names the fields Purchase reads the same way (orderId, packageName,
     * productId, purchaseTime, purchaseState, purchaseToken, developerPayload, autoRenewing), and
     * HMS state 0 reads as PURCHASED. Only InAppPurchaseDataMy carries that JSON and its
     * signature, so other data, or JSON that fails to parse, gives null.
     */
    public static Purchase convertInAppPurchaseDataToPurchase(InAppPurchaseData inAppPurchaseData) {
        // Any other InAppPurchaseData has no raw JSON or signature to pass on.
        if (!(inAppPurchaseData instanceof InAppPurchaseDataMy)) {
            PnLog.e(TAG, "convertInAppPurchaseDataToPurchase(), not InAppPurchaseDataMy, return null!");
            return null;
        }
        InAppPurchaseDataMy purchaseDataMy = (InAppPurchaseDataMy) inAppPurchaseData;
        try {
            // The kind goes through the same getType mapping. The raw JSON and the signature are
            // passed unchanged, so the pair still belongs together.
            return new Purchase(getType(purchaseDataMy.getKind()), purchaseDataMy.getInAppPurchaseData(), purchaseDataMy.getInAppSignature());
        } catch (JSONException e) {
            PnLog.e(TAG, "InAppPurchaseData convertTo Purchase error:" + e.getMessage());
            return null;
        }
    }

    /** HMS priceType/kind to "subs" or "inapp". */
    private static String getType(int priceType) {
        // Every type other than IN_APP_SUBSCRIPTION, consumable or not, maps to inapp.
        return priceType == PriceType.IN_APP_SUBSCRIPTION ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
    }
}
