/*
 * Declares a controller that meters encoder output bytes against a target bitrate and asks its
 * listener for a corrected encoder bitrate.
 */
package com.zenvalin.medialib.capture.video.impl;

public interface EncoderBitrateManager {

    interface Listener{
        void onEncoderBitrateCorrectionRequired(int newBitrate);
    }

    double currentBitrate();
    void start(int targetBitrate, int encoderBitrate, int deviationPercent, long intervalInMsecs, Listener listener);
    void stop();
    void registerEncoderOutputBytesCount(int bytes);
    void registerEncoderBitrateUpdate(int newBitrate);
}
