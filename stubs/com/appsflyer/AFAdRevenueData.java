// Stand-in for the AppsFlyer SDK (com.appsflyer): the registry serves 6.13.0 at most, without AFAdRevenueData/MediationNetwork, and AppsFlyer's servers can't be had here.
package com.appsflyer;

/**
 * One ad revenue for logAdRevenue.
 */
public class AFAdRevenueData {

    private final String monetizationNetwork;
    private final MediationNetwork mediationNetwork;
    private final String currencyIso4217Code;
    private final double revenue;

    public AFAdRevenueData(String monetizationNetwork, MediationNetwork mediationNetwork, String currencyIso4217Code, double revenue) {
        this.monetizationNetwork = monetizationNetwork;
        this.mediationNetwork = mediationNetwork;
        this.currencyIso4217Code = currencyIso4217Code;
        this.revenue = revenue;
    }

    @Override
    public String toString() {
        return "{monetizationNetwork=" + monetizationNetwork + ", mediationNetwork=" + mediationNetwork.getValue()
                + ", currencyIso4217Code=" + currencyIso4217Code + ", revenue=" + revenue + "}";
    }
}
