/*
 * Holds static, non-final encoder defaults (low, medium and high quality for WiFi and 3G, plus low
 * and high resolutions), so any code may reassign them at runtime.
 */
package com.zenvalin.medialib;

/**
 *  Session's Video Default Configuration for Encoders.And some additional stuff Constant
 */

public class VideoConfigurationValues
{
    public static int LOW_VIDEO_QUAILITY_WIFI 	    = 40;
    public static int MEDIUM_VIDEO_QUAILITY_WIFI 	= 50;
    public static int HIGHT_VIDEO_QUAILITY_WIFI 	= 70;

    public static int LOW_VIDEO_QUAILITY_3G 	    = 30;
    public static int MEDIUM_VIDEO_QUAILITY_3G 		= 40;
    public static int HIGHT_VIDEO_QUAILITY_3G 		= 50;

    /**
     * Both resolution pairs keep a 4:3 aspect ratio.
     */
    public static int WIDTH_RESOLUTION_LOW 			= 320;
    public static int HEIGHT_RESOLUTION_LOW 		= 240;

    public static int WIDTH_RESOLUTION_HIGH 		= 640;
    public static int HEIGHT_RESOLUTION_HIGH 		= 480;
}
