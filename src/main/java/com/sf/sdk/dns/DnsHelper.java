/*
 * Filters hosts for HTTP-DNS by plain string checks and by DnsApi's resolver URL, which both
 * methods read afresh on every call.
 */
package com.sf.sdk.dns;

import android.net.Uri;
import android.text.TextUtils;

import com.sf.sdk.login2.SdkUtils;
import com.sf.sdk.net.DnsApi;

/**
 * Decides which hosts DnsCache may resolve through HTTP-DNS.
 */
public class DnsHelper {

    /**
     * A host name, not an IP literal, while a resolver is set.
     */
    public static boolean isSupported(String domain) {
        return !TextUtils.isEmpty(domain) && !SdkUtils.isIpv4(domain) && domain.indexOf(':') < 0
                && !TextUtils.isEmpty(DnsApi.getResolverUrl());
    }

    /**
     * The resolver's own host (its lookups would recurse) and localhost.
     */
    public static boolean isExcluded(String domain) {
        String resolver = DnsApi.getResolverUrl();
        return "localhost".equalsIgnoreCase(domain)
                || (resolver != null && domain.equalsIgnoreCase(Uri.parse(resolver).getHost()));
    }
}
