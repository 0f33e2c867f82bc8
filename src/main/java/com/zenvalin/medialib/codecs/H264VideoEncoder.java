/*
 * Encodes raw video frames to H.264 with the first MediaCodec encoder that AndroidMedia lists for
 * the AVC mime type. The constructor reads width, height, bitrate and frame rate from a Bundle.
 * init then creates, configures and starts the codec once, and offer feeds one frame and returns
 * all encoded buffers ready at that moment, with the first byte of each dropped. offer is
 * synchronized, so calls on one instance do not interleave. close is the method that stops and
 * frees the codec.
 */
package com.zenvalin.medialib.codecs;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import com.zenvalin.basicslib.Logger;
import com.zenvalin.medialib.AndroidMedia;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * SimpleEncoder Interface implementation for Android MediaCodec
 */

public class H264VideoEncoder  implements Codec {

    //region Encoder Parameters Class
    public class EncoderParams {
        /**
         * Filled only by parseParams and read by init when it builds the MediaFormat; bitrate is
         * in bits per second and frameRate in frames per second, as the MediaFormat keys expect.
         */
        public int width;
        public int height;
        public int bitrate;
        public int frameRate;

        public EncoderParams(){

        }
    }

    //endregion

    //region Members

    public static final String TARGET_MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    // Encoder identifier (unique per process)
    public static final AtomicInteger encoderCount = new AtomicInteger(0);
    /**
     * Set from the shared counter each time init passes its checks, so ids start at 1 and are
     * unique within the process; used only in log messages.
     */
    public int encoderId;

    // Requested encoder parameters
    public EncoderParams params = null;

    public MediaCodec codec = null;
    public MediaCodec.BufferInfo bufferInfo = null;
    /**
     * Set when start succeeds; a later init returns early while it is true.
     */
    public boolean initialized = false; // no init already

    //endregion

    //region C'tor and Method

    /**
     * Ctor
     * @param params encoding parameters
     */

    public H264VideoEncoder (Bundle params) {
        if (Logger.VERBOSE) Logger.v(params.toString());

        this.params = parseParams(params);
        if(this.params == null && Logger.ERROR) Logger.e("failed to parse params!");
    }

    public void close() {
        try {
            // Stops, then releases the codec; any exception, such as a null codec before init, is
            // only printed.
            codec.stop();
            codec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final EncoderParams parseParams (Bundle params) {
        EncoderParams tmpParams = new EncoderParams();

        // parse params
        tmpParams.width = params.getInt("width");
        tmpParams.height= params.getInt("height");
        tmpParams.bitrate = params.getInt("bitrate");
        tmpParams.frameRate = params.getInt("frame_rate");
        return tmpParams;
    }

    /**
     * Initialize codec, based on existing encoding parameters
     */

    @Override
    public void init (){

        if (initialized) {
            if (Logger.WARNING) Logger.w("already initiated, ignore!");
            return;
        }

        if (this.params == null) {
            if (Logger.ERROR) Logger.e("failed to parse params!");
            return;
        }

        // get new encoder ID
        this.encoderId = encoderCount.addAndGet(1);

        // get codec info of target
        List<MediaCodecInfo> codecInfos = AndroidMedia.getEncodersSupportingMimeType(TARGET_MIME_TYPE);
        if (codecInfos.size() == 0) {
            if (Logger.ERROR)
                Logger.e(String.format(Locale.US, "failed to get a codec with mime-type \"%s\"", TARGET_MIME_TYPE));
            return;
        }
        if (Logger.VERBOSE)
            Logger.v(String.format(Locale.US, "found %d codec(s) matching mime type \"%s\": %s",
                    codecInfos.size(), TARGET_MIME_TYPE, AndroidMedia.getNames(codecInfos).toString()));
        // When several encoders match, the first one in the list is used.
        MediaCodecInfo avcCodecInfo = codecInfos.get(0);

        // get codec profile-levels
        List<MediaCodecInfo.CodecProfileLevel> profileLevels = AndroidMedia.getSupportedProfileLevels(avcCodecInfo, TARGET_MIME_TYPE);
        if (Logger.VERBOSE)
            Logger.v(String.format(Locale.US, "target encoder supports %d profile level(s): %s",
                    profileLevels.size(), AndroidMedia.toString(profileLevels)));

        // create encoder
        try {
            // log
            if (Logger.VERBOSE) Logger.v(String.format(Locale.US, "AvcEncoder_%d: " + ", creating encoder with name \"%s\"...", this.encoderId, avcCodecInfo.getName()));

            this.codec = MediaCodec.createByCodecName(avcCodecInfo.getName());

            // set encoder parameters
            if (Logger.VERBOSE)
                Logger.v("setting encoder configuration...");
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(TARGET_MIME_TYPE, this.params.width, this.params.height);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, this.params.bitrate);
            // The input color format is chosen by AndroidMedia for this encoder, so callers must
            // supply frames in that layout.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, AndroidMedia.selectColorFormat(avcCodecInfo, TARGET_MIME_TYPE));
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, this.params.frameRate);
            // set group of pictures (GOP) interval in seconds
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

            // CONFIGURE_FLAG_ENCODE with no surface makes this a buffer-to-buffer encoder that is
            // fed through offer.
            this.codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // start encoder
            if (Logger.VERBOSE)
                Logger.v("starting encoder...");
            this.bufferInfo = new MediaCodec.BufferInfo();
            this.codec.start();
            this.initialized = true;

            if (Logger.VERBOSE)
                Logger.v("done!");

        } catch (Exception e) {
            if (Logger.ERROR) Logger.e("failed to create/configure/start codec!");
            if (Logger.ERROR) Logger.e("EXCEPTION: " + e);
            e.printStackTrace();
            // The codec created before the failure is released, so a retried init leaks none.
            if (this.codec != null) {
                this.codec.release();
                this.codec = null;
            }
            this.initialized = false;
        }
    }


    @Override
    public synchronized List<byte[]> offer(byte[] dataIn) {
        ArrayList<byte[]> frames =  new ArrayList<>();
        try {
            ByteBuffer[] inputBuffers = this.codec.getInputBuffers();
            ByteBuffer[] outputBuffers = this.codec.getOutputBuffers();
            // -1 blocks until an input buffer is free, so offer can wait indefinitely while
            // holding the instance lock.
            int inputBufferIndex = this.codec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                try {
                    inputBuffer.put(dataIn);
                } catch (BufferOverflowException e) {
                    // hand the buffer back empty, so the codec does not run out of input buffers
                    this.codec.queueInputBuffer(inputBufferIndex, 0, 0, System.currentTimeMillis() * 1000, 0);
                    throw e;
                }
                // The timestamp is the wall-clock time in microseconds when the buffer is queued.
                this.codec.queueInputBuffer(inputBufferIndex, 0, dataIn.length, System.currentTimeMillis() * 1000, 0);

            }

            // Zero timeout: only output that has already been produced is collected, and each pass
            // hands its buffer back before asking for the next index.
            int outputBufferIndex = this.codec.dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                // Example: offset 0 and size 100 give a 99-byte array copied from positions 1
                // through 99.
                byte[] data = new byte[this.bufferInfo.size - 1];
                outputBuffer.position(this.bufferInfo.offset + 1); //+1 to skip the first byte of the output
                outputBuffer.limit(this.bufferInfo.size + this.bufferInfo.offset);
                outputBuffer.get(data);
                // The position is set back to the offset before the buffer is returned to the
                // codec.
                outputBuffer.position(this.bufferInfo.offset);

                if (Logger.INFO)
                    Logger.i(String.format("AcvEncoder_%d: %d bytes in, %d bytes written", this.encoderId, dataIn.length, data.length));
                this.codec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = this.codec.dequeueOutputBuffer(bufferInfo, 0);
                frames.add(data);
            }

            // Either status ends the loop; both are only logged here.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                this.codec.getOutputBuffers();
                Log.i("EEN_H264", "VideoEncoderAndroidAvcImpl: Ouput buffers changed");
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                this.codec.getOutputFormat();
                Log.i("EEN_H264", "VideoEncoderAndroidAvcImpl: Ouput format changed");
            }
        } catch(Throwable t) {
            // Any failure, including an oversized frame, is printed and swallowed; the frames
            // collected before it are still returned, possibly none.
            t.printStackTrace();
        }
        return frames;
    }

    /**
     * Release encoder resources
     */

    @Override
    public void release () {
        // Only logs; close() is the method that stops and frees the codec.
        if (Logger.VERBOSE) Logger.v();
    }


    //endregion
}
