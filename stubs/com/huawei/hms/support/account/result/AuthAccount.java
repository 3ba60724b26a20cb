/* Stand-in for com.huawei.hms.support.account.result.AuthAccount of the HMS Account SDK (not
 * served on Maven Central): the signed-in Huawei ID as the app sees it. The stand-in's sign-in
 * shares no profile, so name, avatar, email and union id are null. */
package com.huawei.hms.support.account.result;

import android.net.Uri;

public class AuthAccount {
    private final String openId;
    private final String idToken;
    private final String authorizationCode;

    public AuthAccount(String openId, String idToken, String authorizationCode) {
        this.openId = openId;
        this.idToken = idToken;
        this.authorizationCode = authorizationCode;
    }

    /** 0: a HUAWEI ID account. */
    public int getAccountFlag() {
        // Fixed at 0 in this stub whatever account signed in, whereas the SDK reports the flag of
        // the account that actually signed in.
        return 0;
    }

    public String getDisplayName() {
        return null;
    }

    public String getAvatarUriString() {
        return null;
    }

    public Uri getAvatarUri() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public String getUnionId() {
        return null;
    }

    public String getOpenId() {
        return openId;
    }

    /** Null unless the sign-in asked for an ID token. */
    public String getIdToken() {
        return idToken;
    }

    /** Null unless the sign-in asked for an authorization code. */
    public String getAuthorizationCode() {
        return authorizationCode;
    }
}
