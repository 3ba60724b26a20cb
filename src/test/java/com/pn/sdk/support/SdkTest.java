/*
 * Gives each test a fresh SDK. startSdk clears statics that would otherwise leak between tests in
 * one process, registers GameActivity as the launcher, and starts PnProvider as Android would,
 * which loads the config. Tests then build a game activity, call the SDK, and launch whatever
 * PnMainActivity the game was asked to start. Page calls go through the JsApi on a page's WebView,
 * followed by idling the main looper. Answers are read back from the last JavaScript that the
 * WebView evaluated.
 */
package com.pn.sdk.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.application.PnProvider;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base of the SDK's tests: the host's part (a launcher "game" activity, the SDK's provider started as
 * Android starts it) and the SDK's process-wide statics set back between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class SdkTest {
    protected Application app;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The reset comes before the provider because resetStatics nulls configJSONObject and
        // clears tempCache, both of which the provider then fills again.
        resetStatics();
        ComponentName game = new ComponentName(app, GameActivity.class);
        // Adding a MAIN/LAUNCHER filter makes GameActivity the package's launcher activity, which
        // the provider stores as mainClassName.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        Robolectric.setupContentProvider(PnProvider.class);
    }

    /** Sets a config.json value, as a game's config would. */
    protected void config(String key, String value) throws Exception {
        // Writes into the loaded config object itself, so it needs startSdk to have run first; a
        // start call made afterwards sees the value.
        PnApplication.configJSONObject.put(key, value);
    }

    protected Activity game() {
        // setup takes the activity through create, start and resume, so the SDK can start other
        // activities from a live one.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Launches the PnMainActivity that the game was asked to start. */
    protected PnMainActivity launchNext(Activity from) {
        // Consumes the next queued start, so each call uses up one; if none is queued, the test
        // fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started");
        return launch(intent);
    }

    protected PnMainActivity launch(Intent intent) {
        ActivityController<PnMainActivity> c = Robolectric.buildActivity(PnMainActivity.class, intent).setup();
        // Idling after setup runs work the activity posted while starting, such as loading its
        // first page.
        idle();
        return c.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static BaseFragment topFragment(PnMainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Walks the fragment list from the end and returns the last BaseFragment as the page on
        // top, skipping other fragment types; none at all fails the test.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof BaseFragment) return (BaseFragment) fragments.get(i);
        }
        throw new AssertionError("no page shown");
    }

    protected static WebView webView(PnMainActivity activity) {
        return topFragment(activity).getPnWebview();
    }

    protected static JsApi js(WebView webView) {
        // Returns the object registered under the name AlraLorNative, or null if the WebView has
        // none.
        return (JsApi) shadowOf(webView).getJavascriptInterface("AlraLorNative");
    }

    protected static JsApi js(PnMainActivity activity) {
        return js(webView(activity));
    }

    /** Plays a page's call: AlraLorNative.Method(json), then lets the main thread run. */
    protected static void page(JsApi js, String json) {
        // Idling right after the call lets work it posted to the main looper finish before the
        // test checks its effects.
        js.Method(json);
        idle();
    }

    protected static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected static String lastJs(WebView webView) {
        return ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(webView)).getLastEvaluatedJavascript();
    }

    protected static final String PAGES = "file:///android_asset/alralor/ui/assets/html/pages/";
    private static final String RESOLVE = "AlraLor.resolvePromise(";

    /** {"method": method, k1: v1, ...} as a page would send it. */
    protected static String call(String method, Object... keyValues) throws JSONException {
        JSONObject json = new JSONObject().put("method", method);
        // Arguments are read in pairs, key then value, so an odd count runs past the array and a
        // non-String key fails the cast. For example, call("wait", "msg", "m", "seconds", 5)
        // yields an object with method wait, msg m and seconds 5.
        for (int i = 0; i < keyValues.length; i += 2) json.put((String) keyValues[i], keyValues[i + 1]);
        return json.toString();
    }

    /** The last promise answer the page in webView received: {promiseId, result?, error?}. */
    protected static JSONObject answer(WebView webView) throws JSONException {
        String js = lastJs(webView);
        // Answers arrive as AlraLor.resolvePromise(json); any other last script, or none, fails
        // the test.
        if (js == null || !js.startsWith(RESOLVE)) throw new AssertionError(js);
        // Drops the prefix and the closing parenthesis: from
        // AlraLor.resolvePromise({"promiseId":"d"}) it parses {"promiseId":"d"}.
        return new JSONObject(js.substring(RESOLVE.length(), js.length() - 1));
    }

    /** The page's answer to promiseId. */
    protected static JSONObject answer(WebView webView, String promiseId) throws JSONException {
        JSONObject answer = answer(webView);
        // Rejects an answer left over from a different promise.
        if (!promiseId.equals(answer.getString("promiseId"))) throw new AssertionError(answer);
        return answer;
    }

    /** The page data that the page in webView reads through its pageData call. */
    protected static JSONObject pageData(WebView webView) throws JSONException {
        // Sends pageData under the fixed promise id d and reads its result, so an answer without a
        // result throws JSONException.
        page(js(webView), call("pageData", "promiseId", "d"));
        return answer(webView).getJSONObject("result");
    }

    /** The android_provider.html screen that `from` opened after a provider's sign-in, and its page data. */
    protected JSONObject providerPage(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The queued start must be a requestLogin window, and its page must be
        // android_provider.html, before the page data is read.
        if (!"requestLogin".equals(next.getStringExtra("type"))) throw new AssertionError(next);
        WebView wv = webView(launch(next));
        if (!(PAGES + "android_provider.html").equals(lastUrl(wv))) throw new AssertionError(lastUrl(wv));
        return pageData(wv);
    }

    /** The headless page WebView that last loaded the page, or null. */
    protected static WebView headless(String page) {
        return RecordingWebView.find(page);
    }

    protected List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Filters on action alone and keeps the order in which the application sent the
        // broadcasts.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found.add(i);
        }
        return found;
    }

    private static void resetStatics() throws Exception {
        // LOADED is cleared first, so WebViews from an earlier test can neither be found by
        // headless nor counted.
        RecordingWebView.LOADED.clear();
        set("com.pn.sdk.utils.PnSP", "sharedPreferences", null);
        set("com.pn.sdk.AlraLor", "checkTerm", true);
        set("com.pn.sdk.AlraLor", "signInlastClick", 0L);
        set("com.pn.sdk.api.Api", "instance", null);
        set("com.pn.sdk.api.Api", "pnWebView", null);
        set("com.pn.sdk.utils.PnUtils", "lastClick", 0L);
        set("com.pn.sdk.utils.PnUtils", "translateRaw", null);
        set("com.pn.sdk.utils.PnUtils", "translateJson", null);
        set("com.pn.sdk.TermBroadcastReceiver", "instance", null);
        set("com.pn.sdk.thirdHelper.FacebookHelper", "instance", null);
        set("com.pn.sdk.thirdHelper.AppLovinHelper", "instance", null);
        set("com.pn.sdk.thirdHelper.PnEventHelper", "instance", null);
        set("com.pn.sdk.netease.NeteaseQuicklogin", "instance", null);
        set("com.pn.sdk.huawei.HuaweiIAPHelper", "instance", null);
        set("com.pn.sdk.huawei.HuaweiLoginHelper", "instance", null);
        set("com.pn.sdk.ali.AliMobileLoginHelper", "instance", null);
        set("com.pn.sdk.wechat.WechatHelper", "api", null);
        set("com.pn.sdk.application.PnApplication", "configJSONObject", null);
        set("com.pn.sdk.application.PnApplication", "activityCount", 0);
        set("com.pn.sdk.application.PnApplication", "disableFcmDialogNum", 0);
        set("com.pn.sdk.application.PnApplication", "isForground", false);
        set("com.pn.sdk.billing.BillingManager", "mPurchasingOrderId", "");
        set("com.pn.sdk.billing.BillingManager", "isPurchasing", false);
        set("com.pn.sdk.thirdHelper.DataHelper", "hasAppflyer", false);
        set("com.pn.sdk.thirdHelper.DataHelper", "hasTapDB", false);
        set("com.pn.sdk.thirdHelper.DataHelper", "hasToutiao", false);
        ((Map<?, ?>) get("com.pn.sdk.application.PnApplication", "tempCache")).clear();
        ((Collection<?>) get("com.pn.sdk.application.PnApplication", "sActivity")).clear();
        ((Collection<?>) get("com.pn.sdk.billing.BillingManager", "repayOrderIdList")).clear();
        // Iap and AppLog are reset through their own reset call and public event list rather than
        // through reflection.
        com.huawei.hms.iap.Iap.reset();
        set("com.pn.sdk.wechat.WechatHelper", "wechatLoginListener", null);
        set("com.pn.sdk.wechat.WechatHelper", "mWechatPayResultListener", null);
        set("com.taptap.sdk.TapLoginHelper", "clientId", null);
        set("com.tencent.tauth.Tencent", "permissionGranted", false);
        set("com.pn.sdk.thirdHelper.TencentHelper", "mTencent", null);
        set("com.bytedance.applog.AppLog", "config", null);
        set("com.bytedance.applog.AppLog", "resumedPage", null);
        com.bytedance.applog.AppLog.events.clear();
    }

    private static Field field(String cls, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class; setAccessible lets
        // private statics be read and written.
        Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    protected static void set(String cls, String name, Object value) throws Exception {
        // A null target addresses a static field, and boxed values such as 0L or false are unboxed
        // into primitive fields.
        field(cls, name).set(null, value);
    }

    protected static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }
}
