package com.zenvalin.medialib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The text form the preferences store, and the rate the encoder is given. */
public class BitrateTest {
    @Test
    public void textFormReadsBackToTheSameValue() {
        for (Bitrate bitrate : Bitrate.values()) {
            assertEquals(bitrate, Bitrate.fromString(Bitrate.toString(bitrate)));
        }
        assertEquals(32000, Bitrate.toBytesPerSecond(Bitrate._256kbps));
        assertEquals(0, Bitrate.toBytesPerSecond(Bitrate.None));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTextIsRejected() {
        Bitrate.fromString("512kbps");
    }
}
