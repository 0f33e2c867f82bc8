package com.zenvalin.medialib;

/**
 * State of the playback of received audio.
 */
public enum AudioPlaybackState {
    Off
}
