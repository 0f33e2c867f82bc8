/*
 * Decodes H.264 data straight onto a Surface given at construction, so nothing decoded comes back
 * to the caller. init creates, configures and starts the decoder for 1280x720, throwing a
 * RuntimeException if that fails. offer queues one input buffer and renders at most one ready
 * output frame, each step waiting up to 10000 microseconds. release stops and frees the codec.
 * With a null surface, each method logs and returns early.
 */
package com.zenvalin.medialib.codecs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.zenvalin.basicslib.Logger;

import java.nio.ByteBuffer;
import java.util.List;

public class H264ToSurfaceVideoDecoder implements Codec {

    public MediaCodec codec;
    public Surface        surface;

    public H264ToSurfaceVideoDecoder(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void init() {

        if(surface == null){
            if (Logger.ERROR) Logger.e("no surface!");
            return;
        }

        try {

            codec = MediaCodec.createDecoderByType("video/avc");
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
            codec.configure(format, surface, null, 0);
            codec.start();
            if (Logger.VERBOSE) Logger.v("succeeded to create and start decoder");

        } catch (Exception e) {
            if (Logger.ERROR) Logger.e("failed to create and start decoder");
            if (Logger.ERROR) Logger.e("EXCEPTION: " + e.toString());
            e.printStackTrace();
            // The codec created before the failure is released; release() then finds no codec.
            if (codec != null) {
                codec.release();
                codec = null;
            }
            throw new RuntimeException("Could not create h264 decoder", e);
        }
    }

    @Override
    public List<byte[]> offer(byte[] dataIn) {
        if(surface == null){
            if (Logger.ERROR) Logger.e("no surface!");
            return null;
        }

        // The timeout is in microseconds; if no buffer frees up within 10 ms, this input is
        // dropped without notice.
        int inIndex = codec.dequeueInputBuffer(10000);
        if (inIndex >= 0) {
            ByteBuffer buffer = codec.getInputBuffers()[inIndex];
            buffer.put(dataIn);
            // Every buffer is queued with presentation time 0 and no flags.
            codec.queueInputBuffer(inIndex, 0, dataIn.length, 0, 0);
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex = codec.dequeueOutputBuffer(info, 10000);
        // true renders the frame to the surface; only one output is taken per call, so any others
        // wait for the next offer.
        if(outIndex >= 0) codec.releaseOutputBuffer(outIndex, true);
        // Always null, because the output goes to the surface and not to the caller.
        return null;
    }

    @Override
    public void release() {

        if(surface == null){
            if (Logger.ERROR) Logger.e("no surface!");
            return;
        }

        if(codec == null) {
            if (Logger.ERROR) Logger.e("no codec!");
            return;
        }

        codec.stop();
        codec.release();
        codec = null;
    }

}
