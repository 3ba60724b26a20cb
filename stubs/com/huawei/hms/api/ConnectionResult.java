/* Stand-in for com.huawei.hms.api.ConnectionResult of the HMS base SDK (not served on Maven
 * Central): the availability codes HuaweiApiAvailability answers with. */
package com.huawei.hms.api;

/**
 * Only two of the SDK's codes are defined.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
