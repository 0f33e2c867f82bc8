/*
 * Checks the G.711 A-law encoder and decoder against known code points, a full round trip over all
 * 256 codes, and the -1 result when the output buffer is too small. The pcm helper packs ints into
 * 16-bit little-endian bytes, low byte first.
 */
package com.zenvalin.medialib.capture.audio.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The G.711 A-law codec as MediaClientImpl calls it (16-bit little-endian PCM). */
public class CMG711Test {
    private final CMG711 codec = new CMG711();

    private static byte[] pcm(int... samples) {
        // For -1000 (0xFC18) the cast keeps the low byte 0x18, and the shift by 8 leaves 0xFC as
        // the high byte.
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return pcm;
    }

    @Test
    public void encodesAndDecodesKnownALawCodePoints() {
        // ITU-T G.711 A-law: +0 -> D5, -1 -> 55, +max -> AA, -max -> 2A; 255/256 straddle segments 0 and 1
        int[] samples = {0, -1, 32767, -32768, 255, 256, 1000, -1000};
        byte[] codes = {(byte) 0xD5, 0x55, (byte) 0xAA, 0x2A, (byte) 0xDA, (byte) 0xC5, (byte) 0xFA, 0x7A};
        // The buffer is larger than needed, and encode returns the count written: one code per two
        // PCM bytes.
        byte[] out = new byte[16000];
        assertEquals(codes.length, codec.encode(pcm(samples), 0, samples.length * 2, out));
        for (int i = 0; i < codes.length; i++) {
            assertEquals("sample " + samples[i], codes[i], out[i]);
        }

        byte[] decoded = new byte[2 * codes.length];
        assertEquals(decoded.length, codec.decode(codes, 0, codes.length, decoded));
        // Decoding returns each code's reconstruction value, not the original sample: 0 comes back
        // as 8, and 1000 as 1008.
        assertArrayEquals(pcm(8, -8, 32256, -32256, 248, 264, 1008, -1008), decoded);
    }

    @Test
    public void everyCodeSurvivesDecodeThenEncode() {
        byte[] codes = new byte[256];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = (byte) i;
        }
        byte[] pcm = new byte[512];
        // Decode writes two bytes per code. Encoding those back must reproduce every code exactly.
        assertEquals(512, codec.decode(codes, 0, 256, pcm));
        byte[] again = new byte[256];
        assertEquals(256, codec.encode(pcm, 0, 512, again));
        assertArrayEquals(codes, again);
    }

    @Test
    public void refusesAnOutputBufferTooSmall() {
        // 3 bytes cannot hold the 4 codes from 8 PCM bytes, and 7 bytes cannot hold the 8 PCM
        // bytes from 4 codes. Both calls return -1.
        assertEquals(-1, codec.encode(new byte[8], 0, 8, new byte[3]));
        assertEquals(-1, codec.decode(new byte[4], 0, 4, new byte[7]));
    }
}
