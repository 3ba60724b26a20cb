/* Stand-in for com.huawei.hms.support.account.AccountAuthManager of the HMS Account SDK (not
 * served on Maven Central): a plain Huawei ID sign-in. The sign-in page is the intent from
 * getSignInIntent; it answers by returning that intent as its result data (the user signs in) or
 * no data (the user backs out, 2012). The account is derived from the request: the openid from
 * the calling app's package, an unsigned ID token (openid and package) and a fresh
 * authorization code only when asked for. Silent sign-in works once the app has been authorized
 * by an interactive sign-in, until cancelAuthorization (else 2002). */
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.client.Status;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AccountAuthManager {
    private static final String ACTION_SIGN_IN = "com.huawei.hms.account.action.SIGN_IN";
    private static final String EXTRA_PACKAGE = "packageName";
    private static final String EXTRA_ID_TOKEN = "idToken";
    private static final String EXTRA_AUTHORIZATION_CODE = "authorizationCode";

    /** Packages of the apps the user has authorized. */
    private static final Set<String> AUTHORIZED = new HashSet<>();

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new Service(activity.getPackageName(), params);
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        if (data == null || !ACTION_SIGN_IN.equals(data.getAction())) {
            return Task.fromException(new ApiException(new Status(2012, "sign-in cancelled")));
        }
        String packageName = data.getStringExtra(EXTRA_PACKAGE);
        AUTHORIZED.add(packageName);
        return Task.fromResult(account(packageName, data.getBooleanExtra(EXTRA_ID_TOKEN, false),
                data.getBooleanExtra(EXTRA_AUTHORIZATION_CODE, false)));
    }

    private static AuthAccount account(String packageName, boolean idToken, boolean authorizationCode) {
        // Every user gets the same openid for a given package, while real openids differ from user
        // to user.
        String openId = UUID.nameUUIDFromBytes(("openid:" + packageName).getBytes(StandardCharsets.UTF_8)).toString();
        String token = null;
        if (idToken) {
            String payload = "{\"sub\":\"" + openId + "\",\"aud\":\"" + packageName + "\"}";
            // With alg "none" and an empty third part, any check of the token against Huawei's
            // signing keys fails.
            token = base64Url("{\"alg\":\"none\"}") + "." + base64Url(payload) + ".";
        }
        return new AuthAccount(openId, token, authorizationCode ? UUID.randomUUID().toString() : null);
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static class Service implements AccountAuthService {
        private final String packageName;
        private final AccountAuthParams params;

        Service(String packageName, AccountAuthParams params) {
            this.packageName = packageName;
            this.params = params;
        }

        @Override
        public Intent getSignInIntent() {
            return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_PACKAGE, packageName)
                    .putExtra(EXTRA_ID_TOKEN, params.idToken)
                    .putExtra(EXTRA_AUTHORIZATION_CODE, params.authorizationCode);
        }

        @Override
        public Task<AuthAccount> silentSignIn() {
            if (!AUTHORIZED.contains(packageName)) {
                return Task.fromException(new ApiException(new Status(2002, "app not authorized")));
            }
            return Task.fromResult(account(packageName, params.idToken, params.authorizationCode));
        }

        /** The authorization stays, so a later silent sign-in still succeeds. */
        @Override
        public Task<Void> signOut() {
            return Task.fromResult(null);
        }

        @Override
        public Task<Void> cancelAuthorization() {
            AUTHORIZED.remove(packageName);
            return Task.fromResult(null);
        }
    }
}
