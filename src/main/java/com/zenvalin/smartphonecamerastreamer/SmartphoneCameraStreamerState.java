/*
 * States the streamer moves through; None also stands for an unset or released streamer.
 */
package com.zenvalin.smartphonecamerastreamer;

public enum SmartphoneCameraStreamerState {
    None,
    Initialized,
    Connecting,
    Reconnecting,
    Streaming,
    Stopping,
    Stopped,
    Disconnected,
    Error
}
