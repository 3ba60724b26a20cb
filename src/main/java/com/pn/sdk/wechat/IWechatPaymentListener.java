/*
 * Callback interface with four events: payment success with a data string, error, cancel, and an
 * installed flag.
 */
package com.pn.sdk.wechat;

public interface IWechatPaymentListener {
    void onPaymentSuccess(String data);

    void onError();

    void onCancel();

    void onInstalled(boolean isInstalled);
}
