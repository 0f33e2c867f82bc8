package com.zenvalin.medialib.helpers;

/**
 * "X per second" meter: values added during each interval are reported as a rate per second, e.g.
 * frames per second when 1 is added per frame, or bits per second when bit counts are added.
 */
public interface XpsMeter {

    interface Listener {
        /** The rate per second over the interval just ended. */
        void onNewValue(double value);

        /** The mean of all rates reported since start() or the last reset(). */
        void onNewAverageValue(double average);
    }

    /**
     * Starts a timer that calls the listener every intervalInMsecs, on the timer's own thread.
     */
    void start(long intervalInMsecs, Listener listener);

    void addValue(double value);

    /**
     * Drops what was added in the current interval and the running average; the next interval
     * starts now.
     */
    void reset();

    void stop();
}
