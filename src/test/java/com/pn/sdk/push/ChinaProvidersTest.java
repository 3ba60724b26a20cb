/*
 * Drives WeChat and Alipay payment and WeChat and Ali one-click sign-in from the SDK's pages.
 * Setup registers the two wxapi entry activities with the package manager, configures both
 * providers and starts the SDK. fromWeChat plays WeChat's part: it sends a response through the
 * WeChat SDK's MMessageActV2 to an entry activity, which then reports to the game. Outcomes are
 * read from ACTION_PAYMENT broadcasts, the latest toast, the stored loginType and the provider
 * page opened next.
 */
package com.pn.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import com.pn.sdk.AlraLor;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wxapi.BaseWXEntryActivity;
import com.pn.sdk.wxapi.BaseWXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** WeChat and Alipay payment, WeChat and Ali one-click sign-in. */
public class ChinaProvidersTest extends PushTest {

    /** The game's <applicationId>.wxapi entry activities, as WeChat requires them. */
    public static class WXEntryActivity extends BaseWXEntryActivity {
    }

    /**
     * Receives WeChat's payment responses (PayResp), while WXEntryActivity receives sign-in
     * responses.
     */
    public static class WXPayEntryActivity extends BaseWXPayEntryActivity {
    }

    /**
     * The started game, created fresh for each test by startGame and shared by the helpers.
     */
    private Activity game;

    @Before
    public void startGame() throws Exception {
        // Without these entries the package manager could not resolve the class name that a WeChat
        // response targets, so send would fail.
        for (Class<?> entry : new Class<?>[]{WXEntryActivity.class, WXPayEntryActivity.class}) {
            ActivityInfo info = new ActivityInfo(); // declared in the game's manifest
            info.name = entry.getName();
            info.packageName = app.getPackageName();
            info.theme = androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar;
            shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        }
        // providers lists both sign-in routes tested here, and wx_appid matches the appid in the
        // responses and pay info.
        config("term_method", "none");
        config("wx_appid", "wx1");
        config("atauth_key", "ali-secret");
        config("providers", "wechat,atauth");
        game = game();
        AlraLor.startWithAppID(game, "a1", "k1", "cn", "zh");
        idle();
    }

    /**
     * WeChat counts as present only once com.tencent.mm is installed. Before that, the pay call is
     * answered with REQUEST_NATIVE.
     */
    private static void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(PnApplication.mPnApplication.getPackageManager()).installPackage(wechat);
    }

    /** WeChat answers the game: it starts the game's entry activity with the response, as its SDK sends it. */
    private <T extends Activity> T fromWeChat(Class<T> entry, BaseResp resp) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Starts left over from earlier steps were drained just above, so the only start queued
        // next is the one send makes to the game's entry class.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=wx1";
        args.bundle = new Bundle();
        // The response's fields go into the bundle the way the WeChat SDK writes them, and the
        // token key entry goes with them as WeChat sends it.
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        assertTrue(MMessageActV2.send(app, args));
        // Builds the entry activity from the intent that send started and runs its lifecycle.
        // idle() then lets its posted work reach the game.
        T shown = Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        return shown;
    }

    /** The delivery page of a signed-in game's purchase. */
    private PnMainActivity delivery() {
        // privateSigned is set and lastClick cleared before the pay call; launchNext then opens
        // the delivery page that payWithProductID started.
        PnApplication.tempCache.put("privateSigned", "true");
        PnUtils.lastClick = 0;
        AlraLor.payWithProductID(game, "gem", "s1", "n1", null);
        return launchNext(game);
    }

    private static String pay(String provider, String info) throws Exception {
        // price 6 matches the amount 6 in WeChat's extData and the 6.00 total in the Alipay order.
        JSONObject data = new JSONObject().put("provider", provider).put("orderid", "o1").put("info", info).put("price", 6);
        return call("pay", "productid", "gem", "data", data.toString(), "promiseId", "p");
    }

    private Intent lastPayment() {
        List<Intent> sent = broadcasts(AlraLor.ACTION_PAYMENT);
        assertFalse(sent.isEmpty());
        // Several payments can be sent in one test, so the last one is the result of the latest
        // step.
        return sent.get(sent.size() - 1);
    }

    // The page pays with WeChat: without WeChat the page hears REQUEST_NATIVE; with it, WeChat's result reaches the game.
    @Test
    public void weixinPayEndsInThePaymentNotification() throws Exception {
        PnMainActivity page = delivery();
        WebView wv = webView(page);
        page(js(wv), pay("weixin", "{\"appid\":\"wx1\",\"partnerid\":\"m1\",\"prepayid\":\"pp1\"}"));
        // Without WeChat the page gets the error and stays open.
        assertEquals("REQUEST_NATIVE", answer(wv).getString("error"));
        assertFalse(page.isFinishing());

        installWeChat();
        page(js(wv), pay("weixin", "{\"appid\":\"wx1\",\"partnerid\":\"m1\",\"prepayid\":\"pp1\"}"));
        // With WeChat installed the page closes and hands the payment over.
        assertTrue(page.isFinishing());
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        paid.extData = "{\"productid\":\"gem\",\"orderid\":\"o1\",\"amount\":6}";
        // ERR_OK ends in a broadcast whose transactionid is the orderid o1 from extData, plus a
        // success toast.
        assertTrue(fromWeChat(WXPayEntryActivity.class, paid).isFinishing());
        Intent result = lastPayment();
        assertEquals("gem", result.getStringExtra("productid"));
        assertEquals("o1", result.getStringExtra("transactionid"));
        assertEquals(app.getPackageName(), result.getPackage());
        assertEquals("微信支付成功", ShadowToast.getTextOfLatestToast());

        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        cancelled.extData = paid.extData;
        // A cancelled payment is still broadcast, with an empty transactionid and orderid still
        // o1.
        fromWeChat(WXPayEntryActivity.class, cancelled);
        assertEquals("", lastPayment().getStringExtra("transactionid"));
        assertEquals("o1", lastPayment().getStringExtra("orderid"));
    }

    // The page pays with Alipay; the library's answer (here 5000: a pay within 3 s of boot counts as repeated) reaches the game unpaid.
    @Test
    public void alipayEndsInThePaymentNotification() throws Exception {
        PnMainActivity page = delivery();
        page(js(page), pay("alipay", "app_id=1&biz_content={\"total_amount\":\"6.00\"}&sign=x"));
        assertTrue(page.isFinishing());
        // Alipay answers off the main thread, so this polls in real time for up to 20 seconds,
        // idling the main looper every 50 ms until a broadcast appears.
        long end = System.currentTimeMillis() + 20_000;
        while (broadcasts(AlraLor.ACTION_PAYMENT).isEmpty() && System.currentTimeMillis() < end) {
            SystemClock.sleep(50);
            idle();
        }
        Intent result = lastPayment();
        assertEquals("gem", result.getStringExtra("productid"));
        assertEquals("o1", result.getStringExtra("orderid"));
        // An unpaid result reaches the game as an empty transactionid.
        assertEquals("", result.getStringExtra("transactionid"));
    }

    // WeChat sign-in: WeChat hands the login code to the game's WXEntryActivity, which opens android_provider.html.
    @Test
    public void wechatLoginCodeReachesTheProviderPage() throws Exception {
        installWeChat();
        AlraLor.signIn(game);
        PnMainActivity main = launchNext(game);
        JsApi js = js(main);
        page(js, call("login", "provider", "wechat", "extra", "", "promiseId", "l"));
        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        denied.state = "login";
        // A denied response answers the login promise with only its promiseId, neither result nor
        // error, and shows a toast.
        fromWeChat(WXEntryActivity.class, denied);
        assertEquals("{\"promiseId\":\"l\"}", answer(webView(main)).toString());
        assertEquals("拒绝微信登录", ShadowToast.getTextOfLatestToast());

        // Cleared again before the second login call, as it is before each pay in delivery().
        PnUtils.lastClick = 0;
        page(js, call("login", "provider", "wechat", "extra", "", "promiseId", "l2"));
        SendAuth.Resp ok = new SendAuth.Resp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        ok.state = "login";
        ok.code = "C0DE";
        // The code C0DE becomes the openid on the provider page, and both the entry activity and
        // the sign-in page close.
        assertTrue(fromWeChat(WXEntryActivity.class, ok).isFinishing());
        assertTrue(main.isFinishing());
        assertEquals("wechat", PnSP.get("loginType", ""));
        assertEquals("{\"provider\":\"wechat\",\"openid\":\"C0DE\",\"extra\":\"\"}", providerPage(game).toString());
    }

    // Ali one-click sign-in: the auth SDK's token opens android_provider.html.
    @Test
    public void aliOneClickTokenReachesTheProviderPage() throws Exception {
        AlraLor.signIn(game);
        PnMainActivity main = launchNext(game);
        page(js(main), call("login", "provider", "atauth", "extra", "", "promiseId", "l"));
        assertTrue(main.isFinishing());
        assertEquals("atauth", PnSP.get("loginType", ""));
        // The next start carries the result JSON in its "bundle" extra; the openid begins with the
        // package name and a dot.
        Intent next = shadowOf(game).getNextStartedActivity();
        JSONObject result = new JSONObject(next.getBundleExtra("bundle").getString("result"));
        assertEquals("atauth", result.getString("provider"));
        assertTrue(result.getString("openid").startsWith(app.getPackageName() + "."));
        PnMainActivity provider = launch(next);
        assertEquals(PAGES + "android_provider.html", lastUrl(webView(provider)));
    }
}
