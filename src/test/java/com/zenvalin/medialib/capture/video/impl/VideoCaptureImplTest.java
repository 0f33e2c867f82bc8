/*
 * Runs VideoCaptureImpl on shadowed camera, GPU and codec classes and checks the encoded output
 * and the release of each resource. initCapture registers one camera as id 0 with the requested
 * facing, builds encoder extras and calls init at 854x480 and 10 fps; startCapture also calls
 * start(). The sensor's frames are signalled on the main looper, so tests keep idling it while
 * waiting for frames or for a stop() running on a daemon executor. awaitState reads states from a
 * blocking queue, skipping those it is not after.
 */
package com.zenvalin.medialib.capture.video.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;

import com.zenvalin.medialib.Bitrate;
import com.zenvalin.medialib.CaptureState;
import com.zenvalin.medialib.capture.video.VideoCapture;
import com.zenvalin.medialib.codecs.VideoEncoderParams;

import device.ShadowCameraSensor;
import device.ShadowGpuEGL14;
import device.ShadowHardwareCodec;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * Video capture set up as MediaClientImpl.startVideoCapture does, on the device stand-ins
 * (stubs/device): camera sensor -> preview texture -> encoder input surface -> H.264 access units.
 * Frames from the sensor reach the capture thread through the main looper, as on the platform.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraSensor.class, ShadowGpuEGL14.class, ShadowHardwareCodec.class})
public class VideoCaptureImplTest {
    // stop() runs here so the test thread stays free to idle the main looper. Being a daemon, a
    // blocked stop cannot keep the JVM alive.
    private final ExecutorService stopper = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "test-stopper");
        t.setDaemon(true);
        return t;
    });
    // The listener is called from the capture thread, so both collections must be thread-safe.
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private final BlockingQueue<CaptureState> states = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        stopper.shutdownNow();
    }

    private VideoCaptureImpl startCapture(int cameraFacing) {
        VideoCaptureImpl capture = initCapture(cameraFacing, Bitrate._256kbps);
        capture.start();
        return capture;
    }

    private VideoCaptureImpl initCapture(int cameraFacing, Bitrate bitrate) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = cameraFacing;
        // A front-only registration is how the last test gives the device no back camera.
        ShadowCamera.addCameraInfo(0, info);

        Bundle extras = new Bundle();
        // The encoder rate comes from the Bitrate value: 256 kbps gives 32000, and None gives 0.
        extras.putAll(new VideoEncoderParams(0, 0, Bitrate.toBytesPerSecond(bitrate), 10).toBundle());
        extras.putBoolean("save_video_input_to_mp4_file", false);
        VideoCaptureImpl capture = new VideoCaptureImpl();
        capture.init(854, 480, 10, null, null, new VideoCapture.Listener() {
            @Override public void onNewBitrate(int bitsPerSecond) { }
            @Override public void onCapturedFrame(byte[] frame) { frames.add(frame); }
            @Override public void onStateChanged(CaptureState state) { states.add(state); }
        }, extras);
        return capture;
    }

    /** Runs the main looper (where the sensor's frames are signalled) until the condition holds. */
    private static void runMainLooperUntil(long timeoutMillis, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle. On timeout the method returns quietly, so
        // callers must assert afterwards.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    // Each poll waits up to 10 s. The result is null if nothing arrives in that time, otherwise
    // the first matching state, with every earlier state consumed.
    private CaptureState awaitState(CaptureState wanted) throws InterruptedException {
        CaptureState state;
        do {
            state = states.poll(10, TimeUnit.SECONDS);
        } while (state != null && state != wanted);
        return state;
    }

    // Byte 4 is the first byte after a four-byte start code, and its low five bits are the H.264
    // NAL unit type: 7 is SPS, 5 is an IDR slice, 1 is a non-IDR slice.
    private static int nalType(byte[] unit) {
        return unit[4] & 0x1f;
    }

    @Test
    public void encodesCameraFramesUntilStopThenReleasesCameraEncoderAndTexture() throws Exception {
        VideoCaptureImpl capture = startCapture(Camera.CameraInfo.CAMERA_FACING_BACK);
        runMainLooperUntil(10_000, () -> frames.size() >= 4);
        assertTrue("frames: " + frames.size(), frames.size() >= 4);
        assertEquals(CaptureState.On, awaitState(CaptureState.On));
        assertEquals("codec config (SPS) first", 7, nalType(frames.get(0)));
        assertEquals("then a key frame", 5, nalType(frames.get(1)));
        assertEquals("then a predicted frame", 1, nalType(frames.get(2)));
        // The camera is kept because stop() clears the field, and its release is checked on the
        // shadow afterwards.
        Camera camera = capture.camera;

        Future<?> stopped = stopper.submit(capture::stop);
        // stop() may need the main looper, so it is idled until the future completes. get then
        // rethrows any exception from stop.
        runMainLooperUntil(5_000, stopped::isDone);
        stopped.get(1, TimeUnit.SECONDS);
        assertEquals(CaptureState.Off, capture.getState());
        assertTrue("camera released", shadowOf(camera).isReleased());
        assertNull("camera", capture.camera);
        assertNull("encoder released", capture.encoder);
        assertNull("input surface released", capture.inputSurface);
        assertNull("texture released", capture.textureManager);
    }

    @Test
    public void stopRightAfterStartEndsTheCapture() throws Exception {
        VideoCaptureImpl capture = startCapture(Camera.CameraInfo.CAMERA_FACING_BACK);
        capture.stop();
        awaitState(CaptureState.Off); // from init()
        // awaitState consumes states up to its first match, so after init's Off has been taken,
        // this call must find the Off from stopping.
        assertEquals("capture ended", CaptureState.Off, awaitState(CaptureState.Off));
        assertNull("camera", capture.camera);
    }

    @Test
    public void bitrateSetBeforeStartIsTheEncodersRate() throws Exception {
        VideoCaptureImpl capture = initCapture(Camera.CameraInfo.CAMERA_FACING_BACK, Bitrate.None);
        capture.updateBitrate(Bitrate._256kbps);
        capture.start();
        // frames.get(1) is the first frame after the codec config. At 256 kbps its expected length
        // is 32000 / 8 / 9 = 444 bytes with integer division, which a rate taken from the None set
        // at init would not give.
        runMainLooperUntil(10_000, () -> frames.size() >= 2);
        // the stand-in encoder's frames carry the bit rate / 8 / 9 fps bytes
        assertEquals(Bitrate.toBytesPerSecond(Bitrate._256kbps) / 8 / 9, frames.get(1).length);

        Future<?> stopped = stopper.submit(capture::stop);
        runMainLooperUntil(5_000, stopped::isDone);
        stopped.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void endsInErrorWithoutABackCameraAndReleasesAll() throws Exception {
        VideoCaptureImpl capture = startCapture(Camera.CameraInfo.CAMERA_FACING_FRONT);
        // With only a front camera, capture must report Error rather than produce frames.
        assertEquals(CaptureState.Error, awaitState(CaptureState.Error));

        // Stopping after an error must still return within 5 s and leave the camera, encoder and
        // texture cleared.
        stopper.submit(capture::stop).get(5, TimeUnit.SECONDS);
        assertNull("camera", capture.camera);
        assertNull("encoder", capture.encoder);
        assertNull("texture", capture.textureManager);
        assertTrue("no frames", frames.isEmpty());
    }
}
