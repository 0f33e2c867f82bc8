/*
 * Builds TrustManager arrays for TLS either from a single CA certificate or from a whole keystore.
 * Each method closes the caller's stream after reading it, even on failure. The resulting KeyStore
 * then goes into a TrustManagerFactory that uses the platform's default algorithm.
 */
package com.zenvalin.medialib.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

@Deprecated
public class TrustManagers {

/* PUBLIC-METHODS ******************************************************************************/
    public static TrustManager[] allowCA(InputStream inputStream, String pemOrCer)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The string is used as the certificate type name for CertificateFactory, so it must name
        // a type the provider supports.
        CertificateFactory certificateFactory = CertificateFactory
                .getInstance(pemOrCer); // "X.509"
        Certificate ca;
        try {
            ca = certificateFactory.generateCertificate(inputStream);
        } finally {
            inputStream.close();
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty keystore; setCertificateEntry would throw
        // KeyStoreException on a keystore that was never loaded.
        keyStore.load(null, null);
        // With this as the only entry, the trust managers accept only chains that end at this one
        // certificate.
        keyStore.setCertificateEntry("ca", ca);

        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        return tmf.getTrustManagers();
    }

    public static TrustManager[] useTrustStore(InputStream inputStream, char[] certPassword, String keyStoreType)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // A null type falls back to the platform default keystore type.
        KeyStore keyStore = KeyStore.getInstance(keyStoreType != null ? keyStoreType : KeyStore.getDefaultType());
        try {
            keyStore.load(inputStream, certPassword);
        } finally {
            inputStream.close();
        }

        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        return tmf.getTrustManagers();
    }
}
