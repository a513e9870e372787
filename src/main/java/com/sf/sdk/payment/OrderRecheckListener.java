/*
 * Receives the order fetched again after a check with state 1 and reports it as a recheck event.
 * The order can be null when the query fails and nothing is cached.
 */
package com.sf.sdk.payment;

import com.sf.sdk.SFResultListener;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.data.SFOrder;

class OrderRecheckListener implements SFResultListener {
	final OrderCheckRunnable checkRunnable;

	OrderRecheckListener(OrderCheckRunnable checkRunnable){
		this.checkRunnable = checkRunnable;
	}


	public void onRecheckSuccess(SFOrder result){
		AnalyticsManager.getInstance().notifyPaymentEvent("sdk_recheck_order", result);
	}

	@Override
	public void onResult(Object result) {

		OrderRecheckListener.this.onRecheckSuccess((SFOrder)result);
	}
}
