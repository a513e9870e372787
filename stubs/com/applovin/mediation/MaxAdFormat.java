// Stand-in for AppLovin MAX (com.applovin): the ad service can't be had here, so ads load plainly and the game's callbacks run.
package com.applovin.mediation;

import android.content.Context;
import android.util.DisplayMetrics;

import com.applovin.sdk.AppLovinSdkUtils;

/**
 * An ad format with its label and size in dp; the full-screen formats have no size (0 x 0).
 */
public class MaxAdFormat {

    /**
     * Only these four formats exist here; the real class also has others, such as LEADER and
     * NATIVE.
     */
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 300, 250);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0, 0);

    private final String label;
    private final int width;
    private final int height;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public AppLovinSdkUtils.Size getSize() {
        return new AppLovinSdkUtils.Size(width, height);
    }

    /**
     * A banner spans the screen's width, its height growing with it from 50 to 90 dp; other formats
     * keep their size.
     */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        if (this != BANNER) {
            return getSize();
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthDp = Math.round(metrics.widthPixels / metrics.density);
        return new AppLovinSdkUtils.Size(widthDp, Math.max(50, Math.min(90, widthDp * 50 / 320)));
    }

    @Override
    public String toString() {
        return label;
    }
}
