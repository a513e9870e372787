/*
 * Keeps one static Application reference so helpers without a Context, such as the preferences
 * store, can reach one.
 */
package com.pelvozo.game;

import android.app.Application;

public abstract class GameApplicationHolder {
    private static Application application;

    /**
     * Returns null until onCreate has stored an Application.
     */
    public static Application getApplication() {
        return application;
    }

    public static void onCreate(Application application) {
        GameApplicationHolder.application = application;
    }
}
