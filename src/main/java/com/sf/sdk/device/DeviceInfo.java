/*
 * Gathers device, OS, screen, carrier, language and app facts once into an unmodifiable property
 * map. It also keeps a persistent device id that is created on first request, and registers a
 * connectivity callback that tracks the network kind. getInstance creates the only instance under
 * a static lock. The constructor builds the properties first, and that step begins with
 * loadAppInfo so appVersion and installTime are set before the map reads them. Any key listed in
 * SdkConfig.skipKeys is left out of the map.
 */
package com.sf.sdk.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.sf.sdk.common.log.Logger;
import com.sf.sdk.platform.NetworkMonitor;
import com.sf.sdk.queue.SdkConfig;
import com.sf.sdk.storage.DeviceSettings;
import com.sf.sdk.timestamp.TimestampImpl;
import com.sf.sdk.util.EmulatorDetector;
import com.sf.sdk.util.ProcessUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeviceInfo {

    /**
     * Monitor used by getInstance so that two threads racing on the first call cannot both
     * construct an instance.
     */
    private static final Object lock = new Object();
    /**
     * Once this is set, the context and time zone passed to later getInstance calls are ignored.
     */
    private static DeviceInfo instance = null;
    private final Context context;
    /**
     * When this is null, install_time is left out of the properties.
     */
    private final TimeZone timeZone;
    /**
     * Null until the first getDeviceId call, which loads it under this object's monitor.
     */
    private String deviceId;
    /**
     * Built once in the constructor and never rebuilt, so later configuration changes are not
     * reflected.
     */
    private final Map properties;
    private boolean firstInstall;
    /**
     * Milliseconds since the epoch. If the package lookup fails it stays 0, and install_time then
     * formats the epoch itself.
     */
    private long installTime;
    /**
     * Stays null when app_version is skipped or the package lookup fails; app_version is then
     * omitted.
     */
    private String appVersion;
    /**
     * Written from connectivity callback threads: it becomes "NONE" on loss and is recomputed on
     * availability.
     */
    private String networkType;
    private ConnectivityManager connectivityManager;

    /**
     * Properties are built before the callback is registered. A registration exception is
     * swallowed so construction still succeeds, and networkType then stays null.
     */
    private DeviceInfo(Context context, TimeZone timeZone) {
        this.context = context;
        this.timeZone = timeZone;
        this.properties = buildProperties(context);
        try {
            registerNetworkCallback();
        } catch (Exception e) {
            // Ignore registration failures.
        }
    }

    /**
     * Tries the stored id, then the fallback id, then 16 random digits. A value that parses as the
     * int 0, such as "0000", is replaced with random digits, while a value that does not parse is
     * kept unchanged. The result is always written back, so the same id persists across launches.
     */
    private String loadDeviceId(Context context) {
        // Load Persistent Device Settings.
        DeviceSettings ds = new DeviceSettings(context);
        String deviceId = ds.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = TimeUtils.getFallbackDeviceId(context);
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = TimeUtils.randomDigits(16);
        }

        // Filter for unexpected value.
        try {
            if (Integer.parseInt(deviceId) == 0) {
                deviceId = TimeUtils.randomDigits(16);
            }
        } catch (Exception e) {
            // Ignore
        }

        // Store Persistence Device Settings.
        ds.setDeviceId(deviceId);
        return deviceId;
    }

    /**
     * loadAppInfo has to run first because it fills installTime and appVersion, which are read
     * below. Every key except app_version is gated here by skipKeys; app_version is gated inside
     * loadAppInfo.
     */
    private Map buildProperties(Context context) {
        // Load App User Information.
        loadAppInfo(context);

        Map m = new HashMap();

        // App install time.
        if (timeZone != null && !SdkConfig.skipKeys.contains("install_time")) {
            m.put("install_time", new TimestampImpl(new Date(installTime), timeZone).format());
        }

        // Device OS Type and Version.
        String hver = TimeUtils.getHarmonyVersion();
        final List skipKeys = SdkConfig.skipKeys;
        if (!skipKeys.contains("os")) {
            // A null or empty HarmonyOS version means plain Android. For example, "" yields os
            // "Android" and os_version Build.VERSION.RELEASE.
            if (TextUtils.isEmpty(hver)) {
                m.put("os", "Android");
            } else {
                m.put("os", "HarmonyOS");
            }
        }
        if (!skipKeys.contains("os_version")) {
            if (TextUtils.isEmpty(hver)) {
                m.put("os_version", Build.VERSION.RELEASE);
            } else {
                m.put("os_version", hver);
            }
        }

        // Bundle id, device Brand(Manufacturer) and Model.
        if (!skipKeys.contains("bundle_id")) {
            // Uses the current process name rather than Context.getPackageName.
            m.put("bundle_id", ProcessUtils.getProcessName(context));
        }
        if (!skipKeys.contains("manufacturer")) {
            m.put("manufacturer", Build.MANUFACTURER);
        }
        if (!skipKeys.contains("device_model")) {
            m.put("device_model", Build.MODEL);
        }

        // Device Screen Resolutions.
        int[] screenSize = getScreenSize(context);
        if (!skipKeys.contains("screen_width")) {
            // getScreenSize always returns two entries, and both are 0 if both lookup paths fail.
            m.put("screen_width", screenSize[0]);
        }
        if (!skipKeys.contains("screen_height")) {
            m.put("screen_height", screenSize[1]);
        }

        // Device Network Carrier.
        if (!skipKeys.contains("carrier")) {
            // An empty string when there is no SIM operator name or the lookup throws.
            m.put("carrier", getCarrierName(context));
        }

        // Device System Language.
        if (!skipKeys.contains("system_language")) {
            m.put("system_language", getSystemLanguage());
        }

        // App User Information(App Version).
        if (!TextUtils.isEmpty(appVersion)) {
            // There is no skipKeys check here because loadAppInfo leaves appVersion null when the
            // key is skipped.
            m.put("app_version", appVersion);
        }

        // Device Flags
        if (!skipKeys.contains("simulator")) {
            m.put("simulator", EmulatorDetector.isEmulator(context));
        }
        // Wrapped as unmodifiable so callers of getProperties cannot change the shared map.
        return Collections.unmodifiableMap(m);
    }

    /**
     * registerDefaultNetworkCallback exists only from API 24 (N), so older devices register with a
     * default NetworkRequest. If getSystemService returns null, the resulting exception reaches
     * the constructor's catch.
     */
    private void registerNetworkCallback() {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Ignores the network argument and re-queries the active network to classify it.
                networkType = getNetworkType(connectivityManager);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                networkType = "NONE";
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else {
            NetworkRequest request = new NetworkRequest.Builder().build();
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    /**
     * Reads PackageInfo for this app's own package. On any failure it only logs, leaving the
     * fields at null, 0 and false.
     */
    private void loadAppInfo(Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            final String packageName = context.getPackageName();
            final PackageInfo pi = pm.getPackageInfo(packageName, 0);
            final List skipKeys = SdkConfig.skipKeys;
            if (!skipKeys.contains("app_version")) {
                appVersion = pi.versionName;
            }
            installTime = pi.firstInstallTime;
            // True only while the app has never been updated. For example, with both times equal
            // to 1000 the result is true, and a later update raises lastUpdateTime, making it
            // false.
            firstInstall = pi.firstInstallTime == pi.lastUpdateTime;
            Logger.d("SFSDK", "Analytics ==> App firstInstallTime: " + pi.firstInstallTime + ", lastUpdateTime: " + pi.lastUpdateTime);
        } catch (Exception e) {
            Logger.d("SFSDK", "Analytics ==> Exception occurred in getting app version.");
        }
    }

    /**
     * Lazy and synchronized, so concurrent first calls run loadDeviceId only once.
     */
    public synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = loadDeviceId(context);
        }
        return deviceId;
    }

    public static DeviceInfo getInstance(Context context, TimeZone timeZone) {
        synchronized (lock) {
            if (instance == null) {
                instance = new DeviceInfo(context, timeZone);
            }
        }
        // Read outside the lock; after creation the field never changes.
        return instance;
    }

    /**
     * getRealSize reports the size in the current rotation, so pickWidth and pickHeight swap the
     * axes back to the natural orientation. For example, a 1080x2400 panel at ROTATION_90 gives a
     * point of 2400x1080, which is reported as width 1080 and height 2400.
     */
    private static int[] getScreenSize(Context context) {
        int[] screenDimensions = new int[2];

        // Try to load screen size by API.
        try {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            final int orientation = display.getRotation();
            final Point point = new Point();
            display.getRealSize(point);
            screenDimensions[0] = pickWidth(orientation, point.x, point.y);
            screenDimensions[1] = pickHeight(orientation, point.x, point.y);
            return screenDimensions;
        } catch (Exception e) {
            // Ignore
        }

        // Fall back to the display metrics from resources.
        Resources resources = context.getResources();
        // Reached only when the window-manager path throws. These metrics are taken as they are,
        // with no rotation swap.
        if (resources != null) {
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            screenDimensions[0] = metrics.widthPixels;
            screenDimensions[1] = metrics.heightPixels;
        }

        return screenDimensions;
    }

    private static String getCarrierName(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = manager.getSimOperatorName();
            if (!TextUtils.isEmpty(carrier)) {
                return carrier;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Suppresses the lint warning about the network-state permission. Permission failures still
     * fall to the catch below as "UNKNOWN(message)".
     */
    @SuppressLint("MissingPermission")
    private static String getNetworkType(ConnectivityManager connectivityManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network nw = connectivityManager.getActiveNetwork();
                // On M and above, no active network returns "NONE" without consulting the legacy
                // NetworkInfo.
                if (nw == null) return "NONE";
                NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
                if (actNw == null) return "NONE";

                if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "WIFI";
                } else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    return "WIFI";
                }
            }

            // On M and above, non-Wi-Fi networks also reach this point, so the cellular generation
            // always comes from the legacy subtype.
            final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "WIFI";
                }

                int subtype = info.getSubtype();
                switch (subtype) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return "2G";

                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return "3G";

                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19: // LTE_CA
                        return "4G";

                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "5G";

                    default:
                        break;
                }

                // Case-insensitive name matching for subtypes the switch does not list. Any other
                // name, for example "X", gives "UNKNOWN(X)".
                String subtypeName = info.getSubtypeName();
                if ("TD-SCDMA".equalsIgnoreCase(subtypeName)) {
                    return "3G";
                } else if ("WCDMA".equalsIgnoreCase(subtypeName)) {
                    return "3G";
                } else if ("CDMA2000".equalsIgnoreCase(subtypeName)) {
                    return "3G";
                }

                // Unhandled Network Type.
                return "UNKNOWN(" + subtypeName + ")";
            }
            return "NONE";
        } catch (Exception e) {
            // Catch All.
            return "UNKNOWN(" + e.getMessage() + ")";
        }
    }

    /**
     * On N and above, the first locale of the user's preference list is used. Only the language
     * part is returned, for example "zh" for zh-CN.
     */
    private String getSystemLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList ll = LocaleList.getDefault();
            locale = ll.get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale.getLanguage();
    }

    /**
     * Returns the value reported by NetworkMonitor's shared instance.
     */
    public String getNetworkType() {
        return NetworkMonitor.getInstance().getNetworkType();
    }

    /**
     * For ROTATION_90 and ROTATION_270 the x and y axes are swapped, and pickWidth mirrors this.
     */
    private static int pickHeight(int orientation, int x, int y) {
        if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
            return y;
        }
        return x;
    }

    private static int pickWidth(int orientation, int x, int y) {
        if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
            return x;
        }
        return y;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Returns the same unmodifiable map on every call.
     */
    public Map getProperties() {
        return properties;
    }
}
