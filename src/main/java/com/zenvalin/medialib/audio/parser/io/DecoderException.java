package com.zenvalin.medialib.audio.parser.io;

/**
 * This means that the stream is probably not in the correct format.
 * Or there are unrecoverable errors.
 */
public class DecoderException extends Exception {
    /**
     * Thrown for malformed data, e.g. no boundary within 1,000,000 bytes.
     */
    public DecoderException(String message) {
        super(message);
    }
}
