/* Stand-in for NetEase Yidun one-click login (not served on Maven Central): the one-pass (login token) result. */
package com.netease.nis.quicklogin.listener;

public interface QuickLoginTokenListener {
    void onGetTokenSuccess(String YDToken, String accessCode);

    void onGetTokenError(String YDToken, String msg);

    /**
     * Never called by this stub, which shows no page to cancel.
     */
    void onCancelGetToken();
}
