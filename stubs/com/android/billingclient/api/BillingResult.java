// Stand-in for Google Play Billing 7.x (com.android.billingclient): the Play Store service can't be had here.
package com.android.billingclient.api;

/**
 * A response code from BillingClient.BillingResponseCode with its debug message.
 */
public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    /**
     * Package-private here; Play Billing offers BillingResult.newBuilder() instead.
     */
    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
