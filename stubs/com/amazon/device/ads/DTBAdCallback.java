// Stand-in for Amazon Publisher Services (com.amazon.device.ads): not served by the registry, and its ad service can't be had here.
package com.amazon.device.ads;

/**
 * Hears the outcome of a bid request.
 */
public interface DTBAdCallback {

    void onSuccess(DTBAdResponse response);

    void onFailure(AdError error);
}
