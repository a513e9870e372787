/*
 * Callback telling the caller whether a BillingConnector's client setup succeeded.
 */
package com.sf.sdk.billing;

import com.android.billingclient.api.BillingClient;

public interface BillingConnectionListener {

    void onConnected(BillingClient billingClient);

    void onConnectionFailed();

}
