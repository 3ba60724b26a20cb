/*
 * Delivers one Play Billing purchase to the caller.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

public interface ISpeificPurchaseListener {
    void onPurchaseResponse(Purchase purchase);
}
