/*
 * Wraps one private SharedPreferences file whose name depends on an optional token, so stores with
 * different tokens never share values.
 */
package com.sf.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        this(context, null);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public PreferenceStore(Context context, String token) {

        // With token null the file is com.sf.sdk.analytics; with token abc it is
        // com.sf.sdk.analytics_abc.
        final StringBuilder sb = new StringBuilder("com.sf.sdk.analytics");

        if(token != null){
            sb.append("_").append(token);
        }

        preferences = context.getSharedPreferences(sb.toString(), Context.MODE_PRIVATE);

    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value){
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following read in this process sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
