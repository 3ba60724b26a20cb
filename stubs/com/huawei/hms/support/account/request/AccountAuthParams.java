/* Stand-in for com.huawei.hms.support.account.request.AccountAuthParams of the HMS Account SDK
 * (not served on Maven Central): what a Huawei ID sign-in asks for besides the openid. */
package com.huawei.hms.support.account.request;

public class AccountAuthParams {
    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams(false, false);

    /** Whether an ID token is requested. */
    public final boolean idToken;
    /** Whether an authorization code is requested. */
    public final boolean authorizationCode;

    AccountAuthParams(boolean idToken, boolean authorizationCode) {
        this.idToken = idToken;
        this.authorizationCode = authorizationCode;
    }
}
