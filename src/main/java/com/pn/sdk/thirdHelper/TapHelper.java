/*
 * Wraps TapTap sign-in for the SDK. initTapTap sets up the TapTap login helper when a client id is
 * configured, and records success in hasTapTap. getTapVer reads that flag to report the wrapped
 * SDK version. login registers a new result callback before it starts the login flow. The callback
 * maps success, cancel and error onto ILoginListener.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.text.TextUtils;

import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.TapLoginHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * TapTap 登录。
 * Set up only when config "taptap_client_id" is present. A successful login hands the server the
 * MAC token as JSON {"kid","mac_key"} in the openid slot.
 */
public class TapHelper {

    private static final String TAG = "AlraLor TapHelper";

    /**
     * Version of the TapTap login SDK this wrapper is built against. It is hard-coded, so it must
     * be updated by hand when the dependency changes.
     */
    private static final String TAP_SDK_VER = "3.16.2";

    /**
     * Set to true only after TapLoginHelper.init returns normally. It stays false when the config
     * is missing or init throws.
     */
    private static boolean hasTapTap = false;

    /**
     * Called on every init; without config, or without the SDK in the build, it only logs.
     */
    public static void initTapTap(Activity activity) {
        String clientId = PnConfigParameterUtil.getConfig("taptap_client_id");
        if (TextUtils.isEmpty(clientId)) {
            PnLog.d(TAG, "不存在taptap_client_id配置");
            return;
        }
        // Catching Throwable rather than Exception also catches NoClassDefFoundError when the
        // TapTap library is not in the build.
        try {
            TapLoginHelper.init(activity.getApplicationContext(), clientId);
            hasTapTap = true;
            PnLog.d(TAG, "初始化TapTap结束");
        } catch (Throwable t) {
            PnLog.e(TAG, "初始化TapTap发生错误:");
            t.printStackTrace();
        }
    }

    public static void login(Activity activity, final ILoginListener listener) {
        PnLog.d(TAG, "TapTap 开始登录...");
        // The callback is registered before startTapLogin, so it is in place before the login page
        // can return a result.
        TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
            @Override
            public void onLoginSuccess(AccessToken accessToken) {
                PnLog.d(TAG, "TapTap登录成功");
                Map<String, String> token = new HashMap<>();
                token.put("kid", accessToken.kid);
                token.put("mac_key", accessToken.mac_key);
                // Only kid and mac_key are passed on, so the openid argument becomes
                // {"kid":"…","mac_key":"…"}. The idToken, email and msg arguments stay empty.
                listener.onLoginResult(true, new JSONObject(token).toString(), "", "", "");
            }

            @Override
            public void onLoginCancel() {
                PnLog.d(TAG, "TapTap取消登录");
                // Cancel sends an empty msg, so the user sees no message.
                listener.onLoginResult(false, "", "", "", "");
            }

            @Override
            public void onLoginError(AccountGlobalError error) {
                PnLog.e(TAG, "TapTap登录发生错误: " + error.getMessage());
                // The error text is passed as msg, so it is shown to the user.
                listener.onLoginResult(false, "", "", "", error.getMessage());
            }
        });
        TapLoginHelper.startTapLogin(activity, TapLoginHelper.SCOPE_PUBLIC_PROFILE);
    }

    public static void logout() {
        PnLog.d(TAG, "TapTap登出");
        TapLoginHelper.logout();
    }

    /**
     * Returns "" when TapTap is not set up, so callers can use the result without a check.
     */
    public static String getTapVer() {
        return hasTapTap ? TAP_SDK_VER : "";
    }
}
