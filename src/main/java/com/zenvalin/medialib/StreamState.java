package com.zenvalin.medialib;

/**
 * State of an incoming or outgoing media stream.
 */
public enum StreamState {
    None,
    Off,
    On,
    Error
}
