/*
 * Stream quality levels, each set from the media client bitrate state of the same name.
 */
package com.zenvalin.smartphonecamerastreamer;

public enum SmartphoneCameraStreamerStreamQuality {
    Critical,
    Poor,
    Good,
    Excellent
}
