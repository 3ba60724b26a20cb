/*
 * Robolectric tests for the Google payment path, driving the public AlraLor entry points and then
 * playing the H5 pages by feeding JSON calls to a page's JsApi and reading the answers sent back
 * per promiseId. They cover the sign-in gate and three-second throttle on pay, failure answers
 * when Play billing cannot connect, payment-end broadcasts, product queries answered by a headless
 * products page, subscription and pending-transaction queries, and price formatting. Shared state
 * such as PnUtils.lastClick, PnSP and the static BillingManager lists is read and written
 * directly, so each test depends on the reset done in SdkTest.
 */
package com.pn.sdk.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.AlraLor;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.billing.IProductDetailsResponseListener;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.billing.ProductDetailsHelper;
import com.pn.sdk.support.SdkTest;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchases on the Google route. Play Billing 5.1.0 is real; there is no Play Store here, so
 * every connection ends with BILLING_UNAVAILABLE and the tests assert what reaches the game then.
 */
public class GooglePurchaseTest extends SdkTest {

    /**
     * The tests treat "privateSigned" = "true" in the temp cache as signed in, which unlocks pay
     * and the Play query.
     */
    static void signIn() {
        PnApplication.tempCache.put("privateSigned", "true");
    }

    /**
     * Checks the four payment extras and that the broadcast is limited to the app's own package.
     */
    static void assertPaymentBroadcast(Intent i, String productId, String nonce, String orderId, String transactionId) {
        assertEquals(productId, i.getStringExtra("productid"));
        assertEquals(nonce, i.getStringExtra("nonce"));
        assertEquals(orderId, i.getStringExtra("orderid"));
        assertEquals(transactionId, i.getStringExtra("transactionid"));
        assertEquals(PnApplication.mPnApplication.getPackageName(), i.getPackage());
    }

    @Test
    public void payWithProductIdOpensDeliveryPageOnlyWhenSignedAndNotWithinThreeSeconds() throws Exception {
        Activity game = game();
        // Not signed in: no activity starts, one failure broadcast goes out with every field
        // empty, and a toast names the error.
        AlraLor.payWithProductID(game, "gem", "s1", "n1", null);
        // Lets work the SDK posted to the main looper run before the assertions read its effects.
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        List<Intent> failed = broadcasts(AlraLor.ACTION_PAYMENT);
        assertEquals(1, failed.size());
        assertPaymentBroadcast(failed.get(0), "", "", "", "");
        assertEquals("ERROR_NOT_LOGIN", ShadowToast.getTextOfLatestToast());

        // signed, but within three seconds of the last call: dropped
        signIn();
        // The first call already set lastClick, so this one, made at once, is dropped without a
        // new activity or broadcast.
        AlraLor.payWithProductID(game, "gem", "s1", "n1", null);
        assertNull(shadowOf(game).getNextStartedActivity());

        // lastClick is counted in seconds, so subtracting 3 makes the last call look three seconds
        // old and this pay goes through.
        PnUtils.lastClick -= 3; // three seconds later
        Map<String, Object> extra = new HashMap<>();
        extra.put("level", "5");
        AlraLor.payWithProductID(game, "gem", "s1", "n1", extra);
        // Robolectric's getNextStartedActivity removes the intent it returns, so each later check
        // sees only newer starts.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(PnMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("payment", intent.getStringExtra("type"));
        Bundle bundle = intent.getBundleExtra("bundle");
        assertTrue(bundle.getString("url").endsWith("/pages/delivery.html"));
        // The page data is a JSON string in the "result" extra, holding the pay arguments plus
        // paytype "google" and the extra map as a nested object.
        JSONObject data = new JSONObject(bundle.getString("result"));
        assertEquals("gem", data.getString("product"));
        assertEquals("s1", data.getString("srvid"));
        assertEquals("n1", data.getString("nonce"));
        assertEquals("google", data.getString("paytype"));
        assertEquals("5", data.getJSONObject("extra").getString("level"));
        // Still the single failure broadcast from the unsigned call. Opening the delivery page
        // sends none.
        assertEquals(1, broadcasts(AlraLor.ACTION_PAYMENT).size());

        PnMainActivity delivery = launch(intent);
        WebView webView = webView(delivery);
        assertTrue(lastUrl(webView).endsWith("/pages/delivery.html"));
        // The page asks for its data under promise "d", and the answer returns the same JSON that
        // went into the intent.
        page(js(webView), "{\"method\":\"pageData\",\"promiseId\":\"d\"}");
        assertEquals("gem", answer(webView, "d").getJSONObject("result").getString("product"));
    }

    @Test
    public void deliveryPageGetsBillingFailureAndReportsTheEndOfThePayment() throws Exception {
        // Signed in first, so the pay call below opens the delivery page instead of failing.
        signIn();
        Activity game = game();
        AlraLor.payWithProductID(game, "gem", "s1", "n1", null);
        PnMainActivity delivery = launchNext(game);
        WebView webView = webView(delivery);
        JsApi js = js(webView);

        // no Play Store: the connection fails (BILLING_UNAVAILABLE) and the page's call ends in error ""
        String[] calls = {
                "{\"method\":\"pay\",\"promiseId\":\"p1\",\"productid\":\"gem\",\"data\":\"{\\\"provider\\\":\\\"google\\\"}\"}",
                "{\"method\":\"getProduct\",\"promiseId\":\"p2\",\"productid\":\"gem\"}",
                "{\"method\":\"getPendingTransaction\",\"promiseId\":\"p3\"}",
                "{\"method\":\"getPendingTransactions\",\"promiseId\":\"p4\"}"};
        // Promise ids p1 to p4 follow the array order, using i + 1.
        for (int i = 0; i < calls.length; i++) {
            page(js, calls[i]);
            JSONObject answer = answer(webView, "p" + (i + 1));
            // Every call fails with an empty error string and no "result" key, because the billing
            // connection never succeeds.
            assertEquals("", answer.getString("error"));
            assertFalse(answer.has("result"));
        }
        // Billing failures reach the page only; the player sees no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // finishing a purchase without Play: the pending promise gets the failure, nothing else breaks
        BillingManager.mPurchasingOrderId = "GPA.1";
        page(js, "{\"method\":\"finishTransaction\",\"productid\":\"gem\",\"purchasetoken\":\"t1\",\"transactionid\":\"GPA.1\",\"price\":\"0.99\",\"currency\":\"USD\"}");
        assertEquals("", answer(webView, "p4").getString("error"));
        // Finishing a purchase without Play leaves the in-flight order id as it was.
        assertEquals("GPA.1", BillingManager.mPurchasingOrderId);
        // a page that leaves out the price still finishes
        page(js, "{\"method\":\"finishTransaction\",\"productid\":\"gem\",\"purchasetoken\":\"t2\",\"transactionid\":\"GPA.2\",\"currency\":\"USD\"}");

        // once a purchase was consumed, the page's next pay still gets an answer
        Field manager = JsApi.class.getDeclaredField("mBillingManager");
        manager.setAccessible(true);
        Field updates = BillingManager.class.getDeclaredField("mBillingUpdatesListener");
        updates.setAccessible(true);
        ((IBillingUpdatesListener) updates.get(manager.get(js))).onConsumeFinished("t1", BillingClient.BillingResponseCode.OK);
        // Same pay call under promise p5, so its answer is not confused with p1.
        page(js, calls[0].replace("p1", "p5"));
        assertEquals("", answer(webView, "p5").getString("error"));

        page(js, "{\"method\":\"notify\",\"notice\":\"AlraLorPaymentNotification\",\"data\":\"{\\\"productid\\\":\\\"gem\\\",\\\"nonce\\\":\\\"n1\\\",\\\"orderid\\\":\\\"o1\\\",\\\"transactionid\\\":\\\"GPA.1\\\"}\"}");
        // Empty notify data still ends the payment, broadcasting a payment end with all four
        // fields empty.
        page(js, "{\"method\":\"notify\",\"notice\":\"AlraLorPaymentNotification\",\"data\":\"\"}");
        List<Intent> ends = broadcasts(AlraLor.ACTION_PAYMENT);
        assertEquals(2, ends.size());
        assertPaymentBroadcast(ends.get(0), "gem", "n1", "o1", "GPA.1");
        assertPaymentBroadcast(ends.get(1), "", "", "", "");
        // Ending a payment resets the throttle clock to 0, so the game's next pay is not dropped.
        assertEquals(0, PnUtils.lastClick);

        page(js, "{\"method\":\"close\"}");
        // The page's close call finishes the hosting activity.
        assertTrue(delivery.isFinishing());
    }

    @Test
    public void productQueriesFallBackToTheProductsPage() throws Exception {
        Activity game = game();
        List<List<ProductDetails>> products = new ArrayList<>();
        List<List<SkuDetails>> skus = new ArrayList<>();

        // A null id list is answered at once, before idle, with one empty list, and no page is
        // opened.
        AlraLor.queryWithProducts(game, null, (IProductDetailsResponseListener) products::add);
        assertEquals(Collections.singletonList(Collections.emptyList()), products);
        products.clear();

        AlraLor.queryWithProducts(game, Arrays.asList("gem", "vip"), (IProductDetailsResponseListener) products::add);
        idle();
        // Non-empty ids load products.html in a headless WebView, which supplies the prices in
        // place of Play.
        WebView page = headless("products.html");
        assertNotNull(page);
        page(js(page), "{\"method\":\"pageData\",\"promiseId\":\"d\"}");
        // The requested ids reach the page as the productIdentifiers array, in order.
        assertEquals("[\"gem\",\"vip\"]", answer(page, "d").getJSONObject("result").getJSONArray("productIdentifiers").toString());
        // Nothing reaches the listener until the page reports its products.
        assertTrue(products.isEmpty());
        // Locale en_US gives currency USD. Amount "2.50" becomes 2.50 × 1,000,000 = 2500000
        // micros, "2" shows as "$2", and "8.2" gives 8200000. All three entries are delivered,
        // including "coin", which was never requested.
        page(js(page), "{\"method\":\"products\",\"locale\":\"en_US\",\"products\":\"[{\\\"productid\\\":\\\"gem\\\",\\\"amount\\\":\\\"2.50\\\"},{\\\"productid\\\":\\\"vip\\\",\\\"amount\\\":\\\"2\\\"},{\\\"productid\\\":\\\"coin\\\",\\\"amount\\\":\\\"8.2\\\"}]\"}");
        assertEquals(1, products.size());
        ProductDetails gem = products.get(0).get(0);
        assertEquals("gem", gem.getProductId());
        assertEquals(2500000, gem.getPriceAmountMicros());
        assertEquals(2.5, gem.getPrice(), 0);
        assertEquals("USD", gem.getPriceCurrencyCode());
        assertEquals("$2.50", gem.getDisplayPrice());
        assertEquals("$2", products.get(0).get(1).getDisplayPrice());
        assertEquals(8200000, products.get(0).get(2).getPriceAmountMicros());

        // the deprecated form: SkuDetails from the same page
        AlraLor.queryWithProducts(game, Collections.singletonList("gem"), (ISkuDetailsResponseListener) skus::add);
        idle();
        page(js(headless("products.html")), "{\"method\":\"products\",\"locale\":\"en_US\",\"products\":\"[{\\\"productid\\\":\\\"gem\\\",\\\"amount\\\":\\\"0.99\\\"}]\"}");
        assertEquals(1, skus.size());
        SkuDetails sku = skus.get(0).get(0);
        assertEquals("gem", sku.getSku());
        assertEquals("$0.99", sku.getPrice());
        assertEquals(990000, sku.getPriceAmountMicros());
        assertEquals("USD", sku.getPriceCurrencyCode());

        // an entry without an amount costs 0; a locale without a country has no currency and gives no products
        page(js(headless("products.html")), "{\"method\":\"products\",\"locale\":\"en_US\",\"products\":\"[{\\\"productid\\\":\\\"gem\\\"}]\"}");
        assertEquals(0, skus.get(1).get(0).getPriceAmountMicros());
        // Locale "en" has no country, so no currency can be derived and the listener gets an empty
        // list.
        page(js(headless("products.html")), "{\"method\":\"products\",\"locale\":\"en\",\"products\":\"[{\\\"productid\\\":\\\"gem\\\",\\\"amount\\\":\\\"1\\\"}]\"}");
        assertEquals(Collections.emptyList(), skus.get(2));
    }

    @Test
    public void subscriptionQueriesAnswerNothingValid() {
        Activity game = game();
        List<Object> answers = new ArrayList<>();
        // With no Play connection, a single-subscription query answers null and the list query
        // answers an empty list, both only after idle.
        AlraLor.querySubscription(game, "vip", answers::add);
        AlraLor.querySubscriptions(game, answers::add);
        idle();
        assertEquals(Arrays.asList(null, Collections.<Purchase>emptyList()), answers);
    }

    @Test
    public void queryPendingTransactionSendsTheStoredProductAndFindsNothingInPlay() {
        Activity game = game();
        // The stored product flag is what queryPendingTransaction reports back to the game.
        PnSP.put("privateProductIdFlag", "gem");
        BillingManager.repayOrderIdList.add("GPA.1");
        AlraLor.queryPendingTransaction(game);
        idle();
        // One ACTION_REQUEST_PAYMENT broadcast carries the stored product, and the flag is then
        // cleared to "".
        List<Intent> requests = broadcasts(AlraLor.ACTION_REQUEST_PAYMENT);
        assertEquals(1, requests.size());
        assertEquals("gem", requests.get(0).getStringExtra("productid"));
        assertEquals("", PnSP.get("privateProductIdFlag", ""));
        // not signed: Play is not asked
        assertEquals(Collections.singletonList("GPA.1"), BillingManager.repayOrderIdList);

        // signed: Play answers nothing unacknowledged, which ends every re-pay marker
        signIn();
        // The flag is empty now, so this call adds no second request broadcast, as the count of 1
        // below shows.
        AlraLor.queryPendingTransaction(game);
        idle();
        assertTrue(BillingManager.repayOrderIdList.isEmpty());
        assertEquals(1, broadcasts(AlraLor.ACTION_REQUEST_PAYMENT).size());
    }

    @Test
    public void pricesAreFormatted() throws Exception {
        // 1990000 micros gives $1.99, 1500000 keeps its trailing zero as $1.50, and a whole amount
        // drops the cents, so 2000000 gives $2. A null SkuDetails gives "".
        assertEquals("$1.99", AlraLor.formatPrice(sku(1990000)));
        assertEquals("$1.50", AlraLor.formatPrice(sku(1500000)));
        assertEquals("$2", AlraLor.formatPrice(sku(2000000)));
        assertEquals("", AlraLor.formatPrice(null));

        // an unknown currency falls back to the bare amount, a zero price to "-"
        assertEquals("2.00", ProductDetailsHelper.formatPrice(2000000, "XX"));
        assertEquals("-", ProductDetailsHelper.formatPrice(0, "XX"));
        // the price rounds up to cents
        assertEquals(1.24, ProductDetailsHelper.getPriceDouble(1234567), 0);
    }

    /**
     * Builds a SkuDetails from the JSON keys it parses: a "gem" in-app product priced in USD with
     * the given micros.
     */
    private static SkuDetails sku(long micros) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", "gem").put("type", "inapp")
                .put("price_amount_micros", micros).put("price_currency_code", "USD").toString());
    }
}
