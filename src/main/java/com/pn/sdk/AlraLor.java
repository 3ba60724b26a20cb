/*
 * Exposes the SDK's static entry points for a host game: startup, account, screen navigation,
 * payments, sharing, permissions, notifications and tracking. Most methods check and log their
 * arguments, then hand off to Api's singleton or a helper. Startup first runs saveInit to store
 * app id, key, channel and language in PnSP. It then either sets up third-party SDKs through
 * DataHelper and calls Api.init on the UI thread, or shows a bundled terms page and registers a
 * TermBroadcastReceiver when terms apply and are not yet agreed. The static checkTerm flag, the
 * signInlastClick timestamp and the shared PnUtils.lastClick timestamp hold process-wide state
 * that later calls read. Store queries use Huawei's IAP helper when HuaweiHelper.isHarmonyOS() is
 * true, and otherwise create a new BillingManager for each query.
 */
package com.pn.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnAccountInfo;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IProductDetailsResponseListener;
import com.pn.sdk.billing.IPurchaseResponseListener;
import com.pn.sdk.billing.ISkuDetailsResponseListener;
import com.pn.sdk.billing.ISpeificPurchaseListener;
import com.pn.sdk.billing.ProductDetails;
import com.pn.sdk.fragment.PnFragmentParamsHelper;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.huawei.HuaweiIAPHelper;
import com.pn.sdk.huawei.HuaweiToGoogleHelper;
import com.pn.sdk.huawei.InAppPurchaseDataMy;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.thirdHelper.AppLovinHelper;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.thirdHelper.ScanQRCodeHelper;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.workManagerPush.WorkManagerHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部接口公开类。
 * 外部可调用进行初始化，显示相应界面。
 */
public class AlraLor {

    /**
     * Evaluates to "AlraLor AlraLor", because the literal prefix is joined to the class's own
     * simple name; every log call in this class uses it as its tag.
     */
    private static final String TAG = "AlraLor " + AlraLor.class.getSimpleName();

    /**
     * sdk内部广播：充值
     */
    public static final String ACTION_PAYMENT = "AlraLorPaymentNotification";

    /**
     * sdk内部广播：领取奖励
     */
    public static final String ACTION_AD_REWARDS = "AlraLorAdRewardsNotification";

    /**
     * sdk内部广播：补偿未给
     */
    public static final String ACTION_REQUEST_PAYMENT = "AlraLorRequestPaymentNotification";

    /**
     * sdk内部广播：用户中心(Passport)
     */
    public static final String ACTION_SDK_PASSPORT = "AlraLorPassportNotification";

    /**
     * 开关，是否需要同意用户条款，默认为true(需要)
     */
    private static boolean checkTerm = true;

    /**
     * 设置SDK语言
     *
     * @param language 语言id
     */
    public static void setLanguage(String language) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "setLanguage(%s)", language));
        // Stored under "langid", the same key saveInit writes, so a later initWithAppID or
        // startWithAppID call replaces this value with its own language argument.
        PnSP.put("langid", language);
        // The cached translated text is cleared after the new language is stored, so that later
        // lookups are not served from text cached under the previous language.
        PnUtils.clearCacheTranslateText();
    }

    @Deprecated
    public static void onCreateApplication(Application application) {
        // Nothing is set up here; the method only logs a warning and returns.
        PnLog.w_out(TAG, "onCreatApplication(application)，该方法已弃用，不需要再调用");
    }

    /**
     * Reads the "term_method" config entry. An empty or missing value gives true, the exact value
     * "none" gives false, and any other value also gives true. For example, "popup" keeps the
     * terms step on.
     */
    private static boolean openTerm() {
        String term = PnConfigParameterUtil.getConfig("term_method");
        boolean isOpen = !TextUtils.isEmpty(term) ? !TextUtils.equals(term, "none") : true;
        PnLog.d(TAG, "openTerm: " + isOpen);
        return isOpen;
    }

    /**
     * 初始化sdk。
     * 如果需要条款适配且用户未同意条款，先展示条款页面，同意后再初始化。
     *
     * @param activity  上下文{@link Activity}
     * @param appId     游戏id
     * @param appKey    游戏密钥
     * @param channelId 渠道标识
     * @param language  sdk语言
     * @param extraMap  扩展参数map
     */
    public static void initWithAppID(Activity activity, String appId, String appKey, String channelId, String language, Map extraMap) {

        Objects.requireNonNull(activity, "initWithAppID(...) , activity does not allow null");

        // saveInit runs before the branch below, so the ids are stored in PnSP whether
        // initialization starts now or waits for the terms receiver.
        saveInit(appId, appKey, channelId, language);

        outputVersion();
        PnLog.d_out(TAG, "initWithAppID(...)");

        // Defaults to true; only a Boolean "termAgreed" entry in extraMap can turn it off. A value
        // of another type, or a null value, makes the cast or the unboxing throw. The exception is
        // printed and needTerms stays true.
        boolean needTerms = true;
        if (null != extraMap) {
            PnLog.d_out(TAG, "extraMap: " + extraMap.toString());
            //termAgreed为true代表用户已同意条款，不需要条款适配，直接初始化
            if (extraMap.containsKey("termAgreed")) {
                try {
                    needTerms = !((Boolean) extraMap.get("termAgreed"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        boolean termsAgreed = PnUtils.termAgreed();

        PnLog.d(TAG, "needTerms: " + needTerms + " termsAgreed: " + termsAgreed);

        // Initialization goes ahead if any one of three holds: the caller passed termAgreed true,
        // the stored agreement is set, or openTerm() reports the step disabled. Example: extraMap
        // null, nothing stored, term_method "none" gives true, false and false for the three parts
        // of the condition, so the first branch runs.
        if (!needTerms || termsAgreed || !openTerm()) {//如果无需条款适配或者条款用户已经同意，则执行初始化
            // This entry point uses DataHelper.initThirdForCN, while startWithAppID uses
            // DataHelper.initThird. In both, Api.init runs only after the listener's onComplete
            // fires.
            DataHelper.initThirdForCN(activity, channelId, new DataHelper.IThirdInitListener() {
                @Override
                public void onComplete() {
                    PnLog.d(TAG, "initThirdForCN完成，执行startWithAppID(...)");
                    //回调不一定在主线程上，切回主线程执行初始化
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the caller's original appId and channelId, not the config
                            // overrides or the suffixed channel that saveInit stored, because
                            // saveInit only reassigns its own local copies.
                            Api.getInstance().init(activity, appId, appKey, channelId, language);
                        }
                    });
                }
            });
        } else {
            // Unlike startWithAppID, this path leaves checkTerm untouched and opens the term_cn
            // page instead of term.html.
            showWebContent(activity, "file:///android_asset/alralor/ui/assets/html/pages/term_cn.html");//展示条款页面
            TermBroadcastReceiver.getInstance(activity, appId, appKey, channelId, language).registBroadcast();//监听条款同意广播，以便后续初始化操作
        }
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        PnLog.d_out(TAG, "onNewIntent()");
        // Replaces the activity's stored intent, so later getIntent() calls return the new intent
        // rather than the one that first launched the activity.
        activity.setIntent(intent);
        // The extra DataHelper step runs only when PnUtils.isCN() is true and nobody is signed in;
        // otherwise the method does nothing beyond storing the intent.
        if (PnUtils.isCN() && !Api.isSigned()) {
            DataHelper.initToutiaoWhithPermissionForNewIntent(activity);
        }
    }

    /**
     * 启动sdk。
     *
     * @param activity   上下文{@link Activity}
     * @param appId      开发者在聚合后台申请的游戏id
     * @param appKey     开发者在聚合后台申请的游戏密钥，其作用与{@code appId}等同
     * @param channelId  渠道标识
     * @param language   多语言切换，使用aplha-2语言代码，例如英文（en）、台湾繁体（zh-TW）
     * @param extraMap   扩展参数map
     */
    public static void startWithAppID(Activity activity, String appId, String appKey, String channelId, String language, Map extraMap) {

        Objects.requireNonNull(activity, "startWithAppID(...extraMap) , activity does not allow null");

        PnLog.d(TAG, "startWithAppID(...),extraMap: " + extraMap);

        // saveInit runs again inside the five-argument overload. Each run starts from the raw
        // arguments, so the channel carries one suffix only: "gp" with syslang "en" becomes
        // "gp_en", never "gp_en_en".
        saveInit(appId, appKey, channelId, language);

        // Same rule as in initWithAppID: only a Boolean "termAgreed" entry can set this to false,
        // and a bad value leaves it true.
        boolean needTerms = true;
        if (null != extraMap) {
            PnLog.d_out(TAG, "extraMap: " + extraMap.toString());
            //termAgreed为true代表用户已同意条款，不需要条款适配，直接启动
            if (extraMap.containsKey("termAgreed")) {
                try {
                    needTerms = !((Boolean) extraMap.get("termAgreed"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        boolean termsAgreed = PnUtils.termAgreed();

        PnLog.d(TAG, "needTerms: " + needTerms + " termsAgreed: " + termsAgreed);

        if (!needTerms || termsAgreed || !openTerm()) {
            // Clearing checkTerm before the call keeps the five-argument overload from sending
            // control straight back here. It also means later five-argument calls in this process
            // skip the terms check.
            checkTerm = false;
            startWithAppID(activity, appId, appKey, channelId, language);
        } else {
            // outputVersion is called here because on this branch the five-argument overload,
            // which logs the version otherwise, is not reached.
            outputVersion();
            showWebContent(activity, "file:///android_asset/alralor/ui/assets/html/pages/term.html");
            TermBroadcastReceiver.getInstance(activity, appId, appKey, channelId, language).registBroadcast();
        }
    }

    /**
     * 启动sdk。
     * 需要检查条款且用户未同意条款时，先转入条款流程。
     *
     * @param activity  上下文{@link Activity}
     * @param appId     游戏id
     * @param appKey    游戏密钥
     * @param channelId 渠道标识
     * @param language  sdk语言
     */
    public static void startWithAppID(Activity activity, String appId, String appKey, String channelId, String language) {

        Objects.requireNonNull(activity, "startWithAppID(...) , activity does not allow null");

        // checkTerm starts true. A first direct call with terms unagreed and enabled is therefore
        // sent to the six-argument overload with a null extraMap. There needTerms stays true, the
        // terms page opens, and the two overloads do not call each other again.
        if (checkTerm && !PnUtils.termAgreed() && openTerm()) {
            PnLog.d_out(TAG, "startWithAppID(...) , 用户未同意条款，开启条款页面");
            startWithAppID(activity, appId, appKey, channelId, language, null);
            return;
        }

        saveInit(appId, appKey, channelId, language);
        outputVersion();

        //初始化第三方SDK(google等)
        DataHelper.initThird(activity, channelId, new DataHelper.IThirdInitListener() {
            @Override
            public void onComplete() {
                PnLog.d(TAG, "initThird完成，执行init()...");
                //回调不一定在主线程上，切回主线程执行初始化
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Api.getInstance().init(activity, appId, appKey, channelId, language);
                    }
                });
            }
        });
    }

    /**
     * Config-file values for appid and channel override the caller's arguments; appKey and
     * language are always stored exactly as passed.
     */
    private static void saveInit(String appId, String appKey, String channelId, String language) {

        //优先使用配置文件中的appid和channel
        String newAppId = PnConfigParameterUtil.getConfig("appid");
        String newChannel = PnConfigParameterUtil.getConfig("channel");
        if (!TextUtils.isEmpty(newAppId)) {
            PnLog.d(TAG, "优先使用配置的Appid：" + newAppId);
            appId = newAppId;
        }
        if (!TextUtils.isEmpty(newChannel)) {
            PnLog.d(TAG, "优先使用配置的Channel: " + newChannel);
            channelId = newChannel;
        }

        // Example: channel "gp" with PnUtils.getSyslang() returning "en" is stored as "gp_en". An
        // empty channel is stored unchanged after a warning is logged.
        if (!TextUtils.isEmpty(channelId)) {
            //外部传入的渠道号，后面加下划线_加语系码(syslang)
            channelId = channelId + "_" + PnUtils.getSyslang();
        } else {
            PnLog.w(TAG, "渠道标识(channel)未传入SDK! ");
        }

        // All four keys are overwritten on every call, including langid, so this replaces any
        // language set earlier through setLanguage.
        PnSP.put("appid", appId);
        PnSP.put("appkey", appKey);
        PnSP.put("channel", channelId);
        PnSP.put("langid", language);
    }

    private static void outputVersion() {
        try {
            // The emptiness test is on a non-empty literal, so Api.SDK_VER is always replaced by
            // that fixed string. The try block only guards the version logging.
            if (!TextUtils.isEmpty("2024-02-02 10:02:07")) {
                Api.SDK_VER = "2024-02-02 10:02:07";
            }
            PnLog.d_out(TAG, "AlraLor_VER_CODE: " + "1.2.11");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        PnLog.d_out(TAG, "AlraLor_VER: " + Api.SDK_VER + "");
    }

    /**
     * 获取账号信息，Map描述如下：
     * <p>
     * key     类型  描述
     * uid     String用户的uid
     * age     String用户的年龄
     * idmd5   String用户身份证号md5值
     * guest   String是否游客账号，1是游客，0非游客
     * jwt     String用户身份标识
     * aa-status String未成年防沉迷状态，1是防沉迷，0非防沉迷
     *
     * @return 如果未登录返回null
     */
    public static Map<String, Object> getAccountInfo() {

        // Returns null when nobody is signed in. Further down it also returns null when the parsed
        // JWT lacks either a jwt or a uid.
        if (!Api.isSigned()) {
            PnLog.w_out(TAG, "getAccountInfo()：用户没登录，返回null");
            return null;
        }

        PnLog.d_out(TAG, "getAccountInfo()");

        PnAccountInfo pnAccountInfo = PnJwtUtil.parseJwt();
        Map<String, Object> map = null;
        if (!TextUtils.isEmpty(pnAccountInfo.getJwt()) && !TextUtils.isEmpty(pnAccountInfo.getUid())) {
            map = new HashMap<>();
            map.put("jwt", pnAccountInfo.getJwt());
            map.put("uid", pnAccountInfo.getUid());
            map.put("age", pnAccountInfo.getAge());
            map.put("idmd5", pnAccountInfo.getIdmd5());
            map.put("guest", pnAccountInfo.getGuest());

            String aaStatus = "";
            // Map.getOrDefault exists only from API 24 (N), so older devices read with get() and
            // turn a missing entry into "". Both branches give "" when no status is cached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                aaStatus = PnApplication.tempCache.getOrDefault("privateAntiAStatus", "");
            } else {
                aaStatus = PnApplication.tempCache.get("privateAntiAStatus");
                aaStatus = aaStatus == null ? "" : aaStatus;
            }
            map.put("aa-status", aaStatus);
        }
        return map;
    }

    /**
     * 登录
     *
     * @param activity 上下文{@link Activity}
     */
    public static void signIn(Activity activity) {

        Objects.requireNonNull(activity, "signIn(activity) , activity does not allow null");

        PnLog.d_out(TAG, String.format(Locale.CHINA, "signIn(%s)", activity.toString()));

        // The throttle works in whole seconds. With signInlastClick at 100, a call at 100.9 s
        // (truncated to 100) returns early. A call at 101.1 s passes, even though only 0.2 s have
        // elapsed.
        long timeStamp = System.currentTimeMillis() / 1000;
        //调用该接口间距需要大于1秒，否则return
        if (timeStamp - signInlastClick < 1) {
            PnLog.d_out(TAG, "调用signIn接口时间间距小于1秒，return");
            return;
        }
        signInlastClick = timeStamp;

        // No "type" extra is set. storeReview and showWebContent open the same activity with one,
        // which tells their screens apart from this one.
        Intent intent = new Intent(activity, PnMainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Epoch seconds of the last signIn that was allowed through. It starts at 0, so the first call
     * in a process always passes the throttle.
     */
    private static long signInlastClick;

    public static void muteSignIn(Activity activity) {

        Objects.requireNonNull(activity, "muteSignIn(activity) , activity does not allow null");

        PnLog.d_out(TAG, String.format(Locale.CHINA, "muteSignIn(%s)", activity.toString()));

        // Unlike signIn, this has no time throttle and opens no activity here; the work is left to
        // Api.
        Api.getInstance().muteSignIn(activity);
    }

    /**
     * 登出
     *
     * @param activity 上下文{@link Activity}
     */
    public static void signOut(Activity activity) {

        Objects.requireNonNull(activity, "signOut(activity) , activity does not allow null");

        PnLog.d_out(TAG, String.format(Locale.CHINA, "signOut(%s)", activity.toString()));

        Api.getInstance().signOut(activity);
    }

    public static void scanQRCode(Activity activity, final PnScanQRListener scanQRListener, Map extraMap) {

        Objects.requireNonNull(activity, "scanQRCode(activity ,scanQRListener , extraMap) , activity does not allow null");

        PnLog.d_out(TAG, String.format(Locale.CHINA, "scanQRCode(%s , scanQRListener , extraMap)", activity.toString()));

        // Only the activity and the listener are passed on to ScanQRCodeHelper.
        ScanQRCodeHelper.openScanQRCode(activity, scanQRListener);
    }

    /**
     * 接口回调
     */
    public interface PnScanQRListener {
        /**
         * 扫描完成的回调方法
         * @param content 二维码内容
         */
        void onScanComplete(String content);
    }

    public static void userCenter(Activity activity, String extraId, String extraInfo, String extraTag, Map extraMap) {

        Objects.requireNonNull(activity, "userCenter(...) , activity does not allow null");

        PnLog.d_out(TAG, String.format(Locale.CHINA, "userCenter(%s,%s, %s, %s, %s)",
                activity.toString(), extraId, extraInfo, extraTag, extraMap));

        // level is read through its string form. Integer 12 becomes "12" and then 12. "12.5", or a
        // null value (which becomes "null"), throws NumberFormatException; it is printed and
        // setLevel is skipped.
        if (extraMap != null && extraMap.containsKey("level")) {
            try {
                DataHelper.setLevel(Integer.parseInt(String.valueOf(extraMap.get("level"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // extraId goes to setServer even when it is null or empty.
        DataHelper.setServer(extraId);

        // userCenter, bugReport and appReview share one shape: record level and server in
        // DataHelper, then go through Api with a tag naming the target screen.
        Api.getInstance().navigate(activity, "userCenter", extraId, extraInfo, extraTag, extraMap);
    }

    public static void bugReport(Activity activity, String extraId, String extraInfo, String extraTag, Map extraMap) {

        Objects.requireNonNull(activity, "bugReport(...) , activity does not allow null");

        PnLog.d_out(TAG, String.format(Locale.CHINA, "bugReport(%s,%s, %s, %s, %s)",
                activity.toString(), extraId, extraInfo, extraTag, extraMap));

        if (extraMap != null && extraMap.containsKey("level")) {
            try {
                DataHelper.setLevel(Integer.parseInt(String.valueOf(extraMap.get("level"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DataHelper.setServer(extraId);

        // Same routing as userCenter, with the tag "bugReport".
        Api.getInstance().navigate(activity, "bugReport", extraId, extraInfo, extraTag, extraMap);
    }

    public static void openService(Activity activity, String extraInfo, Map extraMap) {

        Objects.requireNonNull(activity, "openService(...) , activity does not allow null");

        PnLog.d_out(TAG, String.format(Locale.CHINA, "openService(%s,%s,%s)", activity.toString(), extraInfo, extraMap));

        // This navigate overload takes only extraInfo and extraMap, and no level or server is
        // recorded before it.
        Api.getInstance().navigate(activity, "openService", extraInfo, extraMap);
    }

    /**
     * 埋点事件追踪。
     *
     * @param activity  上下文{@link Activity}
     * @param eventName 事件名
     */
    public static void evtTrack(Activity activity, String eventName) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "evtTrack(activity,%s)", eventName));
        // Passes true as the third argument for every event sent from the host.
        DataHelper.evtTrack(activity, eventName, true);
    }

    /**
     * 触发应用内评价，该接口已弃用。
     *
     * @param activity 上下文{@link Activity}
     */
    @Deprecated
    public static void storeReview(Activity activity) {
        PnLog.d_out(TAG, "storeReview(activity)");

        // Opens the same activity as signIn, told apart by the "storereview" type extra.
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "storereview");
        activity.startActivity(intent);
    }

    public static void appReview(Activity activity, String extraId, String extraInfo, String extraTag, Map extraMap) {
        Objects.requireNonNull(activity, "appReview(...) , activity does not allow null");
        PnLog.d_out(TAG, String.format(Locale.CHINA, "appReview(%s,%s, %s, %s, %s)",
                activity.toString(), extraId, extraInfo, extraTag, extraMap));

        if (extraMap != null && extraMap.containsKey("level")) {
            try {
                DataHelper.setLevel(Integer.parseInt(String.valueOf(extraMap.get("level"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DataHelper.setServer(extraId);

        // Routed through Api.appReview rather than navigate, with the lowercase tag "appreview".
        Api.getInstance().appReview(activity, "appreview", extraId, extraInfo, extraTag, extraMap);
    }

    /**
     * 支付。
     *
     * @param activity  上下文{@link Activity}
     * @param productId 商品id
     * @param srvId     服务器标识
     * @param nonce     随机数
     * @param extraMap  扩展Map
     */
    public static void payWithProductID(Activity activity, String productId, String srvId, String nonce, Map extraMap) {

        Objects.requireNonNull(activity, "payWithProductID(...) , activity does not allow null");

        PnLog.d_out(TAG, String.format(Locale.CHINA, "payWithProductID(%s,%s, %s, %s, %s)",
                activity.toString(), productId, srvId, nonce, extraMap));

        // A missing srvId or nonce only produces a warning, and the payment still goes ahead. The
        // warning line is logged even when both values are present and the text is empty.
        StringBuilder warning = new StringBuilder();
        if (TextUtils.isEmpty(srvId)) {
            warning.append("请传递srvid参数！ ");
        }
        if (TextUtils.isEmpty(nonce)) {
            warning.append("nonce参数为empty。");
        }
        PnLog.w(TAG, warning.toString());

        //增加需要两次点击间距判断
        long timestamp = System.currentTimeMillis() / 1000;
        PnLog.d(TAG, "点击时间timestamp: " + timestamp + " 上次点击时间lastClick: " + PnUtils.lastClick
                + " 时间差: " + (timestamp - PnUtils.lastClick) + "秒");
        // PnUtils.lastClick is shared with instagramFeedWithImage, so a payment within 3 whole
        // seconds of a share or of another payment is dropped with only a log line. Example:
        // lastClick 100, now 102, difference 2, returns; now 103 proceeds.
        if (timestamp - PnUtils.lastClick < 3) {
            PnLog.d_out(TAG, "点击时间小于3秒，return");
            return;
        }
        // The stamp is set before level, server and the payment call, so the next 3-second window
        // is blocked even if the payment call itself then fails.
        PnUtils.lastClick = timestamp;

        if (extraMap != null && extraMap.containsKey("level")) {
            try {
                DataHelper.setLevel(Integer.parseInt(String.valueOf(extraMap.get("level"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DataHelper.setServer(srvId);

        // srvId was already recorded through DataHelper.setServer and is passed again to Api
        // alongside the product id and nonce.
        Api.getInstance().payment(activity, productId, srvId, nonce, extraMap);
    }

    /**
     * 格式化价格，带货币符号。
     *
     * @param skuDetails skuDetails实例
     * @return 商品的格式化价格（1.99）
     */
    @Deprecated
    public static String formatPrice(SkuDetails skuDetails) {

        if (skuDetails == null) {
            PnLog.w_out(TAG, "formatPrice(sku) , sku does not allow null,retuen empty string");
            return "";
        }

        PnLog.d_out(TAG, "formatPrice(" + skuDetails.toString() + ")");

        // Micros are converted to currency units by dividing by one million: 1990000 becomes 1.99.
        double priceValue = ((double) skuDetails.getPriceAmountMicros()) / 1000000;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String result = decimalFormat.format(priceValue);
        // Currency.getInstance throws IllegalArgumentException for a code that is not a valid ISO
        // 4217 code, and nothing in this method catches it.
        Currency currency = Currency.getInstance(skuDetails.getPriceCurrencyCode());
        // Trailing zeros and a trailing dot are stripped, and any remaining fraction is padded
        // back to two places. Examples: 2000000 gives "2.00", then "2.", then "2"; 1500000 gives
        // "1.50", then "1.5", then "1.50"; 1990000 stays "1.99".
        if (result.indexOf(".") > 0) {
            result = result.replaceAll("0+?$", "");// 去掉多余的0
            result = result.replaceAll("[.]$", "");// 如最后一位是.则去掉
            if (result.indexOf(".") > 0) {
                result = decimalFormat.format(Double.valueOf(result));
            }
        }
        // getSymbol() follows the device's default locale, so a USD price may be shown as "$2" on
        // one device and "US$2" on another.
        result = currency.getSymbol() + result;

        PnLog.d_out(TAG, "formatPrice result: " + result);
        return result;
    }

    /**
     * 以facebook图片发帖。
     *
     * @param activity  上下文{@link Activity}
     * @param bitmap    图片
     * @param iFeedListener IFeedListener
     */
    public static void facebookFeedWithImage(Activity activity, Bitmap bitmap, IFeedListener iFeedListener) {

        Objects.requireNonNull(activity, "facebookFeedWithImage(...) , activity does not allow null");

        PnLog.d_out(TAG, "facebookFeedWithImage");
        // Delegates to the helper's singleton; the bitmap and listener are passed on unchanged.
        FacebookHelper.getInstance().facebookFeedWithImage(activity, bitmap, iFeedListener);
    }

    public static void facebookFeedWithImage(Activity activity, Bitmap bitmap, Map extraMap, IFeedListener iFeedListener) {
        String content = "";
        if (extraMap != null) {
            // extraMap is only serialized to JSON for the log line. The call then goes to the
            // three-argument overload without it, and that overload does the activity null check.
            JSONObject json = new JSONObject(extraMap);
            content = json.toString();
        }
        PnLog.d_out(TAG, "facebookFeedWithImage() extra: " + content);
        facebookFeedWithImage(activity, bitmap, iFeedListener);
    }

    /**
     * 以文字带链接发帖
     *
     * @param activity    上下文{@link Activity}
     * @param quote       设置的文字
     * @param link        设置的链接
     * @param iFeedListener IFeedListener
     */
    public static void facebookFeedWithMessage(Activity activity, String quote, String link, IFeedListener iFeedListener) {

        Objects.requireNonNull(activity, "facebookFeedWithMessage(...) , activity does not allow null");

        PnLog.d_out(TAG, String.format(Locale.CHINA, "facebookFeedWithMessage(activity,%s, %s)", quote, link));
        // Routed to the helper's feedWithLink with the quote and link as given.
        FacebookHelper.getInstance().feedWithLink(activity, quote, link, iFeedListener);
    }

    public static void facebookFeedWithMessage(Activity activity, String quote, String link, Map extraMap, IFeedListener iFeedListener) {
        String content = "";
        if (extraMap != null) {
            // As in the image overload, extraMap only reaches the log line before the call is
            // delegated.
            JSONObject json = new JSONObject(extraMap);
            content = json.toString();
        }
        PnLog.d_out(TAG, "facebookFeedWithMessage() extra: " + content);
        facebookFeedWithMessage(activity, quote, link, iFeedListener);
    }

    /**
     * 以instagram图片发帖
     *
     * @param activity 上下文{@link Activity}
     * @param bitmap   Bitmap
     */
    public static void instagramFeedWithImage(Activity activity, Bitmap bitmap) {

        Objects.requireNonNull(activity, "instagramFeedWithImage(...) , activity does not allow null");

        PnLog.d_out(TAG, "instagramFeedWithImage()");
        long timestamp = System.currentTimeMillis() / 1000;
        // This uses the same 3-second PnUtils.lastClick window as payWithProductID. A blocked call
        // returns without a log line.
        if (timestamp - PnUtils.lastClick < 3) {
            return;
        }
        PnUtils.lastClick = timestamp;
        // Uses a static method on the helper, unlike the feed methods above, which go through
        // getInstance().
        FacebookHelper.instagramFeed(activity, bitmap);
    }

    public static void instagramFeedWithImage(Activity activity, Bitmap bitmap, Map extraMap) {
        String content = "";
        if (extraMap != null) {
            // extraMap is only serialized for the log; the two-argument overload applies the
            // throttle and the null check.
            JSONObject json = new JSONObject(extraMap);
            content = json.toString();
        }
        PnLog.d_out(TAG, "instagramFeedWithImage() extra: " + content);
        instagramFeedWithImage(activity, bitmap);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.d_out(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        // Forwards every activity result to FacebookHelper's singleton without filtering by
        // request code.
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 以Activity上下文请求权限
     */
    public static void requestPermissions(Activity activity, IRequestPermissionsListener iRequestPermissionsListener, boolean isUserset, String... permissions) {

        Objects.requireNonNull(activity, "requestPermissions(...) , activity does not allow null");

        PnLog.d_out(TAG, "requestPermissions(" + activity.toString() + ", listener"
                + " , " + isUserset + " , " + Arrays.toString(permissions) + ")");
        // The clone and the joined string serve only the debug log; the original permissions array
        // is what is passed to Api.
        String[] requestPermissionsArray = permissions.clone();
        StringBuilder sb = new StringBuilder();
        if (requestPermissionsArray.length > 0) {
            for (String permission : requestPermissionsArray) {
                sb.append(permission).append(" ");
            }
            PnLog.d(TAG, "requestPermissionsArrayStr: " + sb.toString());
        }
        // The source tag is fixed to "sdk", and isUserset is passed through unchanged.
        Api.getInstance().requestPermissions(activity, iRequestPermissionsListener, "sdk", isUserset, permissions);
    }

    @Deprecated
    public static void requestPermission(Activity activity, IRequestPermissionsListener iRequestPermissionsListener, String... permissions){
        PnLog.d_out(TAG,"requestPermission");
        // This overload maps to isUserset false.
        requestPermissions(activity,iRequestPermissionsListener,false,permissions);
    }

    @Deprecated
    public static void requestPermission(Activity activity, IRequestPermissionsListener iRequestPermissionsListener, boolean notUserset,String... permissions){
        // The flag is inverted: notUserset true becomes isUserset false, and notUserset false
        // becomes isUserset true.
        requestPermissions(activity,iRequestPermissionsListener,!notUserset,permissions);
    }

    /**
     * 以url打开内置浏览器
     *
     * @param activity 上下文{@link Activity}
     * @param url      指定的url
     */
    public static void showWebContent(Activity activity, String url) {

        Objects.requireNonNull(activity, "showWebContent(...) , activity does not allow null");

        PnLog.d_out(TAG, String.format(Locale.CHINA, "showWebContent(%s,%s)", activity.toString(), url));

        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", "openUrl");
        intent.putExtra("bundle", PnFragmentParamsHelper.getOpenUrlParams(url));
        activity.startActivity(intent);
    }


    //More: 其它接口

    /**
     * 获取guid
     */
    public static String getDistinctID() {
        // Prefers the uid parsed from the stored JWT. When that is empty, as when nobody is signed
        // in, it falls back to PnUtils.getGuid().
        String uid = PnJwtUtil.parseJwt().getUid();
        if (TextUtils.isEmpty(uid)) {
            PnLog.d_out(TAG, "getDistinctID() parseJwt no have guid，Obtain from self");
            uid = PnUtils.getGuid();
        }
        PnLog.d_out(TAG, "getDistinctID(),guid: " + uid);
        return uid;
    }

    /**
     * 添加本地通知
     *
     * @param notificationId 标识此通知的id
     * @param delaySecond    多少秒后推送
     * @param title the title of the notification
     * @param text  the text of the notification
     * @param notifyInfo 该推送的扩展信息内容
     */
    public static void setNotification(String notificationId, long delaySecond, String title, String text, Map notifyInfo) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "setNotification(%s,%s,%s,%s,%s)",
                notificationId, delaySecond, title, text, notifyInfo));
        // Seconds are converted to milliseconds before queuing: a delaySecond of 90 becomes 90000
        // ms.
        WorkManagerHelper.workEnqueue(notificationId, delaySecond * 1000, title, text, notifyInfo);
    }

    /**
     * 添加本地通知
     *
     * @param notificationId 标识此通知的id
     * @param delayDate      时间点
     * @param title the title of the notification
     * @param text  the text of the notification
     * @param notifyInfo 该推送的扩展信息内容
     */
    public static void setNotification(String notificationId, Date delayDate, String title, String text, Map notifyInfo) {
        PnLog.d_out(TAG, String.format(Locale.CHINA, "setNotification(%s,%s,%s,%s,%s)",
                notificationId, delayDate, title, text, notifyInfo));
        // The Date is handed over as is; any conversion to a delay happens inside
        // WorkManagerHelper.
        WorkManagerHelper.workEnqueue(notificationId, delayDate, title, text, notifyInfo);
    }

    /**
     * 根据标识id删除本地通知
     *
     * @param notificationIds 通知的标识id列表
     */
    public static void deleteNotifications(List<String> notificationIds) {
        PnLog.d_out(TAG, "deleteNotifications(notificationIds)");
        // The whole id list goes to WorkManagerHelper in a single call.
        WorkManagerHelper.deleteWork(notificationIds);
    }

    /**
     * 查询商品，该方法已经弃用。
     *
     * @param activity    上下文{@link Activity}
     * @param skuList     商品列表
     * @param listener ISkuDetailsResponseListener
     */
    @Deprecated
    public static void queryWithProducts(Activity activity, List<String> skuList, final ISkuDetailsResponseListener listener) {

        // The deprecation error is logged before any check, so it appears even for calls that then
        // fail the activity null check.
        PnLog.e_out(TAG, "该查询方法已经弃用，请参考文档更换调用接口");

        Objects.requireNonNull(activity, "queryWithProducts(...) , activity does not allow null");

        // A null skuList is answered at once with an empty list, not with null, and no query is
        // made.
        if (skuList == null) {
            PnLog.e_out(TAG, "查询充值项价格时，传入的skuList为null，回调方法返回null。");
            listener.onSkuDetailsResponse(new ArrayList<>());
            return;
        }

        PnLog.d_out(TAG, String.format(Locale.CHINA, "queryWithProducts(%s, %s)", activity.toString(), skuList));

        if (skuList.size() > 0) {
            for (String productId : skuList) {
                PnLog.d_out(TAG, "sku: " + productId);
            }
        }

        // HuaweiHelper.isHarmonyOS() selects Huawei's IAP helper; on every other device a
        // BillingManager is created just for this query.
        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().queryWithProductsByIds(activity, skuList, listener);
        } else {
            try {
                // Created per call with null as its second argument. The connection is ended
                // inside the callback after the listener has run, so each query opens and closes
                // its own billing connection.
                BillingManager mBillingManager = new BillingManager(activity, null);
                mBillingManager.queryWithProductIds(skuList, new ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
                        PnLog.d_out(TAG, "queryWithProductIds()--> onSkuDetailsResponse()");
                        List<SkuDetails> details = skuDetails;
                        // A null result is replaced by an empty list, so the listener never
                        // receives null on this path.
                        if (skuDetails == null) {
                            details = new ArrayList<>();
                        }
                        listener.onSkuDetailsResponse(details);
                        mBillingManager.billingClientEndConnection();
                    }
                });
            } catch (NoClassDefFoundError e) {
                listener.onSkuDetailsResponse(new ArrayList<>());
                PnLog.e_out(TAG, "查询产品项，BillingManager init error.");
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询商品
     *
     * @param activity 上下文{@link Activity}
     * @param skuList  商品列表
     * @param listener IProductDetailsResponseListener
     */
    public static void queryWithProducts(Activity activity, List<String> skuList, final IProductDetailsResponseListener listener) {

        Objects.requireNonNull(activity, "queryWithProducts(...) , activity does not allow null");

        // Same null handling as the deprecated overload: the listener gets an empty list straight
        // away.
        if (skuList == null) {
            PnLog.e_out(TAG, "查询充值项价格时，传入的skuList为null，回调方法返回null。");
            listener.onPnProductDetailsResponse(new ArrayList<>());
            return;
        }

        PnLog.d_out(TAG, String.format(Locale.CHINA, "queryWithProducts(%s, %s)", activity.toString(), skuList));

        if (skuList.size() > 0) {
            for (String productId : skuList) {
                PnLog.d_out(TAG, "sku: " + productId);
            }
        }

        // Same store split as the deprecated overload, but results are delivered as ProductDetails
        // through IProductDetailsResponseListener.
        if (HuaweiHelper.isHarmonyOS()) {//鸿蒙
            HuaweiIAPHelper.getInstance().queryWithProductsByIds(activity, skuList, listener);
        } else {
            try {
                BillingManager mBillingManager = new BillingManager(activity, null);
                mBillingManager.queryWithProductIds(skuList, new IProductDetailsResponseListener() {
                    @Override
                    public void onPnProductDetailsResponse(List<ProductDetails> productDetailsList) {
                        List<ProductDetails> details;
                        if (productDetailsList != null) {
                            PnLog.d_out(TAG, "查询充值项结束，size：" + productDetailsList.size());
                            details = productDetailsList;
                        } else {
                            PnLog.d_out(TAG, "查询充值项结束,没有查询到结果。");
                            details = new ArrayList<>();
                        }
                        // The listener is called first and billingClientEndConnection() after it,
                        // so the connection is still open while the caller handles the results.
                        listener.onPnProductDetailsResponse(details);
                        mBillingManager.billingClientEndConnection();
                    }
                });
            } catch (NoClassDefFoundError e) {
                // A missing billing library also ends in an empty list rather than in no callback.
                listener.onPnProductDetailsResponse(new ArrayList<>());
                PnLog.e_out(TAG, "查询产品项，BillingManager init error.");
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询指定sku的订阅，回调1条
     *
     * @param activity 上下文{@link Activity}
     * @param skuId    订阅项id
     * @param listener ISpeificPurchaseListener
     */
    public static void querySubscription(Activity activity, final String skuId, final ISpeificPurchaseListener listener) {

        Objects.requireNonNull(activity, "querySubscription(...) , activity does not allow null");

        PnLog.d_out(TAG, String.format(Locale.CHINA, "querySubscription(%s, %s , listener)", activity.toString(), skuId));

        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().obtainOwnedSubscriptionPurchases(activity, new HuaweiIAPHelper.InAppPurchaseDataListener() {
                @Override
                public void onResultListener(List<InAppPurchaseDataMy> inAppPurchaseDataList) {
                    // Each path below calls the listener exactly once: for a null or empty list,
                    // for a matching entry (valid, invalid or unconvertible), or for no match at
                    // all.
                    if (inAppPurchaseDataList == null || inAppPurchaseDataList.size() == 0) {
                        PnLog.w_out(TAG, "没有查询到已购买的订阅项");
                        listener.onPurchaseResponse(null);
                        return;
                    }
                    boolean isQuerySubJuste = false;
                    // Only the first entry whose product id equals skuId is examined; the break
                    // ends the loop after it has been handled.
                    for (InAppPurchaseData inAppPurchaseData : inAppPurchaseDataList) {
                        if (TextUtils.equals(skuId, inAppPurchaseData.getProductId())) {
                            PnLog.d_out(TAG, "查询到此订阅项已经购买：" + skuId);
                            isQuerySubJuste = true;
                            //查询订阅，需要判断下，当前订阅项是否还处于服务期中。
                            if (inAppPurchaseData.isSubValid()) {
                                // The Huawei purchase is converted to the billing library's
                                // Purchase type, so both store paths deliver the same type to
                                // ISpeificPurchaseListener.
                                Purchase purchase = HuaweiToGoogleHelper.convertInAppPurchaseDataToPurchase(inAppPurchaseData);
                                if (purchase != null) {
                                    PnLog.d_out(TAG, "查询到此订阅项在服务期，返回数据误。");
                                    listener.onPurchaseResponse(purchase);
                                } else {
                                    PnLog.e_out(TAG, "类的转换发生错误。");
                                    listener.onPurchaseResponse(null);
                                }
                            } else {
                                PnLog.w_out(TAG, "查询的订阅项不处于服务状态");
                                listener.onPurchaseResponse(null);
                            }
                            break;
                        }
                    }
                    // The flag tells "nothing matched" apart from the matched cases, each of which
                    // has already called the listener.
                    if (!isQuerySubJuste) {
                        PnLog.w_out(TAG, "没有查询到订阅项：" + skuId);
                        listener.onPurchaseResponse(null);
                    }
                }
            });
        } else {
            try {
                BillingManager mBillingManager = new BillingManager(activity, null);
                // On this path the matching against skuId is done inside
                // BillingManager.querySubscription, and the connection is ended after the
                // callback.
                mBillingManager.querySubscription(skuId, new ISpeificPurchaseListener() {
                    @Override
                    public void onPurchaseResponse(Purchase purchase) {
                        PnLog.d_out(TAG, "查询指定订阅，回调...");
                        listener.onPurchaseResponse(purchase);
                        mBillingManager.billingClientEndConnection();
                    }
                });
            } catch (NoClassDefFoundError e) {
                // A missing billing library results in a null purchase, the same value used for
                // "not found".
                listener.onPurchaseResponse(null);
                PnLog.e_out(TAG, "查询指定订阅时，发生错误：");
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询有效的订阅项
     *
     * @param activity 上下文{@link Activity}
     * @param listener IPurchaseResponseListener
     */
    public static void querySubscriptions(Activity activity, final IPurchaseResponseListener listener) {

        Objects.requireNonNull(activity, "querySubscriptions(...) , activity does not allow null");

        PnLog.d_out(TAG, "querySubscriptions(activity , listener)");
        if (HuaweiHelper.isHarmonyOS()) {
            HuaweiIAPHelper.getInstance().obtainOwnedSubscriptionPurchases(activity, new HuaweiIAPHelper.InAppPurchaseDataListener() {
                @Override
                public void onResultListener(List<InAppPurchaseDataMy> inAppPurchaseDataList) {
                    if (inAppPurchaseDataList == null || inAppPurchaseDataList.size() == 0) {
                        PnLog.w_out(TAG, "没有查询到已购买的订阅项");
                        listener.onPurchaseResponse(new ArrayList<>());
                        return;
                    }
                    // Only valid subscriptions that convert are collected. A failed conversion is
                    // logged and that entry is skipped, so the list can be shorter than the number
                    // of valid subscriptions.
                    List<Purchase> purchaseList = new ArrayList<>();
                    for (InAppPurchaseData inAppPurchaseData : inAppPurchaseDataList) {
                        PnLog.d_out(TAG, "查询到的订阅项：" + inAppPurchaseData.getProductId() + "  是否处于服务状态：" + inAppPurchaseData.isSubValid());
                        //查询订阅，需要判断下，当前订阅项是否还处于服务期中。
                        if (inAppPurchaseData.isSubValid()) {
                            Purchase purchase = HuaweiToGoogleHelper.convertInAppPurchaseDataToPurchase(inAppPurchaseData);
                            if (purchase != null) {
                                purchaseList.add(purchase);
                            } else {
                                PnLog.e_out(TAG, "类的转换发生错误: " + inAppPurchaseData.getProductId());
                            }
                        }
                    }
                    // Both branches pass a non-null list; an empty result is a new ArrayList.
                    if (purchaseList.size() > 0) {
                        PnLog.d_out(TAG, "获取到订阅项，size： " + purchaseList.size());
                        listener.onPurchaseResponse(purchaseList);
                    } else {
                        PnLog.d_out(TAG, "获取到订阅项，size：0");
                        listener.onPurchaseResponse(new ArrayList<>());
                    }
                }
            });
        } else {
            try {
                BillingManager mBillingManager = new BillingManager(activity, null);
                mBillingManager.querySubscriptions(new IPurchaseResponseListener() {
                    @Override
                    public void onPurchaseResponse(List<Purchase> purchases) {
                        PnLog.d_out(TAG, "查询有效订阅项结束，回调...");
                        // A null list from BillingManager is replaced by an empty one before the
                        // listener sees it.
                        listener.onPurchaseResponse(purchases == null ? new ArrayList<>() : purchases);
                        mBillingManager.billingClientEndConnection();
                    }
                });
            } catch (NoClassDefFoundError e) {
                listener.onPurchaseResponse(new ArrayList<>());
                PnLog.e_out(TAG, "查询有效订阅项时，发生错误：");
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询所有未消耗的交易
     *
     * @param activity 上下文{@link Activity}
     */
    public static void queryPendingTransaction(Activity activity) {

        Objects.requireNonNull(activity, "queryPendingTransaction(activity) , activity does not allow null");

        PnLog.d_out(TAG, "queryPendingTransaction(" + activity.toString() + ")");
        // testExchange runs first, so any stored product id is broadcast before Api.onRePurchases
        // starts.
        testExchange();

        Api.onRePurchases(activity);
    }

    /**
     * 如有记录的商品id，发送补偿广播并清除记录
     */
    private static void testExchange() {
        PnLog.d_out(TAG, "testExchange()");
        try {
            // Reads "privateProductIdFlag" from PnSP with "" as the default. If a non-String value
            // was stored there, the cast throws ClassCastException; the catch below prints it and
            // nothing is sent.
            String productId = (String) PnSP.get("privateProductIdFlag", "");
            PnLog.d_out(TAG, "productid: " + productId);
            if (!TextUtils.isEmpty(productId)) {
                // The ACTION_REQUEST_PAYMENT broadcast carries the id under "productid" and is
                // sent through the application object, so no activity is required.
                Intent intent = new Intent(ACTION_REQUEST_PAYMENT);
                intent.putExtra("productid", productId);
                PnApplication.mPnApplication.sendBroadcast(intent);
                // The entry is removed only after sending, so each stored id is broadcast once. If
                // sendBroadcast throws, the entry stays for the next call.
                PnSP.remove("privateProductIdFlag");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void showAdWithExtra(Activity activity, Map extraMap) {

        Objects.requireNonNull(activity, "showAdWithExtra(activity , extraMap) , activity does not allow null");

        PnLog.d_out(TAG, String.format(Locale.CHINA, "showAdWithExtra(%s , %s)", activity.toString(), extraMap));
        // The key is looked up by the resource name "pn_applovin_sdk_key" through
        // PnHelper.getIdentifier. An empty string ends the call with an error log.
        String sdkKey = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("pn_applovin_sdk_key", "string"));
        if (TextUtils.isEmpty(sdkKey)) {
            PnLog.e(TAG, "appLovinKey缺少配置，不显示广播！");
            return;
        }
        // Any "debug" value whose string form is not exactly "false" opens the debug screen and
        // returns without showing an ad. This includes true, "1" and even null, which becomes
        // "null".
        if (extraMap != null && extraMap.containsKey("debug")) {
            try {
                String debug = String.valueOf(extraMap.get("debug"));
                if (TextUtils.equals(debug,"false")){
                }else {
                    PnLog.d_out(TAG,"AppLovin打开debug页面");
                    AppLovinHelper.getInstance(activity).showDebugAd(activity);
                    return;
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
        try {
            // Errors from the helper are printed and swallowed, and the host receives no signal
            // that no ad was shown.
            AppLovinHelper.getInstance(activity).showAd();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * @param accountId 登录的账户标识，可以是第三方sdk的guid
     * @param extraMap  扩展字段
     */
    public static void trackAccount(final String accountId, final Map extraMap) {

        PnLog.d_out(TAG, String.format(Locale.CHINA, "trackAccount(%s, %s)", accountId, extraMap));
        // The Runnable is handed to JsUtils.executeMain, and a new PnWebView is created on the
        // application context for each call.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG, "执行track_account.html");
                PnWebView pnWebView = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {
                        // Example: accountId "u1" with extraMap {lv=3} gives
                        // {"openid":"u1","extra":{"lv":3}}. A JSONException leaves config as the
                        // empty string.
                        JSONObject jsonObject = new JSONObject();
                        String config = "";
                        try {
                            // A null accountId leaves "openid" out, because JSONObject.put with a
                            // null value removes the key.
                            jsonObject.put("openid", accountId);
                            if (null != extraMap) {
                                jsonObject.put("extra", new JSONObject(extraMap));
                            }

                            config = jsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            config = "";
                        }
                        PnLog.d(TAG, "track_account.html参数:" + config);
                        setPageData(config);
                    }
                };
                // JsApi is exposed to the page scripts under the name AlraLorNative.
                pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "AlraLorNative");
                // The page is loaded after the interface is registered, so its scripts can reach
                // AlraLorNative from the start.
                pnWebView.loadUrl("file:///android_asset/alralor/ui/assets/html/pages/track_account.html");
            }
        });
    }

    /**
     * @param activity          上下文{@link Activity}
     * @param productIdentifier 产品Id(可从官网获取)
     * @param transactionId     订单号
     * @param price             商品价格
     * @param currency          　币种(必须是ISO标准)
     */
    public static void trackTransaction(Activity activity, String productIdentifier, String transactionId,
                                        float price, String currency) {
        // The same signed-in check is repeated in the six-argument overload; here it stops
        // signed-out calls before the delegation log line.
        if (!Api.isSigned()) {
            PnLog.w_out(TAG, "trackTransaction()：用户没登录，retur.");
            return;
        }
        PnLog.d_out(TAG, "trackTransaction()，不使用扩展参数");
        trackTransaction(activity, productIdentifier, transactionId, price, currency, null);
    }

    public static void trackTransaction(Activity activity, final String productIdentifier, final String transactionId,
                                        final float price, final String currency, final Map extra) {
        if (!Api.isSigned()) {
            PnLog.w_out(TAG, "trackTransaction()：用户没登录，retur.");
            return;
        }
        PnLog.d_out(TAG, String.format(Locale.CHINA, "trackTransaction(%s,%s, %s, %s, %s, %s)",
                activity.toString(), productIdentifier, transactionId, price, currency, extra));
        // paySource is "huawei" when HuaweiHelper.isHarmonyOS() is true and "google" otherwise,
        // matching the store split used by the queries above.
        String paySource = HuaweiHelper.isHarmonyOS() ? "huawei" : "google";
        // DataHelper.paymentSuccess is called on the calling thread before the page work is handed
        // to executeMain.
        DataHelper.paymentSuccess(activity, productIdentifier, price, transactionId, currency,paySource);
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.d(TAG, "执行track_transaction.html");
                PnWebView pnWebView = new PnWebView(PnApplication.mPnApplication) {
                    @Override
                    public void onPageData() {
                        // Example: transactionId "T1", product "gem_1", currency "USD" and price
                        // 2.0f give keys orderid, product, currency and price. "extra" is added
                        // only when the map is non-null.
                        JSONObject jsonObject = new JSONObject();
                        String config = "";
                        try {
                            jsonObject.put("orderid", transactionId);
                            jsonObject.put("product", productIdentifier);
                            jsonObject.put("currency", currency);
                            jsonObject.put("price", price);
                            if (null != extra) {
                                jsonObject.put("extra", new JSONObject(extra));
                            }

                            config = jsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            config = "";
                        }
                        PnLog.d(TAG, "track_transaction.html参数:" + config);
                        setPageData(config);
                    }
                };
                // Registered under the same name as in trackAccount, so both tracking pages reach
                // JsApi the same way.
                pnWebView.addJavascriptInterface(new JsApi(pnWebView, null), "AlraLorNative");
                pnWebView.loadUrl("file:///android_asset/alralor/ui/assets/html/pages/track_transaction.html");
            }
        });
    }


}
