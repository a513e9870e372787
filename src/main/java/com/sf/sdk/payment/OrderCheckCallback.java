/*
 * Handles the server's answer to an order check for one stored purchase. A failure is logged and
 * passed to the caller's listener on the main thread. A success hands the check state to
 * OrderCheckRunnable on the main thread. Unless the state is 2, it also marks the purchase state
 * 3, drops it from the processor's purchase map and saves the map.
 */
package com.sf.sdk.payment;

import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.api.Callback;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.session2.BaseOrder;
import com.sf.sdk.session2.Counter;

class OrderCheckCallback implements Callback<Counter> {

	final  PaymentProcessor processor;
	final  SFRequestResultListener listener;
	final  String userId;
	final  String accountId;
	final  BaseOrder purchase;

	OrderCheckCallback(PaymentProcessor processor, SFRequestResultListener listener, String userId, String accountId, BaseOrder purchase){
		this.processor = processor;
		this.listener = listener;
		this.userId = userId;
		this.accountId = accountId;
		this.purchase = purchase;
	}
	@Override
	public void onFailed(int code, String message) {
		Logger.e("SFSDK", "Sdk complete order check failed. code:" + code + ", message:" + message);

		AppExecutors.executeOnMainThread( new OrderCheckFailRunnable(this,code,message));
	}

	public void onCheckSuccess(Counter counter){

		int state = counter.getCount();

		Logger.i("SFSDK", "Sdk complete order check success. checkState:" + state);
		AppExecutors.executeOnMainThread(new OrderCheckRunnable(this,state,counter));
		// With state 2 the purchase stays in the saved purchases, so loadPurchases checks it again
		// on the next load.
		if (state != 2) {
			purchase.setOrderState(3);
			processor.purchaseMap.remove(purchase.getOrderId());
			processor.savePurchases();
		}
	}

	@Override
	public void onSuccess(Counter data) {
		OrderCheckCallback.this.onCheckSuccess(data);

	}
}
