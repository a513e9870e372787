/*
 * Wraps PackageManager queries for this or other packages. getAppMetaData and isAppInstalled turn
 * NameNotFoundException into an empty Bundle or false. getVersionCode and getVersionName go
 * through getPackageInfo, which rethrows it unchecked, and getApplicationInfo passes it on to the
 * caller.
 */
package com.sf.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.pm.PackageInfoCompat;

import java.util.List;

/**
 * Package manager look-ups. getVersionCode and getVersionName throw IllegalStateException for a
 * package that is not installed.
 */
public class PackageUtils {

    public static ApplicationInfo getApplicationInfo(PackageManager manager, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return manager.getApplicationInfo(packageName, flags);
    }

    /**
     * The package's manifest meta-data; an empty Bundle when it has none or cannot be read.
     */
    public static Bundle getAppMetaData(PackageManager manager, String packageName) {
        try {
            Bundle metaData = getApplicationInfo(manager, packageName, PackageManager.GET_META_DATA).metaData;
            // Bundle.EMPTY is one shared empty bundle, so callers should read from the result and
            // not write into it.
            return metaData != null ? metaData : Bundle.EMPTY;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }

    public static long getVersionCode(Context context, String packageName) {
        // PackageInfoCompat gives the long version code, so a code above the int range still comes
        // back whole.
        return PackageInfoCompat.getLongVersionCode(getPackageInfo(context, packageName));
    }

    public static String getVersionName(Context context, String packageName) {
        // Can be null when the package's manifest declares no version name.
        return getPackageInfo(context, packageName).versionName;
    }

    /**
     * True when any of the packages is installed.
     */
    public static boolean isAppInstalled(Context context, List<String> packageNames) {
        // Returns at the first installed package; an empty list gives false.
        for (String packageName : packageNames) {
            try {
                // Flags 0 asks for the bare info; only whether the lookup throws matters.
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
