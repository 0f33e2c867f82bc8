/*
 * Stand-in for a device: the phone's hardware H.264 encoder and decoder, as a Robolectric shadow of
 * android.media.MediaCodec. Robolectric's own codec shadow (buffer queues, format change, copy from
 * input to output) stays, with buffers big enough for an access unit. Added: createInputSurface()
 * gives a Surface tied to its encoder; each frame swapped onto it (ShadowGpuEGL14) becomes one
 * Annex-B access unit of about the configured bit rate, the first one preceded by a codec-config
 * buffer and one in each I-frame interval a key frame; signalEndOfInputStream() queues the
 * end-of-stream buffer; a new bit rate given by setParameters applies to the next frames.
 * The payload after each NAL header is filler, not a coded picture. Test scope only.
 */
package device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowHardwareCodec extends ShadowMediaCodec {
    /** Input and output buffer size; Robolectric's default is 512 bytes. */
    public static final int BUFFER_BYTES = 64 * 1024;
    public static final long INPUT_TIMEOUT_MICROS = 100_000;
    /** Sequence and picture parameter sets (NAL types 7 and 8), each after a start code. */
    public static final byte[] PARAMETER_SETS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    public static final byte IDR_SLICE = 0x65, NON_IDR_SLICE = 0x41;

    private static final Map<Surface, ShadowHardwareCodec> inputSurfaces = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject private MediaCodec codec;
    private MediaFormat format;
    private long frames;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        CodecConfig config = new CodecConfig(BUFFER_BYTES, BUFFER_BYTES, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat configured, Surface surface, MediaCrypto crypto, int flags) {
                format = configured;
            }
        });
        addEncoder(name, config);
        addDecoder(name, config);
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        inputSurfaces.put(surface, this);
        return surface;
    }

    /** A frame was swapped onto the given surface: if it is an encoder's input surface, encode it. */
    static void onFrameSwapped(Surface surface) {
        ShadowHardwareCodec encoder = inputSurfaces.get(surface);
        if (encoder != null) {
            encoder.encodeFrame();
        }
    }

    private void encodeFrame() {
        if (frames == 0) {
            queue(PARAMETER_SETS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }
        int frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        boolean key = frames % Math.max(1, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) * frameRate) == 0;
        int size = Math.min(BUFFER_BYTES, Math.max(5, format.getInteger(MediaFormat.KEY_BIT_RATE) / 8 / frameRate));
        byte[] unit = new byte[size];
        unit[3] = 1;
        unit[4] = key ? IDR_SLICE : NON_IDR_SLICE;
        Arrays.fill(unit, 5, size, (byte) 0x9a);
        queue(unit, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        frames++;
    }

    private void queue(byte[] data, int flags) {
        int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_MICROS);
        if (index < 0) {
            return; // every buffer still waits to be drained: the frame is dropped
        }
        codec.getInputBuffer(index).put(data);
        codec.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, flags);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        for (int i = 0; i < keys.length; i++) {
            if (MediaCodec.PARAMETER_KEY_VIDEO_BITRATE.equals(keys[i])) {
                format.setInteger(MediaFormat.KEY_BIT_RATE, (Integer) values[i]);
            }
        }
    }
}
