/*
 * Exercises the H.264 encoder and the two decoder wrappers on Robolectric's shadow MediaCodec,
 * where each codec registered here copies its input buffer to its output unchanged and records the
 * format and surface it was configured with and every input it processed. Each test registers such
 * a codec, builds a wrapper and calls init, feeds it eight-byte units through offer, and then
 * checks the recorded configuration, the recorded inputs and what offer returned. The three lists
 * are instance fields, so every test starts with them empty and index 0 holds what the codec that
 * test created saw first.
 */
package com.zenvalin.medialib.codecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The codec wrappers on Robolectric's MediaCodec, whose codecs here copy input to output. */
@RunWith(RobolectricTestRunner.class)
public class H264CodecsTest {
    /**
     * Formats passed to onConfigured, in call order; index 0 is the configuration of the first
     * codec a test creates.
     */
    private final List<MediaFormat> configured = new ArrayList<>();
    /**
     * Surfaces passed at configuration, kept in step with configured, so the surface decoder's own
     * surface can be checked by identity.
     */
    private final List<Surface> surfaces = new ArrayList<>();
    /**
     * A copy of each input buffer the codec received, so tests can compare what reached the codec
     * with what offer handed back.
     */
    private final List<byte[]> processed = new ArrayList<>();

    /** A copying codec that records its configuration and input. */
    private ShadowMediaCodec.CodecConfig recordingCodec() {
        // Both buffer sizes are 1024, well above the eight-byte units the tests send, so each
        // offered unit fits in one input buffer.
        return new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Takes exactly the remaining input bytes, so the output holds the same bytes in
                // the same order.
                byte[] data = new byte[in.remaining()];
                in.get(data);
                processed.add(data);
                out.put(data);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                configured.add(format);
                surfaces.add(surface);
            }
        });
    }

    /**
     * Eight bytes: the start code 0, 0, 0, 1, then the given type byte, then three fixed bytes;
     * only the type byte differs, which lets the tests tell units apart.
     */
    private static byte[] nal(int type) {
        return new byte[] {0, 0, 0, 1, (byte) type, 0x42, 0x0A, 0x0D};
    }

    /**
     * Offers the inputs in order and collects every output each call returns; the tests only
     * require a lower bound on the count. It can't be used with the surface decoder, whose offer
     * returns null.
     */
    private static List<byte[]> offerAll(Codec codec, byte[]... inputs) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] input : inputs) {
            out.addAll(codec.offer(input));
        }
        return out;
    }

    /** An encoder on a listed AVC encoder that copies input to output. */
    private H264VideoEncoder avcEncoder() {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // Lists the surface color format before YUV420 semi-planar, so the encoder has to pass
        // over the surface format to pick a byte-buffer one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[0])
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatSurface,
                                CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder("test.avc.encoder", recordingCodec()); // created by that name
        // the bundle HttpPushMediaStreamImpl.init builds
        Bundle args = new Bundle();
        args.putInt("width", 640);
        args.putInt("height", 480);
        args.putInt("bitrate", 32000);
        args.putInt("frame_rate", 10);
        H264VideoEncoder encoder = new H264VideoEncoder(args);
        // init creates and configures the codec; configured.get(0) is only filled after this call.
        encoder.init();
        return encoder;
    }

    @Test
    public void encoderUsesTheListedAvcEncoderAndDropsTheFirstByteOfEachOutput() {
        H264VideoEncoder encoder = avcEncoder();
        MediaFormat format = configured.get(0);
        assertEquals(640, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(32000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(10, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        // The semi-planar format is expected even though COLOR_FormatSurface is listed ahead of
        // it.
        assertEquals("first YUV 4:2:0 byte-buffer format listed", CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                format.getInteger(MediaFormat.KEY_COLOR_FORMAT));

        // Output 0 must be the first input minus its first byte: an eight-byte unit comes back as
        // seven bytes, indices 1 to 7.
        List<byte[]> out = offerAll(encoder, nal(0x65), nal(0x41), nal(0x41));
        assertTrue(out.size() >= 2);
        assertArrayEquals(Arrays.copyOfRange(nal(0x65), 1, 8), out.get(0));
        encoder.close();
    }

    @Test
    public void encoderStampsFramesInMicroseconds() {
        H264VideoEncoder encoder = avcEncoder();
        // Taken before any frame goes in, so a wall-clock stamp in microseconds is at least
        // startMs times 1000; a stamp in milliseconds would be about a thousand times too small
        // and fail.
        long startMs = System.currentTimeMillis();
        assertTrue(offerAll(encoder, nal(0x65), nal(0x41)).size() >= 1);
        assertTrue(encoder.bufferInfo.presentationTimeUs >= startMs * 1000);
        encoder.close();
    }

    @Test
    public void bufferDecoderReturnsEachOutputWhole() {
        // Registered by MIME type rather than by name, so the decoder has to find it by type.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, recordingCodec());
        H264ToBufferVideoDecoder decoder = new H264ToBufferVideoDecoder();
        decoder.init();
        // The buffer decoder configures itself at 640 by 480 without being given a size.
        assertEquals(640, configured.get(0).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, configured.get(0).getInteger(MediaFormat.KEY_HEIGHT));

        long startMs = System.currentTimeMillis();
        List<byte[]> out = offerAll(decoder, nal(0x67), nal(0x65), nal(0x41));
        // Unlike the encoder, nothing is trimmed here: the first unit reaches the codec whole, and
        // the first two outputs match the offered units byte for byte.
        assertArrayEquals(nal(0x67), processed.get(0));
        assertTrue(out.size() >= 2);
        assertArrayEquals(nal(0x67), out.get(0));
        assertArrayEquals(nal(0x65), out.get(1));
        assertTrue(decoder.bufferInfo.presentationTimeUs >= startMs * 1000);
        decoder.release();
    }

    @Test
    public void surfaceDecoderRendersOntoItsSurface() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, recordingCodec());
        Surface surface = new Surface(new SurfaceTexture(0));
        H264ToSurfaceVideoDecoder decoder = new H264ToSurfaceVideoDecoder(surface);
        decoder.init();

        assertSame(surface, surfaces.get(0));
        // This decoder configures at width 1280, not the 640 of the buffer decoder.
        assertEquals(1280, configured.get(0).getInteger(MediaFormat.KEY_WIDTH));
        // offer returns null because output goes to the surface rather than back to the caller,
        // yet the units still reach the codec in order.
        assertNull(decoder.offer(nal(0x67)));
        assertNull(decoder.offer(nal(0x65)));
        assertArrayEquals(nal(0x67), processed.get(0));
        assertArrayEquals(nal(0x65), processed.get(1));

        decoder.release();
    }
}
