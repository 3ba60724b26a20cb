/*
 * Routes the game's analytics calls (startup, sign-in, level, server, payment and custom events)
 * through one static facade to AppsFlyer, TapDB, Toutiao (AppLog), Facebook via FacebookHelper,
 * and Firebase Analytics. One of the two init methods should run first. They read each SDK's key
 * from PnConfigParameterUtil and record in the static has* flags which SDKs were started, and
 * later reporting methods check those flags before calling AppsFlyer, TapDB or Toutiao. Firebase
 * is held in a shared static handle that is set up only outside China and fetched lazily when an
 * event is logged. On the China path, Toutiao startup waits on a READ_PHONE_STATE permission flow
 * whose callbacks all lead to startToutiao. Calls into optional SDKs are mostly wrapped in
 * catch-all blocks, so a failing SDK only logs.
 */
package com.pn.sdk.thirdHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;
import com.huawei.agconnect.crash.AGConnectCrash;
import com.pn.sdk.AlraLor;
import com.pn.sdk.ali.cloud.AliCloudHelper;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.huawei.HuaweiHelper;
import com.pn.sdk.netease.NeteaseQuicklogin;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.utils.IDeviceIdListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.tds.tapdb.sdk.TapDB;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DataHelper {

    private static final String TAG = "AlraLor DataHelper";
    /**
     * Shared Firebase handle, assigned only in initThird and lazily in firebaseAnalyticsLogEvent,
     * and in both places only when PnUtils.isCN() is false; on the China path it stays null and
     * Firebase events are not sent.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * 初始化第三方SDK：AppFlyer、TapDB、Facebook、Firebase
     */
    public static void initThird(Activity activity, String channel, IThirdInitListener listener) {
        // AppsFlyer and TapDB each decide from their own config key whether to start, and set
        // their has* flag to match; when a key is empty, that SDK is skipped by the later
        // reporting methods.
        initAppFlyer();
        initTapDB(channel);

        FacebookHelper.getInstance().getVersion();

        // Firebase is only touched outside China; the consent map below grants both analytics and
        // ad storage before any event is logged through this handle.
        if (!PnUtils.isCN()) {
            try {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.mPnApplication);

                // 设置数据收集偏好
                Map<ConsentType, ConsentStatus> consentSettings = new EnumMap<>(ConsentType.class);
                // 授予权限
                consentSettings.put(ConsentType.ANALYTICS_STORAGE, ConsentStatus.GRANTED); //分析
                consentSettings.put(ConsentType.AD_STORAGE, ConsentStatus.GRANTED); //广告
                // Any Throwable in this block, including a missing Firebase class, is logged and
                // swallowed, so the handle may stay null; firebaseAnalyticsLogEvent then retries
                // getInstance on the next event.
                mFirebaseAnalytics.setConsent(consentSettings);

            } catch (Throwable throwable) {
                PnLog.w(TAG, "initThird发生异常:");
                throwable.printStackTrace();
            }
        }

        // The caller's onComplete fires from inside the device-id callback, so completion is
        // signalled when PnUtils reports a device id rather than at the end of this method.
        PnUtils.initDeviceId(PnApplication.mPnApplication, new IDeviceIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                PnLog.d(TAG, "onDeviceId: " + deviceId);
                listener.onComplete();
            }
        });
    }

    /**
     * China counterpart of initThird: the same AppsFlyer and TapDB start but no Firebase, plus
     * push registration, a phone-number prefetch for the ntauth provider and the permission-gated
     * Toutiao start.
     */
    public static void initThirdForCN(Activity activity, String channel, IThirdInitListener listener) {
        PnLog.d(TAG, "initThirdForCN");
        // 国内类Firebase的初始化
        initAppFlyer();
        initTapDB(channel);
        AliCloudHelper.registerPush();

        //预取得本机号码
        prefetchMobileNumber(PnApplication.mPnApplication);

        //初始化头条SDK
        initToutiaoWhithPermission(activity);

        // Nothing ties onComplete to the Toutiao permission request; the device-id callback and
        // the permission callback are independent of each other.
        PnUtils.initDeviceId(PnApplication.mPnApplication, new IDeviceIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                PnLog.d(TAG, "onDeviceId: " + deviceId);
                listener.onComplete();
            }
        });
    }

    /**
     * Starts TapDB only when the tapdb config value is non-empty, using that value as the app key
     * and the given channel; hasTapDB records the outcome for setLevel, setServer, trackAccount
     * and didSignIn.
     */
    private static void initTapDB(String channel) {
        PnLog.d(TAG, "initTapdb channel: " + channel);
        String tapdb = PnConfigParameterUtil.getConfig("tapdb");

        if (!TextUtils.isEmpty(tapdb)) {
            PnLog.d(TAG, "存在TapDB配置，初始化TapDB...");

            String tapdb_host = PnConfigParameterUtil.getConfig("tapdb_host");
            // The optional custom host is applied before TapDB.init so the SDK is created against
            // it; it is skipped when tapdb_host is empty.
            if (!TextUtils.isEmpty(tapdb_host)) {
                PnLog.d(TAG, "TapDB.setHost(" + tapdb_host + ")");
                TapDB.setHost(tapdb_host);
            }

            hasTapDB = true;

            PnLog.d(TAG, "TapDB.init(" + tapdb + ", " + channel + ", null)");
            TapDB.init(PnApplication.mPnApplication, tapdb, channel, null);
            PnLog.d(TAG, "TapDB.init结束");
        } else {
            PnLog.e(TAG, "不存在TapDB配置");
            hasTapDB = false;
        }
    }

    /**
     * Records which SDKs initialization actually started; all default to false, so reporting calls
     * made before initThird or initThirdForCN skip AppsFlyer, TapDB and Toutiao.
     */
    private static boolean hasAppflyer = false;
    private static boolean hasTapDB = false;
    /**
     * Set only by initToutiao, which runs only via startToutiao after the READ_PHONE_STATE flow,
     * so Toutiao reports made before that are skipped.
     */
    private static boolean hasToutiao = false;

    /**
     * 初始化AppFlyer
     */
    public static void initAppFlyer() {
        PnLog.d(TAG, "初始化AppFlyer...");
        String afConfig = PnConfigParameterUtil.getConfig("appflyer");
        if (TextUtils.isEmpty(afConfig)) {
            PnLog.d(TAG, "没有配置AppFlyer,return!");
            hasAppflyer = false;
            return;
        }
        hasAppflyer = true;

        // The conversion listener only logs each attribute key and value; attribution data is not
        // stored or forwarded anywhere in this class.
        AppsFlyerConversionListener appFlyerListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> data) {
                for (String attrName : data.keySet()) {
                    PnLog.d(TAG, "AppFlyer,attribute: " + attrName + " = " + data.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String error) {
                PnLog.e(TAG, "AppFlyer,error getting conversion data: " + error);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> data) {
                for (String attrName : data.keySet()) {
                    PnLog.d(TAG, "AppFlyer,attribute: " + attrName + " = " + data.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String error) {
                PnLog.e(TAG, "AppFlyer,error onAttributionFailure : " + error);
            }
        };
        // init has to come before start; both use the application from PnApplication rather than
        // the activity.
        AppsFlyerLib.getInstance().init(afConfig, appFlyerListener, PnApplication.mPnApplication.getApplicationContext());
        AppsFlyerLib.getInstance().start(PnApplication.mPnApplication);

        // 开启AppsFlyer调试日志
        if (PnUtils.isPrivateTrackLog()) {
            PnLog.d(TAG, "AppsFlyerLib setDebugLog true");
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        // The device guid is sent as ta_distinct_id with dashes stripped, e.g. a guid 1a2b-3c4d
        // becomes 1a2b3c4d; when the guid is empty, no additional data is set at this stage.
        String guid = PnUtils.getGuid();
        if (!TextUtils.isEmpty(guid)) {
            guid = guid.replaceAll("-", "");
            PnLog.d(TAG, "guid: " + guid);

            HashMap<String, Object> additionalData = new HashMap<>();
            additionalData.put("ta_distinct_id", guid);
            AppsFlyerLib.getInstance().setAdditionalData(additionalData);
        }
    }

    /**
     * 初始化今日头条
     */
    private static void initToutiao() {
        // Requires both toutiao_appid and channel from config; the channel here comes from config,
        // not from the channel argument passed to initThirdForCN.
        String toutiaoAPPID = PnConfigParameterUtil.getConfig("toutiao_appid");
        if (!TextUtils.isEmpty(toutiaoAPPID)) {

            hasToutiao = true;
            String channel = PnConfigParameterUtil.getConfig("channel");

            if (TextUtils.isEmpty(channel)) {
                PnLog.e(TAG, "头条缺少渠道信息！");
            } else {

                try {
                    PnLog.d(TAG, "初始化头条");
                    // 初始化SDK
                    final InitConfig config = new InitConfig(toutiaoAPPID, channel);
                    // 设置上报URI
                    config.setUriConfig(0);
                    // 启用 H5 的 JSBridge 功能
                    config.setEnablePlay(true);
                    // The custom logger is only attached when private track logging is on; it
                    // forwards non-empty AppLog messages to PnLog and ignores the throwable.
                    if (PnUtils.isPrivateTrackLog()) {
                        config.setLogger(new ILogger() {
                            @Override
                            public void log(String msg, final Throwable throwable) {
                                if (!TextUtils.isEmpty(msg)) {
                                    PnLog.d(TAG, "applog: " + msg);
                                }
                            }
                        });
                    }
                    // 启动
                    config.setAutoStart(true);
                    // Auto-start is set on the config before AppLog.init, so the SDK starts during
                    // init; any Throwable from configuring or initializing is printed and
                    // swallowed.
                    AppLog.init(PnApplication.mPnApplication, config);
                    PnLog.d(TAG, "初始化头条结束");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else {
            PnLog.e(TAG, "不存在toutiao_appid配置");
            hasToutiao = false;
        }
    }

    /**
     * 获取AppFlyer标识
     */
    public static String getAppsFlyerUID() {
        // Returns an empty string instead of calling AppsFlyer when it was not started, so callers
        // get "" both before init and when the appflyer key is absent.
        if (hasAppflyer)
            return AppsFlyerLib.getInstance().getAppsFlyerUID(PnApplication.mPnApplication);
        else
            return "";
    }

    /**
     * 获取AppFlyer版本号
     */
    public static String getAppsflyerVer() {
        // Same rule as getAppsFlyerUID: an empty string unless AppsFlyer was started.
        if (hasAppflyer)
            return AppsFlyerLib.getInstance().getSdkVersion();
        else
            return "";
    }

    /**
     * Reports a completed login to the started SDKs, deriving user ids from the parsed JWT and the
     * device guid; it relies on init having already set the has* flags.
     */
    public static void didSignIn(Context context) {
        PnLog.i(TAG, "didSignIn");

        // The JWT identifier is TapDB's fallback user id, AppsFlyer's ta_account_id and
        // AppsFlyer's customer user id.
        String jwtIdentifier = PnJwtUtil.parseJwt().getIdentifier();

        // The TapDB user id is the JWT tapdbid when present, otherwise the JWT identifier; when
        // both are empty, setUser is skipped and only an error is logged. setName uses the JWT uid
        // and is only tried after setUser.
        if (hasTapDB) {
            PnLog.d(TAG, "TabDB didSignIn");

            // 用户ID优先使用PnJwt中的tapdbid
            String id = PnJwtUtil.parseJwt().getTapdbid();
            if (TextUtils.isEmpty(id)) {
                id = jwtIdentifier;
            }

            if (!TextUtils.isEmpty(id)) {
                PnLog.d(TAG, "TabDB.setUser(" + id + ")");
                TapDB.setUser(id);
                String uid = PnJwtUtil.parseJwt().getUid();
                if (!TextUtils.isEmpty(uid)) {
                    PnLog.d(TAG, "TabDB.setName(" + uid + ")");
                    TapDB.setName(uid);
                }
            } else {
                PnLog.e(TAG, "TabDB not setUser!");
            }
        }

        // 华为鸿蒙时，需要使用HuaweiCrash设置用户唯一标识
        if (HuaweiHelper.isHarmonyOS()) {
            // Only on HarmonyOS does the crash reporter get the account uid. A non-String value
            // raises ClassCastException into the first catch, while Errors such as a missing
            // Huawei class fall through to the Throwable branch.
            try {
                String uid = (String) AlraLor.getAccountInfo().get("uid");
                PnLog.d(TAG, "登录完成，HuaweiCrash设置用户唯一ID: " + uid);
                AGConnectCrash.getInstance().setUserId(uid);
            } catch (Exception e) {
                PnLog.e(TAG, "HuaweiCrash设置用户唯一ID失败: ");
                e.printStackTrace();
            } catch (Throwable throwable) {
                PnLog.e(TAG, "HuaweiCrash设置用户唯一ID失败:检查是否缺少华为包！ ");
                throwable.printStackTrace();
            }
        }

        // AppsFlyer gets a registration event with an empty method, then ta_distinct_id and
        // ta_account_id as additional data, then the JWT identifier as the customer user id.
        if (hasAppflyer) {
            PnLog.d(TAG, "Appsflyer didSignIn");

            //AF完成注册
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_registration_method", "");
            PnLog.d(TAG, "didSignIn: AFInAppEventType.COMPLETE_REGISTRATION");

            AppsFlyerLib.getInstance().logEvent(context, "af_complete_registration", eventValue);

            //设置游戏内部访客唯一标识
            HashMap<String, Object> additionalParams = new HashMap<>();
            String guid = PnUtils.getGuid();
            if (!TextUtils.isEmpty(guid)) {
                PnLog.d(TAG, "origin guid: " + guid);
                guid = guid.replaceAll("-", "");
                PnLog.d(TAG, "after parsing guid: " + guid);
            }
            // The guid is put even when empty or null, unlike initAppFlyer, which skips an empty
            // guid; ta_account_id is the JWT identifier.
            additionalParams.put("ta_distinct_id", guid);     //ta_distinct_id
            additionalParams.put("ta_account_id", jwtIdentifier);   //ta_account_id
            AppsFlyerLib.getInstance().setAdditionalData(additionalParams);

            AppsFlyerLib.getInstance().setCustomerUserId(jwtIdentifier);
        }

        // Toutiao register needs the login provider from the JWT; without it only the register
        // event is skipped, and the unique id and login event are still sent. All three calls
        // share one catch, so a Throwable in one stops the ones after it.
        if (hasToutiao) {
            PnLog.d(TAG, "Toutiao didSignIn");

            String provider = PnJwtUtil.parseJwt().getProvider();


            try {

                // onEventRegister，需要provider，即登录类型
                if (!TextUtils.isEmpty(provider)) {
                    GameReportHelper.onEventRegister(provider, true);
                    PnLog.d(TAG, "toutiao didSignIn onEventRegister");
                } else {
                    PnLog.d(TAG, "longinType is empty! toutiao not didSignIn onEventRegister");
                }

                // setUserUniqueID设置用户唯一标识
                String identifier = PnJwtUtil.parseJwt().getIdentifier();
                if (!TextUtils.isEmpty(identifier)) {
                    AppLog.setUserUniqueID(identifier);
                } else {
                    PnLog.d(TAG, "Toutiao didSignIn not setUserUniqueID!");
                }

                // 上报登录事件
                GameReportHelper.onEventLogin("", true);

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Facebook and Firebase are not gated by has* flags here: FacebookHelper is called
        // unconditionally, and Firebase depends only on its handle.
        FacebookHelper.getInstance().completedRegistration();

        firebaseAnalyticsLogEvent("login", null);
    }

    /**
     * Logs through the cached handle. When the handle is null and the app is not in China, it
     * fetches the instance, caches it for later calls and swallows any Throwable; in China with a
     * null handle, the event is dropped without a log.
     */
    private static void firebaseAnalyticsLogEvent(String eventName, Bundle params) {
        if (mFirebaseAnalytics != null) {
            PnLog.d(TAG, "mFirebaseAnalytics.logEvent(" + eventName + ",null)");
            mFirebaseAnalytics.logEvent(eventName, params);
        } else {
            if (!PnUtils.isCN()) {
                PnLog.d(TAG, "mFirebaseAnalytics.logEvent(" + eventName + ",null) ," + "getInstance");
                try {
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.mPnApplication);
                    mFirebaseAnalytics.logEvent(eventName, params);
                } catch (Throwable throwable) {
                    PnLog.e(TAG, "firebaseAnalyticsLogEvent发生异常:");
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Fans one level value out to TapDB, AppsFlyer (af_level_achieved with af_level), Toutiao,
     * Facebook and the Firebase level_up event; only the first three are gated by their flags.
     */
    public static void setLevel(int level) {
        PnLog.d(TAG, "setLevel(" + level + ")");

        if (hasTapDB) {
            PnLog.d(TAG, "TapDB.setLevel(" + level + ")");
            TapDB.setLevel(level);
        }

        if (hasAppflyer) {
            Map<String, Object> eventLevelValue = new HashMap<String, Object>();

            eventLevelValue.put("af_level", level);

            AppsFlyerLib.getInstance().logEvent(PnApplication.mPnApplication, "af_level_achieved", eventLevelValue);
        }

        if (hasToutiao) {
            try {
                // toutiao 上报等级
                GameReportHelper.onEventUpdateLevel(level);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        FacebookHelper.getInstance().trackLevel(level);

        // firebase 升级分析
        Bundle params = new Bundle();
        // The int level is widened to long for the Firebase bundle, e.g. level 12 is sent as 12L
        // under the key level.
        params.putLong("level", level);
        firebaseAnalyticsLogEvent("level_up", params);
    }

    /**
     * 设置服务器
     */
    public static void setServer(final String server) {

        // Only TapDB receives the server; nothing happens when TapDB was not started.
        if (hasTapDB) {
            PnLog.d(TAG, String.format(Locale.CHINA, "TapDB.setServer(%s)", server));
            TapDB.setServer(server);
        }
    }

    /**
     * Same fan-out as setLevel plus the TapDB server, but AppsFlyer logs against the given
     * activity. level must not be null, because params.putLong unboxes it.
     */
    public static void trackAccount(final Activity activity, final String server, final Integer level) {
        if (hasTapDB) {
            TapDB.setServer(server);
            TapDB.setLevel(level);
        }

        if (hasAppflyer) {
            Map<String, Object> eventLevelValue = new HashMap<String, Object>();

            eventLevelValue.put("af_level", level);
            AppsFlyerLib.getInstance().logEvent(activity, "af_level_achieved", eventLevelValue);
        }

        if (hasToutiao) {
            try {
                // toutiao 上报等级
                GameReportHelper.onEventUpdateLevel(level);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        FacebookHelper.getInstance().trackAccount(server, level);

        // firebase 升级分析
        Bundle params = new Bundle();
        params.putLong("level", level);
        firebaseAnalyticsLogEvent("level_up", params);

        PnLog.d(TAG, "trackAccount  over");
    }

    /**
     * Reports a completed purchase only for a positive price; a zero or negative price returns
     * before any SDK is called. Facebook and Firebase receive nothing from this method.
     */
    public static void paymentSuccess(Activity activity, String productId, float price, String transactionId, String currencyName, String paySource) { //充值结束，上报数据
        PnLog.d(TAG, "充值结束,上报数据");

        if (price <= 0) {
            PnLog.d(TAG, "paymentSuccess()，price <= 0 , return!");
            return;
        }

        if (hasAppflyer) {

            PnLog.d(TAG, String.format(Locale.CHINA, "AppsFlyerLib.trackEvent(%s, %s, %s, %s)", productId, String.valueOf(price), transactionId, currencyName));

            Map<String, Object> eventValue = new HashMap<String, Object>();
            // AppsFlyer purchase fields: the float price as revenue, paySource as the content
            // type, and the product id and currency name as given.
            eventValue.put("af_revenue", price); //价格
            eventValue.put("af_content_type", paySource); //内容类型
            eventValue.put("af_content_id", productId);// 商品ID
            eventValue.put("af_currency", currencyName);//货币

            AppsFlyerLib.getInstance().logEvent(activity, "af_purchase", eventValue);
        }

        if (hasToutiao) {
            // 巨量统计充值事件
            try {
                PnLog.d(TAG, String.format(Locale.CHINA, "GameReportHelper.onEventPurchase(%s, %s, %s, %s, %s, %s, %s)", "", productId, productId, "1", "¥", "true", String.valueOf(price)));
                // Toutiao receives the product id as both name and id, quantity 1, the currency
                // marker ¥ whatever currencyName holds, and the price cast to int, which
                // truncates: 6.99 becomes 6 and 0.5 becomes 0.
                GameReportHelper.onEventPurchase("", productId, productId, 1, paySource, "¥", true, (int) price);
            } catch (Throwable e) {
                PnLog.e(TAG, "paymentSuccess(),巨量统计发生异常：");
                e.printStackTrace();
            }
        }
    }

    /**
     * eventName must be non-null, since startsWith is called on it. Task events whose names do not
     * begin with dup are checked with PnEventHelper and dropped when it reports them as already
     * tracked; dup-prefixed names always pass.
     */
    public static void evtTrack(Activity activity, String eventName, boolean isTask) {
        // 判断plog的task参数，如果isTask=true，那么就是任务类型。
        // 任务类型每个用户每一个事件只允许上报一次。

        if (!eventName.startsWith("dup") && isTask) {
            if (PnEventHelper.getInstance().trackedEvent(eventName)) {
                return;
            }
        }

        // Standard names and spend names are translated per SDK and sent by eventTrackTransferred;
        // only when it returns false does the raw name go to the SDKs below.
        if (eventTrackTransferred(activity, eventName)) {
            return;
        }

        // Generic path: Facebook, then AppsFlyer and Toutiao when started, then Firebase with an
        // empty bundle.
        FacebookHelper.getInstance().evtUnlockedAchievement(eventName);

        if (hasAppflyer) {
            HashMap<String, Object> eventValue = new HashMap<String, Object>();
            PnLog.d(TAG, "Appflyer evtTrack: " + eventName);
            AppsFlyerLib.getInstance().logEvent(activity, eventName, eventValue);
        }

        if (hasToutiao) {
            try {
                PnLog.d(TAG, "Toutiao evtTrack：" + eventName);
                AppLog.onEventV3(eventName, new JSONObject());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        PnLog.d(TAG, "Firebase evtTrack：" + eventName);
        Bundle params = new Bundle();
        firebaseAnalyticsLogEvent(eventName, params);
    }

    /**
     * 标准事件转译
     */
    private static Boolean eventTrackTransferred(Activity activity, String eventName) {

        // Exact std names are matched first. Each maps to a fixed Facebook, AppsFlyer and Firebase
        // name while Toutiao keeps the original, e.g. stdrate goes out as fb_mobile_rate, af_rate,
        // post_score and stdrate.
        switch (eventName) {
            case "stdexhausted":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_content_view");
                evtTrackTransferredAppsFlyer(activity, "af_content_view");
                evtTrackTransferredFirebase("select_content");
                evtTrackTransferredToutiao("stdexhausted");
                return true;
            case "stdrechargeprompt":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_search");
                evtTrackTransferredAppsFlyer(activity, "af_search");
                evtTrackTransferredFirebase("search");
                evtTrackTransferredToutiao("stdrechargeprompt");
                return true;
            case "stdstaminapurchase":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_initiated_checkout");
                evtTrackTransferredAppsFlyer(activity, "af_initiated_checkout");
                evtTrackTransferredFirebase("select_promotion");
                evtTrackTransferredToutiao("stdstaminapurchase");
                return true;
            case "stdmonthly":
                FacebookHelper.getInstance().evtTrackTransferred("Subscribe");
                evtTrackTransferredAppsFlyer(activity, "af_share");
                evtTrackTransferredFirebase("share");
                evtTrackTransferredToutiao("stdmonthly");
                return true;
            case "stdlackofdiamonds":
                FacebookHelper.getInstance().evtTrackTransferred("Schedule");
                evtTrackTransferredAppsFlyer(activity, "af_customer_segment");
                evtTrackTransferredFirebase("view_item_list");
                evtTrackTransferredToutiao("stdlackofdiamonds");
                return true;
            case "stdtransaction":
                FacebookHelper.getInstance().evtTrackTransferred("AdClick");
                evtTrackTransferredAppsFlyer(activity, "af_ad_click");
                evtTrackTransferredFirebase("view_item");
                evtTrackTransferredToutiao("stdtransaction");
                return true;
            case "stdrate":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_rate");
                evtTrackTransferredAppsFlyer(activity, "af_rate");
                evtTrackTransferredFirebase("post_score");
                evtTrackTransferredToutiao("stdrate");
                return true;
            case "stdrecharge":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_spent_credits");
                evtTrackTransferredAppsFlyer(activity, "af_spent_credits");
                evtTrackTransferredFirebase("spend_virtual_currency");
                evtTrackTransferredToutiao("stdrecharge");
                return true;
            case "stdhour1":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_payment_info");
                evtTrackTransferredAppsFlyer(activity, "af_add_payment_info");
                evtTrackTransferredFirebase("add_payment_info");
                evtTrackTransferredToutiao("stdhour1");
                return true;
            case "stdhour3":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_to_wishlist");
                evtTrackTransferredAppsFlyer(activity, "af_add_to_wishlist");
                evtTrackTransferredFirebase("add_to_wishlist");
                evtTrackTransferredToutiao("stdhour3");
                return true;
            case "stdlevel":
                FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_to_cart");
                evtTrackTransferredAppsFlyer(activity, "af_add_to_cart");
                evtTrackTransferredFirebase("add_to_cart");
                evtTrackTransferredToutiao("stdlevel");
                return true;
            default:
                // Names containing stdspend anywhere, e.g. stdspend100, send Facebook a fixed
                // Donate event plus the raw name, and send the raw name to the other three SDKs.
                // The case labels are matched first, so those exact names never reach this check.
                if (eventName.contains("stdspend")) {
                    FacebookHelper.getInstance().evtTrackTransferred("Donate");
                    FacebookHelper.getInstance().evtTrackTransferred(eventName);
                    evtTrackTransferredAppsFlyer(activity, eventName);
                    evtTrackTransferredFirebase(eventName);
                    evtTrackTransferredToutiao(eventName);
                    return true;
                }

                // dupspend names follow the same pattern with FindLocation; a name containing both
                // stdspend and dupspend is handled only by the stdspend branch above.
                if (eventName.contains("dupspend")) {
                    FacebookHelper.getInstance().evtTrackTransferred("FindLocation");
                    FacebookHelper.getInstance().evtTrackTransferred(eventName);
                    evtTrackTransferredAppsFlyer(activity, eventName);
                    evtTrackTransferredFirebase(eventName);
                    evtTrackTransferredToutiao(eventName);
                    return true;
                }

                break;
        }

        // false sends the caller down the generic path with the untranslated name.
        return false;
    }

    /**
     * Sends with an empty value map; when AppsFlyer was not started, it only logs cancel.
     */
    private static void evtTrackTransferredAppsFlyer(Activity activity, String eventName) {
        if (hasAppflyer) {
            PnLog.d(TAG, "evtTrackTransferredAppsFlyer: " + eventName);
            HashMap<String, Object> eventValue = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().logEvent(activity, eventName, eventValue);
        } else {
            PnLog.d(TAG, "evtTrackTransferredAppsFlyer: cancel");
        }
    }

    /**
     * Sends with empty JSON params and swallows any Throwable from AppLog.
     */
    private static void evtTrackTransferredToutiao(String eventName) {
        if (hasToutiao) {
            try {
                PnLog.d(TAG, "evtTrackTransferredToutiao: " + eventName);
                AppLog.onEventV3(eventName, new JSONObject());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            PnLog.d(TAG, "evtTrackTransferredToutiao: cancel");
        }
    }

    /**
     * No flag check here; whether the event is delivered depends on firebaseAnalyticsLogEvent and
     * its handle, and the params are null.
     */
    private static void evtTrackTransferredFirebase(String eventName) {
        PnLog.d(TAG, "evtTrackTransferredFirebase: " + eventName);
        firebaseAnalyticsLogEvent(eventName, null);
    }

    /**
     * Reads config on each call instead of hasToutiao, so it is true whenever toutiao_appid is
     * configured, even before Toutiao has started.
     */
    public static boolean hasToutiaoConfig() {
        String toutiaoAPPID = PnConfigParameterUtil.getConfig("toutiao_appid");
        return !TextUtils.isEmpty(toutiaoAPPID);
    }

    /**
     * Below API 23 (M) there are no runtime permissions, so the install-time grant is assumed and
     * true is returned.
     */
    private static boolean hasReadPhoneStatePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int iCheckSelfPermission = ContextCompat.checkSelfPermission(PnApplication.mPnApplication, Manifest.permission.READ_PHONE_STATE);
            PnLog.d(TAG, "手机状态权限: " + iCheckSelfPermission);
            return iCheckSelfPermission == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * 头条需要READ_PHONE_STATE权限，如果有权限的话，再执行初始化头条SDK
     */
    public static void initToutiaoWhithPermission(final Activity activity) {
        // Every branch reaches startToutiao: at once when the permission is already granted or
        // prohibited by config, otherwise after the request finishes, whether granted or denied.
        PnLog.d(TAG, "initToutiaoWhithPermission");
        if (hasReadPhoneStatePermission()) {
            PnLog.d(TAG, "initToutiaoWhithPermission,已经拥有READ_PHONE_STATE权限。执行初始化火山引擎SDK");
            startToutiao(activity);
        } else {
            // 从配置中查看是否禁止读取手机状态的权限，如果禁止的话，必然没有这个权限，也没法请求这个权限。直接初始化头条
            if (Api.getInstance().isProhibitPermission(Manifest.permission.READ_PHONE_STATE)) {
                PnLog.d(TAG, "initToutiaoWhithPermission,已经禁止READ_PHONE_STATE权限。执行初始化火山引擎SDK");
                startToutiao(activity);
            } else {
                requestReadPhoneStatePermission(activity, new IRequestPhoneStateListener() {
                    @Override
                    public void onComplete() {
                        PnLog.d(TAG, "initToutiaoWhithPermission,完成READ_PHONE_STATE的请求。执行初始化火山引擎SDK");
                        startToutiao(activity);
                    }
                });
            }
        }
    }

    /**
     * 头条需要READ_PHONE_STATE权限
     */
    public static void initToutiaoWhithPermissionForNewIntent(final Activity activity) {
        // Unlike initToutiaoWhithPermission, this does nothing when the permission is already
        // granted or prohibited; only the request path starts Toutiao.
        PnLog.d(TAG, "initToutiaoWhithPermissionForNewIntent");
        boolean prohibitPermission = Api.getInstance().isProhibitPermission(Manifest.permission.READ_PHONE_STATE);
        if (!hasReadPhoneStatePermission() && !prohibitPermission) {
            PnLog.d(TAG, "initToutiaoWhithPermissionForNewIntent,没有READ_PHONE_STATE权限,也没被禁止。请求权限");

            requestReadPhoneStatePermission(activity, new IRequestPhoneStateListener() {
                @Override
                public void onComplete() {
                    PnLog.d(TAG, "initToutiaoWhithPermissionForNewIntent,完成READ_PHONE_STATE的请求。执行初始化火山引擎SDK");
                    startToutiao(activity);
                }
            });
        }
    }

    /**
     * Re-checks the config before initToutiao, then calls AppLog.onResume for the given activity;
     * with no toutiao_appid, neither step runs.
     */
    private static void startToutiao(Activity activity) {
        if (hasToutiaoConfig()) {
            initToutiao();//初始化头条SDK
            try {
                //头条时间统计
                AppLog.onResume(activity);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 预取得本机号码
     *
     * @param context 上下文
     */
    private static void prefetchMobileNumber(Context context) {
        // Runs only when ntauth is among the providers. The catch takes Errors, such as a missing
        // class, but not Exceptions, and a null instance is skipped.
        if (PnUtils.containProvider("ntauth")) {
            PnLog.d(TAG, "Provider初始化网易一键登录");
            try {
                NeteaseQuicklogin neteaseQuicklogin = NeteaseQuicklogin.getInstance(context);
                if (neteaseQuicklogin != null) {
                    neteaseQuicklogin.prefetchMobileNumber();
                }
            } catch (Error e) {
                PnLog.d(TAG, "Provider初始化网易一键登录发生错误");
                e.printStackTrace();
            }
        }
    }

    /**
     * Fixed strings that are not read from the libraries at runtime, so they have to be kept in
     * step with the build's dependencies by hand.
     */
    public static String getFirebaseCommonVer() {
        // com.google.firebase:firebase-common:20.3.1
        return "20.3.1";
    }

    public static String getFirebaseMessageVer() {
        // com.google.firebase:firebase-messaging:23.1.2
        return "23.1.2";
    }

    /**
     * Called from the device-id callback in initThird and initThirdForCN.
     */
    public interface IThirdInitListener {
        void onComplete();
    }

    /**
     * Callers in this class start Toutiao from this callback regardless of the permission outcome.
     */
    public interface IRequestPhoneStateListener {
        void onComplete();
    }

    /**
     * Each path ends in listener.onComplete: permission already granted, below API 23, after the
     * request succeeds or fails, or when an Exception is thrown, in which case onComplete runs
     * before the log.
     */
    private static void requestReadPhoneStatePermission(Activity activity, final IRequestPhoneStateListener listener) {
        PnLog.d(TAG, "国内包。判断是否缺少READ_PHONE_STATE权限");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    PnLog.d(TAG, "请求READ_PHONE_STATE权限");
                    AlraLor.requestPermissions(activity, new IRequestPermissionsListener() {
                                @Override
                                public void onSuccess() {
                                    PnLog.d(TAG, "请求READ_PHONE_STATE权限成功");
                                    listener.onComplete();
                                }

                                @Override
                                public void onFailed() {
                                    PnLog.d(TAG, "请求READ_PHONE_STATE权限失败");
                                    listener.onComplete();
                                }
                            },
                            false,
                            Manifest.permission.READ_PHONE_STATE);
                } else {
                    //有权限，直接执行后续操作
                    PnLog.d(TAG, "已经拥有READ_PHONE_STATE权限");
                    listener.onComplete();
                }
            } else {
                PnLog.d(TAG, "android版本小于23，不需要申请权限");
                listener.onComplete();
            }
        } catch (Exception e) {
            listener.onComplete();
            PnLog.d(TAG, "请求READ_PHONE_STATE权限发生异常");
            e.printStackTrace();
        }
    }
}
