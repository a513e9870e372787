package com.sf.sdk.analytics;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import com.sf.sdk.platform.NetworkMonitor;
import com.pelvozo.start.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchNetTest {
    @Test
    public void probe() throws Exception {
        com.sf.server.SdkServer.start(RuntimeEnvironment.getApplication());
        Device.setConnected(true);
        NetworkMonitor m = NetworkMonitor.getInstance();
        System.out.println("PROBE after set: registered=" + m.isRegistered() + " connected=" + m.isConnected() + " type=" + m.getNetworkType());
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity");
        System.out.println("PROBE caps " + cm.getNetworkCapabilities(cm.getActiveNetwork()) + " net " + cm.getActiveNetwork()+ " info " + cm.getActiveNetworkInfo());
        System.out.println("PROBE cbs " + shadowOf(cm).getNetworkCallbacks());
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE later: registered=" + m.isRegistered() + " connected=" + m.isConnected() + " type=" + m.getNetworkType());
    }
}
