// Stand-in for AppLovin MAX (com.applovin): the ad service can't be had here, so ads load plainly and the game's callbacks run.
package com.applovin.mediation;

/**
 * Hears the revenue of each impression.
 */
public interface MaxAdRevenueListener {

    void onAdRevenuePaid(MaxAd ad);
}
