/*
 * Receives the server's reply to completing a purchase. A success goes to OrderCompleteRunnable on
 * the main thread, which reads the state. A failure is logged and falls back to an order check, so
 * the caller's listener is answered by that check instead.
 */
package com.sf.sdk.payment;

import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.api.Callback;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session2.BaseOrder;
import com.sf.sdk.session2.Counter;

class OrderCompleteCallback implements Callback<Counter> {

	final PaymentProcessor processor;
	final BaseOrder purchase;
	final SFRequestResultListener listener;

	OrderCompleteCallback(PaymentProcessor processor, BaseOrder purchase, SFRequestResultListener listener){

		this.processor = processor;
		this.purchase = purchase;
		this.listener = listener;
	}

	@Override
	public void onFailed(int code, String message) {

		Logger.e("SFSDK", "Sdk complete order failed. code:" + code + ", message:" + message);
		this.processor.checkPurchase(purchase,listener);
	}

	public void onCompleteSuccess(final Counter counter) {
	AppExecutors.executeOnMainThread(new OrderCompleteRunnable(this,counter));


	}

	@Override
	public void onSuccess(Counter data) {
		OrderCompleteCallback.this.onCompleteSuccess(data);

	}
}
