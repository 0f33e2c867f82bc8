package com.zenvalin.smartphonecamerastreamer.media_client;

import android.app.Activity;
import android.view.SurfaceView;

import com.zenvalin.medialib.AudioPlaybackState;
import com.zenvalin.medialib.CaptureState;
import com.zenvalin.medialib.StreamState;

/**
 * A interface for publishing media (video/audio) streams to CM.
 *
 */
public interface MediaClient {
    /**
     * Lifecycle reported through Listener.onChangedState. reset() returns Starting, On, Stopping
     * or Error to Off. Error means everything is already stopped, so leaving it only requires
     * reset() or a new start(), not stop().
     */
    enum State {
        Off,        ///< Everything is stopped and released
        Starting,   ///< A new stream is starting
        On,         ///< A stream is running
        Error,      ///< A fatal error which can be handled internally occurred, everything is stopped
        Stopping,   ///< Streaming has stopped
    }

    /**
     * Declared from worst to best. It is reported through Listener.onNewBitrateChange relative to
     * the server stream state, not as an absolute bitrate.
     */
    enum BitrateState {
        /**
         * Lowest level; the stream cannot keep up with the server.
         */
        Critical,
        Poor,
        Good,
        /**
         * Highest level; reordering these constants changes their ordinals, so any ordinal-based
         * comparison would invert.
         */
        Excellent
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interface definition for a callback to be invoked by MediaClient
    ///////////////////////////////////////////////////////////////////////////
    interface Listener {
        /**
         * Called by MediaLib to report legacy errors.
         */
        void onError(int errorCode, String label);

        /**
         * Called when MediaClient switches to a new state since starting, stopping or an error happened.
         */
        void onChangedState(State state);

        /**
         * Called when StreamAudio node stream state changes.
         */
        void onAudioOutputStreamStateChanged(StreamState newState);

        /**
         * Called when StreamVideo node stream state changes.
         */
        void onVideoOutputStreamStateChanged(StreamState newState);

        /**
         * Called when AudioPlayback node state changes.
         */
        void onAudioPlaybackStateChanged(AudioPlaybackState newState);

        /**
         * Called when AudioCapture node state changes.
         */
        void onAudioCaptureStateChanged(CaptureState newState);

        /**
         * Called when VideoCapture node state changes.
         */
        void onVideoCaptureStateChanged(CaptureState newState);

        /**
         * Called when audio capture bitrate changed.
         */
        void onNewAudioCaptureBitrate(double bitrate);

        /**
         * Called when new avarage audio capture bitrate available.
         */
        void onNewAudioCaptureBitrateAverage(double bitrateAverage);

        /**
         * Called when video capture bitrate changed.
         */
        void onNewVideoCaptureBitrate(double bitrate);

        /**
         * Called when new avarage video capture bitrate available.
         */
        void onNewVideoCaptureBitrateAverage(double bitrateAverage);

        /**
         * Called when video capture fps changed.
         */
        void onNewVideoCaptureFps(double fps);

        /**
         * Called when new avarage video capture fps available.
         */
        void onNewVideoCaptureFpsAverage(double fpsAverage);

        /**
         * Called when bitrate change relative to server stream state.
         */
        void onNewBitrateChange(BitrateState bitrateState);

        ///////////////////////////////////////////////////////////////////////////
        // Demultiplexer callbacks
        ///////////////////////////////////////////////////////////////////////////

        /**
         * Called when demultiplexed audio bitrate changed.
         */
        void onNewOutputAudioStreamBitrate(double bitrate);

        /**
         * Called when new avarage audio stream bitrate available.
         */
        void onNewOutputAudioStreamBitrateAverage(double bitrateAverage);

        /**
         * Called when demultiplexed video bitrate changed.
         */
        void onNewOutputVideoStreamBitrate(double bitrate);

        /**
         * Called when new avarage video stream bitrate available.
         */
        void onNewOutputVideoStreamBitrateAverage(double bitrateAverage);

        /**
         * Called when multiplexed audio bitrate changed.
         */
        void onNewInputAudioStreamBitrate(double bitrate);

        /**
         * Called when new avarage audio stream bitrate available.
         */
        void onNewInputAudioStreamBitrateAverage(double bitrateAverage);

        /**
         * Called when StreamAudio node stream state changes.
         */
        void onAudioInputStreamStateChanged(StreamState newState);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Releases instance.
     */
    void release();

    /**
     * Starts the mediaclient with audio.
     */
    void start(
            Activity activity,
            SurfaceView previewSurface,
            String server,
            int width,
            int height,
            boolean connectedToWifi,
            Listener listener,
            String hardwareId,
            String username,
            String password);

    /**
     * Stops the mediaclient.
     */
    void stop();

    /**
     * Stop streaming
     */
    void stopStream();

    // Resets the mediaclient. From the Starting, On, Stopping or Error State, it will become Off
    void reset();

    /**
     * Returns the state of the mediaclient.
     */
    State getState();

    /**
     * Return a report about the audio capture state
     *
     * @return audio capture state
     */
    CaptureState getAudioCaptureState();

    /**
     * Return a report about the video capture state
     *
     * @return video capture state
     */
    CaptureState getVideoCaptureState();

    /**
     * Return a report about the audio output stream state
     *
     * @return audio output stream state
     */
    StreamState getAudioOutputStreamState();

    /**
     * Return a report about the video output stream state
     *
     * @return video output stream state
     */
    StreamState getVideoOutputStreamState();

    /**
     * Return a report about the audio playback stream state
     *
     * @return audio input stream state
     */
    StreamState getAudioInputStreamState();

    /**
     * Return a report about the audio playback state
     *
     * @return audio playback state
     */
    AudioPlaybackState getAudioPlaybackState();

}
