// Stand-in for the ThinkingData SDK 3.x (cn.thinkingdata.analytics): not served by the registry.
package cn.thinkingdata.analytics;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ThinkingData's static entry point, acting on the instance of the first project initialized.
 * Before init the instance getters answer null and the other calls do nothing.
 */
public class TDAnalytics {

    /**
     * The instances by app id.
     */
    public static final Map<String, ThinkingAnalyticsSDK> sInstances = new LinkedHashMap<>();

    /**
     * Auto-track type APP_START; the app is in front when auto-tracking is enabled.
     */
    private static final int APP_START = 1;

    private static boolean logEnabled;

    private static ThinkingAnalyticsSDK sdk() {
        synchronized (sInstances) {
            return sInstances.isEmpty() ? null : sInstances.values().iterator().next();
        }
    }

    public static void init(TDConfig config) {
        synchronized (sInstances) {
            if (!sInstances.containsKey(config.appId)) {
                sInstances.put(config.appId, new ThinkingAnalyticsSDK(config));
            }
        }
        if (logEnabled) {
            System.out.println("[ThinkingData] init appId " + config.appId + " serverUrl " + config.serverUrl);
        }
    }

    public static void enableLog(boolean enable) {
        logEnabled = enable;
        // Prints on every call, even when disabling, while the SDK writes through Android's log.
        System.out.println("[ThinkingData] enableLog " + enable);
    }

    public static String getDeviceId() {
        ThinkingAnalyticsSDK sdk = sdk();
        return sdk == null ? null : sdk.deviceId;
    }

    public static String getDistinctId() {
        ThinkingAnalyticsSDK sdk = sdk();
        return sdk == null ? null : sdk.distinctId;
    }

    public static String getLocalRegion() {
        return Locale.getDefault().getCountry();
    }

    public static JSONObject getSuperProperties() {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk == null) {
            return null;
        }
        synchronized (sdk) {
            try {
                return new JSONObject(sdk.superProperties.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void setSuperProperties(JSONObject properties) {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk == null || properties == null) {
            return;
        }
        synchronized (sdk) {
            ThinkingAnalyticsSDK.merge(sdk.superProperties, properties);
        }
    }

    public static TDPresetProperties getPresetProperties() {
        ThinkingAnalyticsSDK sdk = sdk();
        return sdk == null ? null : new TDPresetProperties(sdk.presetProperties());
    }

    /**
     * Tracks ta_app_start at once when APP_START is among the types.
     */
    public static void enableAutoTrack(int autoTrackEventType) {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk != null && (autoTrackEventType & APP_START) != 0) {
            // Recorded at once on enabling, unlike the SDK, which tracks app start from the
            // activity lifecycle.
            sdk.track("ta_app_start", null);
        }
    }

    public static void login(String accountId) {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk != null) {
            synchronized (sdk) {
                sdk.accountId = accountId;
            }
        }
    }

    public static void logout() {
        login(null);
    }

    public static void track(String eventName, JSONObject properties) {
        ThinkingAnalyticsSDK sdk = sdk();
        if (sdk != null) {
            sdk.track(eventName, properties);
        }
    }
}
