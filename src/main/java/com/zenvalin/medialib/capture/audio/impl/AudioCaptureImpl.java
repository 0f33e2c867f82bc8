/*
 * Records 16-bit mono PCM at 8000 Hz from the microphone on its own thread and hands the listener
 * one byte array per read. start and stop share the object's monitor and the running and
 * stopRequested flags. start sets running and launches the thread; stop raises stopRequested, then
 * blocks until the thread has released the recorder. updateState passes On, Error and Off to the
 * listener only when the state actually changes.
 */
package com.zenvalin.medialib.capture.audio.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.os.SystemClock;

import com.zenvalin.basicslib.Logger;
import com.zenvalin.medialib.CaptureState;
import com.zenvalin.medialib.capture.audio.AudioCapture;

/**
 * Audio Capture Implement
 *
 */
public class AudioCaptureImpl implements AudioCapture {

    // callback
    public Listener listener = null;
    public int sampleRate = 8000;
    public int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    public double frameSeconds = 0.2;
    /**
     * 8000 samples/s × 2 bytes per sample × 0.2 s = 3200 bytes, or 200 ms per read. Like
     * minBufferSize, it is computed once at construction, so changing sampleRate afterwards does
     * not resize it.
     */
    public int frameBytes = (int) Math.round((sampleRate * 2 * frameSeconds));
    public AudioRecord recorder;
    // running
    public volatile boolean running = false;
    // stop requested ?
    public volatile boolean stopRequested = false;
    public CaptureState state = CaptureState.Off;
    public AudioCaptureImpl self = this;

    @Override
    public synchronized void start(final Listener listener) {
        // The listener is replaced before the running check. A second start while capturing
        // swaps the listener, then logs and returns.
        this.listener = listener;
        // Same monitor as stop, so running and stopRequested change together. running is set
        // before the thread exists, so a stop() right after start() waits for it.
        if (running) {
            if (Logger.WARNING) {
                Logger.w("thread is already running, abort!");
            }

            return;
        } else {
            running = true;
            stopRequested = false;
        }
        new Thread("AUDIO-CAPTURE") {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                byte[] buffer = new byte[frameBytes];
                try {
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufferSize * 10);
                    recorder.startRecording();
                    while (!stopRequested) {
                        // This is called on every pass, but because updateState ignores repeats,
                        // On is reported once per run.
                        updateState(CaptureState.On);
                        int readBytes = recorder.read(buffer, 0, frameBytes);
                        // Each frame gets its own array of exactly readBytes bytes, so the reused
                        // buffer can be overwritten. A negative error code from read makes this
                        // allocation throw, which ends capture through the catch block.
                        byte[] bufferedData = new byte[readBytes];
                        System.arraycopy(buffer, 0, bufferedData, 0, bufferedData.length);
                        // Frames go to the listener captured from this start call. updateState
                        // uses the field instead, which a later start can replace.
                        listener.onCapturedAudioFrame(bufferedData);
                    }
                } catch (Exception e) {
                    if (Logger.ERROR) {
                        Logger.e("error while capturing and/or encoding audio!");
                    }

                    if (Logger.ERROR) {
                        Logger.e("EXCEPTION: " + e.toString());
                    }

                    e.printStackTrace();
                    updateState(CaptureState.Error);
                } finally {
                    try {
                        if (recorder != null) recorder.stop();
                    } catch (Exception e) {
                    }
                    // Frees the native recorder and the microphone for later recorders.
                    if (recorder != null) recorder.release();

                    // Also runs after a failure, so the listener then sees Error followed by Off.
                    updateState(CaptureState.Off);
                }
                // Cleared only after the recorder is released and Off is reported, so stop returns
                // only once the microphone is free.
                running = false;
            }
        }.start();
    }

    @Override
    public synchronized void stop() {
        if (!running) {
            if (Logger.WARNING) {
                Logger.w("not running, ignore!");
            }

            return;
        }

        stopRequested = true;

        // Polls while still holding the monitor, so start cannot run meanwhile. The wait lasts at
        // least until the current read returns and the thread sees the flag.
        while (running) {
            SystemClock.sleep(20);
        }

    }

    /**
     * 当状态发生变化时,回调listener的onStateChanged
     *
     * @param newState
     */
    public final void updateState(CaptureState newState) {
        if (state != newState) {
            state = newState;
            listener.onStateChanged(newState);
        }
    }
}
