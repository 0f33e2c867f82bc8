package com.zenvalin.medialib.capture.video.impl;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.zenvalin.basicslib.Logger;
import com.zenvalin.basicslib.Size;
import com.zenvalin.medialib.AndroidMedia;
import com.zenvalin.medialib.Bitrate;
import com.zenvalin.medialib.CaptureState;
import com.zenvalin.medialib.Facing;
import com.zenvalin.medialib.capture.video.VideoCapture;
import com.zenvalin.medialib.codecs.VideoEncoderParams;
import com.zenvalin.medialib.misc_experimental.CodecInputSurface;
import com.zenvalin.medialib.misc_experimental.SurfaceTextureManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoCaptureImpl implements VideoCapture {

    public class ExtraParamKeys {
        public static final String SAVE_VIDEO_INPUT_TO_MP4_FILE = "save_video_input_to_mp4_file"; // bool
        public static final String MAX_SESSION_DURATION_IN_SECONDS = "max_session_duration_in_minutes"; // sec
    }

    // ---


    public CaptureState state = CaptureState.Uninitialized;

    public final void setState(CaptureState newState) {
        boolean changed = false;

        synchronized (lock) {
            if (state != newState) {
                state = newState;
                changed = true;
            }
        }

        // The listener is called on its own thread, so setState never blocks on the callback.
        // Nothing is sent when the state is unchanged.
        if (changed) {
            new Thread("VIDEO-CAPTURE-IMPL-IC111-STREAM-SET-STATE-CALLBACK") {
                @Override
                public void run() {
                    listener.onStateChanged(newState);
                }
            }.start();
        }
    }

    // ---


    public boolean fpsSpecified;

    public int width, height;
    public float frameRate;

    public MediaCodec encoder;

    public CodecInputSurface inputSurface;
    public MediaMuxer muxer;
    public SurfaceTextureManager textureManager;

    public Camera camera;
    public int videoTrackIndex;
    public boolean muxerStarted;
    public MediaCodec.BufferInfo bufferInfo;


    public VideoCapture.Listener listener;


    public VideoEncoderParams encoderParams;
    public boolean saveToFile;

    public boolean durationLimited;
    public long maxSessionDuration;


    public VideoCapture lock = this;
    public volatile boolean running = false;



    public EncoderBitrateManager bitrateManager;
    public volatile boolean stopRequested = false;
    public Bitrate bitrate = Bitrate.None;

    @Override
    public double getCurrentEncoderBitrate() {
        // 0 is returned before start() and after releaseEncoder, when no manager exists.
        if (bitrateManager != null)
            return bitrateManager.currentBitrate();

        return 0;
    }

    @Override
    public CaptureState getState() {
        if (Logger.VERBOSE) Logger.v();

        return state;
    }

    @Override
    public void init(int imageWidth, int imageHeight, int fps,
                     SurfaceHolder previewReceiver, Size size, Listener listener) {
        // This overload stores nothing and leaves the state unchanged.
        if (Logger.ERROR) Logger.e("ERROR: need to pass encoder-params within extra-params bundle!");
    }

    @Override
    public void init(int imageWidth, int imageHeight, int fps,
                     SurfaceHolder previewReceiver, Size size,
                     Listener listener, Bundle extraParams) {
        if (Logger.VERBOSE) Logger.v(String.format(Locale.US, "extra-params=\"%s\"", extraParams.toString()));

        this.width = imageWidth;
        this.height = imageHeight;
        this.frameRate = fps;

        // 9999 marks an unspecified frame rate
        fpsSpecified = frameRate != UNLIMITED_FPS;

        this.listener = listener;
        this.encoderParams = new VideoEncoderParams(extraParams);

        saveToFile = extraParams.getBoolean(ExtraParamKeys.SAVE_VIDEO_INPUT_TO_MP4_FILE, false);
        // A duration limit applies only when saving to a file.
        durationLimited = saveToFile;
        if (saveToFile) {
            // The value is read as seconds despite the key string. The default is 10 * 60 = 600 s.
            this.maxSessionDuration = extraParams.getLong(ExtraParamKeys.MAX_SESSION_DURATION_IN_SECONDS, 10 * 60);
            if (Logger.VERBOSE) Logger.v(String.format("Session duration is limited to %d seconds", this.maxSessionDuration));
        }

        // The capture size comes from imageWidth and imageHeight. The encoder-params size is only
        // overwritten by updateCamera.
        if (encoderParams.mWidth != 0 && Logger.WARNING)
            Logger.w("encoder-params.width value is ignored, yet it is initialized!");
        if (encoderParams.mHeight != 0 && Logger.WARNING)
            Logger.w("encoder-params.height value is ignored, yet it is initialized!");

        setState(CaptureState.Off);
    }

    @Override
    public void start() {
        // A rate of 0 would divide by zero below, so 9 fps is used instead.
        if (frameRate == 0)
            frameRate = 9; // by default: 9fps

        // Integer frame period, truncated. 9 fps gives 111 ms and 30 fps gives 33 ms. A fractional
        // rate such as 12.5 is cast to 12, giving 83 ms. Above 1000 fps the period is 0, so no
        // sleep happens.
        final long frameDurationInMillis = 1000L / (long)frameRate;


        if (Logger.VERBOSE) Logger.v();

        // Only one capture thread may run. A second start() sees running and returns without
        // touching the camera. running is set before the thread exists, so a stop() right after
        // start() waits for it.
        synchronized (lock) {
            if (running) {
                if (Logger.WARNING) Logger.w("thread is already running, abort!");

                return;
            }

            running = true;
            stopRequested = false;
        }

        new Thread("VIDEO-CAPTURE-IMPL-IC111-STREAM") {
            @Override
            public void run() {
                if (Logger.DEBUG) Logger.d(String.format(Locale.US,
                        "%s output: %d%d at %d fps",
                        "video/avc",
                        encoderParams.mWidth,
                        encoderParams.mHeight,
                        encoderParams.mBitrate));



                try {
                    setState(CaptureState.On);

                    // === initialization ===
                    openCamera(width, height);

                    setupEncoder(width, height, encoderParams.mBitrate);
                    // The EGL context is made current before the texture manager is created in
                    // attachPreviewTexture, and it stays current on this thread for the whole
                    // loop.
                    inputSurface.makeCurrent(); // eglMakeCurrent


                    attachPreviewTexture(); // Camera.setPreviewTexture


                    // === start ===
                    // (SurfaceTexture has been set as preview-texture in-prior)
                    camera.startPreview(); // now we can use the preview-stream

                    // get incoming preview frame data
                    SurfaceTexture videoTexture = textureManager.getSurfaceTexture();


                    long sessionStartTime, sessionEndTime;

                    sessionStartTime = -1;
                    sessionEndTime = -1;

                    if (durationLimited) {
                        sessionStartTime = System.currentTimeMillis();
                        // maxSessionDuration is taken as seconds. The default 600 ends the session
                        // 600000 ms after this point.
                        sessionEndTime = sessionStartTime + (maxSessionDuration * 1000);
                    }

                    // fetch from openGL => draw on surface (encoder in turn fetches ctx)
                    while ( ! stopRequested) {
                        long frameStartTime = System.currentTimeMillis();


                        // 1 / 2: OUTPUT from encoder
                        drainEncoder(false); // do not complete stream


                        // 2 / 2: INPUT to encoder

                        textureManager.awaitNewImage(); // feed-from preview surface-texture

                        textureManager.drawImage(); // feed-into input-surface


                        // pass the preview frame's timestamp on
                        inputSurface.setPresentationTime(videoTexture.getTimestamp()); // input-surface

                        inputSurface.swapBuffers();


                        // limit duration if specified
                        if (durationLimited) {
                            // The check comes after a frame is submitted, so the last frame before
                            // expiry is still encoded.
                            if (System.currentTimeMillis() >= sessionEndTime) { // expired!
                                stopRequested = true;
                            }
                        }

                        if (fpsSpecified) {
                            // speed control
                            assert (frameRate > 0);
                            long dt = System.currentTimeMillis() - frameStartTime;

                            // Sleeps only for what is left of the frame period. A frame that took
                            // longer than the period is not made up.
                            long dreamFor = frameDurationInMillis - dt;

                            if (dreamFor > 0) {
                                SystemClock.sleep(dreamFor);
                            }
                        }
                    }

                    // signals the codec that INPUT is complete and drains the rest
                    drainEncoder(true);

                    setState(CaptureState.Off);
                } catch (Exception ex) {
                    if (Logger.ERROR) Logger.e("failed to complete camera-to-mpeg sequence!");

                    if (Logger.ERROR) Logger.e("EXCEPTION: " + ex.toString());
                    ex.printStackTrace();

                    setState(CaptureState.Error);
                } finally {
                    // === finalize ===
                    releaseCamera(); // Camera.stopPreview + Camera.release
                    releaseEncoder(); // MediaCodec.stop + MediaCodec.release() + InputSurface.release + MediaMuxer.stop + MediaMuxer.release
                    releaseTextureManager(); // SurfaceTextureManager.release
                }


                // Cleared only after every release in finally, so stop() returns once camera,
                // encoder and muxer are freed.
                running = false;
            }
        }.start();
    }


    @Override
    public void stop() {
        if (Logger.VERBOSE) Logger.v();

        if ( ! running) {
            if (Logger.WARNING) Logger.w("not running, ignore!");

            return;
        }

        stopRequested = true;

        // Blocks the caller in 20 ms steps until the capture thread has finished its cleanup.
        while (running) {
            SystemClock.sleep(20); // 20 millis
        }
    }


    @Override
    public float getActualFps() {
        if (Logger.VERBOSE) Logger.v();

        // for now return default - 30fps
        return 30;
    }

    @Override
    public Size getVideoImageSize() {
        if (Logger.VERBOSE) Logger.v();

        return new Size(width, height);
    }

    @Override
    public void updateCamera(int imageWidth, int imageHeight) {
        // incoming format => width x height
        width = imageWidth;
        height = imageHeight;

        // update properly
        encoderParams.mWidth = imageWidth;
        encoderParams.mHeight = imageHeight;
    }

    @Override
    public void updateBitrate(Bitrate bitrate) {
        this.bitrate = bitrate;

        // Storing None still matters: the bitrate-manager callback then follows its own suggested
        // rate, not a fixed one.
        if (bitrate != Bitrate.None) {
            int bps = bitrate.toBytesPerSecond(bitrate);
            // The encoder is only touched when the requested rate differs from the current one.
            // Before start() or after capture there is no encoder: the rate is kept for the next
            // start.
            if (bps != encoderParams.mBitrate) {
                encoderParams.mBitrate = bitrate.toBytesPerSecond(bitrate); // update
                if (bitrateManager != null) {
                    Bundle params = new Bundle();
                    params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, encoderParams.mBitrate);
                    encoder.setParameters(params); // apply dynamic update

                    bitrateManager.registerEncoderBitrateUpdate(encoderParams.mBitrate);
                }
            }
        }

    }

    @Override
    public void updateBitrate(int bps) {
        // A rate of 0 is ignored. Before start() or after capture the rate is kept for the next
        // start.
        if (bps != 0) {
            encoderParams.mBitrate = bps; // update
            if (bitrateManager != null) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, encoderParams.mBitrate);
                encoder.setParameters(params); // apply dynamic update

                bitrateManager.registerEncoderBitrateUpdate(encoderParams.mBitrate);
            }
        }
    }

    @Override
    public void setIFrame() {
        if (encoder != null) {
            Bundle params = new Bundle();
            // Asks the encoder for a sync frame as soon as possible. Before start() or after
            // release there is no encoder and the call does nothing.
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            encoder.setParameters(params);
        }
    }

    @Override
    public void resume() {
        if (Logger.VERBOSE) Logger.v();
    }

    @Override
    public void pause() {
        if (Logger.VERBOSE) Logger.v();

    }

    @Override
    public void lowerBitrate() {
        // Steps down by 10 %, e.g. 500000 to 450000. Nothing changes once the result would be 1024
        // or less, nor while not capturing (current rate 0).
        int newBitrate = (int)((getCurrentEncoderBitrate()) * 0.9);
        if (newBitrate > 1024)
            updateBitrate(newBitrate);
    }

    // __________________________________________

    public final void releaseEncoder() {
        // The bitrate manager is stopped first so it cannot request a rate change on an encoder
        // being released.
        if (bitrateManager != null) {
            bitrateManager.stop();
            bitrateManager = null;
        }

        if (encoder != null) {
            // An IllegalStateException from stop is logged and swallowed so release() and the
            // muxer shutdown still run.
            try {
                encoder.stop();
            } catch (IllegalStateException ex) {
                Logger.w("tried to stop encoder while on Released state!");
                Logger.w("EXCEPTION: " + ex.toString());
                ex.printStackTrace();
            }

            encoder.release();
            encoder = null;
        }

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        if (muxer != null) {
            // The muxer is finalized after the encoder has stopped and its input surface is freed.
            // It was started only if the encoder reported its output format.
            if (muxerStarted) muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

    public final void releaseTextureManager() {
        if (textureManager != null) {
            textureManager.release();
            textureManager = null;
        }
    }

    public final void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public final void attachPreviewTexture() {
        textureManager = new SurfaceTextureManager();
        SurfaceTexture texture = textureManager.getSurfaceTexture();

        try {
            camera.setPreviewTexture(texture);
        } catch (IOException ioe) {
            throw new RuntimeException("setPreviewTexture failed", ioe);
        }

    }

    public final void openCamera(int desiredWidth, int desiredHeight) {
        // Each session opens the camera afresh, and releaseCamera must have run since the last
        // one.
        if (camera != null) {
            throw new RuntimeException("camera already initialized");
        }

        camera = AndroidMedia.acquireCamera(Facing.Back);
        if (camera == null) {
            throw new RuntimeException("failed to acquired back-facing camera!");
        }


        Camera.Parameters params = camera.getParameters();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

        applyPreviewSize(params, desiredWidth, desiredHeight);

        // A rejected parameter set is ignored, and capture continues with the camera's current
        // settings.
        try {
            camera.setParameters(params);
        } catch (Exception ex) {
        }

        // This is the size requested in params, not one read back from the camera.
        Camera.Size previewSize = params.getPreviewSize();

        if (Logger.INFO) Logger.i("aqcuired camera, preview size is " + previewSize.width + "x" + previewSize.height);
    }


    public static void applyPreviewSize(Camera.Parameters params, int desiredWidth, int desiredHeight) {

        // handle fast "preview in video mode" size
        Camera.Size bestVideoSize = params.getPreferredPreviewSizeForVideo();

        // An exact match is required. Otherwise the preferred video preview size is used, and if
        // there is none the camera default stays.
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (size.width == desiredWidth && size.height == desiredHeight) {
                params.setPreviewSize(desiredWidth, desiredHeight);
                return;
            }
        }

        Log.w("CameraToMpegTestNewApi", "Unable to set preview size to " + desiredWidth + "x" + desiredHeight);
        if (bestVideoSize != null) {
            params.setPreviewSize(bestVideoSize.width, bestVideoSize.height);
        }
    }


    public final void setupEncoder(int width, int height, int rate) {
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);

        // set some required properties
        format.setInteger(MediaFormat.KEY_BIT_RATE, rate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The encoder is always told 9 fps with a sync frame every 5 s, whatever frameRate holds.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 9);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        if (Logger.VERBOSE) Logger.v("encoder ...");

        // create a MediaCodec encoder
        try {
            encoder = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException ioe) {
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }

        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // get a Surface we can use for input and wrap it with a class that handles the EGL work
        inputSurface = new CodecInputSurface(encoder.createInputSurface());
                // Caller-creates-surface
                //  - This method can only be called in the Configured state
                //  - Be sure to call this method after configure(MediaFormat, Surface, MediaCrypto, int) and before start().
        encoder.start(); // encoding is happening async! byte-buffers are the output


        if (Logger.VERBOSE) Logger.v("encoder-bitrate-manager ...");

        // When a fixed Bitrate is set, every correction request reapplies that fixed rate.
        // Otherwise the manager's suggested rate is used.
        EncoderBitrateManager.Listener bitrateManagerListener = new EncoderBitrateManager.Listener() {
            @Override
            public void onEncoderBitrateCorrectionRequired(int newBitrate) {
                if (Logger.VERBOSE) Logger.v(String.format(Locale.US, "%d bps", newBitrate));

                if (bitrate != Bitrate.None) { // fixed

                    int fixedBps = bitrate.toBytesPerSecond(bitrate);
                    applyBitrate(fixedBps);
                } else { // variate
                    applyBitrate(newBitrate);
                }
            }
        };

        bitrateManager = new EncoderBitrateManagerImpl();
        // The manager starts with the configured rate as its current value.
        bitrateManager.start(rate, rate, 10, 5*1000, bitrateManagerListener);

        if (saveToFile) {
            String FILES_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
            String dirName = FILES_DIR + "/test-output";

            File dir = new File(dirName);

            dir.mkdirs();
            File outputFile = new File(dir, createOutputFileName());
            String outputPath = outputFile.toString();
            Log.i("CameraToMpegTestNewApi", "Output file is: " + outputPath);


            // Create a MediaMuxer.  We can't add the video track and start() the muxer here,
            // because our MediaFormat doesn't have the Magic Goodies.  These can only be
            // obtained from the encoder after it has started processing data.
            //
            // We're not actually interested in multiplexing audio.  We just want to convert
            // the raw H.264 elementary stream we get from MediaCodec into a .mp4 file.
            try {
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException ioe) {
                throw new RuntimeException("MediaMuxer creation failed", ioe);
            }

            // -1 and false mark that no track exists until the first format change.
            videoTrackIndex = -1;
            muxerStarted = false;
        }
    }

    public final void applyBitrate(int newBitrate) {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newBitrate);
        encoder.setParameters(params);

        bitrateManager.registerEncoderBitrateUpdate(newBitrate);

        // Every applied rate, fixed or variable, is reported to the listener.
        listener.onNewBitrate(newBitrate);
    }

    /** Generates a timestamp-based name for the output file, something like "20140123_1756_02.mp4".
     *
     * @return relative file name
     */
    public final String createOutputFileName() {
        // Names have one-second resolution and use the default locale, so two sessions started in
        // the same second get the same name.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmm_ss").format(new Date());
        return String.format("%s.mp4", timestamp);
    }



    public final void drainEncoder(boolean endOfStream) {
        final int TIMEOUT_USEC = 10_000;


        // With endOfStream set, the loop below keeps polling through INFO_TRY_AGAIN_LATER until a
        // buffer carries BUFFER_FLAG_END_OF_STREAM. Without it, the loop returns after the first
        // empty 10 ms wait.
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                }
                // otherwise keep spinning to await EOS
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (saveToFile && muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                Log.d("CameraToMpegTestNewApi", "encoder output format changed: " + newFormat);

                // now that we have the Magic Goodies, start the muxer
                if (saveToFile) {
                    // The track can only be added once the encoder reports its output format, so
                    // the muxer starts here and not in setupEncoder. A second format change while
                    // saving throws.
                    videoTrackIndex = muxer.addTrack(newFormat);
                    muxer.start();
                    muxerStarted = true;
                }

            } else if (encoderStatus < 0) {
                Log.w("CameraToMpegTestNewApi", "MediaCodec: unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                // Codec-config buffers go to the listener only. Zeroing size keeps them out of the
                // muxer and out of the bitrate manager's byte count below.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data is passed on to the listener, but not written to the muxer.
                    byte[] data = new byte[bufferInfo.size];
                    encodedData.position(bufferInfo.offset);
                    encodedData.get(data, 0, bufferInfo.size);

                    listener.onCapturedFrame(data);

                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (saveToFile && !muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    if (saveToFile) {
                        muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);
                    }

                    byte[] data = new byte[bufferInfo.size];
                    encodedData.get(data, 0, bufferInfo.size);

                    listener.onCapturedFrame(data);

                    bitrateManager.registerEncoderOutputBytesCount(data.length);
                }

                // Every dequeued buffer index is handed back to the codec, including config-only
                // buffers.
                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w("CameraToMpegTestNewApi", "reached end of stream unexpectedly");
                    }
                    break;      // out of while
                }
            }
        }
    }

}
