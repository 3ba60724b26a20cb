/*
 * Serves as the game-facing entry point of the SDK, reached through a lazily created singleton.
 * init and muteSignIn drive the SDK's bundled HTML pages in a WebView that carries the JsApi
 * bridge. Login, payment, navigation and permission requests either call a per-provider helper or
 * start PnMainActivity with a "type" extra and a "bundle" or "extra" payload. Outcomes leave as
 * broadcasts restricted to the app's own package: payment end or failure, sign-out, and pending
 * purchases found by the re-purchase query. Sign-in state comes from the "privateSigned" entry of
 * PnApplication.tempCache, and payment and both public re-purchase entry points do nothing useful
 * without it. A permission request keeps its listener and still-missing permissions on the
 * singleton until onRequestPermissionsResult sees them all granted; denied and prohibited names
 * persist in PnSP as comma-joined strings.
 */
package com.pn.sdk.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.bytedance.applog.AppLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.AlraLor;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IPurchaseResponseListener;
import com.pn.sdk.fragment.PnFragmentParamsHelper;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.huawei.HuaweiIAPHelper;
import com.pn.sdk.huawei.HuaweiLoginHelper;
import com.pn.sdk.huawei.InAppPurchaseDataMy;
import com.pn.sdk.netease.NeteaseQuicklogin;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.permissions.baselibrary.overlay.setting.LSettingPage;
import com.pn.sdk.permissions.baselibrary.source.ActivitySource;
import com.pn.sdk.thirdHelper.AppLovinHelper;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.thirdHelper.TencentHelper;
import com.pn.sdk.utils.IDeviceIdListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnTemp;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;
import com.tds.tapdb.sdk.TapDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Ali helper, the permission listener and the waiting permission list are per-instance state,
 * while the WebView, the last throttle time and the single-permission callback are static; with
 * getInstance both kinds effectively live once per process.
 */
public class Api {

    private static final String TAG = "AlraLor Api";

    public static String SDK_VER = "2022-12-08 17:00:00";

    /**
     * Provider strings compared by signIn against its provider argument and by signOut against the
     * stored "loginType" value; the comparisons are exact and case-sensitive, so "Google" matches
     * nothing.
     */
    public static final String LOGIN_TYPE_GOOGLE = "google";
    public static final String LOGIN_TYPE_HUAWEI = "huawei";
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_EMAIL = "email";
    public static final String LOGIN_TYPE_SMS = "sms";
    public static final String LOGIN_TYPE_WECHAT = "wechat";
    public static final String LOGIN_TYPE_TAPTAP = "taptap";
    public static final String LOGIN_TYPE_QQ = "qq";
    public static final String LOGIN_TYPE_ATAUTH = "atauth";
    public static final String LOGIN_TYPE_NTAUTH = "ntauth";

    /**
     * Action shared by the success sender in onRequestPermissionsResult and the receiver
     * registered in requestPermissions; the sender sets the package and the receiver is registered
     * as not exported, so only this app's broadcasts reach it.
     */
    public static final String REQUEST_PERMISSION_ACTION = "requestPermissions";
    /**
     * Request code handed to ActivityCompat.requestPermissions by the PERMIT command; Android
     * reports the answer to the activity under this same code.
     */
    public static final int REQUEST_PERMISSION_CODE = 50001;

    /**
     * Holds the WebView most recently created by init or muteSignIn; each of those calls replaces
     * it, which keeps the newest page reachable from a static field.
     */
    private static PnWebView pnWebView;
    /**
     * volatile makes a fully constructed instance visible to other threads once the double-checked
     * lock in getInstance publishes it.
     */
    private static volatile Api instance;

    /**
     * Static callback for the single-permission flow; every permission() call overwrites it, and
     * onRequestPermissionsResult reports every result to whichever one was set last.
     */
    static IRequestPermissionResult mIRequestPermissionResult;

    /**
     * Time of the last accepted getMultilingualText call in whole seconds since the epoch;
     * starting at zero means the first call always passes.
     */
    private static long lastGetLanguage;
    AliMobileLoginHelper aliMobileLoginHelper;
    /**
     * Set only when a request has to go through the permission UI; permissionsBroadcastReceiver
     * calls it once with the outcome.
     */
    private IRequestPermissionsListener requestPermissionsListener;
    /**
     * Permissions of the current request that are still not granted;
     * isPermissionsGranted(String[]) replaces it for each new request and granted entries are
     * removed as results come in.
     */
    private List<String> waitingGrantlist = new ArrayList<>();

    /**
     * 使用单例获取API实例
     *
     * @return API instance
     */
    public static Api getInstance() {
        // The unlocked check avoids taking the lock once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (Api.class) {
                if (instance == null) {
                    instance = new Api();
                }
            }
        }

        return instance;
    }

    /**
     * 初始化创建webview，调用init.html。
     * <p>
     * 在此方法中更新并缓存最新的Firebase token。
     *
     * @param activity  当前activity
     * @param appId     游戏id
     * @param appKey    游戏密钥
     * @param channelId 渠道标识
     * @param language  sdk语言
     */
    public void init(final Activity activity, String appId, String appKey, String channelId, String language) {
        PnLog.d(TAG, String.format(Locale.CHINA, "init(activity,%s, %s, %s, %s)", appId, appKey, channelId, language));

        // A new WebView is made on every init; assigning it to the static field keeps the page
        // alive while it runs.
        pnWebView = new PnWebView(activity);

        // A stored TapDB device id means an id is already known, so init.html loads immediately;
        // otherwise the load waits until PnUtils.initDeviceId reports an id.
        final String tapdbDeviceId = String.valueOf(PnSP.get("tapdbDeviceId", ""));
        if (!TextUtils.isEmpty(tapdbDeviceId)) {
            PnLog.d(TAG, "执行初始化init.html,tapdbDeviceId: " + tapdbDeviceId);
            // The bridge is added under "AlraLorNative" before loadUrl because a WebView only
            // exposes interfaces that were added before the page loads.
            pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "AlraLorNative");
            pnWebView.loadUrl("file:///android_asset/alralor/ui/assets/html/pages/init.html");
        } else {
            // The callback keeps this init WebView: a muteSignIn before it runs replaces the field.
            final PnWebView initWebView = pnWebView;
            PnUtils.initDeviceId(activity, new IDeviceIdListener() {
                @Override
                public void onDeviceId(String id) {
                    PnLog.d(TAG, "init()>> onDeviceId() id:" + id);
                    // An empty id is only logged; init.html is still loaded in the callback below.
                    if (TextUtils.isEmpty(id)) {
                        PnLog.e(TAG, "没有获得到deviceId");
                    }

                    // The thread of the device-id callback is not fixed here, so the WebView calls
                    // are posted through JsUtils.executeMain, which the jsLogout comment describes
                    // as running on the main thread.
                    JsUtils.executeMain(new Runnable() {
                        @Override
                        public void run() {
                            PnLog.d(TAG, "执行初始化init.html");
                            initWebView.addJavascriptInterface(new JsApi(initWebView, null), "AlraLorNative");
                            initWebView.loadUrl("file:///android_asset/alralor/ui/assets/html/pages/init.html");
                        }
                    });
                }
            });
        }

        // These steps run straight away and do not wait for the device id or for init.html to
        // load.
        checkNewestFirebaseToken();
        initWechat();
        TapHelper.initTapTap(activity);
        if (TencentHelper.hasTencent()) {
            TencentHelper.init(activity);
        }

        // 初始化AppLovin
        String appLovinKey = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("pn_applovin_sdk_key", "string"));
        if (!TextUtils.isEmpty(appLovinKey)) {
            // Catching Throwable means a missing AppLovin class at run time or any setup error is
            // logged and init still returns normally.
            try {
                PnLog.d(TAG, "存在AppLovinSDK配置");
                AppLovinHelper.getInstance(activity);
            } catch (Throwable t) {
                PnLog.e(TAG, "初始化AppLovinSdk错误:");
                t.printStackTrace();
            }
        } else {
            PnLog.d(TAG, "appLovinKey is empty,Do not initialize AppLovinSdk.");
        }
    }

    /**
     * 静默登录，调用main.html
     *
     * @param activity 当前activity
     */
    public void muteSignIn(Activity activity) {
        PnLog.d(TAG, "muteSigin()");
        // Page data for main.html is the JSON text {"mute":true}; if building it threw, an empty
        // string would be passed instead.
        String params = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("mute", true);
            params = obj.toString();
        } catch (JSONException j) {
            j.printStackTrace();
        }
        PnLog.d(TAG, "静默登录main.html,params:" + params);

        // The static WebView is replaced and the page data is set before the bridge is added and
        // main.html starts loading, so the page can read it on load.
        pnWebView = new PnWebView(activity);
        pnWebView.setPageData(params);
        pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "AlraLorNative");
        pnWebView.loadUrl("file:///android_asset/alralor/ui/assets/html/pages/main.html");
    }

    /**
     * 限制1秒内的重复调用，记录本次调用时间
     */
    public void getMultilingualText() {
        // Throttling works on whole seconds: calls at 100.2 s and 100.9 s both give t = 100, so
        // the second returns early, while a call at 101.0 s gives 101 and is accepted. Besides
        // this check the method's only effect is updating lastGetLanguage.
        long t = System.currentTimeMillis() / 1000;
        if (t - lastGetLanguage < 1) {
            PnLog.d(TAG, "getMultilingualText() time < 1s");
            return;
        }
        lastGetLanguage = t;
    }

    /**
     * 充值支付
     *
     * @param activity  当前activity
     * @param productId 需要购买的商品id
     * @param srvId     服务器标识
     * @param nonce     充值随机数
     * @param extraMap  参数
     */
    public void payment(Activity activity, String productId, String srvId, String nonce, Map extraMap) {
        PnLog.d(TAG, String.format(Locale.CHINA, "payment(activity,%s, %s, %s, %s)", productId, srvId, nonce, extraMap));

        // Without sign-in no UI opens; the failure broadcast is still sent so a receiver waiting
        // on this payment gets an answer.
        if (!isSigned()) {
            PnLog.d(TAG, "充值需要登录账号");
            PnMessage.showMessageTranslate("ERROR_NOT_LOGIN");
            sendPaymentFailedBroadcast();
            return;
        }

        // PnMainActivity receives the flow name in "type" and the helper-built parameters in
        // "bundle".
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "payment");
        intent.putExtra("bundle", PnFragmentParamsHelper.getPaymentParmas(productId, srvId, nonce, extraMap));
        activity.startActivity(intent);
    }

    /**
     * 发送充值失败广播(SDK内部)
     */
    public void sendPaymentFailedBroadcast() {
        PnLog.e(TAG, "充值失败(取消或者异常)，发送广播通知游戏");
        // Failure uses the same action and the same four keys as sendPaymentEndBroadcast, but
        // every value is empty, so a receiver sees a failure as a notification with no product,
        // nonce or order.
        Intent intent = new Intent("AlraLorPaymentNotification");
        intent.putExtra("productid", "");
        intent.putExtra("nonce", "");
        intent.putExtra("orderid", "");
        intent.putExtra("transactionid", "");
        // setPackage limits delivery to receivers inside this application.
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

    /**
     * 结束当前充值流程，发送相关数据广播给游戏
     *
     * @param productId       商品id
     * @param nonce           nonce
     * @param orderId         订单号
     * @param transactionGUID 充值流水
     */
    public void sendPaymentEndBroadcast(String productId, String nonce, String orderId, String transactionGUID) {
        PnLog.v(TAG, String.format(Locale.CHINA, "充值结束，发送广播 sendPaymentEndBroadcast(%s,%s,%s,%s)", productId, nonce, orderId, transactionGUID));
        Intent intent = new Intent("AlraLorPaymentNotification");
        intent.putExtra("productid", productId);
        intent.putExtra("nonce", nonce);
        intent.putExtra("orderid", orderId);
        intent.putExtra("transactionid", transactionGUID);
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

    /**
     * 跳转导航页面
     *
     * @param activity  当前activity
     * @param navPageId 导航页面id
     * @param srvId     服务器标识
     * @param nickname  角色昵称
     * @param version   版本
     * @param params    参数
     */
    public void navigate(Activity activity, String navPageId, String srvId, String nickname, String version, Map params) {
        PnLog.d(TAG, String.format(Locale.CHINA, "navigate(activity,%s, %s, %s, %s, %s)", navPageId, srvId, nickname, version, params));

        Intent intent = new Intent(activity, PnMainActivity.class);
        // Here the page id itself is the "type" extra, so PnMainActivity picks the screen from
        // navPageId.
        intent.putExtra("type", navPageId);
        intent.putExtra("bundle", PnFragmentParamsHelper.getNavigateParams(navPageId, srvId, nickname, version, params));
        activity.startActivity(intent);
    }

    /**
     * 跳转应用内评价
     *
     * @param activity  当前activity
     * @param navPageId 导航页面id
     * @param srvId     服务器标识
     * @param nickname  角色昵称
     * @param version   版本
     * @param params    参数
     */
    public void appReview(Activity activity, String navPageId, String srvId, String nickname, String version, Map params) {
        PnLog.d(TAG, String.format(Locale.CHINA, "appReview(activity,%s, %s, %s, %s, %s)", navPageId, srvId, nickname, version, params));

        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", navPageId);
        // Same launch shape as navigate, but the bundle comes from the app-review helper, which is
        // not given navPageId.
        intent.putExtra("bundle", PnFragmentParamsHelper.getAppReviewParams(srvId, nickname, version, params));
        activity.startActivity(intent);
    }

    /**
     * 跳转服务页面
     *
     * @param activity            当前activity
     * @param navPageId           导航页面id
     * @param navPageTp           导航页面tp
     * @param upload              附加参数
     */
    public void navigate(final Activity activity, String navPageId, String navPageTp, Map upload) {
        PnLog.d(TAG, String.format(Locale.CHINA, "navigate(activity,%s, %s, %s)", navPageId, navPageTp, upload));

        // The "URL" page type never opens PnMainActivity: the url from upload is shown through
        // AlraLor.showWebContent, and a missing or empty url ends the call after a log line.
        if (TextUtils.equals(navPageTp, "URL")) {
            if (upload == null || !upload.containsKey("url")) {
                PnLog.e(TAG, "navigate>> 传入URL类型，但是附加参数缺少url配置，return!");
                return;
            }

            // The raw Map value must be a String; any other type would make this cast throw
            // ClassCastException.
            String url = (String) upload.get("url");
            if (TextUtils.isEmpty(url)) {
                PnLog.e(TAG, "navigate>> 传入URL类型，但是附加参数url为空，return!");
                return;
            }

            PnLog.d(TAG, "navigate>> 传入URL类型,附加参数url: " + url);

            AlraLor.showWebContent(activity, url);
            return;
        }

        // Every other page type, including a null navPageTp, gets a service bundle and opens
        // PnMainActivity.
        Bundle bundle = PnFragmentParamsHelper.getServiceParams(navPageId, navPageTp, upload);

        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", navPageId);
        intent.putExtra("bundle", bundle);
        activity.startActivity(intent);
    }

    /**
     * 登录
     *
     * @param activity 当前activity
     * @param provider 登录方式
     * @param openid   第三方openid
     * @param extra    json参数
     */
    public void requestLogin(Activity activity, String provider, String openid, String extra) {
        PnLog.d(TAG, String.format(Locale.CHINA, "requestLogin(activity,%s, %s, %s)", provider, openid, extra));

        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "requestLogin");
        // The literal "requestLogin" serves both as the "type" extra and as the first argument to
        // the parameter helper.
        intent.putExtra("bundle", PnFragmentParamsHelper.getRequestLoginParams("requestLogin", provider, openid, extra));
        activity.startActivity(intent);
    }

    /**
     * 以短信方式登录
     *
     * @param activity       当前activity
     * @param currentAccount 当前游戏用户认证
     */
    public void requesSmstLogin(Activity activity, String currentAccount) {
        PnLog.d(TAG, String.format(Locale.CHINA, "requesSmstLogin(activity,%s)", currentAccount));
        Intent intent = new Intent(activity, PnMainActivity.class);

        // Any value other than "bind", including null, adds FLAG_ACTIVITY_SINGLE_TOP so a
        // PnMainActivity already on top is reused; "bind" always starts a new instance on top.
        if (!TextUtils.equals(currentAccount, "bind")) {
            PnLog.d(TAG, "not bind");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra("type", "requestSmsLogin");
        intent.putExtra("extra", currentAccount);
        activity.startActivity(intent);
    }

    /**
     * 以邮箱方式登录
     *
     * @param activity       当前activity
     * @param currentAccount 当前游戏用户认证
     */
    public void requesEmailLogin(Activity activity, String currentAccount) {
        PnLog.d(TAG, String.format(Locale.CHINA, "requesEmailLogin(activity,%s)", currentAccount));
        Intent intent = new Intent(activity, PnMainActivity.class);

        // Same flag rule as requesSmstLogin: only the exact value "bind" starts a new instance.
        if (!TextUtils.equals(currentAccount, "bind")) {
            PnLog.d(TAG, "not bind");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra("type", "requestEmailLogin");
        intent.putExtra("extra", currentAccount);
        activity.startActivity(intent);
    }

    /**
     * 登录
     *
     * @param activity  当前activity
     * @param provider  登录渠道
     * @param extra     附加参数
     * @param listener  登录结果回调
     */
    public void signIn(Activity activity, String provider, String extra, ILoginListener listener) {
        PnLog.d(TAG, String.format(Locale.CHINA, "signIn(activity,%s, %s)", provider, extra));

        // A null or empty provider returns without calling the listener.
        if (TextUtils.isEmpty(provider)) {
            PnLog.d(TAG, "缺少provider参数");
            return;
        }

        // The branches are separate ifs, but since the provider constants all differ at most one
        // matches; an unknown provider matches none and the listener is never called.
        if (TextUtils.equals(provider, LOGIN_TYPE_FACEBOOK)) { // Facebook登录
            FacebookHelper.getInstance().login(activity, listener);
        }

        if (TextUtils.equals(provider, LOGIN_TYPE_GOOGLE)) { //googleLogin
            GoogleHelper.signIn(activity, extra, listener);
        }

        if (TextUtils.equals(provider, LOGIN_TYPE_HUAWEI)) {
            // Huawei sign-in runs only when isHarmonyOS is true; otherwise the request is only
            // logged and the listener gets no answer.
            if (HuaweiHelper.isHarmonyOS()) {
                HuaweiLoginHelper.getInstance(activity).SignInIdToken(activity, listener);
            } else {
                PnLog.e(TAG, "不是鸿蒙系统,不支持华为登录。传入的登录类型：" + provider);
            }
        }

        if (TextUtils.equals(provider, LOGIN_TYPE_WECHAT)) { // 微信登录
            WechatHelper.requestWxLogin("login", listener);
        }

        if (TextUtils.equals(provider, LOGIN_TYPE_ATAUTH)) {
            ali(activity, listener);
        }

        if (TextUtils.equals(provider, LOGIN_TYPE_NTAUTH)) {
            // getInstance may return null, in which case nothing happens and the listener is not
            // called.
            if (NeteaseQuicklogin.getInstance(activity) != null) {
                NeteaseQuicklogin.getInstance(activity).login(listener);
            }
        }

        if (TextUtils.equals(provider, LOGIN_TYPE_TAPTAP)) {
            TapHelper.login(activity, listener);
        }

        if (TextUtils.equals(provider, LOGIN_TYPE_QQ)) {
            // Without the Tencent setup that hasTencent checks, QQ login is only logged and the
            // listener gets no answer.
            if (TencentHelper.hasTencent()) {
                TencentHelper.login(activity, listener);
            } else {
                PnLog.e(TAG, "缺少qq_appid配置");
            }
        }

        // The sms and email providers ignore the listener; extra becomes currentAccount, so
        // passing "bind" decides how PnMainActivity is launched.
        if (TextUtils.equals(provider, LOGIN_TYPE_SMS)) {
            requesSmstLogin(activity, extra);
        }

        if (TextUtils.equals(provider, LOGIN_TYPE_EMAIL)) {
            requesEmailLogin(activity, extra);
        }
    }

    /**
     * 退出登录
     *
     * @param activity 当前的activity
     */
    public void signOut(Activity activity) {
        PnLog.d(TAG, "signOut()");
        // The stored jwt and the temporary "privateSigned" flag are dropped first, before any
        // provider logout.
        PnSP.remove("jwt");
        PnTemp.remove("privateSigned");

        // remove tapdb user
        if (!TextUtils.isEmpty(PnConfigParameterUtil.getConfig("tapdb"))) {
            PnLog.d(TAG, "signOut()>> TapDB.clearUser()");
            TapDB.clearUser();
        }

        // remove toutiao user
        if (DataHelper.hasToutiaoConfig()) {
            PnLog.d(TAG, "has toudiao,AppLog账户登出");
            // Catching Throwable keeps sign-out going if the AppLog call fails for any reason,
            // including a missing class.
            try {
                AppLog.setUserUniqueID(null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Only the provider recorded under "loginType" is logged out; the wechat branch does
        // nothing, and the ntauth branch prefetches a mobile number instead of signing out.
        // "loginType" is removed only when it held a value.
        String loginType = (String) PnSP.get("loginType", "");
        if (!TextUtils.isEmpty(loginType)) {
            if (TextUtils.equals(loginType, LOGIN_TYPE_GOOGLE)) { // googleLogout
                GoogleHelper.signOut(activity);
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_HUAWEI)) {
                if (HuaweiHelper.isHarmonyOS()) {
                    HuaweiLoginHelper.getInstance(activity).signOut();
                }
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_FACEBOOK)) {
                FacebookHelper.getInstance().logout();
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_WECHAT)) {

            } else if (TextUtils.equals(loginType, LOGIN_TYPE_TAPTAP)) {
                TapHelper.logout();
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_QQ)) {
                if (TencentHelper.hasTencent()) {
                    TencentHelper.logout(activity);
                }
            } else if (TextUtils.equals(loginType, LOGIN_TYPE_NTAUTH)) {
                if (NeteaseQuicklogin.getInstance(activity) != null) {
                    NeteaseQuicklogin.getInstance(activity).prefetchMobileNumber();
                }
            }

            PnSP.remove("loginType");
        }

        // 发送广播通知游戏登出
        Intent intent = new Intent("AlraLorPassportNotification");
        intent.setPackage(PnApplication.mPnApplication.getPackageName());
        PnApplication.mPnApplication.sendBroadcast(intent);

        // 执行登出js代码
        jsLogout();
        PnMessage.showMessageTranslate("BYE");
    }

    /**
     * 在主线程加载logout.html执行登出，再加载init.html重新初始化
     */
    private void jsLogout() {
        // Both WebViews are built on the Application context and held only in locals. Each
        // overrides onPageData with an empty body and has no page data set. The second page is
        // started right after the first, without waiting for logout.html to finish.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG, "jsLogout()");
                PnWebView pnWebView = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {

                    }
                };
                pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "AlraLorNative");
                pnWebView.loadUrl("file:///android_asset/alralor/ui/assets/html/pages/logout.html");

                PnWebView webview = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {

                    }
                };
                webview.addJavascriptInterface(new JsApi(webview, null), "AlraLorNative");
                webview.loadUrl("file:///android_asset/alralor/ui/assets/html/pages/init.html");
            }
        });
    }

    /**
     * 判断是否已登录
     */
    public static boolean isSigned() {
        // A null cache is treated as signed out.
        if (PnApplication.tempCache == null) {
            PnLog.d(TAG, "临时缓存为null,没有完成登录。");
            return false;
        }

        String privateSigned = PnApplication.tempCache.get("privateSigned");
        if (TextUtils.isEmpty(privateSigned)) {
            PnLog.d(TAG, "未登录状态。");
            return false;
        }

        // Only the exact string "true" counts as signed in; "false", "1" or any other value
        // returns false.
        if (TextUtils.equals(privateSigned, "true")) { // 已登录
            PnLog.d(TAG, "已登录状态。");
            return true;
        }

        PnLog.d(TAG, "未登录。");
        return false;
    }

    /**
     * 检查最新google firebase token并缓存
     */
    public void checkNewestFirebaseToken() {
        try {
            // The token arrives asynchronously and is saved under "firebaseToken" only on success;
            // a failed task only logs, leaving any earlier saved value in place.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                    new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                PnLog.d(TAG, "Firebase获取token失败: " + task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            PnLog.d(TAG, "Firebase获取token: " + token);
                            PnSP.put("firebaseToken", token);
                        }
                    });
        } catch (Throwable e) {
            PnLog.w(TAG, "Firebase获取token发生错误：");
            e.printStackTrace();
        }
    }

    /**
     * facebook分享图片并获取结果
     *
     * @param activity 当前activity
     * @param image    需要分享的图片
     * @param listener 分享结果回调
     */
    public void facebookFeedWithImage(Activity activity, Bitmap image, IFeedListener listener) {
        // Passes straight through to FacebookHelper, which is responsible for calling the
        // listener.
        FacebookHelper.getInstance().facebookFeedWithImage(activity, image, listener);
    }

    /**
     * 查询补单入口
     *
     * @param activity 当前activity
     */
    public static void onRePurchases(Activity activity) {
        PnLog.d(TAG, "查询未完成订单...");

        // Without sign-in the query is skipped and nothing is broadcast.
        if (!isSigned()) {
            PnLog.w(TAG, "未登录，退出查询未完成订单!");
            return;
        }

        excuteRePurchases(activity);
    }

    /**
     * 延迟补单,3秒后执行
     *
     * @param activity 当前activity
     */
    public static void onRePurchasesDelayed(final Activity activity) {
        PnLog.d(TAG, "延迟补单>>3秒后执行查询补单");
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread; the activity stays referenced until the task
        // runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Foreground state and sign-in are both checked when the 3000 ms delay ends, not
                // when the task is posted.
                if (PnApplication.isForground) {
                    // app前台，执行补单操作
                    if (isSigned()) {
                        PnLog.d(TAG, "延迟补单>>延迟了3秒并且应用活跃于前台，执行查询补单。");
                        excuteRePurchases(activity);
                    } else {
                        PnLog.d(TAG, "延迟补单>>未登录状态，不执行补单!");
                    }
                } else {
                    // app已经转到后台，不执行补单操作
                    PnLog.d(TAG, "延迟补单>>延迟了3秒，但是应用已经退到后台，不执行查询补单。");
                }
            }
        }, 3000);
    }

    /**
     * 执行补单，并发送广播到游戏端，继续完成补单
     *
     * @param activity 当前activity
     */
    private static void excuteRePurchases(final Activity activity) {
        PnLog.d(TAG, "执行查询补单");

        // HarmonyOS devices use the Huawei pending-transaction query; every other device uses a
        // BillingManager.
        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().getPendingTransaction(activity, new HuaweiIAPHelper.InAppPurchaseDataListener() {
                @Override
                public void onResultListener(List<InAppPurchaseDataMy> result) {
                    // Only the first pending transaction is looked at; any others wait for a later
                    // query.
                    if (result != null && result.size() != 0) {
                        InAppPurchaseDataMy purchase = result.get(0);
                        final String attention = purchase.getProductId();

                        // 查询到的商品id为空，返回
                        if (TextUtils.isEmpty(attention)) {
                            PnLog.e(TAG, "查询补单>> productid is empty, return!");
                            return;
                        }
                        PnLog.d(TAG, "查询补单>> 查询到存在未消费的商品: " + attention + " consumptionState: " + purchase.getConsumptionState());
                        // This broadcast carries only "productid" and no "exchange" extra, unlike
                        // the broadcast from the billing branch below.
                        if (purchase.getConsumptionState() == 0) { // 消费状态0：未消费
                            PnLog.d(TAG, "查询补单>> 需要补单的购买项：" + attention);
                            Intent intent = new Intent("AlraLorRequestPaymentNotification");
                            intent.putExtra("productid", attention);
                            intent.setPackage(PnApplication.mPnApplication.getPackageName());
                            PnApplication.mPnApplication.sendBroadcast(intent);
                        }
                    } else {
                        PnLog.d(TAG, "查询补单>> 没有查询到未消费的商品");
                    }
                }
            });
        } else {
            try {
                // A new BillingManager is created for each query with a null listener, and its
                // connection is ended in the callback before the results are handled.
                final BillingManager mBillingManager = new BillingManager(activity, null);
                mBillingManager.queryUnacknowlegePurchase(new IPurchaseResponseListener() {
                    @Override
                    public void onPurchaseResponse(List<Purchase> purchases) {
                        PnLog.d(TAG, "查询补单>> billingManager: " + mBillingManager.toString());
                        mBillingManager.billingClientEndConnection();

                        if (purchases != null && purchases.size() != 0) {
                            // Only the first purchase is examined. If the JSON has "productId" but
                            // no "orderId", productId is set, the second getString throws, and
                            // orderId stays "", so processing continues with an empty order id.
                            String originalJson = purchases.get(0).getOriginalJson();
                            String orderId = "";
                            String productId = "";
                            try {
                                PnLog.d(TAG, "查询补单>> 解析购买项JSON数据:" + originalJson);
                                JSONObject jsonObject = new JSONObject(originalJson);
                                productId = jsonObject.getString("productId");
                                orderId = jsonObject.getString("orderId");
                            } catch (JSONException e) {
                                PnLog.e(TAG, "查询补单>> 解析购买项JSON数据发生错误：");
                                e.printStackTrace();
                            }

                            // 查询到的商品id为空，返回
                            if (TextUtils.isEmpty(productId)) {
                                PnLog.e(TAG, "查询补单>> 购买项id为null，return");
                                return;
                            }

                            // An order that matches the one currently being bought is skipped once
                            // and the marker is cleared, so the next query for that same order
                            // goes on to broadcast.
                            if (TextUtils.equals(orderId, BillingManager.mPurchasingOrderId)) {
                                PnLog.w(TAG, "购买任务未结束，不执行补单相关操作。");
                                BillingManager.mPurchasingOrderId = "";
                                return;
                            }

                            // An order already in repayOrderIdList is also skipped once and
                            // removed from the list; the following query treats it as new.
                            if (BillingManager.repayOrderIdList.contains(orderId)) {
                                PnLog.w(TAG, "该订单正在执行补过单...return。");
                                BillingManager.repayOrderIdList.remove(orderId);
                                return;
                            }

                            PnLog.d(TAG, "查询补单>> 发起补单: " + productId);
                            // "exchange" set to true marks this request as coming from the billing
                            // re-purchase query.
                            Intent intent = new Intent("AlraLorRequestPaymentNotification");
                            intent.putExtra("productid", productId);
                            intent.putExtra("exchange", true);
                            intent.setPackage(PnApplication.mPnApplication.getPackageName());
                            PnApplication.mPnApplication.sendBroadcast(intent);
                        } else {
                            PnLog.d(TAG, "查询补单>> 没有查询到未确认的购买项");
                            // When no unacknowledged purchase is found, the whole repay list is
                            // cleared.
                            BillingManager.repayOrderIdList.clear();
                        }
                    }
                });
            } catch (NoClassDefFoundError ignored) {
                PnLog.e(TAG, "BillingManager init error.");
                ignored.printStackTrace();
            }
        }
    }

    /**
     * 阿里一键登录
     *
     * @param context  context
     * @param listener 登录结果回调
     */
    private void ali(final Context context, final ILoginListener listener) {
        // An empty "atauth_key" ends the flow without calling the listener.
        String sdkInfo = PnConfigParameterUtil.getConfig("atauth_key");
        PnLog.d(TAG, "阿里一键登录>> atauth_key: " + (TextUtils.isEmpty(sdkInfo) ? "" : "***"));
        if (TextUtils.isEmpty(sdkInfo)) {
            PnLog.e(TAG, "阿里一键登录>> atauth_key is empty , return!");
            return;
        }

        TokenResultListener tokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                PnLog.d(TAG, "阿里一键登录>> onTokenSuccess()>> get mobile login token !");

                // A success with an empty token returns without telling the listener anything.
                if (TextUtils.isEmpty(ret)) {
                    PnLog.e(TAG, "get mobile login token is empty ,return!");
                    return;
                }
                // On success the token is passed as the second argument and the other three
                // strings are empty.
                listener.onLoginResult(true, ret,"","","");
            }

            @Override
            public void onTokenFailed(final String ret) {
                if (!TextUtils.isEmpty(ret)) {
                    PnLog.d(TAG, "阿里一键登录>> onTokenFailed()>> get mobile login failed !" + ret);
                } else {
                    PnLog.d(TAG, "阿里一键登录>> onTokenFailed()>> get mobile login failed !");
                }
                // The listener learns of the failure first; the message is then posted to the main
                // thread, using the text from getErrorMsg or a fixed fallback text when that is
                // empty.
                listener.onLoginResult(false, "","","","");

                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        String resultStr = AliMobileLoginHelper.getErrorMsg(ret);
                        PnLog.d(TAG, "ali tokenResultListener>> onTokenFailed: " + resultStr);
                        if (!TextUtils.isEmpty(resultStr)) {
                            PnMessage.showMessage(resultStr);
                        } else {
                            PnMessage.showMessage("一键登录失效，重启游戏");
                        }
                    }
                });
            }
        };

        // getAliAuthSdkinfo reads the same "atauth_key" again; the helper is fetched and stored in
        // the field on every login attempt.
        aliMobileLoginHelper = AliMobileLoginHelper.getInstance(context, tokenResultListener, getAliAuthSdkinfo());
        //校验认证信息, 获取token
        PnLog.v(TAG, "阿里一键登录>>  --start--");
        // The current screen orientation is passed along with two empty strings, and the result
        // comes back through tokenResultListener.
        aliMobileLoginHelper.getLoginToken(PnUtils.getScreenOrientation(context), "" , "");
    }

    /**
     * 获取阿里一键登录参数
     *
     * @return sdkInfo
     */
    public static String getAliAuthSdkinfo() {
        String sdkInfo = PnConfigParameterUtil.getConfig("atauth_key");
        // A null or empty config value both yield "", so callers never get null; the log line
        // masks the key.
        if (TextUtils.isEmpty(sdkInfo)) {
            PnLog.e(TAG, "阿里一键登录>> 缺少atauth_key配置!");
            return "";
        }
        PnLog.d(TAG, "阿里一键登录>> sdkInfo: ***");
        return sdkInfo;
    }

    /**
     * 初始化微信
     */
    private void initWechat() {
        // WeChat registers only when an app id exists and the "wechat" provider is listed by
        // PnUtils.containProvider.
        if (!TextUtils.isEmpty(WechatHelper.getAppId()) && PnUtils.containProvider(LOGIN_TYPE_WECHAT)) {
            PnLog.d(TAG, "初始化微信。");
            WechatHelper.regToWx(PnApplication.mPnApplication);
        }
    }

    /**
     * 权限请求
     *
     * @param mActivity               当前activity
     * @param requestPermissionsListener 授权结果回调
     * @param permissionsDesc         权限描述
     * @param permissions             权限
     */
    public void requestPermissions(Activity mActivity, final IRequestPermissionsListener requestPermissionsListener, String permissionsDesc, boolean keepRefuse, String... permissions) {
        PnLog.d(TAG, String.format(Locale.CHINA, "requestPermission(activity, %s , permissions)", permissionsDesc));
        // Below API 23 permissions are granted at install time, so the listener succeeds at once
        // without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PnLog.d(TAG, "Android Version < 6.0 , return");
            requestPermissionsListener.onSuccess();
            return;
        }

        // Requested names are filtered through PnUtils.checkPermissions and
        // excludeNormalPermissions; if nothing remains, onFailed is called and no UI opens.
        List<String> checkList = PnUtils.checkPermissions(mActivity, permissions);
        List<String> existPermissions = PnUtils.excludeNormalPermissions(checkList);
        if (existPermissions == null || existPermissions.size() == 0) {
            PnLog.e(TAG, "请求的权限没有在AndroidManifest.xml中声明,return!");
            requestPermissionsListener.onFailed();
            return;
        }

        // debug
        int size = existPermissions.size();
        final String[] existPermissionsArray = new String[size];
        existPermissions.toArray(existPermissionsArray);
        StringBuffer stringBuffer = new StringBuffer();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                stringBuffer.append(existPermissionsArray[i]);
                stringBuffer.append(" ");
            }
            PnLog.d(TAG, "existPermissionsArray: " + stringBuffer.toString());
        }

        // Besides answering, this call resets waitingGrantlist to the filtered list minus granted
        // entries. Example: asking for CAMERA and RECORD_AUDIO with CAMERA already granted leaves
        // [RECORD_AUDIO] and returns false, so only RECORD_AUDIO is sent to the UI below.
        boolean permissionsGranted = isPermissionsGranted(existPermissionsArray);
        if (permissionsGranted) {
            PnLog.d(TAG, "权限已授予");
            requestPermissionsListener.onSuccess();
        } else {
            // The listener is kept on the singleton, replacing any earlier one, before the
            // receiver is registered and the UI opens.
            this.requestPermissionsListener = requestPermissionsListener;
            IntentFilter intentFilter = new IntentFilter(REQUEST_PERMISSION_ACTION);
            // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app, which matches the
            // package-scoped sender in onRequestPermissionsResult.
            ContextCompat.registerReceiver(PnApplication.mPnApplication, permissionsBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

            String[] deniedPermissionsArray = new String[waitingGrantlist.size()];
            waitingGrantlist.toArray(deniedPermissionsArray);
            toRequestPermissions(mActivity, keepRefuse, permissionsDesc, deniedPermissionsArray);
        }
    }

    /**
     * keepRefuse from requestPermissions arrives here as isNecessary and is sent under that key.
     */
    public void toRequestPermissions(Activity mActivity, boolean isNecessary, String permissionsDesc, String[] permissions) {
        Intent intent = new Intent(mActivity, PnMainActivity.class);
        intent.putExtra("type", "permisssion");
        intent.putExtra("permissionsName", permissions);
        intent.putExtra("isNecessary", isNecessary);
        intent.putExtra("extra", permissionsDesc);
        mActivity.startActivity(intent);
    }

    /**
     * Only responseCode 0 counts as success; a missing extra defaults to -1 and calls onFailed.
     */
    private BroadcastReceiver permissionsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PnLog.d(TAG, "接收权限广播");
            if (intent != null) {
                int responseCode = intent.getIntExtra("responseCode", -1);
                if (responseCode == 0) { // 权限请求结果成功
                    if (requestPermissionsListener != null) {
                        requestPermissionsListener.onSuccess();
                    }
                } else {
                    if (requestPermissionsListener != null) { // 权限请求结果不成功
                        requestPermissionsListener.onFailed();
                    }
                }
            }

            // The receiver removes itself after every delivery, including a null intent, so each
            // registration handles exactly one broadcast.
            context.unregisterReceiver(this);
        }
    };

    /**
     * isPermissionsGranted first prunes entries granted since the request; null means nothing is
     * left to ask for, otherwise the remaining names are returned as a new array.
     */
    public String[] getDeniedPermissionsArray() {
        if (isPermissionsGranted()) {
            return null;
        }

        String[] deniedPermissionsArray = new String[waitingGrantlist.size()];
        waitingGrantlist.toArray(deniedPermissionsArray);
        return deniedPermissionsArray;
    }

    /**
     * 6.0以上系统权限处理
     * <p>
     * 1.查询权限授权结果
     * 2.直接请求用户权限
     * 3.跳转权限设置页面
     *
     * @param activity context
     * @param command  权限流程执行状态,QUERY:查询权限授权结果/PERMIT:直接请求用户权限/SETTING:跳转权限设置页面
     * @param perm     权限名称
     * @param result   授权结果回调
     */
    public void permission(Activity activity, String command, String perm, IRequestPermissionResult result) {
        PnLog.d(TAG, String.format(Locale.CHINA, "permission(activity , %s , %s)", command, perm));
        // The callback is stored before the switch, so even an unknown command replaces the
        // previous one.
        mIRequestPermissionResult = result;

        // command must not be null, since switching on a null String throws NullPointerException;
        // an unknown command matches no case and does nothing.
        switch (command) {
            case "QUERY":
                PnLog.d(TAG, "查询权限状态");
                // QUERY answers right away with PERMISSION_GRANTED or PERMISSION_DENIED; below API
                // 23 no answer is given at all.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int granted = ContextCompat.checkSelfPermission(activity, perm);
                    result.onResponseResult(granted);
                }
                break;
            case "PERMIT":
                PnLog.d(TAG, "请求权限");
                // PERMIT returns nothing here; the answer reaches the stored callback later
                // through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, new String[]{perm}, REQUEST_PERMISSION_CODE);
                break;
            case "SETTING":
                PnLog.d(TAG, "跳转设置页面");
                // SETTING opens the settings page and makes no callback from this method.
                new LSettingPage(new ActivitySource(activity)).start(5);
                break;
        }
    }

    private boolean isPermissionsGranted(String[] permissionsArray) {
        PnLog.v(TAG, "判断是否已授予权限?");

        // The request's list replaces the old waiting list, so names left from an earlier request
        // are dropped.
        waitingGrantlist = new ArrayList<>(Arrays.asList(permissionsArray));

        return isPermissionsGranted();
    }

    public boolean isPermissionsGranted() {
        if (waitingGrantlist == null) {
            PnLog.d(TAG, "没有要请求的权限， return false");
            return false;
        }

        int size = waitingGrantlist.size();
        PnLog.d(TAG, "需要判断是否授权的权限数量: " + size);
        if (size > 0) {
            // Removing an entry shifts the next one into slot i, so i-- makes the loop check that
            // slot again. Example: [A, B] with both granted: i = 0 removes A, the list becomes
            // [B], i drops to -1 and returns to 0, then B is checked and removed.
            for (int i = 0; i < waitingGrantlist.size(); i++) {
                if (ContextCompat.checkSelfPermission(PnApplication.mPnApplication, waitingGrantlist.get(i)) == PackageManager.PERMISSION_GRANTED) {
                    PnLog.d(TAG, waitingGrantlist.get(i) + "已授权");
                    // A permission found granted is also cleared from the persisted denied and
                    // prohibited strings.
                    removeDeniedPermission(waitingGrantlist.get(i));
                    removeProhibitPermission(waitingGrantlist.get(i));
                    waitingGrantlist.remove(waitingGrantlist.get(i));
                    i--;
                }
            }
        }

        PnLog.d(TAG, "未授权的权限数量: " + waitingGrantlist.size());
        // An empty list, including one that started empty, means everything is granted.
        return waitingGrantlist.size() == 0;
    }

    /**
     * 权限请求结果处理
     *
     * @param permission 权限名称
     * @param response   授权状态
     */
    public void onRequestPermissionsResult(String permission, int response) {
        PnLog.d(TAG, "请求权限结果，permission：" + permission + ",结果：" + response);
        if (mIRequestPermissionResult != null) {
            // The single-permission callback hears every result, whatever the permission and
            // whatever the outcome.
            mIRequestPermissionResult.onResponseResult(response);
        }

        // The success broadcast goes out only once every waiting permission is granted, and a
        // denial here sends nothing.
        if (waitingGrantlist.contains(permission) && response == PackageManager.PERMISSION_GRANTED) {
            waitingGrantlist.remove(permission);
            removeDeniedPermission(permission);
            removeProhibitPermission(permission);

            // The remaining entries are checked against the system again, so permissions granted
            // by other means in the meantime also count toward completion.
            if (isPermissionsGranted()) {
                Intent intent = new Intent(REQUEST_PERMISSION_ACTION);
                // responseCode 0 is the only value permissionsBroadcastReceiver treats as success.
                intent.putExtra("responseCode", 0);
                intent.setPackage(PnApplication.mPnApplication.getPackageName());
                PnApplication.mPnApplication.sendBroadcast(intent);
            }
        }
    }

    /**
     * 记录被禁止的权限
     *
     * @param permission 权限名称
     */
    public void saveProhibitPermission(String permission) {
        String prohibitPermissions = (String) PnSP.get("prohibitPermissions", "");
        PnLog.d(TAG, "被禁止的权限: " + prohibitPermissions);
        // Names are stored as a string, each one followed by a comma: saving A into "" gives "A,",
        // then saving B gives "A,B,". A name already contained in the string is not appended and
        // nothing is written.
        if (prohibitPermissions.contains(permission)) {
            PnLog.d(TAG, "被禁止的权限列表中已经包含 " + permission);
        } else {
            StringBuffer stringBuffer = new StringBuffer(prohibitPermissions);
            stringBuffer.append(permission);
            stringBuffer.append(",");
            prohibitPermissions = stringBuffer.toString();
            PnLog.d(TAG, "新增后的被禁止的权限: " + prohibitPermissions);

            PnSP.put("prohibitPermissions", prohibitPermissions);
        }
    }

    /**
     * 被禁止的权限
     *
     * @param permission 权限名称
     * @return true:被禁止的权限
     */
    public boolean isProhibitPermission(String permission) {
        String prohibitPermissions = (String) PnSP.get("prohibitPermissions", "");
        // Each stored name that is now granted is removed from the store as a side effect, and the
        // method returns false at once if that name is the one asked about.
        String[] prohibitPermissionsArray = prohibitPermissions.split(",");
        if (prohibitPermissionsArray != null) {
            for (int i = 0; i < prohibitPermissionsArray.length; i++) {
                if (!TextUtils.isEmpty(prohibitPermissionsArray[i])) {
                    if (ContextCompat.checkSelfPermission(PnApplication.mPnApplication, prohibitPermissionsArray[i]) == PackageManager.PERMISSION_GRANTED) {
                        PnLog.d(TAG, "在禁止权限列表中，包含已授权的权限，移除。");
                        removeProhibitPermission(prohibitPermissionsArray[i]);

                        if (TextUtils.equals(permission, prohibitPermissionsArray[i])) {
                            return false;
                        }
                    }
                }
            }
        }

        // Membership is tested on the string read at the start, before any removals. Example: with
        // "A,B," stored and B now granted, asking about A removes B from the store and returns
        // true because "A,B," contains A.
        return prohibitPermissions.contains(permission);
    }

    /**
     * 从记录的禁止权限列表中移除权限
     *
     * @param permission 权限名称
     */
    public void removeProhibitPermission(String permission) {
        String prohibitPermissions = (String) PnSP.get("prohibitPermissions", "");
        PnLog.d(TAG, "记录的禁止权限列表：" + prohibitPermissions);
        if (prohibitPermissions.contains(permission)) {
            // Only the name is removed and its comma stays, so removing A from "A,B," leaves
            // ",B,"; the split loops skip the empty pieces this leaves behind.
            prohibitPermissions = prohibitPermissions.replace(permission, "");
            PnLog.d(TAG, permission + "已经授权，更新记录的禁止权限列表。更新后列表：" + prohibitPermissions);
        }

        // The value is written back even when it did not change.
        PnSP.put("prohibitPermissions", prohibitPermissions);
    }

    /**
     * 记录被拒绝的权限
     *
     * @param permission 权限名称
     */
    public void saveDeniedPermission(String permission) {
        // Same comma-joined format as the prohibited list, kept under the "deniedPermissions" key.
        String deniedPermissions = (String) PnSP.get("deniedPermissions", "");
        PnLog.d(TAG, "被拒绝的权限: " + deniedPermissions);
        if (deniedPermissions.contains(permission)) {
            PnLog.d(TAG, "被拒绝的权限列表中已经包含 " + permission);
        } else {
            StringBuffer stringBuffer = new StringBuffer(deniedPermissions);
            stringBuffer.append(permission);
            stringBuffer.append(",");
            deniedPermissions = stringBuffer.toString();
            PnLog.d(TAG, "新增后的被拒绝的权限: " + deniedPermissions);

            PnSP.put("deniedPermissions", deniedPermissions);
        }
    }

    /**
     * 被拒绝的权限
     *
     * @param permission 权限名称
     * @return true:被拒绝的权限
     */
    public boolean isDeniedPermission(String permission) {
        String deniedPermissions = (String) PnSP.get("deniedPermissions", "");
        // Works like isProhibitPermission: granted names are pruned from the store, and the final
        // test runs on the string read before the pruning.
        String[] deniedPermissionsArray = deniedPermissions.split(",");
        if (deniedPermissionsArray != null) {
            for (int i = 0; i < deniedPermissionsArray.length; i++) {
                if (!TextUtils.isEmpty(deniedPermissionsArray[i])) {
                    if (ContextCompat.checkSelfPermission(PnApplication.mPnApplication, deniedPermissionsArray[i]) == PackageManager.PERMISSION_GRANTED) {
                        PnLog.d(TAG, "在未授权列表中，包含已授权的权限，移除。");
                        removeDeniedPermission(deniedPermissionsArray[i]);

                        if (TextUtils.equals(permission, deniedPermissionsArray[i])) {
                            return false;
                        }
                    }
                }
            }
        }

        return deniedPermissions.contains(permission);
    }

    /**
     * 从记录的未授权列表中移除权限
     *
     * @param permission 权限名称
     */
    public void removeDeniedPermission(String permission) {
        String deniedPermissions = (String) PnSP.get("deniedPermissions", "");
        PnLog.d(TAG, "记录的未授权列表：" + deniedPermissions);
        if (deniedPermissions.contains(permission)) {
            // As with the prohibited list, the comma after a removed name stays in the stored
            // string.
            deniedPermissions = deniedPermissions.replace(permission, "");
            PnLog.d(TAG, permission + "已经授权，更新记录的未授权列表。更新后列表：" + deniedPermissions);
        }

        PnSP.put("deniedPermissions", deniedPermissions);
    }

    /**
     * response is the value from checkSelfPermission for QUERY, or the value handed to
     * onRequestPermissionsResult for a requested permission.
     */
    public interface IRequestPermissionResult {
        void onResponseResult(int response);
    }
}
