/*
 * Creates one QuickLogin client for the configured business id on first use and offers two steps
 * on it. The prefetch only logs its outcome. Login runs onePass and reports through an
 * ILoginListener. The client gets the application context, so the single instance keeps no
 * activity.
 */
package com.pn.sdk.netease;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nis.quicklogin.QuickLogin;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 网易易盾一键登录。
 * The business id is config "ntauth_key". The number is prefetched ahead of time (init, main page,
 * after sign-out); login then runs onePass on that prefetch and hands the server
 * JSON {"token","accessToken"} in the openid slot.
 */
public class NeteaseQuicklogin {

    private static final String TAG = "AlraLor NeteaseQuicklogin";
    /**
     * Stays null while the config is empty, so every getInstance call checks the config again
     * until a value is present.
     */
    private static NeteaseQuicklogin instance;

    private final QuickLogin quickLogin;

    private NeteaseQuicklogin(Context context, String businessId) {
        quickLogin = QuickLogin.getInstance(context.getApplicationContext(), businessId);
    }

    /**
     * Returns null when config "ntauth_key" is empty.
     */
    public static NeteaseQuicklogin getInstance(Context context) {
        if (instance == null) {
            String businessId = PnConfigParameterUtil.getConfig("ntauth_key");
            if (TextUtils.isEmpty(businessId)) {
                PnLog.e(TAG, "网易一键登录>> 缺少ntauth_key配置!");
                return null;
            }
            instance = new NeteaseQuicklogin(context, businessId);
        }
        return instance;
    }

    /**
     * 预取号
     */
    public void prefetchMobileNumber() {
        // Both outcomes are only logged; nothing is stored here.
        quickLogin.prefetchMobileNumber(new QuickLoginPreMobileListener() {
            @Override
            public void onGetMobileNumberSuccess(String YDToken, String mobileNumber) {
                PnLog.d(TAG, "预取号成功: " + mobileNumber);
            }

            @Override
            public void onGetMobileNumberError(String YDToken, String msg) {
                PnLog.e(TAG, "预取号失败: " + msg);
            }
        });
    }

    public void login(final ILoginListener listener) {
        PnLog.d(TAG, "网易一键登录>> --start--");
        quickLogin.onePass(new QuickLoginTokenListener() {
            @Override
            public void onGetTokenSuccess(String YDToken, String accessCode) {
                PnLog.d(TAG, "网易一键登录>> 获取token成功");
                // The auth page is closed before the result goes to the listener, on success and
                // on error alike.
                quickLogin.quitActivity();
                Map<String, String> token = new HashMap<>();
                token.put("token", YDToken);
                token.put("accessToken", accessCode);
                // The second argument is JSON such as {"token":YDToken,"accessToken":accessCode},
                // and the other strings are empty.
                listener.onLoginResult(true, new JSONObject(token).toString(), "", "", "");
            }

            @Override
            public void onGetTokenError(String YDToken, String msg) {
                PnLog.e(TAG, "网易一键登录>> 获取token失败: " + msg);
                quickLogin.quitActivity();
                // The error message goes in the last argument.
                listener.onLoginResult(false, "", "", "", msg);
            }

            @Override
            public void onCancelGetToken() {
                PnLog.d(TAG, "网易一键登录>> 取消登录");
                // A cancel reports false with every string empty and does not call quitActivity.
                // An error differs by calling quitActivity and carrying msg.
                listener.onLoginResult(false, "", "", "", "");
            }
        });
    }
}
