/* Stand-in for com.huawei.hms.common.ApiException of the HMS base SDK (not served on Maven
 * Central): a failed HMS call, carrying its Status. */
package com.huawei.hms.common;

import com.huawei.hms.support.api.client.Status;

public class ApiException extends Exception {
    protected final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
