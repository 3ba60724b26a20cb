/*
 * Removes entries from the shared in-memory cache. Values in that cache are lost when the process
 * ends.
 */
package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * The in-memory cache PnApplication.tempCache (values the pages save without persistence).
 */
public class PnTemp {

    public static void remove(String key) {
        PnApplication.tempCache.remove(key);
    }
}
