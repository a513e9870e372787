// Stand-in for Amazon Publisher Services (com.amazon.device.ads): not served by the registry, and its ad service can't be had here.
package com.amazon.device.ads;

/**
 * How MRAID support is declared.
 */
public enum MRAIDPolicy {
    CUSTOM
}
