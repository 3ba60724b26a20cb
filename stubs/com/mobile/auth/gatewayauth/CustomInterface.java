/* Stand-in for the Aliyun phone-number authentication SDK (com.mobile.auth.gatewayauth, not served on Maven Central): click on a view the app added to the auth page. */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface CustomInterface {
    /**
     * Never called in this stub, since added views are stored but never shown.
     */
    void onClick(Context context);
}
