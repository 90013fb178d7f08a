/*
 * Turns a CA certificate stream into a trust manager in two steps. GetPEMKeyStore or
 * GetCERKeyStore parses the stream, and both fill a fresh KeyStore through newKeyStore.
 * GetTrustManager then initialises the platform's default TrustManagerFactory with that store.
 * Both loaders close the stream even when parsing throws.
 */
package org.cocos2dx.lib.websocket;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the trust for WebSocket connections that name their own CA: a KeyStore holding the
 * CA's certificates, and a trust manager that trusts exactly those.
 */
public class CocosWebSocketUtils {
    /** Every certificate of a PEM stream, which may hold several. */
    public static KeyStore GetPEMKeyStore(InputStream stream) throws GeneralSecurityException, IOException {
        try {
            // Reads every certificate up to the end of the stream; a stream with none gives an
            // empty store, whose trust manager accepts no server.
            return newKeyStore(CertificateFactory.getInstance("X.509").generateCertificates(stream));
        } finally {
            stream.close();
        }
    }

    /** The one certificate of a CER (DER) stream. */
    public static KeyStore GetCERKeyStore(InputStream stream) throws GeneralSecurityException, IOException {
        try {
            // Reads only the first certificate; anything after it in the stream is ignored.
            return newKeyStore(Collections.singletonList(CertificateFactory.getInstance("X.509").generateCertificate(stream)));
        } finally {
            stream.close();
        }
    }

    /**
     * Returns the first X509TrustManager the factory produces; if there is none it throws instead
     * of returning null.
     */
    public static X509TrustManager GetTrustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager for the keystore");
    }

    private static KeyStore newKeyStore(Collection<? extends Certificate> certificates) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initialises an empty store; setCertificateEntry on an unloaded
        // KeyStore throws KeyStoreException.
        keyStore.load(null, null);
        int index = 0;
        for (Certificate certificate : certificates) {
            // Aliases run ca0, ca1 and so on, so no certificate overwrites another in the same
            // store.
            keyStore.setCertificateEntry("ca" + index++, certificate);
        }
        return keyStore;
    }
}
