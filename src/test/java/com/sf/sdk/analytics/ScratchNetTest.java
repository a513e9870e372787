package com.sf.sdk.analytics;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import com.sf.sdk.platform.NetworkMonitor;
import com.pelvozo.start.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchNetTest {
    @Test
    public void probe() throws Exception {
        Thread.sleep(1500);
        NetworkMonitor m = NetworkMonitor.getInstance();
        System.out.println("PROBE before: registered=" + m.isRegistered() + " connected=" + m.isConnected() + " type=" + m.getNetworkType());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE after idle: registered=" + m.isRegistered());
        Device.setConnected(true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE after set: registered=" + m.isRegistered() + " connected=" + m.isConnected() + " type=" + m.getNetworkType());
    }
}
