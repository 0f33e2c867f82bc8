package com.zenvalin.medialib.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The rate meter as MediaClientImpl uses it (start, addValue, stop), with reset. */
public class XpsMeterImplTest {
    private static final long INTERVAL_MS = 300;

    private final XpsMeterImpl meter = new XpsMeterImpl();
    private final BlockingQueue<Double> values = new LinkedBlockingQueue<>();
    private final BlockingQueue<Double> averages = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        meter.stop();
    }

    @Test
    public void reportsPerSecondRatesAndTheirAverageUntilStopped() throws Exception {
        meter.start(INTERVAL_MS, new XpsMeter.Listener() {
            @Override public void onNewValue(double value) { values.add(value); }
            @Override public void onNewAverageValue(double average) { averages.add(average); }
        });
        meter.addValue(1000); // dropped by reset()
        meter.reset();
        meter.addValue(20);
        meter.addValue(10);

        // 30 over about 0.3 s: 100 per second, less if the timer is late (about 3400 without the reset)
        Double first = values.poll(5, TimeUnit.SECONDS);
        assertNotNull(first);
        assertTrue("rate " + first, first > 10 && first < 150);
        assertEquals(first, averages.poll(1, TimeUnit.SECONDS), 1e-9);

        // nothing added in the next interval: rate 0, average of the two rates
        assertEquals(0.0, values.poll(5, TimeUnit.SECONDS), 0.0);
        assertEquals(first / 2, averages.poll(1, TimeUnit.SECONDS), 1e-9);

        meter.stop();
        Thread.sleep(100); // a report already past its lock may still land
        values.clear();
        meter.addValue(5);
        assertNull("no report after stop()", values.poll(2 * INTERVAL_MS, TimeUnit.MILLISECONDS));
    }
}
