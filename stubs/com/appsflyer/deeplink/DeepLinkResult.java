// Stand-in for the AppsFlyer SDK (com.appsflyer): the registry serves 6.13.0 at most, without AFAdRevenueData/MediationNetwork, and AppsFlyer's servers can't be had here.
package com.appsflyer.deeplink;

/**
 * The outcome of resolving a deep link: FOUND with the deep link, or NOT_FOUND without one.
 */
public class DeepLinkResult {

    /**
     * There is no ERROR status here, unlike the SDK's DeepLinkResult.
     */
    public enum Status {
        FOUND,
        NOT_FOUND
    }

    private final DeepLink deepLink;

    public DeepLinkResult(DeepLink deepLink) {
        this.deepLink = deepLink;
    }

    public Status getStatus() {
        return deepLink == null ? Status.NOT_FOUND : Status.FOUND;
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }
}
