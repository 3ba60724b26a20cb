/*
 * Extracts account data from the stored jwt by Base64-decoding its middle segment and parsing it
 * as JSON.
 */
package com.pn.sdk.utils;

import android.util.Base64;

import com.pn.sdk.bean.PnAccountInfo;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reads the account from the jwt the pages store in PnSP "jwt".
 */
public class PnJwtUtil {
    private static final String TAG = "AlraLor PnJwtUtil";

    /**
     * Decodes the base64url payload (second segment) of the stored jwt.
     *
     * @return never null; all fields "" when there is no jwt or it is malformed
     */
    public static PnAccountInfo parseJwt() {
        String jwt = String.valueOf(PnSP.get("jwt", ""));
        try {
            // Splitting on "." gives header, payload and signature. An empty or dot-free token
            // throws ArrayIndexOutOfBoundsException, which the catch below turns into an empty
            // account.
            String payload = new String(Base64.decode(jwt.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            return new PnAccountInfo(jwt, new JSONObject(payload));
        } catch (Exception e) {
            PnLog.d(TAG, "parseJwt() failed: " + e);
            return new PnAccountInfo("", new JSONObject());
        }
    }
}
