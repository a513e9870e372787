/*
 * Reads the default locale's language code on every call, so a locale change made while the app
 * runs shows up in the next lookup.
 */
package com.pelvozo.game;

import java.util.Locale;

/**
 * The game's current language in the form the "messagelanguage" remote config entries use as
 * keys: the ISO 639 language code of the default locale, e.g. "en".
 */
public abstract class GameLanguageHelper {

    public static String getCurrentLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
}
