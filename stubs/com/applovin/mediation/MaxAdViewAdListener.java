// Stand-in for AppLovin MAX (com.applovin): the ad service can't be had here, so ads load plainly and the game's callbacks run.
package com.applovin.mediation;

/**
 * MaxAdListener of a banner or MREC view, which can also expand and collapse.
 */
public interface MaxAdViewAdListener extends MaxAdListener {

    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
