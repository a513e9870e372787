/*
 * Plain holder of two property-name strings and one process-wide flag that starts false and is
 * neither volatile nor synchronized.
 */
package com.pelvozo.sdk;

/**
 * Names of the analytics user properties set from the AppsFlyer conversion data, and whether
 * that data has been uploaded in this process.
 */
public abstract class UserPropertyConst {
    public static boolean isAfDataUploaded;

    public static final String MediaSource = "media_source";
    public static final String Campaign = "campaign";
}
