package com.zenvalin.medialib.streaming;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the platform's default trust managers, i.e. the system's trusted CA certificates.
 */
public class TrustManagerBuilder {

/* PUBLIC-METHODS ******************************************************************************/
    public TrustManager[] buildArray() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);

        return tmf.getTrustManagers();
    }
}
