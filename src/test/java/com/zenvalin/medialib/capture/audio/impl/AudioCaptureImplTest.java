/*
 * Runs AudioCaptureImpl against Robolectric's ShadowAudioRecord, with the source replaced by a
 * counting byte generator so each delivered frame's bytes can be checked. Capture runs on its own
 * thread and reports through the listener. stop() is called from a separate daemon executor with a
 * timeout, so a stop that never returns fails the test instead of hanging it. The tests check
 * frame size and byte continuity, the On-then-Off state sequence, that no frame arrives after
 * stop, and that a recorder that cannot be created ends in Error.
 */
package com.zenvalin.medialib.capture.audio.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.zenvalin.medialib.CaptureState;
import com.zenvalin.medialib.capture.audio.AudioCapture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** Microphone capture on Robolectric's AudioRecord, started and stopped as MediaClientImpl does. */
@RunWith(RobolectricTestRunner.class)
public class AudioCaptureImplTest {
    private final AudioCaptureImpl capture = new AudioCaptureImpl();
    /**
     * A daemon thread cannot keep the JVM alive if stop() blocks. tearDown's shutdownNow
     * interrupts it.
     */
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
    public void deliversRecordedPcmFramesUntilStopped() throws Exception {
        // the microphone: a counting byte pattern, about 2 ms per read
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // next carries on across reads and wraps through the byte cast, so consecutive frames
            // form one unbroken 0, 1, …, 255, 0, … sequence.
            private int next;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = (byte) next++;
                }
                try {
                    // The sleep paces the capture loop. The interrupt flag is restored so an
                    // interruption from stopping stays visible.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        // Listener calls come from the capture thread, so both collections must be thread-safe.
        List<CaptureState> states = new CopyOnWriteArrayList<>();
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        capture.start(new AudioCapture.Listener() {
            @Override public void onStateChanged(CaptureState state) { states.add(state); }
            @Override public void onCapturedAudioFrame(byte[] frame) { frames.add(frame); }
        });

        List<byte[]> first = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            byte[] frame = frames.poll(5, TimeUnit.SECONDS);
            assertNotNull("frame " + i, frame);
            first.add(frame);
        }
        int next = 0;
        for (byte[] frame : first) {
            // 3200 bytes = 8000 samples/s × 2 bytes × 0.2 s. next is not reset between frames, so
            // the second frame must start at byte 3200 of the pattern.
            assertEquals("200 ms of 8 kHz 16-bit mono", 3200, frame.length);
            for (byte b : frame) {
                assertEquals((byte) next++, b);
            }
        }
        assertEquals(CaptureState.On, states.get(0));

        // get with a 5 s timeout fails the test if stop() does not return.
        stopper.submit(capture::stop).get(5, TimeUnit.SECONDS);
        assertEquals(List.of(CaptureState.On, CaptureState.Off), states);
        // Frames queued before stop returned are dropped. Any that appear during the 50 ms wait
        // fail the check.
        frames.clear();
        Thread.sleep(50);
        assertTrue("frames after stop()", frames.isEmpty());
        // A released AudioRecord reports STATE_UNINITIALIZED.
        assertEquals("recorder released", AudioRecord.STATE_UNINITIALIZED, capture.recorder.getState());
    }

    @Test
    public void stopRightAfterStartEndsTheCapture() throws Exception {
        CountDownLatch frame = new CountDownLatch(1);
        capture.start(new AudioCapture.Listener() {
            @Override public void onStateChanged(CaptureState state) { }
            @Override public void onCapturedAudioFrame(byte[] bytes) { frame.countDown(); }
        });
        capture.stop();
        // The recorder field must still be set when stop() returns immediately after start, and no
        // frame may arrive in the following 500 ms.
        assertNotNull("stop() returned before the capture thread ran", capture.recorder);
        assertFalse("frame after stop()", frame.await(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void recorderThatCannotBeCreatedEndsInErrorAndStopReturns() throws Exception {
        // what getMinBufferSize gives where the device does not take 8 kHz 16-bit mono
        capture.minBufferSize = AudioRecord.ERROR_BAD_VALUE;
        List<CaptureState> states = new CopyOnWriteArrayList<>();
        capture.start(new AudioCapture.Listener() {
            @Override public void onStateChanged(CaptureState state) { states.add(state); }
            @Override public void onCapturedAudioFrame(byte[] frame) { }
        });

        stopper.submit(capture::stop).get(5, TimeUnit.SECONDS);
        assertEquals(List.of(CaptureState.Error, CaptureState.Off), states);
    }
}
