/* Stand-in for com.huawei.hms.iap.IapApiException of the HMS IAP SDK (not served on Maven
 * Central): a failed IAP call with its Status (status code = IAP result code, e.g. 60003). */
package com.huawei.hms.iap;

import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;

public class IapApiException extends ApiException {

    public IapApiException(Status status) {
        super(status);
    }

    public Status getStatus() {
        return status;
    }
}
