/*
 * Compares Base64Encoder with java.util.Base64. Plain encoding is checked for lengths 0 to 7,
 * which covers every padding case. Chunked encoding is checked against the MIME encoder with a
 * CRLF added, because the MIME encoder puts CRLF only between lines.
 */
package org.util.codec.binary.base64;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class Base64EncoderTest {

    private static byte[] bytes(int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            // i * 37 + 11 wraps past 127 when cast, so the data mixes high and low byte values;
            // for example, i = 4 gives 159, stored as -97.
            data[i] = (byte) (i * 37 + 11);
        }
        return data;
    }

    private static String encode(byte[] data, boolean chunk) {
        return new String(Base64Encoder.encode(data, chunk), StandardCharsets.US_ASCII);
    }

    @Test
    public void encodesWithStandardAlphabetAndPadding() {
        for (int count = 0; count <= 7; count++) {
            byte[] data = bytes(count);
            assertEquals(Base64.getEncoder().encodeToString(data),
                    new String(Base64Encoder.encode(data), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void chunksAt76CharactersWithCrlfAfterEveryLine() {
        // 57 bytes fill one line exactly, 114 two, 100 end on a short line, 200 on a padded one.
        for (int count : new int[] {57, 100, 114, 200}) {
            byte[] data = bytes(count);
            String expected = Base64.getMimeEncoder().encodeToString(data) + "\r\n";
            assertEquals("length " + count, expected, encode(data, true));
        }
    }
}
