/* Stand-in for the Aliyun Mobile Push SDK (com.alibaba.sdk.android.push, not served on Maven Central): result of a push-service call. */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
