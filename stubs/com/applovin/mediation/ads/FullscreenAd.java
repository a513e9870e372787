// Stand-in for AppLovin MAX (com.applovin): the ad service can't be had here, so ads load plainly and the game's callbacks run.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

/**
 * What interstitial and rewarded ads share: a load fills while the device has a network and fails
 * without one, and showing the loaded ad runs,
 * on the main looper, onAdDisplayed, the impression's revenue, {@link #onShown} and onAdHidden.
 * The ad is ready from its load until it is shown.
 */
abstract class FullscreenAd {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final MaxError NO_NETWORK = new MaxError() {
        @Override
        public String toString() {
            return "no network";
        }
    };

    private final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private volatile boolean ready;
    Context context;
    /** An Amazon bid handed over for the next load. */
    private Object amazonBid;

    FullscreenAd(String adUnitId, MaxAdFormat format, Context context) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.context = context;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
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
     * Fills on connectivity alone and never raises onAdClicked or onAdDisplayFailed; the real SDK
     * fetches an ad and can fail otherwise too.
     */
    public void loadAd() {
        boolean online = online(context);
        String loadRecord = loadRecord(format, adUnitId, online, amazonBid);
        amazonBid = null;
        MAIN.post(() -> {
            AppLovinSdk.record(loadRecord);
            if (!online) {
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, NO_NETWORK);
                }
                return;
            }
            ready = true;
            if (listener != null) {
                listener.onAdLoaded(new MaxAd(adUnitId, format, null));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Shows nothing unless an ad is ready.
     */
    public void showAd(String placement, Activity activity) {
        // The activity is ignored and the whole display ends in one posted task, while the real
        // SDK shows the ad over the activity until the user closes it.
        if (!ready) {
            return;
        }
        ready = false;
        MaxAd ad = new MaxAd(adUnitId, format, placement);
        MAIN.post(() -> {
            if (listener != null) {
                listener.onAdDisplayed(ad);
            }
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            onShown(ad);
            if (listener != null) {
                listener.onAdHidden(ad);
            }
        });
    }

    /**
     * Runs when the user has watched the ad, before it hides.
     */
    void onShown(MaxAd ad) {
    }

    /**
     * The record of a load: the ad loaded (with the Amazon bid it was given, if any), or failed without network.
     */
    static String loadRecord(MaxAdFormat format, String adUnitId, boolean online, Object amazonBid) {
        return format + " " + adUnitId + (!online ? " failed to load: no network"
                : amazonBid != null ? " loaded with an Amazon bid " + amazonBid : " loaded");
    }

    static boolean online(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
