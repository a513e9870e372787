// Stand-in for AppLovin MAX (com.applovin): the ad service can't be had here, so ads load plainly and the game's callbacks run.
package com.applovin.mediation;

/**
 * Why an ad failed to load or show (here: a load made with no network).
 */
public interface MaxError {
}
