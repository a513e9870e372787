/*
 * Contract a payment plugin must meet for PaymentManager.registerPlugin to accept it. The manager
 * checks isPaying() before starting a payment, calls payOrder once the server order exists, and
 * forwards recovery, product ids, rewards, cancel and destroy.
 */
package com.sf.sdk.payment;

import android.app.Activity;

import com.sf.sdk.SFRequestResultListener;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.plugin.SdkPlugin;
import com.sf.sdk.session2.BaseOrder;

import java.util.List;

import org.json.JSONObject;

public interface PaymentComponent extends SdkPlugin {
    void onOrderCreated(SFOrder order);

    BaseOrder buildOrder(JSONObject json);

    void claimPreRegistrationReward(Activity activity, SFRequestResultListener listener);

    void payOrder(Activity activity, SFOrder order);

    void recoverPurchases(Activity activity);

    void setProductIds(List list);

    boolean isPaying();

    void destroy();

    void cancel();
}
