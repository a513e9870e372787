/*
 * Owns the registered payment plugin and lets one purchase run at a time. pay sets isPaying, shows
 * a loading dialog and asks OrderApi for a server order; OrderCallback later clears the flag,
 * closes the dialog and hands the order to the plugin. Other calls are forwarded to the plugin
 * inside try/catch, and the onPayment methods relay results to SFPlatformImpl on the main thread.
 * registerPlugin must run first, or pay and the forwarding calls do nothing.
 */
package com.sf.sdk.payment;

import android.app.Activity;

import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.core.R;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.dialog.LoadingDialog;
import com.sf.sdk.order.OrderApi;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.plugin.PluginInfo;
import com.sf.sdk.plugin.PluginManager;
import com.sf.sdk.service.AppExecutors;
import com.sf.sdk.util.UiUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PaymentManager {

    private LoadingDialog loadingDialog;

    /**
     * Set only by registerPlugin and read by OrderCallback on the main thread.
     */
    PaymentComponent payComponent;
    /**
     * Volatile because pay sets it on the calling thread while OrderCallback clears it on the main
     * thread; it covers the gap between requesting an order and its creation, while the plugin's
     * own isPaying covers the charge.
     */
    volatile boolean isPaying;

    public void destroyComponent() {
        try {
            // A null component or a plugin error is printed rather than thrown.
            payComponent.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetComponent() {
        try {
            payComponent.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PaymentManager getInstance() {
        return PluginManager.getInstance().getPaymentManager();
    }

    private void showLoadingDialog(Activity activity) {
        // Skips the dialog for a null, finishing or destroyed activity, where showing a window
        // would fail; dismissDialog then has nothing to close.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.show();
        }
    }

    public void registerPlugin(PluginInfo pluginInfo) {
        if (pluginInfo == null || pluginInfo.getPlugin() == null) {
            Logger.w("SFSDK", "Failed to register payment plugin, the plugin is null");
            return;
        }

        if (!(pluginInfo.getPlugin() instanceof PaymentComponent)) {
            Logger.w("SFSDK", "Failed to register payment plugin, the plugin is not implement IPayment");
            return;
        }

        // A later registration replaces the earlier component.
        payComponent = (PaymentComponent) pluginInfo.getPlugin();
    }

    public void pay(final Activity activity, final SFOrder order, SFUser user) {
        try {
            if (payComponent == null) {
                Logger.e("SFSDK", "The currentPayComponent is null. Do you call the init method? ");
                return;
            }

            // Either flag blocks a new request: the plugin's while a charge runs, this manager's
            // while the server order is pending; the user gets a toast instead.
            if (payComponent.isPaying() || isPaying) {
                Logger.w("SFSDK", "Paying or creating an order now, just ignore this payment for product id:" + order.getProductID());
                UiUtils.showStringToast(activity, R.string.sf_paying_tip);
                return;
            }

            // Set before the dialog and the request so a quick second tap is rejected before the
            // order callback arrives.
            isPaying = true;
            showLoadingDialog(activity);
            OrderApi.createOrder(order, user.getUid(), new OrderCallback(this, order, activity));
        } catch (Exception e) {
            // Undoes the flag and dialog if anything above threw, such as a null user, so later
            // payments are not blocked.
            dismissDialog();
            isPaying = false;
            Logger.e("SFSDK", "Payment failed, failed to create order. message:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void claimPreRegistrationReward(Activity activity, SFRequestResultListener listener) {
        try {
            if (payComponent == null) {
                Logger.e("SFSDK", "The currentPayComponent is null. Do you call the init method? ");
                return;
            }
            payComponent.claimPreRegistrationReward(activity, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void recoverPurchases(Activity activity) {
        try {
            payComponent.recoverPurchases(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setProductIds(List productIds) {
        try {
            // LinkedHashSet drops duplicates while keeping first-seen order, so [a, b, a, c]
            // becomes [a, b, c]; a null list throws and is caught.
            Set set = new LinkedHashSet(productIds);
            payComponent.setProductIds(new ArrayList(set));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPaymentSuccess(final SFOrder order) {
        // OrderCallback sets the order result before payOrder, so orders that went through pay
        // carry an id here.
        Logger.i("SFSDK", "Sdk payment successful. The order id:" + order.getOrderResult().getOrderID());

        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                SFPlatformImpl.getInstance().onPaymentSuccess(order);
            }
        });
    }

    public void onPaymentFailed(final int code, final String message) {
        Logger.e("SFSDK", "Sdk payment failed. code:" + code + "; message:" + message);
        AppExecutors.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                SFPlatformImpl.getInstance().onPaymentFailed(code, message);
            }
        });
    }


    /**
     * Clears the reference even when nothing is showing, so the next payment builds a fresh
     * dialog; errors while dismissing are ignored.
     */
    final void dismissDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        } catch (Exception e) {
        }
    }
}
