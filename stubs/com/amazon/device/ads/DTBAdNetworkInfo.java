// Stand-in for Amazon Publisher Services (com.amazon.device.ads): not served by the registry, and its ad service can't be had here.
package com.amazon.device.ads;

/**
 * The mediation network of a bid request.
 */
public class DTBAdNetworkInfo {

    private final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }

    @Override
    public String toString() {
        return String.valueOf(network);
    }
}
