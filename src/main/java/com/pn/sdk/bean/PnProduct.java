/*
 * A mutable order record shared by the WeChat and Alipay paths. The constructor used decides which
 * listener is set; the other listener stays null.
 */
package com.pn.sdk.bean;

import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.wechat.IWechatPaymentListener;

/**
 * One WeChat or Alipay order: product, order id, amount and the listener that gets the result.
 */
public class PnProduct {
    public String mProductID;
    public String mOrderId;
    /**
     * Amount of a WeChat order; -1 when not given (always for Alipay).
     */
    public int mAmount = -1;
    /**
     * Set only by the WeChat constructor.
     */
    public IWechatPaymentListener mWeixinListener;
    /**
     * Set only by the Alipay constructor.
     */
    public IAliPaymentListener mAliListener;

    public PnProduct(String productId, String orderId, int amount, IWechatPaymentListener listener) {
        mProductID = productId;
        mOrderId = orderId;
        mAmount = amount;
        mWeixinListener = listener;
    }

    public PnProduct(String productId, String orderId, IAliPaymentListener listener) {
        mProductID = productId;
        mOrderId = orderId;
        mAliListener = listener;
    }
}
