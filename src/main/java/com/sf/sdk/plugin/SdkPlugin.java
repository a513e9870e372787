/*
 * Contract PluginManager uses: an installed check, a readiness check, then initialize with a
 * context and name.
 */
package com.sf.sdk.plugin;

import android.content.Context;

public interface SdkPlugin {
    void initialize(Context context, String name);

    boolean isReady();

    boolean isInstalled();
}
