/* Stand-in for the Huawei HMS IAP SDK (com.huawei.hms:iap, not served on Maven Central): a local
 * store behind Iap.getIapClient. It sells only what a test prices with setProductPrice, and the
 * user owns only what a test pays for with setPaid. Otherwise every answer is unpaid: no
 * products, nothing owned, and a cashier page that ends cancelled (60000). The environment
 * answers as signed in, and every task is already complete when returned. Purchase data is
 * JSON with Huawei's documented keys; its signature is a SHA-256 digest of that text. */
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Iap {
    private static final String ACTION_CASHIER = "com.huawei.hms.iap.action.CASHIER";
    private static final String ACTION_MANAGE = "com.huawei.hms.iap.action.MANAGE_SUBSCRIPTION";
    private static final String EXTRA_PRODUCT_ID = "productId";

    private static final Map<String, ProductInfo> PRODUCTS = new LinkedHashMap<>();
    private static final List<JSONObject> PURCHASES = new ArrayList<>();
    /** Purchase tokens of paid purchases that no cashier page has reported yet. */
    private static final Set<String> UNREPORTED = new HashSet<>();
    private static final IapClient CLIENT = new Client();

    /**
     * The context is ignored. Every caller shares one client and one static store, both held in
     * process memory, so a restart empties them.
     */
    public static IapClient getIapClient(Context context) {
        return CLIENT;
    }

    /** Test hook: puts a product on sale, e.g. ("gem1", PriceType.IN_APP_CONSUMABLE, 990000, "USD"). */
    public static void setProductPrice(String productId, int priceType, long microsPrice, String currency) {
        String price = Currency.getInstance(currency).getSymbol() + new DecimalFormat("0.00").format(microsPrice / 1000000.0);
        PRODUCTS.put(productId, new ProductInfo(productId, priceType, price, microsPrice, currency));
    }

    /**
     * Test hook: the user pays for a product on sale. The purchase is owned at once, and the next
     * cashier page for that product reports it as paid.
     */
    public static void setPaid(String productId) throws JSONException {
        ProductInfo product = PRODUCTS.get(productId);
        if (product == null) {
            throw new IllegalArgumentException("not on sale: " + productId);
        }
        int kind = product.getPriceType();
        // Only these keys are written. The SDK's purchase data also carries fields such as
        // applicationId, price and currency, which read as absent here.
        JSONObject purchase = new JSONObject()
                .put("orderId", UUID.randomUUID().toString())
                .put("kind", kind)
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString());
        if (kind == IapClient.PriceType.IN_APP_CONSUMABLE) {
            purchase.put("consumptionState", 0);
        }
        if (kind == IapClient.PriceType.IN_APP_SUBSCRIPTION) {
            purchase.put("autoRenewing", true).put("subIsvalid", true);
        }
        PURCHASES.add(purchase);
        UNREPORTED.add(purchase.getString("purchaseToken"));
    }

    /** Test hook: the user's subscriptions to a product leave their service period. */
    public static void setExpired(String productId) throws JSONException {
        for (JSONObject purchase : PURCHASES) {
            if (purchase.optString("productId").equals(productId) && purchase.has("subIsvalid")) {
                purchase.put("subIsvalid", false);
            }
        }
    }

    /** Test hook: empties the catalogue and the purchases. */
    public static void reset() {
        PRODUCTS.clear();
        PURCHASES.clear();
        UNREPORTED.clear();
    }

    /**
     * This is a keyless digest, not the RSA signature the SDK sends, so verifying it with the
     * app's IAP public key fails.
     */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Client implements IapClient {

        @Override
        public Task<IsEnvReadyResult> isEnvReady() {
            return Task.fromResult(new IsEnvReadyResult());
        }

        @Override
        public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req) {
            return Task.fromResult(new IsSandboxActivatedResult());
        }

        /** The requested ids that are on sale with the requested type. */
        @Override
        public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
            List<ProductInfo> found = new ArrayList<>();
            for (String productId : req.getProductIds()) {
                ProductInfo product = PRODUCTS.get(productId);
                if (product != null && product.getPriceType() == req.getPriceType()) {
                    found.add(product);
                }
            }
            return Task.fromResult(new ProductInfoResult(found));
        }

        /** Fails with 60003 (product invalid) unless the product is on sale with that type. */
        @Override
        public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
            ProductInfo product = PRODUCTS.get(req.getProductId());
            if (product == null || product.getPriceType() != req.getPriceType()) {
                return Task.fromException(new IapApiException(new Status(60003, "product invalid: " + req.getProductId())));
            }
            Intent cashier = new Intent(ACTION_CASHIER).putExtra(EXTRA_PRODUCT_ID, req.getProductId());
            return Task.fromResult(new PurchaseIntentResult(new Status(0, "success", cashier)));
        }

        /**
         * The cashier's answer for the product in data: 0 with the purchase data and signature
         * for a payment not yet reported, 60051 when the product is already owned, else 60000.
         */
        @Override
        public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
            String productId = data.getStringExtra(EXTRA_PRODUCT_ID);
            boolean owned = false;
            for (JSONObject purchase : PURCHASES) {
                if (!purchase.optString("productId").equals(productId) || purchase.optInt("consumptionState") == 1) {
                    continue;
                }
                if (UNREPORTED.remove(purchase.optString("purchaseToken"))) {
                    String json = purchase.toString();
                    return new PurchaseResultInfo(0, json, sign(json));
                }
                owned = true;
            }
            return new PurchaseResultInfo(owned ? 60051 : 60000, null, null);
        }

        /** Consumes an owned, unconsumed consumable; anything else fails with 60052 (not owned). */
        @Override
        public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
            for (JSONObject purchase : PURCHASES) {
                if (purchase.optString("purchaseToken").equals(req.getPurchaseToken())
                        && purchase.optInt("kind") == PriceType.IN_APP_CONSUMABLE
                        && purchase.optInt("consumptionState") == 0) {
                    try {
                        purchase.put("consumptionState", 1);
                    } catch (JSONException e) {
                        return Task.fromException(e);
                    }
                    return Task.fromResult(new ConsumeOwnedPurchaseResult(purchase.toString()));
                }
            }
            return Task.fromException(new IapApiException(new Status(60052, "product not owned")));
        }

        /** Owned purchases of the requested type; consumed consumables are no longer owned. */
        @Override
        public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
            List<String> dataList = new ArrayList<>();
            List<String> signatureList = new ArrayList<>();
            for (JSONObject purchase : PURCHASES) {
                if (purchase.optInt("kind") == req.getPriceType() && purchase.optInt("consumptionState") == 0) {
                    String json = purchase.toString();
                    dataList.add(json);
                    signatureList.add(sign(json));
                }
            }
            return Task.fromResult(new OwnedPurchasesResult(dataList, signatureList));
        }

        @Override
        public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
            Intent page = new Intent(ACTION_MANAGE).putExtra("type", req.getType())
                    .putExtra(EXTRA_PRODUCT_ID, req.getSubscribeProductId());
            return Task.fromResult(new StartIapActivityResult(page));
        }
    }
}
