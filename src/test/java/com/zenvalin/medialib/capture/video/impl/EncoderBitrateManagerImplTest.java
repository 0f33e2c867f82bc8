package com.zenvalin.medialib.capture.video.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The encoder bitrate manager as VideoCaptureImpl drives it: encoder output bytes in, a
 * corrected encoder bitrate out when the measured rate leaves the tolerance.
 */
@RunWith(RobolectricTestRunner.class) // Logger writes to android.util.Log
public class EncoderBitrateManagerImplTest {
    private static final long INTERVAL_MS = 500;

    private final EncoderBitrateManagerImpl manager = new EncoderBitrateManagerImpl();
    private final BlockingQueue<Integer> requests = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        manager.stop();
    }

    @Test
    public void requestsEncoderRateScaledByTargetOverMeasuredAfterAnUpdate() throws Exception {
        manager.start(8000, 8000, 10, INTERVAL_MS, requests::add);
        manager.registerEncoderOutputBytesCount(100000); // dropped: the update below restarts the measurement
        manager.registerEncoderBitrateUpdate(4000);
        manager.registerEncoderOutputBytesCount(2000); // 16000 bits in one interval of at least 0.5 s

        // 4000 * 8000 / measured: about 1000 (more if the timer is late); about 20 had the update not
        // restarted the measurement, 2000 had it not taken the new encoder rate
        Integer corrected = requests.poll(5, TimeUnit.SECONDS);
        assertNotNull(corrected);
        assertTrue("corrected " + corrected, corrected >= 500 && corrected < 1900);

        manager.registerEncoderOutputBytesCount(100000); // would ask again at the next interval
        manager.stop();
        assertNull("request after stop()", requests.poll(3 * INTERVAL_MS, TimeUnit.MILLISECONDS));
    }

    @Test
    public void staysQuietWhileTheMeasuredRateIsWithinTolerance() throws Exception {
        // 4000 bits per >= 0.5 s is at most 8000 bps: within 100 % of the target whatever the timer does
        manager.start(8000, 8000, 100, INTERVAL_MS, requests::add);
        manager.registerEncoderOutputBytesCount(500);
        assertNull(requests.poll(INTERVAL_MS * 5 / 2, TimeUnit.MILLISECONDS));
    }
}
