package com.pn.sdk.screens;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.pn.sdk.support.SdkTest;

import org.json.JSONException;
import org.json.JSONObject;

/** Helpers of the screens' tests: a page's call as key/value pairs, the answer a page got. */
abstract class ScreenTest extends SdkTest {
    static final String PAGES = "file:///android_asset/alralor/ui/assets/html/pages/";
    private static final String RESOLVE = "AlraLor.resolvePromise(";

    /** {"method": method, k1: v1, ...} as a page would send it. */
    static String call(String method, Object... keyValues) throws JSONException {
        JSONObject json = new JSONObject().put("method", method);
        for (int i = 0; i < keyValues.length; i += 2) json.put((String) keyValues[i], keyValues[i + 1]);
        return json.toString();
    }

    /** The last promise answer the page in webView received: {promiseId, result?, error?}. */
    static JSONObject answer(WebView webView) throws JSONException {
        String js = lastJs(webView);
        assertTrue(String.valueOf(js), js != null && js.startsWith(RESOLVE));
        return new JSONObject(js.substring(RESOLVE.length(), js.length() - 1));
    }
}
