/*
 * Receives the result of OrderApi.createOrder for one payment started by PaymentManager.pay. On
 * success and on failure it moves to the main thread, clears the manager's isPaying flag and
 * dismisses its loading dialog. On success it attaches the server result to the order, fires the
 * "sdk_create_order" analytics event and passes the order to the registered payment component to
 * charge; on failure it reports the error to SFPlatformImpl.
 */
package com.sf.sdk.payment;

import android.app.Activity;

import com.sf.sdk.api.Callback;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFOrderResult;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.analytics.AnalyticsManager;

class OrderCallback implements Callback {

    final PaymentManager paymentManager;
    final SFOrder order;
    final Activity activity;

    OrderCallback(PaymentManager paymentManager, SFOrder order, Activity activity) {
        this.paymentManager = paymentManager;
        this.order = order;
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object data) {
        // Expects the API to deliver an SFOrderResult; any other type throws ClassCastException
        // here.
        onOrderCreated((SFOrderResult) data);
    }

    @Override
    public void onFailed(int errorCode, String errorMessage) {
        Logger.e("SFSDK", "Payment failed, failed to create order. code:" + errorCode + ", message:" + errorMessage);
        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Cleared on the main thread, as in onOrderCreated, so a new payment cannot start
                // before this failure has closed the loading dialog.
                paymentManager.isPaying = false;
                paymentManager.dismissDialog();
                SFPlatformImpl.getInstance().onPaymentFailed(errorCode, errorMessage);
            }
        });
    }

    public void onOrderCreated(final SFOrderResult result) {
        Logger.i("SFSDK", "Create order success. orderId:" + result.getOrderID());

        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                paymentManager.isPaying = false;
                paymentManager.dismissDialog();

                // Set before the analytics event and payOrder so both see the server order id.
                order.setOrderResult(result);

                AnalyticsManager.getInstance().notifyPaymentEvent("sdk_create_order", order);

                // Rechecked because this runs later than the check in pay; without a component the
                // failure is reported instead of charging.
                if (paymentManager.payComponent == null) {
                    Logger.e("SFSDK", "The currentPayComponent is null. Internal error.");
                    SFPlatformImpl.getInstance().onPaymentFailed(-1, "The currentPayComponent is null. Internal error.");
                    return;
                }
                paymentManager.payComponent.payOrder(activity, order);
            }
        });
    }
}
