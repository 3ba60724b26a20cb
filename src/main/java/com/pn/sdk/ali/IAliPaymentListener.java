/*
 * Reports an Alipay order's outcome as success or cancel, with no data.
 */
package com.pn.sdk.ali;

public interface IAliPaymentListener {
    void onPaymentSuccess();

    void onCancel();
}
