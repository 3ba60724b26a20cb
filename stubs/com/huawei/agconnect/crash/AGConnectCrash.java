/* Stand-in for AppGallery Connect Crash (com.huawei.agconnect:agconnect-crash, not served on
 * Maven Central): keeps the user id that crash reports would be tagged with. */
package com.huawei.agconnect.crash;

public class AGConnectCrash {
    private static final AGConnectCrash INSTANCE = new AGConnectCrash();

    private String userId;

    public static AGConnectCrash getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
