// Stand-in for Amazon Publisher Services (com.amazon.device.ads): not served by the registry, and its ad service can't be had here.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A bid request for slots. Once the app is registered (AdRegistration.getInstance) every request
 * wins its bid; before that it fails. The answer comes on the main looper.
 */
public class DTBAdRequest {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final DTBAdNetworkInfo networkInfo;
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        boolean registered = AdRegistration.isInitialized();
        List<DTBAdSize> slots = new ArrayList<>(sizes);
        MAIN.post(() -> {
            if (registered) {
                callback.onSuccess(new DTBAdResponse(slots));
            } else {
                callback.onFailure(new AdError(AdError.ErrorCode.INTERNAL_ERROR, "APS is not initialized: call AdRegistration.getInstance first. Network " + networkInfo));
            }
        });
    }
}
