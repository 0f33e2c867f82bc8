/*
 * Decodes H.264 ("video/avc") data passed in as byte arrays and returns the decoded output as byte
 * arrays through the Codec interface. init creates, configures and starts a MediaCodec for
 * 640x480, and must run before offer, which returns null while the initialized flag is false. Each
 * offer queues one input buffer, blocking until the codec has one free, then collects whatever
 * output is ready without waiting. The configPending flag, set by init, marks the first queued
 * buffer as codec configuration data. release frees the codec and clears the field.
 */
package com.zenvalin.medialib.codecs;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.zenvalin.basicslib.Logger;
import com.zenvalin.medialib.audio.parser.io.bytes.ByteOperations;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class H264ToBufferVideoDecoder implements Codec{
    /**
     * Created by init and shared by offer and release.
     */
    public MediaCodec codec = null;
    public MediaCodec.BufferInfo bufferInfo = null;
    /**
     * Set only when init completes; offer logs and returns null while it is false.
     */
    public boolean initialized = false; // no init already
    /**
     * True from init until the first buffer is queued; that buffer gets BUFFER_FLAG_CODEC_CONFIG,
     * so the caller's first offer after init must carry the codec setup data.
     */
    public boolean configPending = true;

    public H264ToBufferVideoDecoder() {
        this.codec = null;
        initialized = false;
    }

    @Override
    public void init(){
        try {
            // A second init replaces the codec, so the previous one is released first.
            if (codec != null) codec.release();
            codec = MediaCodec.createDecoderByType("video/avc");
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, "video/avc");
            // Requests input buffers of at least 614400 bytes; data that does not fit the buffer
            // makes put throw, and offer then returns null.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 614400);
            format.setInteger(MediaFormat.KEY_WIDTH, 640);
            format.setInteger(MediaFormat.KEY_HEIGHT, 480);
            format.setInteger(MediaFormat.KEY_MAX_WIDTH, 640);
            format.setInteger(MediaFormat.KEY_MAX_HEIGHT, 480);
            format.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP, 1);
            // No surface is given, so decoded frames stay in output buffers that offer copies out.
            codec.configure(format, null, null, 0);
            bufferInfo = new MediaCodec.BufferInfo();
            codec.start();
            initialized = true;
            configPending = true;
            if (Logger.VERBOSE) Logger.v("succeeded to creat decoder");
        } catch (Exception e) {
            if (Logger.ERROR) Logger.e("failed to create codec!");
            if (Logger.ERROR) Logger.e("EXCEPTION: " + e);
            e.printStackTrace();
            // The codec created before the failure is released; releasing it again is harmless.
            if (codec != null) codec.release();
            initialized = false;

        }
    }
    @Override
    public List<byte[]> offer(byte[] dataIn) {

        if (!initialized) {
            if (Logger.ERROR) Logger.e("not initialized!");
            return null;
        }

        if (Logger.VERBOSE) Logger.v("data slice: " + ByteOperations.toByteString(dataIn,0,Math.min(dataIn.length,32)));

        try {

            List<byte[]> frames =  new ArrayList<>();
            // get ByteBuffers of codec
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();

            // get next buffer to write from codec
            int inputBufferIdx = codec.dequeueInputBuffer(-1); //Wait forever
            if(inputBufferIdx >= 0) {
                ByteBuffer buffer = inputBuffers[inputBufferIdx];
                // write data
                buffer.clear();
                try {
                    buffer.put(dataIn);
                } catch (BufferOverflowException e) {
                    // hand the buffer back empty, so the codec does not run out of input buffers
                    codec.queueInputBuffer(inputBufferIdx, 0, 0, System.currentTimeMillis() * 1000, 0);
                    throw e;
                }
                // define buffer type: for first buffer set BUFFER_FLAG_CODEC_CONFIG(2)
                if(this.configPending){
                    // The timestamp is the wall-clock time in microseconds when the buffer is
                    // queued.
                    codec.queueInputBuffer(inputBufferIdx, 0, dataIn.length, System.currentTimeMillis() * 1000, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                    this.configPending = false;
                } else {
                    codec.queueInputBuffer(inputBufferIdx, 0, dataIn.length, System.currentTimeMillis() * 1000, 0); //  for regular buffer set to 0
                }
            } else if (Logger.WARNING) {
                Logger.w("codec has no input buffer available!");
            }


            // get output data from codec
            boolean outputEnd = false;
            // Takes every output buffer that is ready now; with a zero timeout,
            // dequeueOutputBuffer returns a negative status instead of waiting, which ends the
            // loop, and frames not yet produced come back from a later offer.
            while(!outputEnd){
                int outputBufferIdx = -1;
                outputBufferIdx = codec.dequeueOutputBuffer(bufferInfo, 0);
                if(outputBufferIdx >= 0) {

                    ByteBuffer buffer = outputBuffers[outputBufferIdx];
                    // copy the output data

                    byte[] data = new byte[bufferInfo.size];
                    // Copies the size bytes starting at the offset; a size of 0 gives an empty array.
                    buffer.position(bufferInfo.offset);
                    // Example: offset 4 and size 100 set position 4 and limit 104, so get copies
                    // exactly 100 bytes; the position is then set back to the offset.
                    buffer.limit(bufferInfo.size + bufferInfo.offset);
                    buffer.get(data);
                    buffer.position(bufferInfo.offset);
                    if (Logger.INFO)
                        Logger.i(String.format("AcvEncoder: %d bytes in, %d bytes written", dataIn.length, data.length));

                    // render is false because no surface is attached; the buffer goes back to the
                    // codec for reuse once copied.
                    codec.releaseOutputBuffer(outputBufferIdx, false);
                    frames.add(data);

                } else {
                    // Every negative status ends the loop, including the two informational ones
                    // that are only logged here.
                    if (outputBufferIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = codec.getOutputBuffers();
                        if (Logger.INFO)
                            Logger.i("Ouput buffers changed");
                    } else if (outputBufferIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        codec.getOutputFormat();
                        if (Logger.INFO)
                            Logger.i("Ouput format changed");
                    }
                    outputEnd = true;
                }
            }
            this.configPending = false;
            return frames;

        } catch(Exception e) {
            if (Logger.ERROR) Logger.e("failed to create/configure/start codec!");
            if (Logger.ERROR) Logger.e("EXCEPTION: " + e);
            e.printStackTrace();
            // Any failure, including input too large for the buffer, gives null rather than a
            // partial frame list.
            return null;
        }
    }

    @Override
    public void release() {
        codec.release();
        codec = null;
    }
}
