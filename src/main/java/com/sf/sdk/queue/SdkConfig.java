/*
 * Loads, once at init, the host app's list of preset property keys to skip into a static list that
 * other code reads afterward; a failed or missing lookup leaves the list as it was.
 */
package com.sf.sdk.queue;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings of the event pipeline read from the host app's resources. Not the SDK's
 * settings.SdkConfig, which reads the encrypted sf_sdk_config string.
 */
public class SdkConfig {

    /**
     * Preset property keys DeviceInfo leaves out. Empty until init, so reading it is always safe.
     */
    public static List<String> skipKeys = new ArrayList<>();

    /**
     * Reads the optional string-array resource "SFSkipPresetProperties" of the host app, as
     * ServerClock reads its integer resources. A missing resource keeps the list empty.
     */
    public static void init(Context context) {
        Resources resources = context.getResources();
        try {
            // getIdentifier answers 0 for a missing resource, and getStringArray(0) then throws,
            // so an absent array always ends in the catch.
            int id = resources.getIdentifier("SFSkipPresetProperties", "array", context.getPackageName());
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size.
            skipKeys = new ArrayList<>(Arrays.asList(resources.getStringArray(id)));
        } catch (Exception ignored) {
            // we keep the empty list
        }
    }
}
