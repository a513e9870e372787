package com.sf.sdk.payment;

import com.pelvozo.GameTest;
import com.sf.sdk.platform.NetworkMonitor;

import org.junit.Test;

public class PaymentTest extends GameTest {
    @Test
    public void probe() {
        System.out.println("connected before launch " + NetworkMonitor.getInstance().isConnected() + " " + NetworkMonitor.getInstance().getNetworkType());
        launchGame();
        awaitScript("SdkHelper.onLoginSuccess");
        System.out.println("connected after login " + NetworkMonitor.getInstance().isConnected());
    }
}
