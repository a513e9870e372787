/*
 * Reads the app's locale from the first entry of its resource configuration and switches it with
 * applyLocale. applyLocale sets both the JVM default and the resources' configuration, so
 * getLocale and getLanguage answer the new locale afterward.
 */
package com.sf.sdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app's language: what its resources use, changed by switchLanguage.
 */
public class LocaleUtils {

    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * BCP 47 tag of the app's locale, e.g. "en-US" or "zh-TW".
     */
    public static String getLanguage(Context context) {
        return getLocale(context).toLanguageTag();
    }

    public static String getAppLanguage(Context context) {
        return getLanguage(context);
    }

    public static void applyLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Only this context's Resources are updated; text already shown keeps its old language
        // until it is read again.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
