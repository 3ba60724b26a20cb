/*
 * URL helper whose decoder never throws to its caller.
 */
package com.pn.sdk.utils;

import java.net.URLDecoder;

/**
 * URL helpers.
 */
public class CometUtility {
    private static final String TAG = "AlraLor CometUtility";

    /**
     * @return s decoded as UTF-8 form data, or s unchanged when it cannot be decoded
     */
    public static String urldecode(String s) {
        try {
            // Form decoding turns '+' into a space as well as decoding %XX escapes. For example,
            // "a+b%21" becomes "a b!".
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            PnLog.e(TAG, "urldecode failed: " + e);
            return s;
        }
    }
}
