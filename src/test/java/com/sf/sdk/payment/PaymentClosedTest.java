package com.sf.sdk.payment;

import static com.sf.sdk.payment.PaymentTest.order;
import static com.sf.sdk.payment.PaymentTest.sdkPay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvozo.GameTest;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.core.R;
import com.sf.server.SdkServer;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;

/**
 * Payment refused by the server's init config (payState 0), and ignored once logged out. A class of its own,
 * as the init config is read once per process.
 */
public class PaymentClosedTest extends GameTest {

    @Test
    public void payIsRefusedWhenClosedAndIgnoredWhenLoggedOut() throws Throwable {
        SdkServer.setInitConfig("{\"payState\":0}");
        try {
            AppActivity activity = launchGame();
            awaitScript("SdkHelper.onLoginSuccess");
            sdkPay(order("coin_100", null));
            assertEquals("SdkHelper.onPaymentFailed(\"" + activity.getString(R.string.sf_pay_closed) + "\");",
                    awaitScript("SdkHelper.onPaymentFailed"));

            SFPlatform.getInstance().logout(activity);
            script.clear();
            sdkPay(order("coin_100", null));
            runUntil("the main looper to run", () -> true);
            assertTrue(script.isEmpty());
        } finally {
            SdkServer.setInitConfig("{\"payState\":1}");
        }
    }
}
