package com.zenvalin.medialib.capture.audio.impl;

/**
 * G.711 A-law codec (ITU-T G.711) between 16-bit little-endian PCM and one byte per sample.
 * Both methods write from the start of the output array and return the number of bytes written,
 * or -1 when the arguments do not fit (null arrays, range outside the input, output too small).
 */
public class CMG711 {

    /** A-law code to 16-bit linear sample. */
    private static final short[] ALAW_TO_LINEAR = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            int a = i ^ 0x55;
            int t = (a & 0x0F) << 4;
            int seg = (a & 0x70) >> 4;
            if (seg == 0) {
                t += 8;
            } else {
                t += 0x108;
                t <<= seg - 1;
            }
            ALAW_TO_LINEAR[i] = (short) ((a & 0x80) != 0 ? t : -t);
        }
    }

    /**
     * Encodes length bytes of PCM (length / 2 samples; a trailing odd byte is ignored) into
     * length / 2 A-law bytes.
     */
    public int encode(byte[] in, int offset, int length, byte[] out) {
        if (!fits(in, offset, length) || out == null || out.length < length / 2) {
            return -1;
        }
        int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            int p = offset + 2 * i;
            out[i] = linearToAlaw((short) ((in[p] & 0xFF) | (in[p + 1] << 8)));
        }
        return samples;
    }

    /**
     * Decodes length A-law bytes into 2 * length bytes of PCM.
     */
    public int decode(byte[] in, int offset, int length, byte[] out) {
        if (!fits(in, offset, length) || out == null || out.length < 2 * length) {
            return -1;
        }
        for (int i = 0; i < length; i++) {
            short sample = ALAW_TO_LINEAR[in[offset + i] & 0xFF];
            out[2 * i] = (byte) sample;
            out[2 * i + 1] = (byte) (sample >> 8);
        }
        return 2 * length;
    }

    private static boolean fits(byte[] in, int offset, int length) {
        return in != null && offset >= 0 && length >= 0 && offset + length <= in.length;
    }

    private static byte linearToAlaw(short sample) {
        // 13-bit magnitude with the sign folded into the mask; even bits are inverted (0x55).
        int pcm = sample >> 3;
        int mask;
        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = 0;
        while (seg < 8 && pcm >= (0x20 << seg)) {
            seg++;
        }
        int aval = seg << 4;
        aval |= (seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0F;
        return (byte) (aval ^ mask);
    }
}
