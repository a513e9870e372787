// Stand-in for AppLovin MAX (com.applovin): the ad service can't be had here, so ads load plainly and the game's callbacks run.
package com.applovin.mediation;

/**
 * The reward of a rewarded ad; the callers only receive it.
 */
public interface MaxReward {
}
