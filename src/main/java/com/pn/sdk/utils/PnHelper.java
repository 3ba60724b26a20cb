/*
 * Looks up resources by name, so SDK code can read ids that the host app defines.
 */
package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * Resource lookups by name in the app's package.
 */
public class PnHelper {

    /**
     * @return the resource id of name with the given type ("string", "drawable", ...), 0 if none
     */
    public static int getIdentifier(String name, String type) {
        // The lookup uses the host app's package, so resources defined by the app are found at run
        // time without generated R ids.
        return PnApplication.mPnApplication.getResources().getIdentifier(name, type, PnApplication.mPnApplication.getPackageName());
    }
}
