// Stand-in for Amazon Publisher Services (com.amazon.device.ads): not served by the registry, and its ad service can't be had here.
package com.amazon.device.ads;

import java.util.List;

/**
 * A bid won for the slots of a request; the callers hand it on to MAX as it is.
 */
public class DTBAdResponse {

    private final List<DTBAdSize> sizes;

    DTBAdResponse(List<DTBAdSize> sizes) {
        this.sizes = sizes;
    }

    @Override
    public String toString() {
        return "DTBAdResponse" + sizes;
    }
}
