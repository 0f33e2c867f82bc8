/*
 * Checks three helpers on in-memory input: line reading in CombinedDataInputStream, exp-Golomb
 * decoding in ByteOperations, and value replacement in ListMap.
 */
package com.zenvalin.medialib.audio.parser;

import static org.junit.Assert.assertEquals;

import com.zenvalin.medialib.audio.parser.io.CombinedDataInputStream;
import com.zenvalin.medialib.audio.parser.io.bytes.ByteOperations;
import com.zenvalin.medialib.audio.parser.util.ListMap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The io and utility classes under MultipartAudioStreamParser, on plain input.
 */
public class MultipartAudioStreamParserTest {
    @Test
    public void readNextLineWithoutPrintingConsumesEachLine() throws Exception {
        CombinedDataInputStream in = new CombinedDataInputStream(
                new ByteArrayInputStream("Content-Length: 3\r\ndatalen: 4\n".getBytes(StandardCharsets.US_ASCII)));
        // Both CRLF and a bare LF end a line, and neither appears in the returned text.
        assertEquals("Content-Length: 3", in.readNextLine(false));
        assertEquals("datalen: 4", in.readNextLine(false));
    }

    @Test
    public void expGolombWithEightValueBitsIsUnsigned() throws Exception {
        // seven zero bits, then the value bits 11111111
        ByteOperations.VariableLengthInt vli = ByteOperations.fromExpGolombToInt(new byte[] { 0x01, (byte) 0xFE }, 0);
        // The bits are 0000000 1 1111111: seven leading zeros make a 15-bit code whose trailing
        // eight bits 11111111 are 255, minus one gives 254, and the offset after it is 7 + 8 = 15.
        assertEquals(254, vli.getValue());
        assertEquals(15, vli.getBitOffset());
    }

    @Test
    public void setKeepsSizeEqualToStoredValues() {
        // Two puts store two values under one key. set must replace them so the key holds one
        // value (size 1), and a set on a new key adds one (size 2).
        ListMap<String, String> map = new ListMap<String, String>(4, 2);
        map.put("Timestamp", "1");
        map.put("Timestamp", "2");
        map.set("Timestamp", "3");
        assertEquals(1, map.size());
        map.set("Datalen", "4");
        assertEquals(2, map.size());
    }
}
