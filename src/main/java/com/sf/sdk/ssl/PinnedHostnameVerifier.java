/*
 * Verifies the TLS peer name for one HttpsURLConnection. verify ignores the hostname it is handed
 * and gives the platform default verifier getHost's domain instead. PinnedSocketFactory uses the
 * same getHost, so the name sent in the handshake and the name checked against the certificate
 * agree.
 */
package com.sf.sdk.ssl;

import android.text.TextUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Checks the certificate with the default verifier, but against the domain the request was made
 * for: the "Host" request property, which keeps the original domain when the URL host has been
 * replaced by an HTTP-DNS address. Without that property the URL host is used.
 */
public class PinnedHostnameVerifier implements HostnameVerifier {

    /**
     * Bound to one connection, since each request can carry a different Host property.
     */
    private final HttpsURLConnection connection;

    public PinnedHostnameVerifier(HttpsURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(getHost(connection), session);
    }

    /**
     * Some connections refuse to read request properties once connected; they fall back to the
     * URL host.
     */
    static String getHost(HttpsURLConnection connection) {
        String host = null;
        try {
            host = connection.getRequestProperty("Host");
        } catch (IllegalStateException e) {
            // Already connected.
        }
        return TextUtils.isEmpty(host) ? connection.getURL().getHost() : host;
    }
}
