/*
 * Instantiates a class through its no-arg constructor by reflection. Any failure, such as no such
 * constructor or an exception inside it, is logged, and null is returned for the caller to check.
 */
package com.sf.sdk.util;

import com.sf.sdk.common.log.Logger;

/**
 * Creates plugins and platform services by their no-arg constructor.
 */
public class PluginFactory {

    /**
     * Returns null when the class cannot be instantiated.
     */
    public static Object create(Class clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            Logger.e("SFSDK", "Failed to create " + clazz, e);
            return null;
        }
    }
}
