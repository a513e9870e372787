/*
 * Acts on the state returned by order completion, on the main thread.
 */
package com.sf.sdk.payment;

import com.sf.sdk.common.log.Logger;
import com.sf.sdk.session2.Counter;

class OrderCompleteRunnable implements Runnable {
	final OrderCompleteCallback callback;
	final Counter counter;

	OrderCompleteRunnable(OrderCompleteCallback callback, Counter counter){
		this.callback = callback;
		this.counter = counter;
	}
	@Override
	public void run() {
		int state = counter.getCount();
		Logger.i("SFSDK", "Sdk complete order success. checkState:" + state);
		// States 3 and 2 both fall back to checkPurchase, which asks the server again and reports
		// to the same listener.
		if (state == 3) {
			Logger.e("SFSDK", "Sdk complete order success. But check state is unknown, please contact us.");
			callback.processor.checkPurchase(callback.purchase, callback.listener);
		} else if (state == 2) {
			Logger.e("SFSDK", "Sdk complete order success. But check state is failed, please contact us.");
			callback.processor.checkPurchase(callback.purchase, callback.listener);
		} else {
			callback.listener.onSuccess(counter);
			callback.purchase.setOrderState(3);
			callback.processor.purchaseMap.remove(callback.purchase.getOrderId());
			callback.processor.savePurchases();
		}
	}
}
