/*
 * Wraps the platform default SSLSocketFactory for one connection. Only the layering createSocket,
 * which puts TLS over an already connected socket, is changed: it swaps the host for the domain
 * from PinnedHostnameVerifier.getHost. Every other socket and cipher method delegates unchanged.
 */
package com.sf.sdk.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The default TLS socket factory, except that a layered socket names the request's "Host" domain
 * as its peer, so SNI and the handshake use the domain even when the URL points at an HTTP-DNS
 * address.
 */
public class PinnedSocketFactory extends SSLSocketFactory {

    private final HttpsURLConnection connection;
    /**
     * Captured when the instance is made, so a later change to the default factory does not reach
     * it.
     */
    private final SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();

    public PinnedSocketFactory(HttpsURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The host argument is dropped; port and autoClose pass through, so only the peer name
        // changes.
        return factory.createSocket(socket, PinnedHostnameVerifier.getHost(connection), port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * Sockets from this and the overloads below connect to the given host directly and get no
     * domain override.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
