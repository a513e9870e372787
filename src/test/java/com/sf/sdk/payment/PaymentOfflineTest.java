/*
 * Logs in while online, then cuts the device's connection and asks for a payment. The script must
 * receive onPaymentFailed with the localized network-error text.
 */
package com.sf.sdk.payment;

import static com.sf.sdk.payment.PaymentTest.order;
import static com.sf.sdk.payment.PaymentTest.sdkPay;
import static org.junit.Assert.assertEquals;

import com.pelvozo.GameTest;
import com.pelvozo.start.Device;
import com.sf.sdk.core.R;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;

/**
 * Payment refused offline. A class of its own: the SDK watches the network of the first test's application.
 */
public class PaymentOfflineTest extends GameTest {

    @Test
    public void payIsRefusedOffline() throws Throwable {
        AppActivity activity = launchGame();
        awaitScript("SdkHelper.onLoginSuccess");
        // Disconnecting only after login keeps the login itself online, so only the pay meets the
        // missing network.
        Device.setConnected(false);
        sdkPay(order("coin_100"));
        assertEquals("SdkHelper.onPaymentFailed(\"" + activity.getString(R.string.sf_error_network_error) + "\");",
                awaitScript("SdkHelper.onPaymentFailed"));
    }
}
