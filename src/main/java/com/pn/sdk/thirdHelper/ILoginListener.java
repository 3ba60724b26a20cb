/*
 * Single callback through which each third-party sign-in helper reports its outcome.
 */
package com.pn.sdk.thirdHelper;

/**
 * Result of a third-party sign-in. msg is shown to the user when not empty.
 */
public interface ILoginListener {
    void onLoginResult(boolean success, String openid, String idToken, String email, String msg);
}
