/*
 * Tracks whether the device has internet access and a coarse label for the current network,
 * caching both in a single shared instance and pushing changes to registered listeners.
 * getInstance builds the monitor from the application context and reads the current state.
 * register then attaches a ConnectivityManager callback once, and that callback's onAvailable and
 * onLost call onNetworkChanged on the singleton. That method recomputes the two fields, logs the
 * outcome and posts a notification to every listener on the main thread. Listeners added later
 * receive the cached state at once.
 */
package com.sf.sdk.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.service.AppExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkMonitor {
    /**
     * Holds NetworkListener objects in a raw list. Duplicate checks in addListener and removal use
     * equals.
     */
    private final List listeners = new ArrayList();
    private final Context context;
    /**
     * Set once by register and never cleared, since the class has no way to unregister the
     * callback.
     */
    private boolean registered;
    /**
     * One of NONE, VPN, WIFI, 2G, 3G, 4G, 5G, or UNKNOWN(...) carrying a subtype name or exception
     * message.
     */
    private String networkType;
    private NetworkMonitor.NetworkStateCallback networkCallback;
    private final ConnectivityManager connectivityManager;
    private boolean connected;

    private void notifyListeners() {
        if (!this.listeners.isEmpty()) {
            // The fields are read when the runnable runs, not when it is posted. Two quick changes
            // can therefore both deliver the later state.
            AppExecutors.executeOnMainThread(new Runnable() {
                public void run() {
                    Iterator iterator = NetworkMonitor.this.listeners.iterator();

                    while(iterator.hasNext()) {
                        NetworkMonitor.NetworkListener networkListener = (NetworkMonitor.NetworkListener) iterator.next();
                        networkListener.onNetworkChanged(NetworkMonitor.this.connected, NetworkMonitor.this.networkType);
                    }

                }
            });
        }
    }

    private NetworkMonitor() {
        // ApplicationHolder must already hold the application before the first getInstance call,
        // because the constructor needs its system services.
        this.context = ApplicationHolder.getApplication();
        this.connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.networkType = resolveNetworkType(this.connectivityManager);
        this.connected = isNetworkConnected(this.connectivityManager);
    }

    public static NetworkMonitor getInstance() {
        // The holder class is initialised on first use, so the instance is created lazily, and the
        // JVM's class initialisation makes that creation happen once.
        return NetworkMonitor.InstanceHolder.instance;
    }

    public void removeListener(NetworkMonitor.NetworkListener l) {
        this.listeners.remove(l);
    }

    public void addListener(NetworkMonitor.NetworkListener l) {
        if (!this.listeners.contains(l)) {
            this.listeners.add(l);
            // This first delivery runs on the caller's thread, unlike later notifications posted
            // to the main thread. A listener that is already present gets neither a second entry
            // nor another immediate call.
            l.onNetworkChanged(this.connected, this.networkType);
        }
    }

    private static boolean isNetworkConnected(ConnectivityManager connectivityManager) {
        // From M onward the active network counts as connected only if it has the INTERNET
        // capability. Before M, the legacy NetworkInfo must be both connected and available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            } else {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities == null) {
                    return false;
                } else {
                    return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                }
            }
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            } else {
                return networkInfo.isConnected() && networkInfo.isAvailable();
            }
        }
    }

    public void register() {
        if (!this.registered) {
            // From N onward the callback follows the system default network. Earlier versions
            // register it with a request from a default NetworkRequest.Builder. Both branches
            // create a fresh callback, and the registered guard prevents registering a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.networkCallback = new NetworkMonitor.NetworkStateCallback();
                this.connectivityManager.registerDefaultNetworkCallback(this.networkCallback);
            } else {
                this.networkCallback = new NetworkMonitor.NetworkStateCallback();
                NetworkRequest networkRequest = (new NetworkRequest.Builder()).build();
                this.connectivityManager.registerNetworkCallback(networkRequest, this.networkCallback);
            }

            this.registered = true;
        }
    }

    private void onNetworkChanged(boolean isAvailable) {
        // The Network passed to the callback is ignored, and the state is re-read from the active
        // network. As a result connected can still be false after onAvailable if that network
        // lacks internet capability.
        if (isAvailable) {
            this.networkType = resolveNetworkType(this.connectivityManager);
            this.connected = isNetworkConnected(this.connectivityManager);
        } else {
            // A lost network forces NONE and false even if another network remains, until a later
            // onAvailable recomputes the state.
            this.networkType = "NONE";
            this.connected = false;
        }

        if (this.connected) {
            Logger.i("SFSDK", "The network is available, network type is " + this.networkType + ".");
        } else {
            Logger.e("SFSDK", "The network is unavailable.");
        }

        this.notifyListeners();
    }

    private static String resolveNetworkType(ConnectivityManager connectivityManager) {
        try {
            // From M onward VPN is checked before Wi-Fi, so a VPN running over Wi-Fi reports VPN.
            // Other transports, such as cellular, fall through to the legacy NetworkInfo path: for
            // example, cellular with subtype LTE ends at 4G below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (network == null) {
                    return "NONE";
                }

                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities == null) {
                    return "NONE";
                }

                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return "VPN";
                }

                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "WIFI";
                }

                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    return "WIFI";
                }
            }

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                // Any type other than TYPE_WIFI is classified by its telephony subtype, including
                // non-mobile types.
                switch(networkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        return "WIFI";
                    default:
                        int networkSubtype = networkInfo.getSubtype();
                        switch(networkSubtype) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_GSM:
                                return "2G";
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                return "3G";
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            case TelephonyManager.NETWORK_TYPE_IWLAN:
                            // The literal subtype 19 is grouped with LTE and IWLAN as 4G.
                            case 19:
                                return "4G";
                            case TelephonyManager.NETWORK_TYPE_NR:
                                return "5G";
                            default:
                                // Example traces: subtype name "wcdma" matches case-insensitively
                                // and gives 3G, an unmatched "XYZ" gives UNKNOWN(XYZ), and a null
                                // name gives UNKNOWN(null).
                                String subtypeName = networkInfo.getSubtypeName();
                                if ("TD-SCDMA".equalsIgnoreCase(subtypeName)) {
                                    return "3G";
                                } else if ("WCDMA".equalsIgnoreCase(subtypeName)) {
                                    return "3G";
                                } else {
                                    return "CDMA2000".equalsIgnoreCase(subtypeName) ? "3G" : "UNKNOWN(" + subtypeName + ")";
                                }
                        }
                }
            } else {
                return "NONE";
            }
        } catch (Exception e) {
            // Any exception during detection becomes a label carrying its message instead of
            // propagating to the caller.
            return "UNKNOWN(" + e.getMessage() + ")";
        }
    }

    public String getNetworkType() {
        return this.networkType;
    }

    public boolean isRegistered() {
        return this.registered;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public interface NetworkListener {
        void onNetworkChanged(boolean connected, String networkType);
    }

    private abstract static class InstanceHolder {
        private static final NetworkMonitor instance = new NetworkMonitor();
    }

    /**
     * Static nested class, so it reaches the monitor through getInstance, and its updates always
     * go to the shared singleton.
     */
    private static class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
        private NetworkStateCallback() {
        }

        public void onAvailable(Network network) {
            super.onAvailable(network);
            NetworkMonitor.getInstance().onNetworkChanged(true);
        }

        public void onLost(Network network) {
            super.onLost(network);
            NetworkMonitor.getInstance().onNetworkChanged(false);
        }
    }
}
