// Stand-in for Google Play Billing 7.x (com.android.billingclient): the Play Store service can't be had here.
package com.android.billingclient.api;

/**
 * Hears how BillingClient.startConnection ends.
 */
public interface BillingClientStateListener {

    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
