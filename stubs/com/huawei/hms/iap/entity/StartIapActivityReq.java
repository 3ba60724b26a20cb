/* Stand-in for com.huawei.hms.iap.entity.StartIapActivityReq of the HMS IAP SDK (not served on
 * Maven Central): which IAP page to open (2 subscription management, 3 subscription editing) and,
 * for editing, the subscription. */
package com.huawei.hms.iap.entity;

public class StartIapActivityReq {
    private int type;
    private String subscribeProductId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSubscribeProductId() {
        return subscribeProductId;
    }

    public void setSubscribeProductId(String subscribeProductId) {
        this.subscribeProductId = subscribeProductId;
    }
}
