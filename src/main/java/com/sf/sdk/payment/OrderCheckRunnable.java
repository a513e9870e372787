/*
 * Turns a check state into the caller's outcome on the main thread. State 1 reports success and
 * queries the order again; states 2 and 3 report error 1017; any other state reports nothing.
 */
package com.sf.sdk.payment;

import com.sf.sdk.core.R;
import com.sf.sdk.session2.Counter;

class OrderCheckRunnable implements Runnable {
	final OrderCheckCallback callback;
	final int state;
	final Counter counter;

	OrderCheckRunnable(OrderCheckCallback callback, int state, Counter counter){
		this.callback = callback;
		this.state = state;
		this.counter = counter;
	}

	@Override
	public void run() {
		if (state != 2 && state != 3) {
			if (state == 1) {
				callback.listener.onSuccess(counter);
				callback.processor.fetchOrder(callback.userId, callback.accountId, new OrderRecheckListener(this));
			}
		} else {
			callback.listener.onFailed(1017, callback.processor.getStringRes(R.string.sf_error_1017));
		}
	}
}
