package com.zenvalin.smartphonecamerastreamer.media_client.utils;

import java.util.Locale;

/**
 * A class describing the parameters for the connection to the API server.
 */
public class CmApiConnectionParams {
    /**
     * Defaults of null and -1 deliberately fail every hasValid check below until the constructor
     * sets real values.
     */
    public String _address = null;
    public int _port = -1;
    public int _appId = -1;
    public String _userAgent = null;

    /**
     * Class constructor
     * @param inputAddress - input URL address
     * @param inputPort - port number
     * @param inputAppID - unique application ID number
     * @param inputUserAgent - user-agent information
     */
    public CmApiConnectionParams(String inputAddress, int inputPort, int inputAppID, String inputUserAgent) {
        _address = inputAddress;
        _port = inputPort;
        _appId = inputAppID;
        _userAgent = inputUserAgent;
    }

    /**
     * Zero and negative ids both count as unset.
     */
    public boolean hasValidAppid() {
        return _appId > 0;
    }

    /**
     * Only checks for presence; the address is not parsed as a URL here.
     */
    public boolean hasValidBaseUrl() {
        return _address != null  &&  _address.length() > 0;
    }

    public boolean hasValidPort() {
        return _port > 0;
    }

    public boolean hasValidUserAgent() {
        return _userAgent != null  &&  _userAgent.length() > 0;
    }

    /**
     * Override of toString() method for this class.
     * @see Object#toString()
     * @return formatted string of connection parameters
     */
    @Override
    public String toString() {
        // Locale.US keeps %d in ASCII digits whatever the device locale. Null fields print as
        // "null".
        return String.format(
                Locale.US,
                "%s, %d, %d, %s",
                _address,
                _port,
                _appId,
                _userAgent
        );
    }
}
