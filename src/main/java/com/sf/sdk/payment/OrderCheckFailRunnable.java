/*
 * Carries a failed check's code and message to the caller's listener on the main thread.
 */
package com.sf.sdk.payment;

class OrderCheckFailRunnable implements Runnable {
	final OrderCheckCallback callback;
	final int code;
	final String message;

	OrderCheckFailRunnable(OrderCheckCallback callback, int code, String message){
		this.callback = callback;
		this.code = code;
		this.message = message;
	}

	@Override
	public void run() {
		callback.listener.onFailed(code, message);
	}
}
