/* Stand-in for the Aliyun phone-number authentication SDK (com.mobile.auth.gatewayauth, not served on Maven Central): number prefetch callback. */
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}
