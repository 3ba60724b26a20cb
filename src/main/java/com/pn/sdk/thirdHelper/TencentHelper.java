/*
 * Wraps QQ sign-in. init must run before login or logout, because both use the static Tencent
 * instance that init creates. login keeps its IUiListener in a static field because the QQ result
 * comes back to the host activity. That activity's onActivityResult has to pass the result to
 * onActivityResult here, which hands it to the stored listener.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * QQ 登录。
 * Needs config "qq_appid". A successful login hands the server QQ's login response JSON (openid,
 * access_token, ...) in the openid slot; the result arrives through onActivityResult.
 */
public class TencentHelper {

    private static final String TAG = "AlraLor TencentHelper";
    private static Tencent mTencent;
    private static IUiListener loginUiListener;

    /**
     * Config check only, cheap enough for every onActivityResult.
     */
    public static boolean hasTencent() {
        return !TextUtils.isEmpty(PnConfigParameterUtil.getConfig("qq_appid"));
    }

    public static void init(Activity activity) {
        PnLog.d(TAG, "初始化QQ");
        // Called before createInstance, to tell the QQ SDK that permission has been granted.
        Tencent.setIsPermissionGranted(true);
        // The app's FileProvider authority string is passed to the SDK as its file provider
        // authority.
        mTencent = Tencent.createInstance(PnConfigParameterUtil.getConfig("qq_appid"), activity.getApplicationContext(), PnUtils.getFileproviderAuthorities());
    }

    public static void login(Activity activity, final ILoginListener listener) {
        PnLog.d(TAG, "QQ 开始登录...");
        loginUiListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                PnLog.d(TAG, "QQ登录成功");
                // String.valueOf turns the SDK's response object into the text that is passed on
                // as openid.
                listener.onLoginResult(true, String.valueOf(response), "", "", "");
            }

            @Override
            public void onError(UiError error) {
                PnLog.e(TAG, "QQ登录发生错误: " + error.errorCode + " " + error.errorMessage);
                listener.onLoginResult(false, "", "", "", error.errorMessage);
            }

            @Override
            public void onCancel() {
                PnLog.d(TAG, "QQ取消登录");
                listener.onLoginResult(false, "", "", "", "");
            }
        };
        mTencent.login(activity, "all", loginUiListener);
    }

    public static void logout(Activity activity) {
        PnLog.d(TAG, "QQ登出");
        mTencent.logout(activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the listener of the most recent login, so only the latest login is
        // ever answered.
        Tencent.onActivityResultData(requestCode, resultCode, data, loginUiListener);
    }
}
