// Stand-in for AppLovin MAX (com.applovin): the ad service can't be had here, so ads load plainly and the game's callbacks run.
package com.applovin.mediation;

/**
 * Hears an ad's life: load, display, click, hide and failures.
 */
public interface MaxAdListener {

    void onAdLoaded(MaxAd ad);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);

    void onAdDisplayFailed(MaxAd ad, MaxError error);
}
