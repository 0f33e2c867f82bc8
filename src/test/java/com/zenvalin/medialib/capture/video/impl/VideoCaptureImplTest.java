package com.zenvalin.medialib.capture.video.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;
import android.os.Bundle;

import com.zenvalin.medialib.Bitrate;
import com.zenvalin.medialib.CaptureState;
import com.zenvalin.medialib.capture.video.VideoCapture;
import com.zenvalin.medialib.codecs.VideoEncoderParams;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Video capture set up as MediaClientImpl.startVideoCapture does. Robolectric has a camera
 * and a MediaCodec but no encoder input surface, so the session ends in Error there; it must
 * still release what it opened and let stop() return.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCaptureImplTest {
    private final ExecutorService stopper = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "test-stopper");
        t.setDaemon(true);
        return t;
    });

    @After
    public void tearDown() {
        stopper.shutdownNow();
    }

    @Test
    public void endsInErrorAtTheEncoderSurfaceAndReleasesCameraAndEncoder() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);

        Bundle extras = new Bundle();
        extras.putAll(new VideoEncoderParams(0, 0, Bitrate.toBytesPerSecond(Bitrate._256kbps), 10).toBundle());
        extras.putBoolean("save_video_input_to_mp4_file", false);
        BlockingQueue<CaptureState> states = new LinkedBlockingQueue<>();
        VideoCaptureImpl capture = new VideoCaptureImpl();
        capture.init(640, 480, 10, null, null, new VideoCapture.Listener() {
            @Override public void onNewBitrate(int bitsPerSecond) { }
            @Override public void onCapturedFrame(byte[] frame) { }
            @Override public void onStateChanged(CaptureState state) { states.add(state); }
        }, extras);
        capture.start();

        CaptureState state;
        do {
            state = states.poll(10, TimeUnit.SECONDS);
        } while (state != null && state != CaptureState.Error);
        assertEquals(CaptureState.Error, state);
        assertEquals("the back camera was opened", 1, ShadowCamera.getLastOpenedCameraId());

        stopper.submit(capture::stop).get(5, TimeUnit.SECONDS);
        assertNull("camera released", capture.camera);
        assertNull("encoder released", capture.encoder);
        assertEquals(CaptureState.Error, capture.getState());
    }
}
