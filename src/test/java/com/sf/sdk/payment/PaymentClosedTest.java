/*
 * Sets the server's init config to payState 0 before the game starts, logs in, and asks for a
 * payment. The script must then receive onPaymentFailed with the localized pay-closed text.
 */
package com.sf.sdk.payment;

import static com.sf.sdk.payment.PaymentTest.order;
import static com.sf.sdk.payment.PaymentTest.sdkPay;
import static org.junit.Assert.assertEquals;

import com.pelvozo.GameTest;
import com.sf.sdk.core.R;
import com.sf.server.SdkServer;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;

/**
 * Payment refused by the server's init config (payState 0). A class of its own, as the init config is read
 * once per process.
 */
public class PaymentClosedTest extends GameTest {

    @Test
    public void payIsRefusedWhenClosed() throws Throwable {
        // This has to come before launchGame, because the start reads the init config.
        SdkServer.setInitConfig("{\"payState\":0}");
        AppActivity activity = launchGame();
        awaitScript("SdkHelper.onLoginSuccess");
        sdkPay(order("coin_100"));
        assertEquals("SdkHelper.onPaymentFailed(\"" + activity.getString(R.string.sf_pay_closed) + "\");",
                awaitScript("SdkHelper.onPaymentFailed"));
    }
}
