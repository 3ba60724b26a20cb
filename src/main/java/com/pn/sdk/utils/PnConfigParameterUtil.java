/*
 * Gives the rest of the SDK access to config values that never returns null.
 */
package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * Reads the local SDK config (assets/alralor/config.json, parsed at start by PnApplication).
 */
public class PnConfigParameterUtil {
    private static final String TAG = "AlraLor PnConfigParameterUtil";

    /**
     * @return the value of key as a String, "" when the key or the config is missing
     */
    public static String getConfig(String key) {
        if (PnApplication.configJSONObject == null) {
            PnLog.e(TAG, "config is null, getConfig(" + key + ") return \"\"");
            return "";
        }
        // optString turns non-string values into text, so a JSON true comes back as "true". The
        // "true".equals checks in PnUtils depend on this.
        return PnApplication.configJSONObject.optString(key, "");
    }
}
