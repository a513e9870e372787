/*
 * Stores ints in the app's private SharedPreferences file, whose name is the package name plus
 * "_preferences"; the file is opened lazily on first use.
 */
package com.pelvozo.game;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class GameStoreUtils {
    private static SharedPreferences preferences;

    private static SharedPreferences getSharedPreferences() {
        // This depends on GameApplicationHolder.onCreate having already run; otherwise the context
        // is null and getPackageName throws a NullPointerException.
        if (preferences == null) {
            Context context = GameApplicationHolder.getApplication();
            preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, value);
        // apply writes to disk asynchronously and reports no result.
        editor.apply();
    }
}
