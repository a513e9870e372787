/*
 * Handles the purchase list from a BillingUtils.queryPurchases call made after a failed consume.
 * Each listed purchase whose order id equals that of the failed purchase is consumed again, with
 * the ConsumeListener's count plus one. If none matches, the SDK listener gets onFailed with -1.
 */
package com.sf.sdk.billing;

import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.sf.sdk.SFConsumer;

import java.util.Iterator;
import java.util.List;

class RetryConsumeCallback implements SFConsumer {

    final ConsumeListener consumeListener;
    final int responseCode;
    final BillingResult result;

    RetryConsumeCallback(ConsumeListener consumeListener, int responseCode, BillingResult result) {
        this.consumeListener = consumeListener;
        this.responseCode = responseCode;
        this.result = result;
    }

    public void retryConsumeForOrder(List purchases) {
        boolean hit = false;
        Iterator iterator = purchases.iterator();
        while (iterator.hasNext()) {
            Purchase purchase = (Purchase)iterator.next();
            // Consumes the freshly queried Purchase, with its current token, rather than the
            // original; every purchase with a matching order id is consumed.
            if (TextUtils.equals(this.consumeListener.purchase.getOrderId(), purchase.getOrderId())) {
                hit = true;
                BillingUtils.consumePurchaseWithRetry(this.consumeListener.client, purchase, this.consumeListener.listener, this.consumeListener.retryCount + 1);
            }
        }

        if (!hit) {
            if (this.consumeListener.listener != null) {
                this.consumeListener.listener.onFailed(-1, "[onConsumeResponse(" + this.responseCode + ")" + result.getDebugMessage());
            }
        }

    }

    @Override
    public void accept(Object t) {
        this.retryConsumeForOrder((List) t);
    }

}
