/*
 * Keeps encoder output near a target bitrate: output byte counts feed an XpsMeter as bits, each
 * value it reports reaches correctEncoderBitrate, and a deviation beyond the tolerance percent
 * asks the listener for a scaled encoder bitrate. start must precede byte registration, which uses
 * the meter without a null check; stop drops the meter so a later start builds a new one.
 */
package com.zenvalin.medialib.capture.video.impl;

import com.zenvalin.basicslib.Logger;
import com.zenvalin.medialib.helpers.XpsMeter;
import com.zenvalin.medialib.helpers.XpsMeterImpl;

public class EncoderBitrateManagerImpl implements EncoderBitrateManager {
    public XpsMeter bitrateMeter;
    public double targetBitrate;
    public double actualBitrate;
    public double deviationTolerance;
    public double encoderBitrate;
    public long meterInterval;
    public EncoderBitrateManager.Listener listener;

    /**
     * Routes each measured value from the meter listener into correctEncoderBitrate.
     */
    public static void forwardMeasuredBitrate(EncoderBitrateManagerImpl encoderBitrateManager, double value) {
        encoderBitrateManager.correctEncoderBitrate(value);
    }

    @Override
    public double currentBitrate(){
        // Returns the bitrate last set on the encoder, not the measured one.
        return encoderBitrate;
    }

    public final void stopBitrateMeter(){
        if(bitrateMeter==null) {
            if(Logger.WARNING)
                Logger.w("has no bitrate-meter object!");
            return;
        }
        bitrateMeter.stop();
        // Clearing the field lets a later startBitrateMeter create a fresh meter.
        bitrateMeter=null;
    }

    @Override
    public synchronized void registerEncoderBitrateUpdate(int newBitrate) {
        encoderBitrate = newBitrate;
        assert bitrateMeter != null;
        // The local copy is null-checked so the reset is skipped before start or after stop.
        XpsMeter bitrateMeter = this.bitrateMeter;
        if(bitrateMeter != null)
            bitrateMeter.reset();
    }

    @Override
    public synchronized void registerEncoderOutputBytesCount(int bytes) {
        assert bitrateMeter != null;
        // Bytes become bits, so 1500 bytes adds 12000.
        bitrateMeter.addValue(bytes*8);
    }

    @Override
    public synchronized void start(int targetBitrate, int encoderBitrate, int maxDeviationPercent, long meterIntervalInMsecs, EncoderBitrateManager.Listener listener) {
        this.targetBitrate = targetBitrate;
        this.encoderBitrate = encoderBitrate;
        this.deviationTolerance = maxDeviationPercent;
        this.meterInterval = meterIntervalInMsecs;
        this.listener = listener;
        // Runs after the fields are set because the meter uses meterInterval; a second start keeps
        // the existing meter.
        startBitrateMeter();
    }

    @Override
    public synchronized void stop() {
        stopBitrateMeter();
        targetBitrate = -1;
    }

    public final void startBitrateMeter(){
        if(bitrateMeter!=null){
            if(Logger.WARNING)
                Logger.w("already started, skip!");
            return;
        }
        XpsMeter.Listener meterListener = new XpsMeter.Listener() {
            @Override
            public void onNewValue(double value) {
                EncoderBitrateManagerImpl.forwardMeasuredBitrate(EncoderBitrateManagerImpl.this,value);
            }
            @Override public void onNewAverageValue(double average) {};
        };
        bitrateMeter = new XpsMeterImpl();
        bitrateMeter.start(meterInterval, meterListener);
    }

    public final void correctEncoderBitrate(double newBitrate){
        // A zero reading is ignored, which also keeps the formula below from dividing by zero.
        if(newBitrate==0) return;
        actualBitrate = (int)newBitrate;
        double deviationPercent = calculateDeviationPercent(actualBitrate, targetBitrate);
        if(Logger.VERBOSE)
            Logger.v(String.format("target=%.0f, encoder=%.0f, actual=%.0f, dev=%.0f%%",
                    targetBitrate, encoderBitrate, actualBitrate, deviationPercent));
        if( Math.abs(deviationPercent) > deviationTolerance ){
            // Scales the encoder setting by target over actual: target 1000000, encoder 1000000
            // and actual 1250000 give 25% deviation and, above a 10% tolerance, a request for
            // 800000.
            double correctedEncoderBitrate = encoderBitrate * targetBitrate / actualBitrate;
            if(Logger.VERBOSE)
                Logger.v(String.format("requesting new encoder bitrate: %.0f ...", correctedEncoderBitrate));
            // After stop the target is -1, so the result is negative and no request is sent.
            if(correctedEncoderBitrate>0)
                listener.onEncoderBitrateCorrectionRequired((int)correctedEncoderBitrate);
        }
    }
    public final double calculateDeviationPercent(double value, double base){
        return (value-base)/base*100;
    }
}
