package com.zenvalin.medialib.helpers;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The rate is the sum added since the last report (or reset) divided by the time actually elapsed
 * since then, so a report right after reset() is not diluted by the time before it. The listener
 * is called outside this object's lock, so it may call back into the meter or take locks held by
 * threads that are adding values.
 */
public class XpsMeterImpl implements XpsMeter {

    public Timer timer;
    public Listener listener;
    public double sum;
    public long periodStartNanos;
    public double ratesSum;
    public long ratesCount;

    @Override
    public synchronized void start(long intervalInMsecs, Listener listener) {
        if (timer != null) {
            timer.cancel();
        }
        this.listener = listener;
        sum = 0;
        ratesSum = 0;
        ratesCount = 0;
        periodStartNanos = System.nanoTime();
        timer = new Timer("XPS-METER", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                report();
            }
        }, intervalInMsecs, intervalInMsecs);
    }

    @Override
    public synchronized void addValue(double value) {
        sum += value;
    }

    @Override
    public synchronized void reset() {
        sum = 0;
        ratesSum = 0;
        ratesCount = 0;
        periodStartNanos = System.nanoTime();
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void report() {
        double value;
        double average;
        Listener listener;
        synchronized (this) {
            if (timer == null) {
                return;
            }
            long now = System.nanoTime();
            double seconds = (now - periodStartNanos) / 1e9;
            value = seconds > 0 ? sum / seconds : 0;
            sum = 0;
            periodStartNanos = now;
            ratesSum += value;
            ratesCount++;
            average = ratesSum / ratesCount;
            listener = this.listener;
        }
        listener.onNewValue(value);
        listener.onNewAverageValue(average);
    }
}
