/*
 * Declares how HTTP push streaming is driven: init stores the target and settings, start and stop
 * open and end the connection, and the put methods feed frames. A Listener receives state changes,
 * pushed byte counts and requests to lower quality.
 */
package com.zenvalin.medialib.streaming.out;

import com.zenvalin.medialib.Bitrate;
import com.zenvalin.medialib.StreamState;
import com.zenvalin.medialib.audio.parser.net.Headers;

import java.net.URL;

public interface HttpPushMediaStream {
    boolean init(URL url, Headers headers, int width, int height, boolean useWifi, Bitrate bitrate, int fpsHint, boolean autoQualitySwitching, Listener listener);
    void putVideo(byte[] frame);
    void putAudio(byte[] frame);
    void reconnect();
    void start();
    void stop();
    StreamState getVideoStreamState();
    StreamState getAudioStreamState();

    interface Listener {
        void onVideoStreamStateChanged(StreamState state);
        void onPushedVideoData(int byteCount);
        void onAudioStreamStateChanged(StreamState state);
        void onPushedAudioData(int byteCount);
        void lowerQuality();
    }
}
