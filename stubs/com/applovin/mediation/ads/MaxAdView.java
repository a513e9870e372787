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
import com.applovin.sdk.AppLovinSdk;

/**
 * A banner or MREC view. A load fills while the device has a network and fails without one (the
 * answer on the main looper); the ad's impression revenue is paid once the view is visible with it,
 * at once or when it is made visible later. Until auto-refresh is stopped, the view loads again by
 * itself {@link #AUTO_REFRESH_MS} after each load.
 */
public class MaxAdView extends RelativeLayout {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final long AUTO_REFRESH_MS = 10000;

    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    private boolean destroyed;
    private boolean autoRefresh = true;
    private final Runnable refresh = this::loadAd;
    /** An Amazon bid handed over for the next load. */
    private Object amazonBid;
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
     * Feeds the networks' bidding: an Amazon bid ("amazon_ad_response") goes with the next load.
     */
    public void setLocalExtraParameter(String key, Object value) {
        // Other keys are dropped, unlike the real SDK, which keeps every local extra parameter.
        if (key.equals("amazon_ad_response")) {
            amazonBid = value;
        }
    }

    /**
     * A fill only raises callbacks and draws nothing into the view, and onAdClicked, onAdExpanded
     * and onAdCollapsed never come; the real view renders the served creative inside itself.
     */
    public void loadAd() {
        boolean online = FullscreenAd.online(getContext());
        String loadRecord = FullscreenAd.loadRecord(format, adUnitId, online, amazonBid);
        amazonBid = null;
        MAIN.removeCallbacks(refresh);
        MAIN.post(() -> {
            if (destroyed) {
                return;
            }
            if (autoRefresh) {
                MAIN.postDelayed(refresh, AUTO_REFRESH_MS);
            }
            AppLovinSdk.record(loadRecord);
            if (!online) {
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, FullscreenAd.NO_NETWORK);
                }
                return;
            }
            unpaidAd = new MaxAd(adUnitId, format, placement);
            if (listener != null) {
                listener.onAdLoaded(unpaidAd);
            }
            payIfSeen();
        });
    }

    public void startAutoRefresh() {
        autoRefresh = true;
        MAIN.removeCallbacks(refresh);
        MAIN.postDelayed(refresh, AUTO_REFRESH_MS);
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        MAIN.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        unpaidAd = null;
        MAIN.removeCallbacks(refresh);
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
