/* Stand-in for the Aliyun Mobile Push SDK (com.alibaba.sdk.android.push, not served on Maven Central): the push service as the app sees it. */
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    void register(Context context, CommonCallback callback);

    String getDeviceId();

    void setNotificationSmallIcon(int iconResId);
}
