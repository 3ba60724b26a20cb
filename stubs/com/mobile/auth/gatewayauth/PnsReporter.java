/* Stand-in for the Aliyun phone-number authentication SDK (com.mobile.auth.gatewayauth, not served on Maven Central): the SDK's log switch. */
package com.mobile.auth.gatewayauth;

public class PnsReporter {

    private boolean loggerEnable;

    public void setLoggerEnable(boolean enable) {
        loggerEnable = enable;
    }

    boolean isLoggerEnable() {
        return loggerEnable;
    }
}
