/*
 * Runnable that runs one JavaScript string in a PnWebView. It removes a leading "javascript:"
 * scheme and passes the rest to evaluateJavascript, dropping the result. A null WebView only logs
 * and skips the call.
 */
package com.pn.sdk.wrappWebview;

import com.pn.sdk.utils.PnLog;

/**
 * Evaluates a "javascript:..." string in a WebView; run it on the main thread (JsUtils.executeMain).
 */
public class CallJsThread implements Runnable {

    private static final String TAG = "AlraLor CallJsThread";
    private static final String SCHEME = "javascript:";

    private final PnWebView mWebView;
    private final String mJsUrl;

    public CallJsThread(PnWebView webView, String jsUrl) {
        mWebView = webView;
        mJsUrl = jsUrl;
    }

    @Override
    public void run() {
        // The WebView can be null when the page it belonged to is gone, and the call is then
        // dropped after logging.
        if (mWebView == null) {
            PnLog.e(TAG, "webView is null, drop: " + mJsUrl);
            return;
        }
        // evaluateJavascript, unlike loadUrl("javascript:"), does not URL-decode '%' in the JSON
        String js = mJsUrl.startsWith(SCHEME) ? mJsUrl.substring(SCHEME.length()) : mJsUrl;
        // For example "javascript:cb({})" becomes "cb({})", while a string without the scheme
        // passes through unchanged. The null callback discards the script's return value. WebView
        // requires this call on the thread that created it, normally the main thread.
        mWebView.evaluateJavascript(js, null);
    }
}
