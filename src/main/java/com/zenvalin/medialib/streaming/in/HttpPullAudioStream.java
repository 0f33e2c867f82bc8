/*
 * Contract for a pulled HTTP audio stream: call init first, then start and stop. The Listener
 * receives state changes, timeouts and decoded frames.
 */
package com.zenvalin.medialib.streaming.in;

import com.zenvalin.medialib.audio.parser.net.Headers;

import java.net.URL;

public interface HttpPullAudioStream {

    State getState();
    void init(URL url, Headers headers, Listener listener);
    void start();
    void stop();

    enum State {
        /**
         * None is the state before init.
         */
        None,  // call start() or stop() doesn't make sense
        Off,
        Preparing,
        On
    }

    interface Listener {
        void onConnectionTimedOut();
        void onStateChanged(State newState);
        void onNewFrame(byte[] data);
    }
}
