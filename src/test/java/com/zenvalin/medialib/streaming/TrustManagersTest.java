/*
 * Checks the trust managers used for the https streams, using two self-signed CA certificates held
 * as PEM text. A manager built by allowCA from one CA must accept a chain made of just that CA and
 * reject the other one. A manager from a TrustManagerBuilder with no settings must reject that CA.
 * The helpers turn the PEM text into a stream or a one-certificate chain and pick the
 * X509TrustManager out of the returned array.
 */
package com.zenvalin.medialib.streaming;

import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

/** Trust managers for the https streams; test certificates are self-signed EC CAs. */
public class TrustManagersTest {
    /**
     * The CA given to allowCA; a chain of this certificate alone must pass.
     */
    private static final String CA = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBQjCB6qADAgECAghMiK1RaRWYbjAKBggqhkjOPQQDAjANMQswCQYDVQQDEwJj\n"
            + "YTAgFw0wMDAxMDExNjQ0MDhaGA8yMTQ3MTEwNjE2NDQwOFowDTELMAkGA1UEAxMC\n"
            + "Y2EwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARviX4HJmmGlJD5eq9pTUsyVK6Q\n"
            + "p4PpuC80+PgslQNgs498K20LcN56Qnup40Jc+/7XGsku0xkTkwxPAr2Z4/bzozIw\n"
            + "MDAdBgNVHQ4EFgQULd/jVWnTk3IvDoqiLnbDka3l6qUwDwYDVR0TAQH/BAUwAwEB\n"
            + "/zAKBggqhkjOPQQDAgNHADBEAiAVv0gYdVM1jncAEJhvaC8T5Wo/BN6LOqErEcwn\n"
            + "+Ao87QIgZyfkNVKGIHV4hQMYxT7EsCLcFIVo5EBv9jUM/HRi2jA=\n"
            + "-----END CERTIFICATE-----\n";
    /**
     * A second self-signed CA that allowCA never sees, so a chain of it must be rejected.
     */
    private static final String OTHER = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBRzCB8KADAgECAggQfz7gZaOg6zAKBggqhkjOPQQDAjAQMQ4wDAYDVQQDEwVv\n"
            + "dGhlcjAgFw0wMDAxMDExNjQ0MTBaGA8yMTQ3MTEwNjE2NDQxMFowEDEOMAwGA1UE\n"
            + "AxMFb3RoZXIwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASXb7yKjbVlWBJYvmGJ\n"
            + "GMM9EPkUADIZbv9Wew4VmvDdoQQHI0/WQyL2VL2XscX5eIymEyBMWgc8zGSWlb6R\n"
            + "HJuKozIwMDAdBgNVHQ4EFgQULqu3iLlFaHlWc5gvJDgzDJON4GgwDwYDVR0TAQH/\n"
            + "BAUwAwEB/zAKBggqhkjOPQQDAgNGADBDAiBS9KXDIsIGKCIEOTqz71X+AmO+Rytu\n"
            + "FZWx05AYbRZbQwIfdpWi+RD+pfHo52tDynhgvx+6pXu1sZ5qmiPTnK7HNg==\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * PEM text is plain ASCII, so US_ASCII turns it into the exact bytes CertificateFactory
     * parses.
     */
    private static ByteArrayInputStream pem(String pem) {
        return new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A one-element chain: each test certificate is self-signed, so it is both the server
     * certificate and its own issuer.
     */
    private static X509Certificate[] chain(String pem) throws Exception {
        return new X509Certificate[] {
                (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem(pem))};
    }

    /**
     * checkServerTrusted lives on X509TrustManager, so the first one in the array is returned, and
     * the test fails if the array has none.
     */
    private static X509TrustManager x509(TrustManager[] managers) {
        for (TrustManager manager : managers) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new AssertionError("no X509TrustManager");
    }

    @Test
    public void allowCaTrustsThatCaOnly() throws Exception {
        X509TrustManager trust = x509(TrustManagers.allowCA(pem(CA), "X.509"));
        // Must return without throwing for a chain of the allowed CA; the auth type string is
        // passed through as given.
        trust.checkServerTrusted(chain(CA), "ECDHE_ECDSA");
        assertThrows(CertificateException.class, () -> trust.checkServerTrusted(chain(OTHER), "ECDHE_ECDSA"));
    }

    @Test
    public void builderGivesThePlatformTrustWhichRejectsAnUnknownCa() throws Exception {
        X509TrustManager trust = x509(new TrustManagerBuilder().buildArray());
        // The default-built manager has to throw for this self-signed CA, showing it was not given
        // the test CA.
        assertThrows(CertificateException.class, () -> trust.checkServerTrusted(chain(CA), "ECDHE_ECDSA"));
    }
}
