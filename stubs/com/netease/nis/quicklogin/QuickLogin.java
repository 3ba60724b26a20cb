/* Stand-in for NetEase Yidun one-click login (com.netease.nis.quicklogin, not served on Maven Central): no carrier or auth page. A prefetch answers with a token derived from the business id (the masked number is unknown, so ""); onePass then answers once with that token and an access code derived from it, and without a prefetch it answers an error, as the real SDK does. */
package com.netease.nis.quicklogin;

import android.content.Context;

import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;

import java.util.UUID;

public class QuickLogin {
    private static QuickLogin instance;

    private final String businessId;
    private String prefetchedToken;

    private QuickLogin(String businessId) {
        this.businessId = businessId;
    }

    public static QuickLogin getInstance(Context context, String businessId) {
        if (instance == null) {
            instance = new QuickLogin(businessId);
        }
        return instance;
    }

    public void prefetchMobileNumber(QuickLoginPreMobileListener listener) {
        // Always succeeds, so onGetMobileNumberError is never called, whereas the SDK fails here
        // without a carrier network.
        prefetchedToken = UUID.nameUUIDFromBytes((businessId + ":" + System.nanoTime()).getBytes()).toString();
        listener.onGetMobileNumberSuccess(prefetchedToken, "");
    }

    public void onePass(QuickLoginTokenListener listener) {
        if (prefetchedToken == null) {
            listener.onGetTokenError(null, "prefetchMobileNumber must succeed before onePass");
            return;
        }
        String token = prefetchedToken;
        prefetchedToken = null;
        listener.onGetTokenSuccess(token, UUID.nameUUIDFromBytes((businessId + ":" + token).getBytes()).toString());
    }

    /**
     * Closes the auth page; the stand-in never opens one.
     */
    public void quitActivity() {
    }
}
