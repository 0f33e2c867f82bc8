package com.zenvalin.medialib.audio.parser.io.bytes;

/**
 * Base64 for MIME parts (RFC 2045).
 */
public class Base64
{
    /**
     * Decodes base64 text given as bytes. Line breaks and other characters outside the base64
     * alphabet are skipped; padding is optional. Throws IllegalArgumentException when the padding
     * is wrong or a single character is left over.
     */
    public static byte[] decodeBase64(final byte[] base64Data)
    {
        return android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
    }
}
