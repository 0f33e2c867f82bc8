/*
 * Builds java.net.URL objects for the media client's server calls: a getVideoNode assessment
 * query, a stream-post URL carrying URL-encoded credentials, and a stream proxy pull URL. Each
 * method catches URL or encoding exceptions, prints them and returns null instead of throwing, so
 * callers must check the result. The four-argument getVideoNode packs its arguments into
 * CmApiConnectionParams and hands them to the overload that reads that object.
 */
package com.zenvalin.smartphonecamerastreamer.media_client.utils;

import com.zenvalin.basicslib.Logger;
import com.zenvalin.basicslib.Strings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Class for formatting and encoding media client API calls.
 *
 */
public class CmApiCallsFormatter {
    //========================================================================================================================================
    // PUBLIC METHODS
    //========================================================================================================================================
    /** Get URL for assessment/getVideoNode API call */
    public static URL getVideoNode(String inputBaseUrl, int inputPort, int inputApp, String inputUserAgent) {
        // Only the address, port and app ID reach the URL; the user agent is stored in the params
        // object but the builder never reads it.
        return CmApiCallsFormatter.getVideoNode(new CmApiConnectionParams(inputBaseUrl, inputPort, inputApp, inputUserAgent));
    }

    /** Build URL for posting stream data */
    public static URL postStreamData(String method, String host, String imei, String streamName, String streamPassword) {
       URL url = null;

        try {
            // The host string is parsed first to split it into host, port and path, and the method
            // argument becomes the URL protocol.
            URL baseUrl = new URL(host);
            String baseHost = baseUrl.getHost();
            int basePort = baseUrl.getPort();
            String basePath = baseUrl.getPath();
            // getPort gives -1 when the host string has no explicit port, so that case uses the
            // constructor without a port and the protocol's default applies; a host ending in
            // :8080/upload keeps port 8080 and path /upload before the encoded query is appended.
            if (basePort != -1) {
                url = new URL(method, baseHost, basePort, basePath + "?hardwareId=" + URLEncoder.encode(imei, "UTF-8") + "&username=" + URLEncoder.encode(streamName, "UTF-8") + "&password=" + URLEncoder.encode(streamPassword, "UTF-8"));
            } else {
                url = new URL(method, baseHost, basePath + "?hardwareId=" + URLEncoder.encode(imei, "UTF-8") + "&username=" + URLEncoder.encode(streamName, "UTF-8") + "&password=" + URLEncoder.encode(streamPassword, "UTF-8"));
            }
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            if (Logger.ERROR)
                Logger.e("EXCEPTION: " + e.toString());
            e.printStackTrace();
        }

        return url;
    }

    /** Build URL for pulling stream data */
    public static URL pullStreamData(String method, String host, int appId, String imei) {
        URL url = null;

        try {
            // The port is fixed at 80 whatever the method, and the query is built from the app ID
            // and imei.
            url = new URL(method, host, 80, "/stream/proxy/?app_id=" + Strings.toString(appId) + "&imei=" + imei);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (Logger.DEBUG)
            Logger.d(url.toString());

        return url;
    }

    public static URL getVideoNode(CmApiConnectionParams inputParams) {
        URL res = null;
        StringBuilder urlBuilder = new StringBuilder();

        try {
            urlBuilder.append(String.format(Locale.US, "https://%s:%d", inputParams._address, inputParams._port));
            urlBuilder.append("/api/assessment/getVideoNode");
            urlBuilder.append("?app_id=");
            urlBuilder.append(inputParams._appId);
            String urlValue = urlBuilder.toString();
            if (Logger.VERBOSE)
                Logger.v(urlValue);
            res = new URL(urlValue);
        }
        catch (MalformedURLException e){
            if (Logger.ERROR)
                Logger.e("EXCEPTION: " + e.toString());
            e.printStackTrace();
        }

        // Null when the URL could not be built.
        return res;
    }
}
