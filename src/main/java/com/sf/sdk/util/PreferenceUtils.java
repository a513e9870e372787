/*
 * Wraps one SharedPreferences file named after the package plus "_preferences", opened on first
 * use and cached in a static field. Writes use apply, so they reach memory at once and disk later.
 * putString and remove ignore empty keys, and putString also ignores empty values, so an empty
 * string is never stored and cannot clear an old value.
 */
package com.sf.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sf.sdk.app.ApplicationHolder;

public class PreferenceUtils {

    /**
     * Null until first access. ApplicationHolder must already hold the application by then, or
     * getPreferences fails on a null context.
     */
    private static SharedPreferences preferences;

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static SharedPreferences getPreferences() {
        if (preferences == null) {
            Context context = ApplicationHolder.getApplication();
            preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static String getString(String key) {
        // A missing key gives "" rather than null.
        return getPreferences().getString(key, "");
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }


    public static void putString(String key, String value) {
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(key)) return;
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void remove(String key) {
        if(TextUtils.isEmpty(key))return;
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.apply();
    }

}
