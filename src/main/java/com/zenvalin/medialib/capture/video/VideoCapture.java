/*
 * Declares the video capture contract: a caller passes image size, frame rate, preview surface and
 * a listener to init, drives capture with start, stop, pause and resume, and tunes encoding
 * through the bitrate and setIFrame calls, while frames, bitrate changes and state changes come
 * back through the listener.
 */
package com.zenvalin.medialib.capture.video;

import android.os.Bundle;
import android.view.SurfaceHolder;

import com.zenvalin.basicslib.Size;
import com.zenvalin.medialib.Bitrate;
import com.zenvalin.medialib.CaptureState;

// video-capture對外接口
public interface VideoCapture {

    /**
     * Sentinel fps values: a negative one for an unknown rate and a large one for no limit.
     */
    float UNKOWN_FPS = -1;
    float UNLIMITED_FPS = 9999;
    interface Listener {
        void onCapturedFrame(byte[] data);

        void onNewBitrate(int bitrate);

        void onStateChanged(CaptureState newState);
    }

    // 所有參數(解析度等等)都會再這裡給
    void init(int imageWidth,
              int imageHeight,
              int fps,
              SurfaceHolder previewSurface,
              Size userSetDesiredImageSize,
              Listener listener);

    // 所有參數(解析度等等)都會再這裡給
    void init(int imageWidth,
              int imageHeight,
              int fps,
              SurfaceHolder previewSurface,
              Size actualCaptureImageSize,
              Listener listener,
              Bundle initialParams);
    void start();
    void stop();
    void pause();
    void resume();

    // 指定IFrame
    void setIFrame();
    void lowerBitrate();

    float getActualFps();
    Size getVideoImageSize();

    double getCurrentEncoderBitrate();

    CaptureState getState();

    void updateBitrate(Bitrate encodingBitrate);
    void updateBitrate(int bitrate);

    void updateCamera(int imageWidth, int imageHeight);
}
