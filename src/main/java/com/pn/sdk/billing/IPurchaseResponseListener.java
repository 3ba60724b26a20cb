/*
 * Delivers a list of Play Billing purchases from a query.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface IPurchaseResponseListener {
    void onPurchaseResponse(List<Purchase> purchases);
}
