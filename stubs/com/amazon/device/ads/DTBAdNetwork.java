// Stand-in for Amazon Publisher Services (com.amazon.device.ads): not served by the registry, and its ad service can't be had here.
package com.amazon.device.ads;

/**
 * The mediation a bid is made for.
 */
public enum DTBAdNetwork {
    MAX
}
