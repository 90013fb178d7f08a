/*
 * Wraps another SSLSocketFactory. Cipher suite queries go straight to the delegate. Every
 * createSocket overload creates through the delegate, casts to SSLSocket and returns what
 * configureSocket makes of it. The base configureSocket returns the socket unchanged, so this
 * class alone behaves exactly like its delegate. A subclass overrides that one method to affect
 * all six overloads at once.
 */
package org.cocos2dx.lib.websocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that hands every call to a delegate and passes each socket it creates
 * through configureSocket(), which subclasses override to set socket options.
 */
public class CocosDelegatingSSLSocketFactory extends SSLSocketFactory {
    /**
     * Supplies every socket and cipher list; it is not checked for null, so a null delegate fails
     * with NullPointerException on first use.
     */
    private final SSLSocketFactory delegate;

    public CocosDelegatingSSLSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Runs on each new socket before the caller gets it; an override may return a different
     * socket, and an IOException it throws reaches the caller of createSocket.
     */
    protected SSLSocket configureSocket(SSLSocket socket) throws IOException {
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The cast requires the delegate to produce SSLSockets; any other socket type throws
        // ClassCastException here.
        return configureSocket((SSLSocket) delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose is passed through, so closing the
        // TLS socket may close the underlying one.
        return configureSocket((SSLSocket) delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configureSocket((SSLSocket) delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configureSocket((SSLSocket) delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configureSocket((SSLSocket) delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configureSocket((SSLSocket) delegate.createSocket(address, port, localAddress, localPort));
    }
}
