package com.zenvalin.medialib.capture.audio;

import com.zenvalin.medialib.CaptureState;

/**
 * Audio Capture Interface
 *
 */
public interface AudioCapture {

    /**
     * Audio Capture Listener Interface
     *
     */
    public interface Listener {
        /**
         * Called When Audio Captured State Changed
         *
         * @param state
         */
        void onStateChanged(CaptureState state);

        /**
         * Called When Has Captured Audio Frame
         *
         * @param frame
         */
        void onCapturedAudioFrame(byte[] frame);
    }

    /**
     * Start Audio Capture
     *
     * @param listener
     */
    void start(Listener listener);

    /**
     * Stop Audio Capture
     */
    void stop();
}
