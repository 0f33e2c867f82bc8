/*
 * Checks the push URL that CmApiCallsFormatter.postStreamData builds from a scheme, an endpoint
 * URL, a hardware id, a user name and a password. Host, port and path of the endpoint are kept and
 * the three values are added as query parameters in that order. The credentials are form-encoded,
 * an endpoint without a port takes the scheme passed in, and an endpoint without a scheme gives
 * null.
 */
package com.zenvalin.smartphonecamerastreamer.media_client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push URL MediaClientImpl.startPushing builds from the endpoint the server gave. */
@RunWith(RobolectricTestRunner.class) // Logger writes to android.util.Log
public class CmApiCallsFormatterTest {
    @Test
    public void pushUrlKeepsHostPortAndPathAndAddsTheCredentials() {
        assertEquals("http://push.example:8081/push/v1?hardwareId=hw-1&username=dev&password=key",
                CmApiCallsFormatter.postStreamData("http", "http://push.example:8081/push/v1", "hw-1", "dev", "key")
                        .toString());
    }

    @Test
    public void reservedCharactersInTheCredentialsAreEncoded() {
        // A space becomes "+", and &, = and # are percent-encoded, so the password cannot split
        // the query or end it.
        assertEquals("http://push.example:8081/push/v1?hardwareId=hw-1&username=dev+1&password=a%26b%3Dc%23d",
                CmApiCallsFormatter.postStreamData("http", "http://push.example:8081/push/v1", "hw-1", "dev 1", "a&b=c#d")
                        .toString());
    }

    @Test
    public void pushUrlWithoutPortTakesTheSchemeGiven() {
        // "https" replaces the endpoint's "http", and no port is added.
        assertEquals("https://push.example/push?hardwareId=hw-1&username=dev&password=key",
                CmApiCallsFormatter.postStreamData("https", "http://push.example/push", "hw-1", "dev", "key")
                        .toString());
    }

    @Test
    public void unparsableHostGivesNull() {
        // Without a scheme the host cannot be parsed, so null is returned rather than a URL.
        assertNull(CmApiCallsFormatter.postStreamData("http", "push.example:8081", "hw-1", "dev", "key"));
    }
}
