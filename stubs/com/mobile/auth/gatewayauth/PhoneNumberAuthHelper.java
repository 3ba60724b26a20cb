/*
 * Stand-in for the Aliyun phone-number authentication SDK (com.mobile.auth.gatewayauth, not served on
 * Maven Central). A plain sign-in with no carrier gateway and no auth page: once setAuthSDKInfo has
 * been given the app's secret, the terminal counts as ready and getLoginToken hands out a new token
 * made for this app and that secret; without a secret every request fails with 600017. Results are
 * TokenRet JSON ({"code", "msg", "token"}) sent at once, on the caller's thread, to the
 * TokenResultListener, with the SDK's codes: 600000 token, 600001 page shown, 600024 terminal OK.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PhoneNumberAuthHelper {

    private static final String TAG = "PhoneNumberAuthHelper";
    private static final String VENDOR = "local";

    private static PhoneNumberAuthHelper instance;

    private final Context context;
    private final PnsReporter reporter = new PnsReporter();
    /**
     * Stored but never drawn, since this stub shows no auth page, unlike the SDK.
     */
    private final Map<String, AuthRegisterViewConfig> viewConfigs = new LinkedHashMap<>();
    private TokenResultListener listener;
    private AuthUIControlClickListener uiClickListener;
    private AuthUIConfig authUIConfig;
    private String secretInfo;
    private boolean pageShown;

    private PhoneNumberAuthHelper(Context context) {
        this.context = context;
    }

    /**
     * One helper per process; each call sets the listener that gets the results.
     */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(context.getApplicationContext());
        }
        instance.listener = listener;
        return instance;
    }

    public void setAuthSDKInfo(String secretInfo) {
        // Only checked for being non-empty; the stub does not parse or verify the secret as the
        // SDK does.
        this.secretInfo = secretInfo;
    }

    public PnsReporter getReporter() {
        return reporter;
    }

    public void checkEnvAvailable(int type) {
        log("checkEnvAvailable(" + type + ")");
        // Ready whenever the secret is set: type is only logged, and no SIM card or mobile data is
        // checked as in the SDK.
        if (isSetUp()) {
            listener.onTokenSuccess(ret("600024", "终端支持认证", null));
        } else {
            listener.onTokenFailed(notSetUp());
        }
    }

    public void setUIClickListener(AuthUIControlClickListener uiClickListener) {
        this.uiClickListener = uiClickListener;
    }

    /**
     * Prefetches the number: ready once the SDK info is set.
     */
    public void accelerateLoginPage(int timeout, PreLoginResultListener preLoginResultListener) {
        log("accelerateLoginPage(" + timeout + ")");
        if (isSetUp()) {
            preLoginResultListener.onTokenSuccess(VENDOR);
        } else {
            preLoginResultListener.onTokenFailed(VENDOR, notSetUp());
        }
    }

    /**
     * Reports the page as shown (600001), then the token (600000).
     */
    public void getLoginToken(Context context, int timeout) {
        log("getLoginToken(" + timeout + ")");
        if (!isSetUp()) {
            listener.onTokenFailed(notSetUp());
            return;
        }
        pageShown = true;
        listener.onTokenSuccess(ret("600001", "唤起授权页成功", null));
        // The token follows at once, with no user tap on a login button as in the SDK; the context
        // argument and timeout go unused.
        String token = this.context.getPackageName() + "." + Integer.toHexString(secretInfo.hashCode())
                + "." + UUID.randomUUID().toString().replace("-", "");
        listener.onTokenSuccess(ret("600000", "获取token成功", token));
    }

    public void quitLoginPage() {
        log("quitLoginPage(), page shown: " + pageShown);
        // Only clears the flag, as there is no page to close.
        pageShown = false;
    }

    /**
     * This stand-in keeps no views configured by XML, so there is nothing to remove.
     */
    public void removeAuthRegisterXmlConfig() {
    }

    public void removeAuthRegisterViewConfig() {
        viewConfigs.clear();
    }

    public void addAuthRegistViewConfig(String viewId, AuthRegisterViewConfig config) {
        viewConfigs.put(viewId, config);
    }

    public void setAuthUIConfig(AuthUIConfig authUIConfig) {
        this.authUIConfig = authUIConfig;
    }

    private boolean isSetUp() {
        return !TextUtils.isEmpty(secretInfo);
    }

    private String notSetUp() {
        return ret("600017", "AppID、Appkey解析失败", null);
    }

    private String ret(String code, String msg, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
            if (token != null) {
                json.put("token", token);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private void log(String msg) {
        if (reporter.isLoggerEnable()) {
            Log.d(TAG, msg);
        }
    }
}
