/*
 * Fixed integer codes naming failures in authentication, endpoint lookup and the media client; the
 * class holds only constants, and all eleven values are distinct.
 */
package com.zenvalin.smartphonecamerastreamer.core;

public class SmartphoneCameraStreamerError {

    // Authentication
    public static final int CODE_AUTHENTICATION_ERROR = 1;
    public static final int CODE_AUTHENTICATION_PARSING_ERROR = 2;

    // Endpoints
    public static final int CODE_GETTING_ENDPOINTS_ERROR = 3;
    public static final int CODE_GETTING_ENDPOINTS_PARSING_ERROR = 4;
    public static final int CODE_NO_INTERNET_ERROR = 5;

    // MediaClient
    public static final int CODE_MEDIA_CLIENT_ERROR = 20;
    public static final int CODE_MEDIA_CLIENT_STOP_ERROR = 21;
    public static final int CODE_MEDIA_CLIENT_SURFACE_ERROR = 22;
    public static final int CODE_MEDIA_CLIENT_PUSH_MEDIA_INIT_ERROR = 23;
    public static final int CODE_MEDIA_CLIENT_PUSH_VIDEO_ERROR = 24;
    /**
     * No code from 25 to 28 is defined, so this one follows 24 directly.
     */
    public static final int CODE_MEDIA_CLIENT_SET_STATE_ERROR = 29;

}
