package com.zenvalin.medialib;

/**
 * State of an audio or video capture.
 */
public enum CaptureState {
    Uninitialized,
    Off,
    On,
    Error
}
