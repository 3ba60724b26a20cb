/* Stand-in for the Aliyun phone-number authentication SDK (com.mobile.auth.gatewayauth, not served on Maven Central): clicks on the auth page's own controls. */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    /**
     * Never called in this stub, which shows no auth page with controls to click.
     */
    void onClick(String code, Context context, String jsonObj);
}
