package com.pelvozo.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.sf.server.SdkServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The device's part that Robolectric leaves out: its network comes up or goes down as a phone's does, and the
 * registered network callbacks hear it. While it is down, the app's connections to the backend stand-in are
 * refused.
 */
public final class Device {
    private static boolean connected = true;

    private Device() {
    }

    public static void setConnected(boolean connected) throws Exception {
        if (!connected) {
            SdkServer.stop();
        } else if (!Device.connected) {
            SdkServer.start(RuntimeEnvironment.getApplication());
        }
        Device.connected = connected;
        // Callbacks the app registers once the main thread is idle hear the change too (Robolectric runs idle
        // handlers only after a message).
        new Handler(Looper.getMainLooper()).post(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        // Fresh capabilities with nothing added mean no internet; online adds the internet
        // capability and Wi-Fi transport.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (connected) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        // Set before the callbacks run, so code that queries capabilities from onAvailable or
        // onLost sees the new state.
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (connected) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
        // Runs what the callbacks posted to the main thread before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
