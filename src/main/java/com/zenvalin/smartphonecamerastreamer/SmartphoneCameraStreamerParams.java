/*
 * Carries the server base url, which the streamer checks and passes to its API client.
 */
package com.zenvalin.smartphonecamerastreamer;

public class SmartphoneCameraStreamerParams {
    public String url;

    public SmartphoneCameraStreamerParams(String url) {
        this.url = url;
    }
}
