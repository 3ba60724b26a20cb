/* Stand-in for the Tencent QQ Open SDK (com.tencent.tauth, not served on Maven Central): no QQ app or web page. A login answers at once with the JSON the real SDK gives (ret, openid, access_token): the openid is derived from the app id and the app's package, the token from the openid and the scope. Without setIsPermissionGranted(true) it answers an error, as the real SDK does. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private static boolean permissionGranted;

    private final String appId;
    private String openId;
    private String accessToken;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        if (!permissionGranted) {
            listener.onError(new UiError(-1, "setIsPermissionGranted(true) was not called"));
            return -1;
        }
        openId = UUID.nameUUIDFromBytes((appId + ":" + activity.getPackageName()).getBytes()).toString().replace("-", "").toUpperCase();
        accessToken = UUID.nameUUIDFromBytes((openId + ":" + scope + ":" + System.nanoTime()).getBytes()).toString().replace("-", "").toUpperCase();
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0).put("openid", openId).put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // onComplete runs before login returns, whereas the SDK answers later, through
        // onActivityResultData once QQ returns.
        listener.onComplete(response);
        return 0;
    }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
    }

    /**
     * The stand-in starts no login activity, so no result is ever pending here.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
