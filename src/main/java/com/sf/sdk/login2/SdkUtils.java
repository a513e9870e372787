/*
 * Static helpers for the SDK: cached app and SDK version strings, an IPv4 check, and launching
 * browser, Facebook and network-settings intents. It also builds an encoded query string from the
 * current user, role and device values, and converts maps to Bundles. Both activity launches go
 * through safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6, which logs the call and
 * skips a null intent. Several helpers catch exceptions, print the stack trace and fall back to
 * false, the cached value or the input url.
 */
package com.sf.sdk.login2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseArray;

import com.safedk.android.utils.Logger;
import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.data.SFRoleData;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.util.CipherUtil;
import com.sf.sdk.util.DeviceIdUtils;
import com.sf.sdk.util.LocaleUtils;
import com.sf.sdk.util.PackageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SdkUtils {
    /**
     * Filled lazily by getAppVersionName. Null or empty counts as not fetched, so a failed fetch
     * is tried again on the next call.
     */
    private static volatile String appVersionName;
    private static volatile String version;
    private static final Pattern ipv4Pattern;

    static {
        ipv4Pattern = Pattern.compile(
                "^([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])$");
    }

    public static boolean isIpv4(String host) {
        return host != null && ipv4Pattern.matcher(host).matches();
    }

    public static String getAppVersionName() {
        if (!TextUtils.isEmpty(appVersionName)) return appVersionName;
        try {
            // If the application lookup or PackageUtils throws, the stack trace is printed and the
            // field keeps its old value, so null can be returned.
            final Context ctx = ApplicationHolder.getApplication();
            appVersionName = PackageUtils.getVersionName(ctx, ctx.getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return appVersionName;
    }

    public static String getAppVersion() { return getAppVersionName(); }

    public static String getSdkVersion() { return getVersion(); }

    public static String getVersion() {
        if (!TextUtils.isEmpty(version)) return version;
        try {
            version = "1.4.2";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }

    public static boolean openBrowser(final Context ctx, final String url) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // BROWSABLE limits the match to activities that accept links. NEW_TASK is required
            // when ctx is not an Activity.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(ctx, intent);
            // True only means startActivity returned. An ActivityNotFoundException, raised when
            // nothing can open the url, lands in the catch and gives false.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Append the encoded user query parameters to url
     *
     * @return the result string
     */
    public static String buildQueryParams(String appendTo,
                                          final SFUser user) {
        // A null roleData gives an empty roleID, and a null user gives an empty uId and token.
        final SFRoleData roleData =
                SFPlatformImpl.getInstance().getRoleData();
        // TreeMap iterates keys in sorted order: appId, appLang, commonBaseUrl, imei, roleID,
        // token, uId.
        final Map<String, String> map = new TreeMap<>();
        map.put("uId", user == null ? "" : user.getUid());
        map.put("token", user == null ? "" : user.getToken());
        map.put("roleID", roleData != null ? roleData.getRoleID() : "");
        map.put("imei", DeviceIdUtils.getDeviceId());
        map.put("appId", SdkManager.getInstance().getAppId());
        map.put("appLang",
                LocaleUtils.getAppLanguage(ApplicationHolder.getApplication()));
        map.put("commonBaseUrl",
                SdkManager.getInstance().getCustomerServiceBaseUrl());
        String json = new JSONObject(map).toString();
        // The encoded JSON is appended directly, with no separator or parameter name added here. A
        // null appendTo puts the text "null" in front.
        json = CipherUtil.encode(json, "UTF-8");
        return appendTo + json;
    }

    /**
     * Convert a https facebook url to a url supported in fbapp
     *
     * @param url The https url
     * @return Facebook app url like fb://page/
     */
    public static String toFacebookUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) return url;
        try {
            // If PackageUtils throws for the "com.facebook.katana" package, the catch returns the
            // original https url.
            final long versionCode =
                    PackageUtils.getVersionCode(context,
                            "com.facebook.katana");
            if (versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=" + url;
            } else {
                return "fb://page/" +
                        url.replace("https://www.facebook.com/",
                                "");
            }
        } catch (Exception ex) {
            return url;
        }
    }

    public static void openWirelessSettings(Context context) {
        try {
            Intent intent;
            // On API 29 (Q) and later the connectivity panel is tried first, and wireless settings
            // are used when no activity resolves the panel intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                }
            } else {
                intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            }
            // NEW_TASK lets a non-Activity context start the settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isValidStatus(Integer status) {
        // Only 1 through 4 are valid. Null or any other value, such as 0 or 5, returns false.
        return status != null && (status == 1 ||
                status == 2 ||
                status == 3 ||
                status == 4);
    }

    /**
     * Convert a map to bundle
     *
     * @param values The map values
     * @return The result bundle
     */
    public static Bundle toBundle(Map values) {
        final Bundle bundle = new Bundle();
        if (values != null && !values.isEmpty()) {
            // Keys are cast to String, so a non-String key throws ClassCastException. Null values
            // are skipped, and values of any type not listed are silently dropped.
            final Set<Map.Entry> set = (Set<Map.Entry>) values.entrySet();
            for (Map.Entry entry : set) {
                final String key = (String) entry.getKey();
                final Object v = entry.getValue();
                if (v == null) continue;
                // Order matters where types overlap. String is tested before CharSequence,
                // String[] before CharSequence[], Bundle before Parcelable, and Serializable
                // before Parcelable, so an object that is both goes in as Serializable.
                if (v instanceof Byte) {
                    bundle.putByte(key, (Byte) v);
                } else if (v instanceof Character) {
                    bundle.putChar(key, (Character) v);
                } else if (v instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) v);
                } else if (v instanceof Short) {
                    bundle.putShort(key, (Short) v);
                } else if (v instanceof Float) {
                    bundle.putFloat(key, (Float) v);
                } else if (v instanceof Double) {
                    bundle.putDouble(key, (Double) v);
                } else if (v instanceof Integer) {
                    bundle.putInt(key, (Integer) v);
                } else if (v instanceof Long) {
                    bundle.putLong(key, (Long) v);
                } else if (v instanceof String) {
                    bundle.putString(key, (String) v);
                } else if (v instanceof CharSequence) {
                    bundle.putCharSequence(key, (CharSequence) v);
                } else if (v instanceof byte[]) {
                    bundle.putByteArray(key, (byte[]) v);
                } else if (v instanceof char[]) {
                    bundle.putCharArray(key, (char[]) v);
                } else if (v instanceof boolean[]) {
                    bundle.putBooleanArray(key, (boolean[]) v);
                } else if (v instanceof short[]) {
                    bundle.putShortArray(key, (short[]) v);
                } else if (v instanceof float[]) {
                    bundle.putFloatArray(key, (float[]) v);
                } else if (v instanceof double[]) {
                    bundle.putDoubleArray(key, (double[]) v);
                } else if (v instanceof int[]) {
                    bundle.putIntArray(key, (int[]) v);
                } else if (v instanceof long[]) {
                    bundle.putLongArray(key, (long[]) v);
                } else if (v instanceof String[]) {
                    bundle.putStringArray(key, (String[]) v);
                } else if (v instanceof CharSequence[]) {
                    bundle.putCharSequenceArray(key, (CharSequence[]) v);
                } else if (v instanceof Parcelable[]) {
                    bundle.putParcelableArray(key, (Parcelable[]) v);
                } else if (v instanceof Size) {
                    bundle.putSize(key, (Size) v);
                } else if (v instanceof SizeF) {
                    bundle.putSizeF(key, (SizeF) v);
                } else if (v instanceof Bundle) {
                    bundle.putBundle(key, (Bundle) v);
                } else if (v instanceof Binder) {
                    bundle.putBinder(key, (Binder) v);
                } else if (v instanceof ArrayList) {
                    bundle.putParcelableArrayList(key, (ArrayList) v);
                } else if (v instanceof SparseArray) {
                    bundle.putSparseParcelableArray(key, (SparseArray) v);
                } else if (v instanceof Serializable) {
                    bundle.putSerializable(key, (Serializable) v);
                } else if (v instanceof Parcelable) {
                    bundle.putParcelable(key, (Parcelable) v);
                }
            }
        }
        return bundle;
    }

    /**
     * Get the OS memory information
     *
     * @param context The context
     * @return The result MemoryInfo
     */
    public static ActivityManager.MemoryInfo getMemoryInfo(final Context context) {
        // If getSystemService returns null, the method returns null instead of a MemoryInfo.
        final ActivityManager am =
                (ActivityManager)
                        context.
                                getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            return memoryInfo;
        }
        return null;
    }

    /**
     * Logs through the com.safedk Logger, then returns without starting anything if intent is
     * null. Otherwise it calls context.startActivity, so a null context with a non-null intent
     * throws NullPointerException.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
