/*
 * Exercises purchases through the SDK's Huawei route under Robolectric. The Resources shadow makes
 * the game report the Huawei channel, and each test first puts gem (a consumable) and vip (a
 * subscription) on sale. Tests drive the delivery page through its JsApi, answer the cashier
 * activity by hand and read the page's promise answers, then check the broadcasts the game
 * receives. Store state set with Iap.setPaid or Iap.setExpired lasts for the whole test, so the
 * order of the pay, query and finish steps decides each answer. signIn and assertPaymentBroadcast
 * come from GooglePurchaseTest; game, launch, page, answer and broadcasts are inherited from
 * SdkTest.
 */
package com.pn.sdk.purchase;

import static com.pn.sdk.purchase.GooglePurchaseTest.assertPaymentBroadcast;
import static com.pn.sdk.purchase.GooglePurchaseTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.IapClient.PriceType;
import com.huawei.hms.support.api.client.Status;
import com.pn.sdk.AlraLor;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IProductDetailsResponseListener;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.support.GameActivity;
import com.pn.sdk.support.RecordingWebView;
import com.pn.sdk.support.SdkTest;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Purchases on the Huawei route: a game whose string pn_huawei_channnel is "true", with the
 * HMS IAP stand-in (stubs/com/huawei/hms/iap/Iap.java) as the store.
 */
@Config(shadows = {RecordingWebView.class, HuaweiPurchaseTest.HuaweiChannel.class})
public class HuaweiPurchaseTest extends SdkTest {

    /** The game's resources, with pn_huawei_channnel = "true". */
    @Implements(Resources.class)
    public static class HuaweiChannel extends ShadowResources {
        /**
         * The Resources instance this shadow stands for, injected by Robolectric so that other ids
         * can reach its own getText.
         */
        @RealObject
        private Resources real;

        /**
         * Only pn_huawei_channnel is replaced. Every other id goes through the reflector to the
         * unshadowed method, so all other strings keep their real values.
         */
        @Implementation
        protected CharSequence getText(int id) {
            return id == R.string.pn_huawei_channnel ? "true" : reflector(TextReflector.class, real).getText(id);
        }

        @ForType(Resources.class)
        public interface TextReflector {
            @Direct
            CharSequence getText(int id);
        }
    }

    /** HMS IAP whose every call, the environment check first, fails with the status code in `code`. */
    @Implements(Iap.class)
    public static class EnvNotReady {
        /**
         * Static and read only when a proxied method runs, so setting it between queries changes
         * the very next failure without reinstalling the shadow.
         */
        static int code;

        @Implementation
        protected static IapClient getIapClient(Context context) {
            // The proxy answers every IapClient method alike, whatever its name or arguments, with
            // a failed Task carrying code. The environment check therefore fails before any
            // product lookup can happen.
            return (IapClient) Proxy.newProxyInstance(IapClient.class.getClassLoader(), new Class<?>[]{IapClient.class},
                    (proxy, method, args) -> Task.fromException(new IapApiException(new Status(code, "not ready"))));
        }
    }

    // Runs before every test. Prices are in micros: 990000 / 1,000,000 = 0.99 USD for gem, and
    // 4990000 gives 4.99 USD for vip.
    @Before
    public void putOnSale() {
        Iap.setProductPrice("gem", PriceType.IN_APP_CONSUMABLE, 990000, "USD");
        Iap.setProductPrice("vip", PriceType.IN_APP_SUBSCRIPTION, 4990000, "USD");
    }

    /** The cashier page answers: its intent comes back as the result data of request 6666. */
    private static void cashier(Activity activity) {
        // Checking for request 6666 makes sure the result goes back to the cashier start and not
        // to some other activity the page opened.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6666, started.requestCode);
        // receiveResult delivers the result to the activity's onActivityResult. idle() then runs
        // the work this posts to the main looper, so the page's answer exists before answer()
        // reads it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, started.intent);
        idle();
    }

    // Copies productid, purchasetoken and transactionid from a pay answer into a finishTransaction
    // call. Price and currency are fixed to gem's 0.99 USD.
    private static String finish(JSONObject purchase) throws Exception {
        return new JSONObject().put("method", "finishTransaction").put("productid", purchase.getString("productid"))
                .put("purchasetoken", purchase.getString("purchasetoken"))
                .put("transactionid", purchase.getString("transactionid"))
                .put("price", "0.99").put("currency", "USD").toString();
    }

    // The payment data is serialised to text and nested as a string inside the notify message.
    // orderid is always "o1", which the broadcast checks expect.
    private static String paid(String productId, String nonce, String transactionId) throws Exception {
        String data = new JSONObject().put("productid", productId).put("nonce", nonce).put("orderid", "o1")
                .put("transactionid", transactionId).toString();
        return new JSONObject().put("method", "notify").put("notice", "AlraLorPaymentNotification").put("data", data).toString();
    }

    @Test
    public void deliveryPagePaysAtTheCashierAndFinishesThePurchase() throws Exception {
        // signIn comes first because the purchase starts from a signed-in game.
        signIn();
        Activity game = game();
        AlraLor.payWithProductID(game, "gem", "s1", "n1", null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // paytype "huawei" in the started intent shows the channel shadow routed the payment to
        // the Huawei store.
        assertEquals("huawei", new JSONObject(intent.getBundleExtra("bundle").getString("result")).getString("paytype"));
        PnMainActivity delivery = launch(intent);
        WebView webView = webView(delivery);
        JsApi js = js(webView);
        // data is JSON held as a string inside JSON, hence the doubled escaping. %s takes the
        // promiseId, so each pay gets its own answer to look up.
        String pay = "{\"method\":\"pay\",\"promiseId\":\"%s\",\"productid\":\"gem\",\"data\":\"{\\\"provider\\\":\\\"huawei\\\"}\"}";

        // unpaid: the cashier ends cancelled
        page(js, String.format(pay, "p1"));
        // gem is not paid yet, so the cashier comes back with error 60000 and no result.
        cashier(delivery);
        JSONObject cancelled = answer(webView, "p1");
        assertEquals("60000", cancelled.getString("error"));
        assertFalse(cancelled.has("result"));

        // From here the store treats gem as paid, so the next cashier round succeeds.
        Iap.setPaid("gem");
        page(js, String.format(pay, "p2"));
        cashier(delivery);
        JSONObject purchase = answer(webView, "p2").getJSONObject("result");
        assertEquals("gem", purchase.getString("productid"));
        String orderId = purchase.getString("transactionid");
        // The receipt nests INAPP_PURCHASE_DATA as JSON text. Its orderId and purchaseToken must
        // equal the transactionid and purchasetoken of the page's answer, and the signature must
        // not be empty.
        JSONObject receipt = new JSONObject(purchase.getString("receipt"));
        JSONObject data = new JSONObject(receipt.getString("INAPP_PURCHASE_DATA"));
        assertEquals(orderId, data.getString("orderId"));
        assertEquals(purchase.getString("purchasetoken"), data.getString("purchaseToken"));
        assertFalse(receipt.getString("INAPP_DATA_SIGNATURE").isEmpty());

        // paid again before it is finished: already owned
        page(js, String.format(pay, "p3"));
        // Without finishTransaction the paid gem is still held, so a third pay gets 60051 instead
        // of a new purchase.
        cashier(delivery);
        assertEquals("60051", answer(webView, "p3").getString("error"));

        page(js, "{\"method\":\"getProduct\",\"promiseId\":\"p4\",\"productid\":\"gem\"}");
        JSONObject product = answer(webView, "p4").getJSONObject("result");
        assertEquals("gem", product.getString("productid"));
        assertEquals("USD", product.getString("currency"));
        // 990000 micros shows up on the page as price 0.99.
        assertEquals(0.99, product.getDouble("price"), 1e-6);

        // Finishing consumes the purchase, so getPendingTransaction then answers with no result.
        page(js, finish(purchase));
        page(js, "{\"method\":\"getPendingTransaction\",\"promiseId\":\"p5\"}");
        assertFalse(answer(webView, "p5").has("result"));

        // The notify carries nonce n1 from payWithProductID and order o1. It must produce exactly
        // one ACTION_PAYMENT broadcast.
        page(js, paid("gem", "n1", orderId));
        List<Intent> ends = broadcasts(AlraLor.ACTION_PAYMENT);
        assertEquals(1, ends.size());
        assertPaymentBroadcast(ends.get(0), "gem", "n1", "o1", orderId);
    }

    // A network error (60005), or a sign-in (60050) with no login page to offer, ends the page's product query empty.
    @Test
    @Config(instrumentedPackages = "com.huawei.hms.iap", shadows = EnvNotReady.class)
    public void productQueryEndsWhenTheStoreIsNotReady() throws Exception {
        signIn();
        Activity game = game();
        AlraLor.payWithProductID(game, "gem", "s1", "n1", null);
        WebView webView = webView(launchNext(game));
        // Both codes are tried in turn on one page. Each must still get an answer without a
        // result, so the page's promise is never left waiting.
        for (int code : new int[]{60005, 60050}) {
            EnvNotReady.code = code;
            page(js(webView), "{\"method\":\"getProduct\",\"promiseId\":\"p" + code + "\",\"productid\":\"gem\"}");
            assertFalse(answer(webView, "p" + code).has("result"));
        }
    }

    @Test
    public void unfinishedPurchaseIsRequestedAgainAndDelivered() throws Exception {
        signIn();
        // The activity is built through a controller so the test can later pause, stop, start and
        // resume it.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        Activity game = controller.get();
        // Three seconds cover the delayed check after start. Since nothing is paid, no
        // ACTION_REQUEST_PAYMENT may appear.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(broadcasts(AlraLor.ACTION_REQUEST_PAYMENT).isEmpty());

        // paid, but never delivered
        Iap.setPaid("gem");
        // The query finds gem paid but not finished and broadcasts one request, addressed only to
        // the game's own package.
        AlraLor.queryPendingTransaction(game);
        List<Intent> requests = broadcasts(AlraLor.ACTION_REQUEST_PAYMENT);
        assertEquals(1, requests.size());
        assertEquals("gem", requests.get(0).getStringExtra("productid"));
        assertEquals(game.getPackageName(), requests.get(0).getPackage());

        // back to the game: asked again three seconds later
        controller.pause().stop();
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(1, broadcasts(AlraLor.ACTION_REQUEST_PAYMENT).size());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        requests = broadcasts(AlraLor.ACTION_REQUEST_PAYMENT);
        assertEquals(2, requests.size());
        assertEquals("gem", requests.get(1).getStringExtra("productid"));

        // the game pays for it: the delivery page finds the purchase and finishes it
        AlraLor.payWithProductID(game, "gem", "s1", "n2", null);
        PnMainActivity delivery = launchNext(game);
        WebView webView = webView(delivery);
        JsApi js = js(webView);
        // Both the list form and the single form must describe the same one purchase, down to the
        // whole JSON text.
        page(js, "{\"method\":\"getPendingTransactions\",\"promiseId\":\"p1\"}");
        JSONArray all = answer(webView, "p1").getJSONArray("result");
        assertEquals(1, all.length());
        page(js, "{\"method\":\"getPendingTransaction\",\"promiseId\":\"p2\"}");
        JSONObject purchase = answer(webView, "p2").getJSONObject("result");
        assertEquals(all.getJSONObject(0).toString(), purchase.toString());
        assertEquals("gem", purchase.getString("productid"));
        String orderId = purchase.getString("transactionid");
        // The recovered purchase's order id appears in BillingManager.repayOrderIdList.
        assertTrue(BillingManager.repayOrderIdList.contains(orderId));
        assertTrue(new JSONObject(purchase.getString("receipt")).has("INAPP_DATA_SIGNATURE"));

        // Once it is finished, a new query finds nothing, so the request count stays at 2.
        page(js, finish(purchase));
        AlraLor.queryPendingTransaction(game);
        assertEquals(2, broadcasts(AlraLor.ACTION_REQUEST_PAYMENT).size());

        // The nonce is n2, from the second payWithProductID, not from the earlier one.
        page(js, paid("gem", "n2", orderId));
        assertPaymentBroadcast(broadcasts(AlraLor.ACTION_PAYMENT).get(0), "gem", "n2", "o1", orderId);
    }

    @Test
    public void productQueriesConvertHuaweiPrices() {
        Activity game = game();
        List<List<ProductDetails>> products = new ArrayList<>();
        // gone is not on sale, so the first list has only gem and vip, in the requested order. A
        // query of only unknown ids still calls back, with an empty list.
        AlraLor.queryWithProducts(game, Arrays.asList("gem", "vip", "gone"), (IProductDetailsResponseListener) products::add);
        AlraLor.queryWithProducts(game, Collections.singletonList("gone"), (IProductDetailsResponseListener) products::add);
        assertEquals(2, products.size());
        assertEquals(2, products.get(0).size());
        ProductDetails gem = products.get(0).get(0);
        assertEquals("gem", gem.getProductId());
        // The consumable maps to "inapp" and the subscription to "subs". 990000 micros gives price
        // 0.99 and display text "$0.99".
        assertEquals("inapp", gem.getProductType());
        assertEquals(0.99, gem.getPrice(), 0);
        assertEquals(990000, gem.getPriceAmountMicros());
        assertEquals("USD", gem.getPriceCurrencyCode());
        assertEquals("$0.99", gem.getDisplayPrice());
        ProductDetails vip = products.get(0).get(1);
        assertEquals("subs", vip.getProductType());
        assertEquals("$4.99", vip.getDisplayPrice());
        assertTrue(products.get(1).isEmpty());

        // the deprecated form
        List<List<SkuDetails>> skus = new ArrayList<>();
        // Casting to ISkuDetailsResponseListener picks the older overload. There getPrice returns
        // the display text, not a number.
        AlraLor.queryWithProducts(game, Arrays.asList("gem", "vip"), (ISkuDetailsResponseListener) skus::add);
        assertEquals(1, skus.size());
        SkuDetails sku = skus.get(0).get(0);
        assertEquals("gem", sku.getSku());
        assertEquals("$0.99", sku.getPrice());
        assertEquals(990000, sku.getPriceAmountMicros());
        assertEquals("subs", skus.get(0).get(1).getType());
    }

    @Test
    public void subscriptionsAreValidOnlyWhilePaidAndInService() throws Exception {
        Activity game = game();
        List<Purchase> one = new ArrayList<>();
        List<List<Purchase>> all = new ArrayList<>();

        // Each call adds one callback entry, so the indexes of one and all follow call order. With
        // nothing paid, the single query yields null and the list query an empty list.
        AlraLor.querySubscription(game, "vip", one::add);
        AlraLor.querySubscriptions(game, all::add);
        assertNull(one.get(0));
        assertTrue(all.get(0).isEmpty());

        Iap.setPaid("vip");
        AlraLor.querySubscription(game, "vip", one::add);
        // gem is not a paid subscription, so this query yields null even while vip is paid.
        AlraLor.querySubscription(game, "gem", one::add);
        AlraLor.querySubscriptions(game, all::add);
        assertEquals(Collections.singletonList("vip"), one.get(1).getProducts());
        assertEquals(Purchase.PurchaseState.PURCHASED, one.get(1).getPurchaseState());
        assertNull(one.get(2));
        assertEquals(1, all.get(1).size());
        assertEquals(one.get(1).getOrderId(), all.get(1).get(0).getOrderId());

        // Once vip has expired, both queries treat it as absent again.
        Iap.setExpired("vip");
        AlraLor.querySubscription(game, "vip", one::add);
        AlraLor.querySubscriptions(game, all::add);
        assertNull(one.get(3));
        assertTrue(all.get(2).isEmpty());
    }
}
