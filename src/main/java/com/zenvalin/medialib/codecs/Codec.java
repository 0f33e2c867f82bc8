package com.zenvalin.medialib.codecs;

import java.util.List;

/**
 *
 * SimpleEncoder interface
 */

public interface Codec {
    /**
     * Initialization method to be called before any Encoding is done
     */
    void init();

    /**
     * The method receives a fresh input buffer, and returns fresh encoded buffer
     * @param inputData input buffer
     * @return encoder's output buffer
     */
    List<byte []> offer(byte[] inputData);

    /**
     * Release encoder resources
     */
    void release();

}
