package com.zenvalin.medialib;

/**
 * Video encoder bitrate setting. None means no fixed rate. The text form is what the preferences
 * store: toString and fromString are inverses.
 */
public enum Bitrate {
    None,
    _256kbps;

    public static String toString(Bitrate bitrate) {
        switch (bitrate) {
            case _256kbps:
                return "256kbps";
            case None:
            default:
                return "none";
        }
    }

    /**
     * Throws IllegalArgumentException for any text toString does not produce.
     */
    public static Bitrate fromString(String text) {
        for (Bitrate bitrate : values()) {
            if (toString(bitrate).equals(text)) {
                return bitrate;
            }
        }
        throw new IllegalArgumentException("unknown bitrate: \"" + text + "\"");
    }

    /**
     * kbps counts 1000 bits, so 256 kbps is 256000 bits or 32000 bytes per second. None gives 0.
     */
    public static int toBytesPerSecond(Bitrate bitrate) {
        switch (bitrate) {
            case _256kbps:
                return 256 * 1000 / 8;
            case None:
            default:
                return 0;
        }
    }
}
