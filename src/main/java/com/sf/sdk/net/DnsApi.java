/*
 * Reads the resolver URL from application meta-data and runs one blocking lookup against it. The
 * JSON answer is wrapped, together with the queried domain, in a DnsResponse. DnsHelper uses the
 * same getter to decide which hosts qualify.
 */
package com.sf.sdk.net;

import android.content.Context;
import android.text.TextUtils;

import com.sf.sdk.api.Callback;
import com.sf.sdk.api.DataCallback;
import com.sf.sdk.api.SimpleApiRequest;
import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.dns.DnsResponse;
import com.sf.sdk.util.PackageUtils;

/**
 * HTTP-DNS lookup through a DNS-over-HTTPS JSON resolver (GET ?name=&type=1, answered with
 * Status/Question/Answer). The resolver URL is the application meta-data "sf.dns.resolver"; without
 * it HTTP-DNS is off.
 */
public class DnsApi {

    public static final String META_RESOLVER = "sf.dns.resolver";

    /**
     * Returns null when the meta-data is absent.
     */
    public static String getResolverUrl() {
        // Without an application there is no package to read meta-data from, so HTTP-DNS counts as
        // off.
        Context context = ApplicationHolder.getApplication();
        if (context == null) {
            return null;
        }
        return PackageUtils.getAppMetaData(context.getPackageManager(), context.getPackageName())
                .getString(META_RESOLVER);
    }

    /**
     * Synchronous: the callback has run when this returns. Without a resolver it fails with -1 and
     * sends nothing.
     */
    public static void query(final String domain, Callback<DnsResponse> callback) {
        String resolver = getResolverUrl();
        if (TextUtils.isEmpty(resolver)) {
            callback.onFailed(-1, "No DNS resolver is set.");
            return;
        }
        // type=1 asks for IPv4 A records; getSync blocks the calling thread until the resolver
        // answers or fails.
        new SimpleApiRequest.Builder(resolver)
                .addParam("name", domain)
                .addParam("type", "1")
                .build()
                .getSync(new DataCallback<>(callback, response -> new DnsResponse(domain, response)));
    }
}
