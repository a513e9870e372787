// Stand-in for AppLovin MAX (com.applovin): the ad service can't be had here, so ads load plainly and the game's callbacks run.
package com.applovin.mediation;

/**
 * One ad served for an ad unit. Its revenue (USD per impression) is the System property
 * "stub.max.revenue" (default "0.001"); AppLovin itself is the network.
 */
public class MaxAd {

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String placement;
    private final double revenue;

    public MaxAd(String adUnitId, MaxAdFormat format, String placement) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.placement = placement;
        this.revenue = Double.parseDouble(System.getProperty("stub.max.revenue", "0.001"));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getPlacement() {
        return placement;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getNetworkName() {
        return "AppLovin";
    }
}
