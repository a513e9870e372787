/*
 * Takes the result of one consumeAsync call and decides the next step. Success goes to the SDK
 * listener with the purchase token. A failure either ends with an SDK error code or starts another
 * consume. The listener holds what a retry needs (the client, purchase and current retryCount), so
 * each new attempt gets a new listener with the count raised by one.
 */
package com.sf.sdk.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.common.log.Logger;

class ConsumeListener implements ConsumeResponseListener {

    final String productId;
    final String orderId;
    final SFRequestResultListener listener;
    /**
     * Retries already made for this purchase; 0 on the first attempt.
     */
    final int retryCount;
    final BillingClient client;
    final Purchase purchase;

    ConsumeListener(String productId, String orderId, SFRequestResultListener listener, int retryCount, BillingClient client, Purchase purchase) {
        this.productId = productId;
        this.orderId = orderId;
        this.listener = listener;
        this.retryCount = retryCount;
        this.client = client;
        this.purchase = purchase;
    }

    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        int code = result.getResponseCode();
        Logger.w("SFSDK", "Google BillingClient consume purchase result. purchaseToken:" + purchaseToken);
        if (code == BillingClient.BillingResponseCode.OK) {
            Logger.i("SFSDK", "Google BillingClient consume purchase successfully. productId:" + productId + ", orderId:" + orderId);
            if (listener != null) {
                listener.onSuccess(purchaseToken);
            }
        } else {
            Logger.e("SFSDK", "Google BillingClient consume purchase failed. code:" + code + ", message:" + result.getDebugMessage() + ", purchaseToken:" + purchaseToken);
            // Stops after three retries, or on a code outside BillingUtils' retryable list.
            // Example: NETWORK_ERROR at retryCount 0 to 2 consumes again at once, with no delay;
            // at retryCount 3 the listener gets onFailed with 2013.
            if (retryCount >= 3 || !BillingUtils.isRetryable(code)) {
                if (listener != null) {
                    listener.onFailed(BillingUtils.toSfCode(code), "[onConsumeResponse(" + code + ")" + result.getDebugMessage());
                }

            } else if (code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                BillingUtils.queryPurchases(client, BillingClient.ProductType.INAPP, new RetryConsumeCallback(this, code, result));
            } else {
                // Retries with the purchase held here, so the same token is consumed again.
                BillingUtils.consumePurchaseWithRetry(client, this.purchase, listener, retryCount + 1);
            }

        }
    }
}
