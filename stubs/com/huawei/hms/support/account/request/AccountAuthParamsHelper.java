/* Stand-in for com.huawei.hms.support.account.request.AccountAuthParamsHelper of the HMS Account
 * SDK (not served on Maven Central): builds AccountAuthParams on top of a base set. */
package com.huawei.hms.support.account.request;

public class AccountAuthParamsHelper {
    private boolean idToken;
    private boolean authorizationCode;

    public AccountAuthParamsHelper(AccountAuthParams base) {
        idToken = base.idToken;
        authorizationCode = base.authorizationCode;
    }

    public AccountAuthParamsHelper setIdToken() {
        idToken = true;
        return this;
    }

    public AccountAuthParamsHelper setAuthorizationCode() {
        authorizationCode = true;
        return this;
    }

    public AccountAuthParams createParams() {
        return new AccountAuthParams(idToken, authorizationCode);
    }
}
