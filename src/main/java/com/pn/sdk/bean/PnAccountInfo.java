/*
 * Immutable holder of a signed-in account: the raw jwt plus seven claims copied once from the
 * decoded payload.
 */
package com.pn.sdk.bean;

import org.json.JSONObject;

/**
 * Account of the signed-in user: the raw jwt and the claims of its payload. Every getter returns
 * "" for a value that is absent.
 */
public class PnAccountInfo {
    private final String jwt;
    private final String uid;
    private final String age;
    private final String idmd5;
    private final String guest;
    private final String identifier;
    private final String tapdbid;
    private final String provider;

    /**
     * @param jwt    the raw token
     * @param claims its decoded payload
     */
    public PnAccountInfo(String jwt, JSONObject claims) {
        // The jwt is stored as given and not checked. claims must be non-null, because it is read
        // straight away.
        this.jwt = jwt;
        // optString also returns number claims as text, so a uid sent as 10001 reads as "10001".
        uid = claims.optString("uid", "");
        age = claims.optString("age", "");
        idmd5 = claims.optString("idmd5", "");
        guest = claims.optString("guest", "");
        identifier = claims.optString("identifier", "");
        tapdbid = claims.optString("tapdbid", "");
        provider = claims.optString("provider", "");
    }

    public String getJwt() {
        return jwt;
    }

    public String getUid() {
        return uid;
    }

    public String getAge() {
        return age;
    }

    public String getIdmd5() {
        return idmd5;
    }

    /**
     * "1" for a guest account, "0" otherwise.
     */
    public String getGuest() {
        return guest;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTapdbid() {
        return tapdbid;
    }

    public String getProvider() {
        return provider;
    }
}
