/* Stand-in for the TapTap login SDK (com.taptap.sdk, TapSDK, not served on Maven Central): no TapTap app or web page. After init a login answers at once with a token derived from the client id, the app's package and the requested scopes; without init it answers an error. */
package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;
import java.util.UUID;

public class TapLoginHelper {
    public static final String SCOPE_PUBLIC_PROFILE = "public_profile";

    private static String clientId;
    private static TapLoginResultCallback loginCallback;
    private static AccessToken currentAccessToken;

    public static void init(Context context, String clientId) {
        TapLoginHelper.clientId = clientId;
    }

    public static void registerLoginCallback(TapLoginResultCallback callback) {
        loginCallback = callback;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        if (clientId == null) {
            loginCallback.onLoginError(new AccountGlobalError("TapLoginHelper.init was not called"));
            return;
        }
        String kid = UUID.nameUUIDFromBytes((clientId + ":" + activity.getPackageName()).getBytes()).toString();
        String macKey = UUID.nameUUIDFromBytes((kid + Arrays.toString(permissions) + System.nanoTime()).getBytes()).toString();
        currentAccessToken = new AccessToken(kid, macKey);
        // onLoginCancel is never called by this stub, since there is no page the user could leave.
        loginCallback.onLoginSuccess(currentAccessToken);
    }

    public static void logout() {
        currentAccessToken = null;
    }

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }
}
