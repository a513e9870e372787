// Stand-in for AppLovin MAX (com.applovin): the ad service can't be had here, so ads load plainly and the game's callbacks run.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

/**
 * A banner or MREC view. A load always fills (onAdLoaded on the main looper); the ad's impression
 * revenue is paid once the view is visible with it, at once or when it is made visible later.
 * It never reloads by itself.
 */
public class MaxAdView extends RelativeLayout {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    private boolean destroyed;
    /**
     * The ad loaded and not yet seen.
     */
    private MaxAd unpaidAd;

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, MaxAdFormat.BANNER, context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    /**
     * Only tunes AppLovin's own rendering and refresh, which this stand-in doesn't have.
     */
    public void setExtraParameter(String key, String value) {
    }

    /**
     * Only feeds the networks' bidding (e.g. an Amazon bid), which this stand-in doesn't hold.
     */
    public void setLocalExtraParameter(String key, Object value) {
    }

    public void loadAd() {
        MAIN.post(() -> {
            if (destroyed) {
                return;
            }
            unpaidAd = new MaxAd(adUnitId, format, placement);
            if (listener != null) {
                listener.onAdLoaded(unpaidAd);
            }
            payIfSeen();
        });
    }

    /**
     * Nothing to start: this stand-in never reloads by itself.
     */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
        destroyed = true;
        unpaidAd = null;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        payIfSeen();
    }

    private void payIfSeen() {
        if (unpaidAd != null && getVisibility() == VISIBLE && revenueListener != null) {
            MaxAd ad = unpaidAd;
            unpaidAd = null;
            revenueListener.onAdRevenuePaid(ad);
        }
    }
}
