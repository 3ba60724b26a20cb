/*
 * Wraps the gateway-auth PhoneNumberAuthHelper as a one-click phone-number login. A lazily created
 * singleton initialises the SDK once, then getLoginToken styles the authorization page for
 * portrait or landscape and asks for a token. Results come back through the SDK listener
 * registered in init, which closes the page and forwards either the token or the raw failure JSON
 * to the listener last passed to getInstance. Static fields hold that listener and the latest
 * context, so each getInstance call redirects later callbacks and token requests. getErrorMsg
 * turns a failure JSON into display text.
 */
package com.pn.sdk.ali;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.pn.sdk.utils.PnLayout;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wight.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里号码认证服务（一键登录）
 */
public class AliMobileLoginHelper {
    private final static String TAG = "AlraLor AliMobileLoginHelper：";
    /**
     * Singleton built once by getInstance; stays set even when init failed inside the constructor,
     * in which case mAlicomAuthHelper may be null.
     */
    private static AliMobileLoginHelper instance;

    /**
     * 阿里号码认证服务（一键登录）提供的对象
     */
    private PhoneNumberAuthHelper mAlicomAuthHelper;

    private boolean checkRet;
    /**
     * Dialog created by showLoadingDialog, kept in a field so it can be reached after it is shown.
     */
    private Dialog mDialog;
    /**
     * Logo view rebuilt by initDynamicView on every token request and registered as a custom view
     * on the authorization page.
     */
    private ImageView logoImg;

    //认证SDK配置信息及协议参数
    private String mSdkInfo = "";
    private String mTerm1 = "";
    private String mTerm2 = "";

    /**
     * Receives the final token or failure forwarded from the SDK listener; replaced on every
     * getInstance call, so only the most recent caller is notified.
     */
    private static TokenResultListener sdkTokenResultListener;
    /**
     * Context from the latest getInstance call; getLoginToken uses it, not the context given to
     * the constructor.
     */
    private static Context mContext;

    /**
     * @param context       上下文
     * @param aliAuthSdkInfo 阿里提供的配置信息
     */
    private AliMobileLoginHelper(Context context, String aliAuthSdkInfo) {
        // Must be set before init runs, because init reads mSdkInfo to decide whether to configure
        // the SDK at all.
        this.mSdkInfo = aliAuthSdkInfo;
        PnLog.i_permission(TAG, "aliAuthSdkInfo: " + (TextUtils.isEmpty(mSdkInfo) ? "empty" : "***"));

        PnLayout.init(context);
        PnLog.d(TAG, "阿里一键登录version: 2.12.3");
        // Both Exception and Error are caught so a failing SDK setup never escapes the
        // constructor; the instance is still created and later calls check mAlicomAuthHelper for
        // null.
        try {
            init(context);
        } catch (Exception e) {
            PnLog.e(TAG, "初始化阿里一键登录失败");
            e.printStackTrace();
        } catch (Error e) {
            PnLog.e(TAG, "初始化阿里一键登录错误");
            e.printStackTrace();
        }
    }

    /**
     * 单例类
     *
     * @param context       上下文
     * @param listener      认证监听回调
     * @param aliAuthSdkInfo 阿里提供的认证配置信息
     */
    public static AliMobileLoginHelper getInstance(Context context, final TokenResultListener listener, String aliAuthSdkInfo) {
        // A null context returns null without touching the static fields, so an existing listener
        // and context stay in place.
        if (context == null) {
            PnLog.e(TAG, "context is null , getInstance fail!");
            return null;
        }
        // These two statics are overwritten before the singleton check, so even calls that reuse
        // the existing instance change where callbacks go.
        mContext = context;
        sdkTokenResultListener = listener;
        // Only the first successful call runs the constructor; aliAuthSdkInfo passed on later
        // calls is ignored.
        if (instance == null) {
            synchronized (AliMobileLoginHelper.class) {
                if (instance == null) {
                    instance = new AliMobileLoginHelper(context, aliAuthSdkInfo);
                }
            }
        }
        return instance;
    }

    /**
     * 获取登录令牌（Token）
     */
    public void getLoginToken(int screenOrientation, String mTerm1, String mTerm2) {

        PnLog.v(TAG, "**--getLoginToken()--**");

        // mAlicomAuthHelper is null only when init threw before assigning it; then no page is
        // configured and no callback is ever fired.
        if (mAlicomAuthHelper == null) {
            PnLog.e(TAG, "getLoginToken()>> mAlicomAuthHelper is null , not init() eturn!");
            return;
        }

        this.mTerm1 = mTerm1;
        this.mTerm2 = mTerm2;

        //横竖屏配置，0为横屏
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // Only the exact SCREEN_ORIENTATION_LANDSCAPE value picks the landscape layout; every
            // other orientation value, such as a sensor variant, gets the portrait layout.
            configLoginTokenLandscape(mContext, screenOrientation);
        } else {
            configLoginTokenPort(mContext, screenOrientation);
        }

        //timeout: 请求超时时间，单位为毫秒
        PnLog.d(TAG, "请求登录token");
        // The result is not returned here; it arrives later in the TokenResultListener registered
        // by init, which then closes the page and notifies sdkTokenResultListener.
        mAlicomAuthHelper.getLoginToken(mContext, 5000);
    }

    /**
     * 初始化参数&注册监听
     */
    private void init(Context context) {
        PnLog.d(TAG, "初始化阿里一键登录");
        // This listener receives every status update from the SDK, including page-launch and
        // environment-check codes, not only the final token, so each code is filtered below before
        // anything is forwarded.
        mAlicomAuthHelper = PhoneNumberAuthHelper.getInstance(context, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                PnLog.d(TAG, "初始化阿里一键登录>>成功：" + ret);

                // An empty payload is dropped silently; the caller's listener is not told.
                if (TextUtils.isEmpty(ret)) {
                    PnLog.e(TAG, "初始化阿里一键登录>>ret is empty!");
                    return;
                }

                TokenRet tokenRet = null;
                try {
                    // Parse failures are caught so tokenRet stays null and the null check below
                    // ends the callback.
                    tokenRet = TokenRet.fromJson(ret);
                } catch (Exception e) {
                    PnLog.e(TAG, "初始化阿里一键登录>>tokenRet赋值失败！");
                    e.printStackTrace();
                }

                if (tokenRet == null) {
                    PnLog.e(TAG, "初始化阿里一键登录>>tokenRet is null ,return!");
                    return;
                }

                // On success the page is closed first and only the token string, not the whole
                // JSON, is forwarded.
                if ("600000".equals(tokenRet.getCode())) {   //获取token成功
                    PnLog.i_permission(TAG, "初始化阿里一键登录>>获取token: "
                            + (TextUtils.isEmpty(tokenRet.getToken()) ? "empty" : "***"));

                    //销毁授权页
                    mAlicomAuthHelper.quitLoginPage();
                    // getInstance accepts a null listener, so every forward is guarded.
                    if (sdkTokenResultListener != null) {
                        sdkTokenResultListener.onTokenSuccess(tokenRet.getToken());
                    }
                } else if ("600024".equals(tokenRet.getCode())) {  //支持终端验证
                    PnLog.d(TAG, "初始化阿里一键登录>>支持终端验证");
                } else if ("600001".equals(tokenRet.getCode())) { //唤起授权页成功，不做处理
                } else {
                    // Any other code is treated as failure: the page is closed and the full raw
                    // JSON is forwarded, so the caller can pass it to getErrorMsg. For example,
                    // code 700000 ends here.
                    PnLog.d(TAG, "初始化阿里一键登录>>code: " + tokenRet.getCode());
                    //销毁授权页
                    mAlicomAuthHelper.quitLoginPage();
                    if (sdkTokenResultListener != null) {
                        sdkTokenResultListener.onTokenFailed(ret);
                    }
                }
            }

            @Override
            public void onTokenFailed(String error) {
                // Failures reported directly by the SDK skip the code filtering and are forwarded
                // as received, without closing the page.
                PnLog.e(TAG, "初始化阿里一键登录>>onTokenFailed:" + error);

                if (sdkTokenResultListener != null) {
                    sdkTokenResultListener.onTokenFailed(error);
                }
            }
        });

        //是否开启SDK日志追踪
        if (PnUtils.isPrivateTrackLog()) {
            mAlicomAuthHelper.getReporter().setLoggerEnable(true);
        } else {
            mAlicomAuthHelper.getReporter().setLoggerEnable(false);
        }

        // With no SDK info the method stops after creating the helper, so auth info, environment
        // check, click listener and pre-fetch are all skipped, yet getLoginToken will still run
        // because mAlicomAuthHelper is non-null.
        if (TextUtils.isEmpty(mSdkInfo)) {
            PnLog.e(TAG, "初始化阿里一键登录>>mSdkInfo is empty , setAuthSDKInfo faild!");
            return;
        }
        //设置AuthSDK信息
        mAlicomAuthHelper.setAuthSDKInfo(mSdkInfo);

        //检查一键登录服务的终端环境
        mAlicomAuthHelper.checkEnvAvailable(2);

        // Clicks on page controls are only logged; login and cancel results still come through the
        // token listener.
        mAlicomAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonObj) {
                PnLog.e(TAG, "初始化阿里一键登录>>OnUIControlClick:code=" + code + ", jsonObj=" + jsonObj);
            }
        });

        //timeout: 请求超时时间,单位为毫秒
        mAlicomAuthHelper.accelerateLoginPage(5000, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(String vendor) {
                // Pre-fetch results only go to the log; a failed pre-fetch does not block a later
                // getLoginToken call.
                PnLog.d(TAG, "初始化阿里一键登录>>" + vendor + " 预取号成功！");
            }

            @Override
            public void onTokenFailed(String vendor, String ret) {
                PnLog.d(TAG, "初始化阿里一键登录>>" + vendor + " 预取号失败！" + ret);
            }
        });
    }

    /**
     * 获取错误信息
     *
     * @param tokenFailedJson
     * @return
     */
    public static String getErrorMsg(String tokenFailedJson) {
        // Default text returned for empty input, unparsable JSON, or a JSON without msg whose code
        // matches no case.
        String errorMsg = "取消一键登录";
        if (TextUtils.isEmpty(tokenFailedJson)) {
            PnLog.d(TAG, "tokenFailedJson is empty");
            return errorMsg;
        }

        JSONObject jsonResult = null;
        // The "-1" default matches no case, so when code is missing the text falls back to msg or
        // the default.
        String code = "-1";
        try {
            jsonResult = new JSONObject(tokenFailedJson);
            if (jsonResult.has("msg")) {
                errorMsg = jsonResult.getString("msg");
            }
            if (jsonResult.has("code")) {
                code = jsonResult.getString("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A known code overrides any msg from the JSON. Example: {"code":"600008","msg":"x"} gives
        // "一键登录蜂窝网络未开启(600008)", while {"code":"123","msg":"abc"} reaches default and returns
        // "abc".
        switch (code) {
            case "600000":
                errorMsg = "获取token成功";
                break;
            case "600001":
                errorMsg = "唤起授权页成功";
                break;
            case "600002":
                errorMsg = "一键登录" + "唤起授权页失败(600002)";
                break;
            case "600004":
                errorMsg = "一键登录" + "获取运营商配置信息失败(600004)";
                break;
            case "600005":
                errorMsg = "一键登录" + "手机终端不安全，切换登录方式(600005)";
                break;
            case "600007":
                errorMsg = "一键登录" + "未检测到sim卡(600007)";
                break;
            case "600008":
                errorMsg = "一键登录" + "蜂窝网络未开启(600008)";
                break;
            case "600009":
                errorMsg = "一键登录" + "无法判断运营商(600009)";
                break;
            case "600010":
                errorMsg = "一键登录" + "未知异常(600010)";
                break;
            case "600011":
                errorMsg = "一键登录" + "获取token失败，切换登录方式(600011)";
                break;
            case "600012":
                errorMsg = "一键登录" + "预取号失败(600012)";
                break;
            case "600013":
                errorMsg = "一键登录" + "系统维护，功能不可⽤";
                break;
            case "600014":
                errorMsg = "一键登录" + "运营商维护升级";
                break;
            case "600015":
                errorMsg = "一键登录" + "登录超时(600015)";
                break;
            case "600017":
                errorMsg = "一键登录" + "初始失败(600017)";
                break;
            case "600021":
                errorMsg = "一键登录" + "运营商已切换(600021)";
                break;
            case "600024":
                errorMsg = "一键登录" + "支持终端认证(600024)";
                break;
            case "700000":
                errorMsg = "点击返回，⽤户取消免密登录(700000)";
                break;
            case "700001":
                errorMsg = "点击切换按钮，⽤户取消免密登录(700001)";
                break;
            case "700002":
                errorMsg = "一键登录" + "点击登录按钮";
                break;
            case "700003":
                // Codes 700003 and 700004 return an empty string at once, ignoring msg, so callers
                // can treat empty as nothing to show.
                return "";
            case "700004":
                return "";
            case "700005":
                errorMsg = "一键登录" + "点击协议";
                break;
            default:
                break;
        }
        return errorMsg;
    }

    /**
     * 自定义竖屏Token ui样式
     */
    private void configLoginTokenPort(Context context, int screenOrientation) {
        PnLog.v(TAG, "**--configLoginTokenPort()--**");

        // Must run before the view config below, because it creates the fresh logoImg that is
        // registered there.
        initDynamicView(context, screenOrientation);

        // Clears views registered by an earlier request before adding the new logo, so repeated
        // getLoginToken calls each register a single fresh view.
        mAlicomAuthHelper.removeAuthRegisterXmlConfig();
        mAlicomAuthHelper.removeAuthRegisterViewConfig();
        mAlicomAuthHelper.addAuthRegistViewConfig("switch_acc_tv", new AuthRegisterViewConfig.Builder()
                .setView(logoImg)
                .setRootViewId(0)
                .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {
                        PnLog.d(TAG, "click logo image");
                    }
                }).build());

        // Portrait layout places the number field at 180 and the slogan at 220, below the logo
        // whose top margin comes from initDynamicView.
        mAlicomAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setAppPrivacyColor(Color.parseColor("#d2d2d2"), Color.parseColor("#929292"))
                .setPrivacyState(false)
                .setPrivacyBefore("登录即同意")
                .setCheckboxHidden(true)

                .setStatusBarColor(Color.TRANSPARENT)
                .setStatusBarUIFlag(1024)
                .setLightColor(false)

                .setNavHidden(true)
                .setNavColor(Color.parseColor("#FC4F08")) //titlebar背景色

                .setStatusBarHidden(false)
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")

                .setSloganTextColor(Color.parseColor("#d2d2d2"))
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnBackgroundPath("pn_phonenumber_submit")
                .setSwitchAccText("其他方式登录 >")
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setScreenOrientation(screenOrientation)

                .setSloganTextSize(12)
                .setNumFieldOffsetY(180)
                .setSloganOffsetY(220)

                .create());
    }

    /**
     * 自定义横屏Token ui样式
     */
    private void configLoginTokenLandscape(Context context, int screenOrientation) {
        PnLog.v(TAG, "**--configLoginTokenPort()--**");

        // Same ordering as the portrait method: the logo view must be rebuilt before it is
        // registered.
        initDynamicView(context, screenOrientation);

        mAlicomAuthHelper.removeAuthRegisterXmlConfig();
        mAlicomAuthHelper.removeAuthRegisterViewConfig();
        mAlicomAuthHelper.addAuthRegistViewConfig("switch_acc_tv", new AuthRegisterViewConfig.Builder()
                .setView(logoImg)
                .setRootViewId(0)
                .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {
                        PnLog.d(TAG, "click logo image");
                    }
                }).build());

        // The login button offset is 50 plus half of 60% of the screen height. Example: a height
        // of 360 gives H = 216 and an offset of 50 + 108 = 158.
        int mLogBtnY = 50;

        double screenHeightDp = AppUtils.px2dp(context, AppUtils.getPhoneHeightPixels(context)); // 屏幕高度(dp)
        // Truncation happens twice, on the cast here and on the integer division below, so odd
        // values lose a unit.
        int H = (int) (screenHeightDp * 0.6);
        mLogBtnY += (H / 2);

        // Unlike portrait, this layout hides the status bar, sets number size and button width,
        // and anchors the switch and privacy text from the bottom, with values converted through
        // AppUtils.px2dp.
        mAlicomAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setAppPrivacyColor(Color.parseColor("#d2d2d2"), Color.parseColor("#929292"))
                .setPrivacyState(false)
                .setPrivacyBefore("登录即同意")
                .setCheckboxHidden(true)

                .setStatusBarColor(Color.TRANSPARENT)
                .setStatusBarUIFlag(1024)
                .setLightColor(false)

                .setNavHidden(true)
                .setNavColor(Color.parseColor("#FC4F08")) //titlebar背景色

                .setStatusBarHidden(true)
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")

                .setSloganTextColor(Color.parseColor("#d2d2d2"))
                .setNumberSize(25)
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnBackgroundPath("pn_phonenumber_submit")
                .setLogBtnOffsetY(mLogBtnY)
                .setLogBtnWidth(AppUtils.px2dp(context, 932))

                .setSwitchAccText("其他方式登录 >")
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setScreenOrientation(screenOrientation)

                .setSloganTextSize(12)
                .setNumFieldOffsetY(100)
                .setSloganOffsetY(140)

                .setSwitchOffsetY_B(AppUtils.px2dp(context, 125))
                .setPrivacyOffsetY_B(AppUtils.px2dp(context, 35))

                .create());
    }

    /**
     * 初始化Logo控件
     */
    private void initDynamicView(Context context, int screenOrientation) {

        //App Logo图片
        logoImg = new ImageView(context);
        // The logo is a square of 82 converted through dp2px, centred horizontally in the page's
        // relative layout.
        int iconWidth = AppUtils.dp2px(context, 82);
        int iconHeight = AppUtils.dp2px(context, 82);
        RelativeLayout.LayoutParams layoutParamsLogo = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
        layoutParamsLogo.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int logoTopMargin;
        // Landscape uses a small top margin so the logo stays above the higher number field, while
        // portrait pushes it down with a larger margin.
        if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            logoTopMargin = AppUtils.px2dp(context, 5);
        } else {
            logoTopMargin = AppUtils.px2dp(context, 315);
        }
        layoutParamsLogo.topMargin = logoTopMargin;
        // getAppIcon returns null on failure, in which case the view is added with no image.
        logoImg.setImageDrawable(getAppIcon(context));

        logoImg.setLayoutParams(layoutParamsLogo);
    }

    /**
     * Shows a loading dialog with fixed text and keeps it in mDialog.
     */
    private void showLoadingDialog(Context context, String loadMsg) {
        mDialog = CustomProgressDialog.createLoadingDialog(context, "加载中");
        mDialog.show();
    }

    private Drawable getAppIcon(Context context) {
        try {
            // The app's own package is looked up so the page shows the host application's launcher
            // icon.
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getApplicationInfo(packageName, 0).loadIcon(packageManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the lookup threw; callers must accept a null drawable.
        return null;
    }
}
