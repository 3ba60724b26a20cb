/* Stand-in for com.huawei.hms.iap.entity.IsEnvReadyResult of the HMS IAP SDK (not served on Maven
 * Central): answer of isEnvReady. The carrier id is set only for carrier billing, which the
 * stand-in does not offer, so it is null. */
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
    private String carrierId;

    public String getCarrierId() {
        return carrierId;
    }
}
