/*
 * Callbacks that report billing client setup, purchase updates, failure codes, consume results,
 * and when to launch the purchase flow.
 */
package com.pn.sdk.billing;

import com.android.billingclient.api.Purchase;

/**
 * Purchase flow events of BillingManager.
 */
public interface IBillingUpdatesListener {
    void onBillingClientSetupFinished(boolean success);

    void onPurchaseUpdate(Purchase purchase);

    void onBillingFailedStates(int responseCode);

    void onConsumeFinished(String purchaseToken, int responseCode);

    void launchBillingFlow();
}
