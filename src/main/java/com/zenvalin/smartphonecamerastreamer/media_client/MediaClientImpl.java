/*
 * Streams a phone camera to a host over HTTP. start() first validates and stores the caller's
 * parameters, then startCapture() starts the meters, the camera capture, a push stream created on
 * its own thread, and a surface callback that builds an H.264 decoder for the local preview. When
 * videoOnly is false it also adds microphone capture, an HTTP pull audio stream and an AudioTrack.
 * Each encoded camera frame goes from the capture listener to both the push stream and the local
 * decoder, while component callbacks pass through per-component state setters that notify the
 * caller's Listener. stopAll() tears the components down and nulls their fields so a later
 * startCapture() can rebuild them. The object's monitor is shared by stop(), startPullAudio() and
 * the push thread.
 */
package com.zenvalin.smartphonecamerastreamer.media_client;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenvalin.basicslib.Logger;
import com.zenvalin.basicslib.Size;
import com.zenvalin.medialib.AudioPlaybackState;
import com.zenvalin.medialib.Bitrate;
import com.zenvalin.medialib.CaptureState;
import com.zenvalin.medialib.StreamState;
import com.zenvalin.medialib.audio.parser.io.bytes.ByteOperations;
import com.zenvalin.medialib.audio.parser.net.Headers;
import com.zenvalin.medialib.capture.audio.AudioCapture;
import com.zenvalin.medialib.capture.audio.impl.AudioCaptureImpl;
import com.zenvalin.medialib.capture.audio.impl.CMG711;
import com.zenvalin.medialib.capture.video.VideoCapture;
import com.zenvalin.medialib.capture.video.impl.VideoCaptureImpl;
import com.zenvalin.medialib.codecs.Codec;
import com.zenvalin.medialib.codecs.H264ToSurfaceVideoDecoder;
import com.zenvalin.medialib.codecs.VideoEncoderParams;
import com.zenvalin.medialib.helpers.XpsMeter;
import com.zenvalin.medialib.helpers.XpsMeterImpl;
import com.zenvalin.medialib.streaming.in.HttpPullAudioStream;
import com.zenvalin.medialib.streaming.in.HttpPullAudioStreamImpl;
import com.zenvalin.medialib.streaming.out.HttpPushMediaStream;
import com.zenvalin.medialib.streaming.out.HttpPushMediaStreamImpl;
import com.zenvalin.smartphonecamerastreamer.core.SmartphoneCameraStreamerError;
import com.zenvalin.smartphonecamerastreamer.core.utils.PreferencesReader;
import com.zenvalin.smartphonecamerastreamer.media_client.utils.CmApiCallsFormatter;

import java.net.URL;
import java.util.Locale;

public class MediaClientImpl implements MediaClient {

    /**
     * Copy of the start() arguments kept by setupConfig(), so that reconnect() and reset() can
     * rebuild capture and streams without the caller passing them again.
     */
    private class StreamConfig {
        String host;
        int width;
        int height;
        Activity activity;
        SurfaceView surfaceView;
        boolean connectedToWifi;
        Listener listener;
        /**
         * hardwareId goes into both the push URL and the pull URL; username and password are used
         * only when building the push URL in startPushing().
         */
        public String hardwareId;
        public String username;
        public String password;
    }

    // true if we skip pull-audio and push-audio streams, and to do this, we also skip audio-capture
    private boolean videoOnly = true;

    /**
     * Created only on the audio-video path, and set back to null by stopAudioCapture().
     */
    private AudioCapture audioCapture;
    /**
     * Set by startVideoCapture() and nulled by stopVideoCapture(); the push thread and
     * lowerQuality() read it, so startVideoCapture() must run before startPushing().
     */
    private VideoCapture videoCapture;
    /** for encoding audio */
    private CMG711 audioEncoder = new CMG711();
    /** output data from audio-encoder */
    private byte[] audioBuffer = new byte[16000];
    /** for decoding audio */
    private CMG711 audioDecoder = new CMG711();
    /**
     * Non-null only between a surfaceCreated() callback and either releaseVideoDecoder() or
     * surfaceDestroyed(); onCapturedFrame() checks it for null, so frames captured before the
     * surface exists are only pushed, not shown.
     */
    private Codec decoder;
    // need the extra reference while waiting for surface callback and
    // before init'ing the decoder
    private SurfaceHolder surfaceHolder = null;
    /**
     * Null until setupConfig() runs; setupConfig() assigns Off directly, without notifying the
     * listener, and after that it changes only through setState().
     */
    private State state;
    private CaptureState audioCaptureState;
    private CaptureState videoCaptureState;
    private StreamState audioOutputState;
    private StreamState videoOutputState;
    private StreamState audioInputState;
    private AudioPlaybackState audioPlaybackState;
    private Context context;
    /**
     * Starts at Critical, so the first fps sample that falls in any other band counts as a change
     * and is reported through onNewBitrateChange().
     */
    private BitrateState bitrateState = BitrateState.Critical;
    /**
     * Assigned only in setupConfig(): true after a valid host, false after an invalid one. Since
     * start() returns at once while it is true, a second start() call is ignored even after
     * stop(); reconnect() and reset() are the ways to restart.
     */
    private boolean started;
    /**
     * Created only on the audio-video path by createAudioTrack(); onNewFrame() writes decoded PCM
     * to it, and releaseAudioTrack() drops it.
     */
    private AudioTrack audioTrack;
    /**
     * Kept so removeSurfaceCallback() can unregister the exact instance added to the SurfaceView
     * holder.
     */
    private SurfaceHolder.Callback surfaceCallback;
    /**
     * Null means no push stream exists and none is being created. The push thread sets it under
     * the object lock and resets it to null if init() fails, so a later startPushing() can try
     * again.
     */
    private HttpPushMediaStream pushStream;
    private HttpPullAudioStream pullStream;
    /**
     * Each meter is created by startMeters(). The capture and stream callbacks call addValue() on
     * them without a null check, so startMeters() has to run before any capture or stream starts.
     */
    private XpsMeter videoFpsMeter;
    private XpsMeter videoBitrateMeter;
    private XpsMeter audioCaptureBitrateMeter;
    private XpsMeter inputAudioBitrateMeter;
    private XpsMeter outputAudioBitrateMeter;
    private XpsMeter outputVideoBitrateMeter;
    private XpsMeter outputVideoFpsMeter;

    private StreamConfig config;
    /**
     * Locking on self is the same as locking on this, so the push thread's synchronized block
     * excludes the synchronized stop() and startPullAudio().
     */
    private MediaClientImpl self = this; // support for multithreading
    /** Holds the threads this client starts, so that reset() interrupts only those. */
    private final ThreadGroup threadGroup = new ThreadGroup("MEDIA-CLIENT");

    /**
     * These state getters return null until setupConfig() assigns Off to every component state.
     */
    public CaptureState getVideoCaptureState() {
        return videoCaptureState;
    }

    public StreamState getVideoOutputStreamState() {
        return videoOutputState;
    }

    public CaptureState getAudioCaptureState() {
        return audioCaptureState;
    }

    public StreamState getAudioInputStreamState() {
        return audioInputState;
    }

    public StreamState getAudioOutputStreamState() {
        return audioOutputState;
    }

    public AudioPlaybackState getAudioPlaybackState() {
        return audioPlaybackState;
    }

    public State getState() {
        return state;
    }

    /**
     * Reuses the config stored by start(); after stop() the meters, capture and streams are
     * rebuilt from it, and the client is On again.
     */
    public void reconnect() {
        // When state is Off, stop() only logs. Capture is restarted either way, and state becomes
        // On even if it was Off before.
        stop();
        startCapture();
        setState(State.On);
    }

    /**
     * Tears down every component but leaves state, the decoder and the surface callback as they
     * are.
     */
    public void release() {
        stopAll();
    }


    /**
     * The decoder is released first because initVideoDecoder() only builds one when decoder is
     * null. Releasing it lets the surfaceCreated() call made during startCapture() create a fresh
     * decoder. The running meters, captures and streams are stopped before they are rebuilt.
     */
    public void reset() {
        releaseVideoDecoder();
        stopAll();
        interruptThreads();
        setState(State.Off);
        startCapture();
        setState(State.On);
    }

    /**
     * Tolerates a null decoder, so both surfaceDestroyed() and reset() may call it in any order;
     * nulling the field lets the next surfaceCreated() build a new decoder.
     */
    private void releaseVideoDecoder() {
        if (decoder == null) {
            if (Logger.WARNING) {
                Logger.w("video decoder is null, skip...");
            }
            return;
        }
        decoder.release();
        decoder = null;
    }

    /**
     * HTTP, or HTTPS if to be used, must be included in the host-parameter, like this: "https://192.168.1.25:8080"
     */
    public void start(Activity activity, SurfaceView surfaceView,
                      String host, int width, int height, boolean connectedToWifi, Listener listener, String hardwareId, String username, String password) {

        // Once setupConfig() has succeeded, later calls return here before the configuration is
        // touched.
        if (started) {
            return;
        }
        setupConfig(activity, surfaceView, host, width, height, connectedToWifi, listener, hardwareId, username, password);
        // setupConfig() clears started when the host lacks "http". It has already set Error, so
        // this setState() call finds the same state and does not notify a second time.
        if (!started) {
            setState(State.Error);
            return;
        }
        // setupConfig() has just assigned Off, so the Off branch runs: Starting is reported,
        // everything is started, then On.
        switch (state) {
            case Off:
                setState(State.Starting);
                startCapture();
                setState(State.On);
                break;
            case On:
            case Error:
                config.listener.onError(SmartphoneCameraStreamerError.CODE_MEDIA_CLIENT_ERROR, "current state is " + state.toString() + ", do nothing");
                break;
            case Starting:
            case Stopping:
                assert false;
                if (Logger.WARNING) {
                    Logger.w("current state is " + state.toString() + ", should not be able to attempt stop!");
                }
                break;
            default:
                assert false;
                if (Logger.WARNING) {
                    Logger.w("unknown state: " + state.toString());
                }
                break;
        }
    }


    /**
     * Null checks cover a stop before startMeters() ever ran. The fields are not cleared, so a
     * stopped meter remains referenced until startMeters() replaces it.
     */
    private void stopMeters() {
        if (videoFpsMeter != null) {
            videoFpsMeter.stop();
        }
        if (videoBitrateMeter != null) {
            videoBitrateMeter.stop();
        }
        if (audioCaptureBitrateMeter != null) {
            audioCaptureBitrateMeter.stop();
        }
        if (inputAudioBitrateMeter != null) {
            inputAudioBitrateMeter.stop();
        }
        if (outputAudioBitrateMeter != null) {
            outputAudioBitrateMeter.stop();
        }
        if (outputVideoBitrateMeter != null) {
            outputVideoBitrateMeter.stop();
        }
        if (outputVideoFpsMeter != null) {
            outputVideoFpsMeter.stop();
        }
    }

    @Override
    synchronized public void stop() {
        switch (state) {
            case Off:
                if (Logger.WARNING) {
                    Logger.w("current state is " + state.toString() + ", do nothing");
                }
                break;
            case On:
            case Error:
                if (Logger.WARNING) {
                    Logger.w("current state is " + state.toString() + ", do nothing");
                }
                // Stopping is set before stopAll() so setVideoCaptureState() and
                // setVideoOutputState() drop the Error reports that the components raise while
                // shutting down.
                setState(State.Stopping);
                stopAll();
                setState(State.Off);
                break;
            case Starting:
            case Stopping:
                assert false;
                if (Logger.ERROR) {
                    Logger.w("current state is " + state.toString() + ", should not be able to attempt stop!");
                }
                break;
            default:
                assert false;
                if (Logger.ERROR) {
                    Logger.w("unknown state: " + state.toString());
                }
                break;
        }
    }

    /**
     * Same teardown as release(); setVideoOutputState() calls it when the push stream reports an
     * error, leaving state unchanged.
     */
    public void stopStream() {
        stopAll();
    }

    /**
     * Maps the pull stream's states onto the shared StreamState: Preparing counts as Off, and any
     * value not listed maps to Error after an error log.
     */
    public static StreamState toStreamState(HttpPullAudioStream.State state) {
        switch (state) {
            case None: {
                return StreamState.None;
            }
            case Off:
            case Preparing: {
                return StreamState.Off;
            }
            case On: {
                return StreamState.On;
            }
            default: {
                if (Logger.ERROR) {
                    Logger.e("invalid value!");
                }
                return StreamState.Error;
            }
        }
    }

    /**
     * Creation runs in the client's thread group, off the caller's thread, so interruptThreads()
     * can reach it. The listeners created here feed the output meters and the output state
     * setters.
     */
    private void startPushing() {
        // only one thread at a time may create and start the push stream
        new Thread(threadGroup, "START-PUSH-AUDIO-VIDEO") {
            @Override
            public void run() {
                if (self == null) {
                    if (Logger.ERROR) {
                        Logger.e("the object creating this thread no longer exists, abort!");
                    }
                    return;
                }
                synchronized (self) {
                    // The lock is held until the stream has started, so stop() cannot clear
                    // pushStream or videoCapture midway, and a second caller sees it as taken.
                    if (pushStream != null) {
                        if (Logger.VERBOSE) {
                            Logger.v("already pushing audio/video or trying to, ignore");
                        }
                        return;
                    }
                    pushStream = new HttpPushMediaStreamImpl();
                    URL url = CmApiCallsFormatter.postStreamData(config.host.contains("https") ? "https" : "http", config.host, config.hardwareId,config.username, config.password);
                    Headers headers = new Headers();
                    headers.add("Content-Type", "multipart/x-mixed-replace; boundary=exampleStreamVideoBoundary");
                    headers.add("Cache-control", "no-cache");
                    headers.add("User-Agent", PreferencesReader.instance(getContext()).getUserAgent());
                    // Reads the capture's image size, so videoCapture must already exist;
                    // startVideoOnly() and startAudioVideo() both call startVideoCapture() before
                    // startPushing().
                    Size imageSize = videoCapture.getVideoImageSize();
                    HttpPushMediaStream.Listener listener = new HttpPushMediaStream.Listener() {

                        public void onPushedVideoData(int sizeInBytes) {
                            if (Logger.VERBOSE) {
                                Logger.v(String.format(Locale.US, "%d bytes", sizeInBytes));
                            }
                            // One count per pushed frame for the fps meter; the bitrate meter gets
                            // bits, for example 4000 bytes add 32000.
                            getOutputVideoFpsMeter().addValue(1);
                            getOutputVideoBitrateMeter().addValue(sizeInBytes * 8);
                        }

                        public void onPushedAudioData(int sizeInBytes) {
                            if (Logger.VERBOSE) {
                                Logger.v(String.format(Locale.US, "%d bytes", sizeInBytes));
                            }
                            getOutputAudioBitrateMeter().addValue(sizeInBytes * 8);
                        }

                        public void onVideoStreamStateChanged(StreamState state) {
                            if (Logger.VERBOSE) {
                                Logger.v("new video-stream state: " + state.toString());
                            }
                            setVideoOutputStateFor(MediaClientImpl.this, state);
                        }

                        public void onAudioStreamStateChanged(StreamState state) {
                            if (Logger.VERBOSE) {
                                Logger.v("new audio-stream state: " + state.toString());
                            }
                            setAudioOutputStateFor(MediaClientImpl.this, state);
                        }

                        public void lowerQuality() {
                            videoCapture.lowerBitrate();
                        }
                    };
                    // The bitrate and frame rate are read from preferences in the same way as for
                    // the encoder in startVideoCapture().
                    if (!pushStream.init(url, headers, imageSize._width, imageSize._height,
                            config.connectedToWifi, PreferencesReader.instance(getContext()).getEncoderBitrate(),
                            PreferencesReader.instance(getContext()).getEncoderFramerate(), false, listener)) {
                        // Clearing the field on failure lets a later startPushing() pass the null
                        // check and try again.
                        pushStream = null;
                        config.listener.onError(SmartphoneCameraStreamerError.CODE_MEDIA_CLIENT_PUSH_MEDIA_INIT_ERROR, "failed to initialize http-push-media-stream!");
                        return;
                    }
                    pushStream.start();
                }
            }
        }.start();
    }


    /**
     * Notifies only on an actual change. This matters because onCapturedAudioFrame() reports On
     * for every frame, and the listener hears it just once.
     */
    private void setAudioCaptureState(CaptureState state) {
        if (state != audioCaptureState) {
            if (Logger.VERBOSE) {
                Logger.v("new state: " + state.toString());
            }
            audioCaptureState = state;
            config.listener.onAudioCaptureStateChanged(state);
            if (state == CaptureState.Error) {
                updateErrorState();
            }
        }
    }

    /**
     * While the client is Stopping, a capture Error is dropped without changing the stored state
     * or notifying anyone.
     */
    private void setVideoCaptureState(CaptureState newState) {
        if (newState == CaptureState.Error && state == State.Stopping) {
            Logger.w("got video-capture error while stopping media-client, ignore!");
            return;
        }
        if (newState != videoCaptureState) {
            if (Logger.VERBOSE) {
                Logger.v("new state: " + newState.toString());
            }
            videoCaptureState = newState;
            config.listener.onVideoCaptureStateChanged(newState);
            if (newState == CaptureState.Error) {
                updateErrorState();
            }
        }
    }

    /**
     * A timeout from the pull stream arrives here as Error, which may move the whole client to
     * Error through updateErrorState().
     */
    private void setAudioInputState(StreamState state) {
        if (state != audioInputState) {
            if (Logger.VERBOSE) {
                Logger.v("new state: " + state.toString());
            }
            audioInputState = state;
            config.listener.onAudioInputStreamStateChanged(state);
            if (state == StreamState.Error) {
                updateErrorState();
            }
        }
    }

    private void setAudioOutputState(StreamState state) {
        if (state != audioOutputState) {
            if (Logger.VERBOSE) {
                Logger.v("new state: " + state.toString());
            }
            audioOutputState = state;
            config.listener.onAudioOutputStreamStateChanged(state);
            if (state == StreamState.Error) {
                updateErrorState();
            }
        }
    }

    /**
     * An Error outside Stopping is reported to the listener and tears down every component through
     * stopStream() before the state is stored. The stored state then becomes Error, so the
     * listener hears about it twice.
     */
    private void setVideoOutputState(StreamState state) {
        if (state == StreamState.Error && this.state == State.Stopping) {
            Logger.w("got video-state error while stopping media-client, ignore!");
            return;
        }
        if (state == StreamState.Error) {
            config.listener.onError(SmartphoneCameraStreamerError.CODE_MEDIA_CLIENT_PUSH_VIDEO_ERROR, "Got video-state error");
            stopStream();
        }
        if (state != videoOutputState) {
            if (Logger.VERBOSE) {
                Logger.v("new state: " + state.toString());
            }
            videoOutputState = state;
            config.listener.onVideoOutputStreamStateChanged(state);
            if (state == StreamState.Error) {
                updateErrorState();
            }
        }
    }

    /**
     * Switches to the error state when all captures and streams are in error.
     */
    private void updateErrorState() {
        // Needs all five component states in Error at once. One failed component, such as the push
        // stream alone, leaves the client state unchanged.
        boolean error = (audioCaptureState == CaptureState.Error &&
                videoCaptureState == CaptureState.Error &&
                audioOutputState == StreamState.Error &&
                videoOutputState == StreamState.Error &&
                audioInputState == StreamState.Error);

        if (Logger.VERBOSE) {
            Logger.v("result is \"" + error + "\"");
        }

        if (error) {
            setState(State.Error);
            config.listener.onError(SmartphoneCameraStreamerError.CODE_MEDIA_CLIENT_SET_STATE_ERROR, "failed to set object state to error!");
        }
    }

    /**
     * Listener notification happens only on an actual change, and config must already be set
     * because the listener is read from it.
     */
    private void setState(State state) {
        if (state != this.state) {
            if (Logger.VERBOSE) {
                Logger.v("new state: " + state.toString());
            }
            this.state = state;
            config.listener.onChangedState(state);
        }
    }

    /**
     * The order matters: meters first because the capture callbacks use them, capture before push
     * because the push thread reads the capture's image size, and the surface last so the decoder
     * attaches to running capture.
     */
    private void startVideoOnly() {

        long start = System.currentTimeMillis();

        startMeters();
        startVideoCapture();
        startPushing();
        attachSurfaceCallback();

        long diff = System.currentTimeMillis() - start;

        Logger.v(String.format(Locale.US, "done, took %d ms", diff));
    }

    /**
     * Same order as startVideoOnly(), with audio added: the AudioTrack exists before the pull
     * stream can deliver frames to it, and audio capture starts before the push stream that its
     * frames feed.
     */
    private void startAudioVideo() {

        long start = System.currentTimeMillis();

        startMeters();

        createAudioTrack();

        startAudioCapture();

        startVideoCapture();

        startPullAudio();
        startPushing();
        attachSurfaceCallback();

        long diff = System.currentTimeMillis() - start;

        Logger.v(String.format(Locale.US, "done, took %d ms", diff));
    }

    private void startVideoCapture() {
        if (Logger.VERBOSE) {
            Logger.v();
        }

        // onNewBitrate() is left empty, so encoder bitrate changes are not passed on from here;
        // the meters measure the bitrate from the frame sizes instead.
        VideoCapture.Listener listener = new VideoCapture.Listener() {
            @Override
            public void onNewBitrate(int bitsPerSecond) {
            }

            @Override
            public void onCapturedFrame(byte[] encodedFrame) {
                getVideoFpsMeter().addValue(1);
                getVideoBitrateMeter().addValue(encodedFrame.length * 8);
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "  %d bytes encoded buffer: %s", encodedFrame.length,
                            ByteOperations.toByteString(encodedFrame, 0, Math.min(encodedFrame.length, 32))));
                }
                // The push stream is created asynchronously and the decoder only after a surface
                // exists, so each may still be null while frames arrive.
                if (pushStream != null) {
                    pushStream.putVideo(encodedFrame);
                }

                if (decoder != null) {
                    decoder.offer(encodedFrame);
                }
            }

            @Override
            public void onStateChanged(CaptureState state) {
                if (Logger.VERBOSE) {
                    Logger.v("video-capture: " + state.toString());
                }
                setVideoCaptureStateFor(MediaClientImpl.this, state);
            }
        };

        final Bitrate bitrate = PreferencesReader.instance(context).getEncoderBitrate();
        final int framerateFps = PreferencesReader.instance(context).getEncoderFramerate();
        final boolean capFps = PreferencesReader.instance(context).getVideoCaptureLimitFps();
        final int capFpsLimit = PreferencesReader.instance(context).getVideoCaptureTargetFps();
        final boolean saveToMp4File = PreferencesReader.instance(context).getVideoRecordingEnabled();
        // The -1 is never sent, because the duration is put into the bundle only when recording is
        // enabled.
        final long maxSessionDurationInMinutes = (saveToMp4File ?
                PreferencesReader.instance(context).getVideoRecordingMaxSessionDurationInSeconds() : -1);
        final VideoEncoderParams videoEncoderParamas = new VideoEncoderParams(0, 0,
                Bitrate.toBytesPerSecond(bitrate), framerateFps);
        Bundle nativeImplSpecificData = new Bundle();
        nativeImplSpecificData.putAll(videoEncoderParamas.toBundle());
        nativeImplSpecificData.putBoolean("save_video_input_to_mp4_file", saveToMp4File);
        if (saveToMp4File) {
            nativeImplSpecificData.putLong("max_session_duration_in_minutes",
                    maxSessionDurationInMinutes);
        }
        if (capFps) {
            if (Logger.VERBOSE) {
                Logger.v(String.format(Locale.US, "limit video-capture to %d FPS",
                        capFpsLimit));
            }
        } else {
            if (Logger.VERBOSE) {
                Logger.v("unlimited video-capture FPS");
            }
        }
        // Without an fps cap, 9999 is passed as the limit.
        videoCapture = new VideoCaptureImpl();
        videoCapture.init(config.width,
                config.height,
                capFps ? capFpsLimit : 9999,
                null,
                null,
                listener,
                nativeImplSpecificData);
        videoCapture.start();
    }

    private void startCapture() {
        if (videoOnly) {
            startVideoOnly();
        } else {
            startAudioVideo();
        }
    }

    /**
     * Decodes onto the preview surface the same encoded frames that go to the push stream.
     */
    private void initVideoDecoder() {
        // Called only from surfaceCreated(), after surfaceHolder has been stored. Repeated surface
        // callbacks reuse an existing decoder; one whose init() threw is not kept.
        assert surfaceHolder != null;
        if (decoder == null) {
            Codec newDecoder = new H264ToSurfaceVideoDecoder(surfaceHolder.getSurface());
            newDecoder.init();
            decoder = newDecoder;
        }
    }

    private void startAudioCapture() {
        if (Logger.VERBOSE) {
            Logger.v();
        }

        AudioCapture.Listener listener = new AudioCapture.Listener() {

            @Override
            public void onStateChanged(CaptureState state) {
                if (Logger.VERBOSE) {
                    Logger.v("audio-capture: " + state.toString());
                }
                setAudioCaptureStateFor(MediaClientImpl.this, state);
            }

            @Override
            public void onCapturedAudioFrame(byte[] frame) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "%d bytes", frame.length));
                }
                getAudioCaptureBitrateMeter().addValue(frame.length * 8);
                setAudioCaptureStateFor(MediaClientImpl.this, CaptureState.On);
                // audioBuffer is shared by every frame. A negative result skips the frame, and a
                // valid result is copied into a right-sized array before it is pushed, since the
                // next frame overwrites the buffer.
                int newAudioBufferBytesCount = audioEncoder.encode(frame, 0, frame.length, audioBuffer);
                if (newAudioBufferBytesCount < 0) {
                    Logger.w("failed to decode audio frame!");
                    return;
                }
                if (pushStream != null) {
                    byte[] encodedAudio = new byte[newAudioBufferBytesCount];
                    System.arraycopy(audioBuffer, 0, encodedAudio, 0, newAudioBufferBytesCount);
                    pushStream.putAudio(encodedAudio);
                }
            }
        };
        audioCapture = new AudioCaptureImpl();
        audioCapture.start(listener);
    }

    private void startMeters() {
        XpsMeter.Listener videoFpsListener = new XpsMeter.Listener() {
            @Override
            public void onNewValue(double fpsValue) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "video-capture fps=%.2f", fpsValue));
                }
                BitrateState newBitrateState;
                // Bands by sample: 3.0 gives Poor, 12 gives Excellent and 1.5 gives Critical. The
                // bounds 2, 5 and 10 match none of the first three tests, so each of them gives
                // Good.
                if (fpsValue < 5 && fpsValue > 2) {
                    newBitrateState = BitrateState.Poor;
                } else if (fpsValue > 10) {
                    newBitrateState = BitrateState.Excellent;
                } else if (fpsValue < 2) {
                    newBitrateState = BitrateState.Critical;
                } else {
                    newBitrateState = BitrateState.Good;
                }

                // Only a change of band is reported, and onNewVideoCaptureFps() is sent for every
                // sample regardless.
                if (newBitrateState != getBitrateState()) {
                    setBitrateState(newBitrateState);
                    config.listener.onNewBitrateChange(getBitrateState());
                }

                config.listener.onNewVideoCaptureFps(fpsValue);
            }

            @Override
            public void onNewAverageValue(double averageFpsValue) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "average video-capture fps=%.2f", averageFpsValue));
                }
                config.listener.onNewVideoCaptureFpsAverage(averageFpsValue);
            }
        };
        videoFpsMeter = new XpsMeterImpl();
        videoFpsMeter.start(2500, videoFpsListener);
        final XpsMeter.Listener videoBitrateListener = new XpsMeter.Listener() {
            @Override
            public void onNewValue(double videoCaptureBitrateBitsPerSecond) {
                config.listener.onNewVideoCaptureBitrate(videoCaptureBitrateBitsPerSecond);
            }

            @Override
            public void onNewAverageValue(double videoCaptureBitrateBitsPerSecond) {
                config.listener.onNewVideoCaptureBitrateAverage(videoCaptureBitrateBitsPerSecond);
            }
        };
        videoBitrateMeter = new XpsMeterImpl();
        videoBitrateMeter.start(2500, videoBitrateListener);
        final XpsMeter.Listener audioCaptureBitrateListener = new XpsMeter.Listener() {
            @Override
            public void onNewValue(double audioCaptureBitrateBitsPerSecond) {
                config.listener.onNewAudioCaptureBitrate(audioCaptureBitrateBitsPerSecond);
            }

            @Override
            public void onNewAverageValue(double audioCaptureBitrateBitsPerSecond) {
                config.listener.onNewAudioCaptureBitrateAverage(audioCaptureBitrateBitsPerSecond);
            }
        };
        audioCaptureBitrateMeter = new XpsMeterImpl();
        audioCaptureBitrateMeter.start(2500, audioCaptureBitrateListener);
        final XpsMeter.Listener audioInputBitrateListener = new XpsMeter.Listener() {
            @Override
            public void onNewValue(double audioInputBitrateBitsPerSecond) {
                if (Logger.VERBOSE) {
                    // The kbps log value divides by 1024, so 65536 bits per second logs as 64.
                    Logger.v(String.format(Locale.US, "input-audio-stream bitrate=%.0f kbps", (audioInputBitrateBitsPerSecond / 1024)));
                }
                config.listener.onNewInputAudioStreamBitrate(audioInputBitrateBitsPerSecond);
            }

            @Override
            public void onNewAverageValue(double audioInputBitrateBitsPerSecond) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "average input-audio-stream bitrate=%.0f kbps", (audioInputBitrateBitsPerSecond / 1024)));
                }
                config.listener.onNewInputAudioStreamBitrateAverage(audioInputBitrateBitsPerSecond);
            }
        };
        inputAudioBitrateMeter = new XpsMeterImpl();
        inputAudioBitrateMeter.start(2500, audioInputBitrateListener);
        // Unlike the other meters, this one only logs and sends nothing to the caller's listener.
        final XpsMeter.Listener outputVideoFpsListener = new XpsMeter.Listener() {
            @Override
            public void onNewValue(double videoFps) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "output-video-stream fps=%.2f", videoFps));
                }
            }

            @Override
            public void onNewAverageValue(double averageVideoFps) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "average output-video-stream fps=%.2f", averageVideoFps));
                }
            }
        };
        outputVideoFpsMeter = new XpsMeterImpl();
        outputVideoFpsMeter.start(2500, outputVideoFpsListener);
        final XpsMeter.Listener outputVideoBitrateListener = new XpsMeter.Listener() {
            @Override
            public void onNewValue(double bitsPerSecond) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "output-video-stream bitrate=%.2f kbps", bitsPerSecond / 1024));
                }
                config.listener.onNewOutputVideoStreamBitrate(bitsPerSecond);
            }

            @Override
            public void onNewAverageValue(double averageBitsPerSecond) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "average output-video-stream bitrate=%.2f kbps", averageBitsPerSecond / 1024));
                }
                config.listener.onNewOutputVideoStreamBitrateAverage(averageBitsPerSecond);
            }
        };
        outputVideoBitrateMeter = new XpsMeterImpl();
        outputVideoBitrateMeter.start(2500, outputVideoBitrateListener);
        final XpsMeter.Listener outputAudioBitrateListener = new XpsMeter.Listener() {
            @Override
            public void onNewValue(double bitsPerSecond) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "output-audio-stream bitrate=%.2f kbps", bitsPerSecond / 1024));
                }
                config.listener.onNewOutputAudioStreamBitrate(bitsPerSecond);
            }

            @Override
            public void onNewAverageValue(double averageBitsPerSecond) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "average output-audio-stream bitrate=%.2f kbps", averageBitsPerSecond / 1024));
                }
                config.listener.onNewOutputAudioStreamBitrateAverage(averageBitsPerSecond);
            }
        };
        outputAudioBitrateMeter = new XpsMeterImpl();
        outputAudioBitrateMeter.start(2500, outputAudioBitrateListener);
    }

    private static StreamState convertPullState(HttpPullAudioStream.State state) {
        return toStreamState(state);
    }

    /**
     * Synchronized, and a non-null pullStream makes a repeated call a no-op until stopPullStream()
     * clears the field.
     */
    private synchronized void startPullAudio() {
        if (pullStream != null) {
            if (Logger.WARNING) {
                Logger.w("already receiving audio or trying to; ignore");
            }
            return;
        }

        // Here the scheme comes from a preference read through the activity, not from the host
        // string as in startPushing().
        URL url = CmApiCallsFormatter.pullStreamData(PreferencesReader.instance(config.activity).getBackendUseHttpsToPushAudioVideoStream() ? "https" : "http", config.host, PreferencesReader.instance(context).getAppId(), config.hardwareId);
        Headers headers = new Headers();
        headers.add("Content-Type", "multipart/x-mixed-replace; boundary=exampleStreamVideoBoundary");
        headers.add("Cache-control", "no-cache");
        headers.add("User-Agent", PreferencesReader.instance(getContext()).getUserAgent());
        HttpPullAudioStream.Listener listener = new HttpPullAudioStream.Listener() {

            public void onConnectionTimedOut() {
                if (Logger.ERROR) {
                    Logger.e("connectivity/network error!");
                }
                setAudioInputStateFor(MediaClientImpl.this, StreamState.Error);
            }

            public void onStateChanged(HttpPullAudioStream.State state) {
                if (Logger.VERBOSE) {
                    Logger.v("http-pull-audio-stream changed state to " + state.toString());
                }
                setAudioInputStateFor(MediaClientImpl.this, convertPullState(state));
            }

            @SuppressWarnings("ResultOfMethodCallIgnored")
            public void onNewFrame(byte[] frame) {
                // decoded PCM audio is twice the size of the compressed input
                int aLawBufferSizeInBytes = frame.length;
                getInputAudioBitrateMeter().addValue(frame.length * 8);
                // For example, a 160-byte input frame adds 1280 bits to the meter and decodes into
                // a 320-byte PCM buffer.
                int pcmAudioBufferSizeInBytes = aLawBufferSizeInBytes * 2;
                try {
                    byte[] decompressedBuffer = new byte[pcmAudioBufferSizeInBytes];
                    getAudioDecoder().decode(frame, 0, frame.length, decompressedBuffer);

                    // Playback is skipped when no track exists, as in video-only mode, or when the
                    // track failed to initialize.
                    if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                        audioTrack.write(decompressedBuffer, 0, decompressedBuffer.length);
                        // play() is called after every write, so playback begins with the first
                        // frame that arrives.
                        audioTrack.play();
                    }
                } catch (IllegalStateException e) {
                    if (Logger.ERROR) {
                        Logger.e("Exception - trying to play on uninitialized AudioTrack");
                    }
                    if (Logger.ERROR) {
                        Logger.e("Exception - trying to play on uninitialized AudioTrack");
                    }
                    if (Logger.ERROR) {
                        Logger.e("Exception - trying to play on uninitialized AudioTrack");
                    }
                }
            }
        };
        pullStream = new HttpPullAudioStreamImpl();
        pullStream.init(url, headers, listener);
        pullStream.start();
    }

    /**
     * Every stop method tolerates a null field and nulls what it stops, so stopAll() may run
     * repeatedly. It does not release the decoder or remove the surface callback; reset() releases
     * the decoder separately.
     */
    private void stopAll() {
        long start = System.currentTimeMillis();
        stopMeters();
        stopPullStream();
        stopPushStream();
        stopAudioCapture();
        stopVideoCapture();
        releaseAudioTrack();
        long diff = System.currentTimeMillis() - start;

        Logger.v(String.format(Locale.US, "done, took %d ms", diff));
    }

    private void stopVideoCapture() {
        if (videoCapture == null) {
            if (Logger.WARNING) {
                Logger.w("video-capture is null, ignore");
            }
            return;
        }
        if (Logger.VERBOSE) {
            Logger.v("stopping...");
        }
        videoCapture.stop();
        videoCapture = null;
        if (Logger.VERBOSE) {
            Logger.v("done!");
        }
    }

    private void stopAudioCapture() {
        if (audioCapture == null) {
            if (Logger.WARNING) {
                Logger.w("audio-capture is null, ignore");
            }
            return;
        }

        if (Logger.VERBOSE) {
            Logger.v("stopping...");
        }
        audioCapture.stop();
        audioCapture = null;
        if (Logger.VERBOSE) {
            Logger.v("done!");
        }
    }

    private void stopPullStream() {
        if (pullStream == null) {
            if (Logger.WARNING) {
                Logger.w("http-pull-audio-stream is null, ignore");
            }
            return;
        }
        if (Logger.VERBOSE) {
            Logger.v("stopping...");
        }
        pullStream.stop();
        pullStream = null;
        if (Logger.VERBOSE) {
            Logger.v("done!");
        }
    }

    /**
     * Called from stopAll(), including under the lock held by stop(). The field is nulled, so the
     * next startPushing() builds a new stream.
     */
    private void stopPushStream() {
        if (pushStream == null) {
            if (Logger.WARNING) {
                Logger.w("http-push-media-stream is null, ignore");
            }
            return;
        }
        if (Logger.VERBOSE) {
            Logger.v("stopping...");
        }
        if (pushStream != null) {
            pushStream.stop();
            pushStream = null;
        }
        if (Logger.VERBOSE) {
            Logger.v("done!");
        }
    }

    private void setupConfig(Activity activity, SurfaceView surfaceView,
                             String host, int width, int height, boolean connectedToWifi, Listener listener, String hardwareId, String username, String password) {
        // start() checks started before calling this, so with assertions enabled a repeated setup
        // fails here.
        assert !started;

        if (started) {
            return;
        }

        if (Logger.WARNING) {
            Logger.w(String.format(Locale.US, "activity=%s, surface-view=%s, listener=%s, recording-node-host=%s, image-width=%d, image-height=%s, connected-to-wifi=%s",
                    activity.toString(),
                    surfaceView == null ? "null" : surfaceView.toString(),
                    listener.toString(),
                    host,
                    width,
                    height,
                    connectedToWifi));
        }

        // store parameters for re-use after stop()
        config = new StreamConfig();
        config.host = host;
        config.width = width;
        config.height = height;
        config.activity = activity;
        config.surfaceView = surfaceView;
        config.connectedToWifi = connectedToWifi;
        config.listener = listener;
        config.hardwareId = hardwareId;
        config.username = username;
        config.password = password;



        if (!hasHttpUrl(config)) {
            setState(State.Error);
            started = false;
            return;
        }

        // Assigned directly, so the listener is not notified of these initial Off values; later
        // changes go through the setters.
        state = State.Off;
        audioCaptureState = CaptureState.Off;
        videoCaptureState = CaptureState.Off;
        audioInputState = StreamState.Off;
        audioOutputState = StreamState.Off;
        videoOutputState = StreamState.Off;
        audioPlaybackState = AudioPlaybackState.Off;

        // The application context is what the preference reads use in the capture and stream
        // setup.
        context = config.activity.getApplicationContext();

        started = true;
    }

    private boolean hasHttpUrl(StreamConfig config) {
        // A host containing "https" also contains "http", so any https host passes the first test.
        return (config.host.contains("http") || config.host.contains("https"));
    }

    private Context getContext() {
        return context;
    }

    /**
     * Interrupts every thread of this client's group: the push threads it started, and the threads
     * those started.
     */
    private void interruptThreads() {
        // activeCount() is an estimate. Slots that enumerate() leaves empty stay null,
        // interrupting a null slot throws a NullPointerException that the catch prints, and the
        // loop then continues; threads started after the count are missed.
        int count = threadGroup.activeCount();
        Thread[] threads = new Thread[count];
        threadGroup.enumerate(threads);
        for (Thread t : threads) {
            try {
                t.interrupt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void releaseAudioTrack() {
        if (Logger.VERBOSE) {
            Logger.v();
        }
        if (audioTrack == null) {
            if (Logger.WARNING) {
                Logger.w("audio-track is null, do nothing...");
            }
            return;
        }
        // An uninitialized track only has its reference dropped, because flush(), stop() and
        // release() are meant for an initialized track.
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            if (Logger.WARNING) {
                Logger.w("audio-track is not initialized, do nothing...");
            }
            audioTrack = null;
            return;
        }

        // If any of these calls throws, audioTrack is not nulled, so the field still references
        // the track after the error is logged.
        try {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;

            if (Logger.VERBOSE) {
                Logger.v("done!");
            }

        } catch (Exception e) {
            if (Logger.ERROR) {
                Logger.e("Failed to release audio-track!");
            }
            if (Logger.ERROR) {
                Logger.e("EXCEPTION: " + e.toString());
            }
            e.printStackTrace();
        }
    }

    private void createAudioTrack() {
        // Mono 16-bit PCM at 22050 Hz in stream mode; onNewFrame() writes its decoded buffers into
        // this track.
        int minBufferSizePcm16 = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final int multiplyFactor = 10;

        // Ten times the platform minimum: for example, a 2048-byte minimum gives a 20480-byte
        // buffer.
        int actualBufferSize = minBufferSizePcm16 * multiplyFactor;

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, actualBufferSize, AudioTrack.MODE_STREAM);
    }

    private void attachSurfaceCallback() {
        assert started;
        // Removing the previous callback first keeps reconnect() and reset() from registering
        // callbacks on the same holder more than once.
        removeSurfaceCallback();
        surfaceCallback = new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
                                       int height) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "surfaceHolder=%s format=%d, width=%d, height=%d",
                            surfaceHolder.toString(),
                            format,
                            width,
                            height));
                }
            }

            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "surfaceHolder=%s",
                            surfaceHolder.toString()));
                }
                // The holder is stored before initDecoderFor() because initVideoDecoder() takes
                // its surface from this field.
                MediaClientImpl.this.surfaceHolder = surfaceHolder;
                initDecoderFor(MediaClientImpl.this);
            }

            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                if (Logger.VERBOSE) {
                    Logger.v(String.format(Locale.US, "surfaceHolder=%s",
                            surfaceHolder.toString()));
                }
                // The decoder is released with its surface, so the next surfaceCreated() builds a
                // new one.
                onSurfaceDestroyed(MediaClientImpl.this);
            }
        };
        config.surfaceView.getHolder().addCallback(surfaceCallback);
        // the surface may already exist, so call the callback directly
        try {
            // A direct call on a holder whose surface does not exist yet, or a decoder init() that
            // throws, lands in the catch and is reported to the listener as a surface error.
            surfaceCallback.surfaceCreated(config.surfaceView.getHolder());
        } catch (Exception ex) {
            config.listener.onError(SmartphoneCameraStreamerError.CODE_MEDIA_CLIENT_SURFACE_ERROR, "Surface exception " + ex.getLocalizedMessage());
        }
    }

    private void removeSurfaceCallback() {
        if (surfaceCallback != null) {
            config.surfaceView.getHolder().removeCallback(surfaceCallback);
            surfaceCallback = null;
        }
    }

    /**
     * The static forwarders below take the client explicitly and call its instance method, which
     * lets the anonymous listeners reach private setters.
     */
    private static void onSurfaceDestroyed(MediaClientImpl self) {
        self.releaseVideoDecoder();
    }

    private XpsMeter getOutputAudioBitrateMeter() {
        return outputAudioBitrateMeter;
    }

    private XpsMeter getInputAudioBitrateMeter() {
        return inputAudioBitrateMeter;
    }

    private CMG711 getAudioDecoder() {
        return audioDecoder;
    }

    private XpsMeter getOutputVideoFpsMeter() {
        return outputVideoFpsMeter;
    }

    private BitrateState getBitrateState() {
        return bitrateState;
    }

    /**
     * Returns its argument; startMeters() ignores the result and reads the state back through
     * getBitrateState().
     */
    private BitrateState setBitrateState(BitrateState bitrateState) {
        this.bitrateState = bitrateState;
        return bitrateState;
    }

    private XpsMeter getOutputVideoBitrateMeter() {
        return outputVideoBitrateMeter;
    }

    private static void initDecoderFor(MediaClientImpl self) {
        self.initVideoDecoder();
    }

    private XpsMeter getVideoFpsMeter() {
        return videoFpsMeter;
    }

    private XpsMeter getVideoBitrateMeter() {
        return videoBitrateMeter;
    }

    private XpsMeter getAudioCaptureBitrateMeter() {
        return audioCaptureBitrateMeter;
    }

    private static void setVideoCaptureStateFor(MediaClientImpl self, CaptureState state) {
        self.setVideoCaptureState(state);
    }

    private static void setAudioCaptureStateFor(MediaClientImpl self, CaptureState state) {
        self.setAudioCaptureState(state);
    }

    private static void setVideoOutputStateFor(MediaClientImpl self, StreamState state) {
        self.setVideoOutputState(state);
    }

    private static void setAudioOutputStateFor(MediaClientImpl self, StreamState state) {
        self.setAudioOutputState(state);
    }

    private static void setAudioInputStateFor(MediaClientImpl self, StreamState state) {
        self.setAudioInputState(state);
    }

}
