/*
 * Encodes bytes as standard Base64 text over the letters A–Z and a–z, the digits, '+' and '/',
 * with '=' padding, and can break the output into 76-character lines each followed by CRLF. A
 * static initializer builds the 64-entry encode table and a reverse lookup table. encode sizes the
 * output array exactly, turns each full 3-byte group into 4 characters through
 * overwrite4ByteGroup, and inserts separators as line ends are reached. It then pads a trailing 1-
 * or 2-byte remainder.
 */
package org.util.codec.binary.base64;

/**
 * Base64 encoding.
 */
public class Base64Encoder {

    /** Chunk separator. */
    static final byte[] CRLF = "\r\n".getBytes();

    /**
     * Maps a 6-bit value 0..63 to its output character.
     */
    private static byte[] encodeTable = new byte[64];
    /**
     * Maps a character code back to its 6-bit value; codes outside the alphabet hold -1.
     */
    private static byte[] decodeTable = new byte[255];

    static {
        int i, j;

        for (i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }

        for (i = (int) 'Z'; i >= 'A'; i--) {
            decodeTable[i] = (byte) (i - 'A');
        }

        for (i = (int) 'z'; i >= 'a'; i--) {
            decodeTable[i] = (byte) (i - 'a' + 26);
        }

        for (i = (int) '9'; i >= '0'; i--) {
            decodeTable[i] = (byte) (i - '0' + 52);
        }

        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        for (i = 0; i <= 25; i++) {
            encodeTable[i] = (byte) ('A' + i);
        }
        for (i = 26, j = 0; i <= 51; i++, j++) {
            encodeTable[i] = (byte) ('a' + j);
        }
        for (i = 52, j = 0; i <= 61; i++, j++) {
            encodeTable[i] = (byte) ('0' + j);
        }

        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    // Basic Buffer Methods:

    /**
     * Encode into a new byte array.
     *
     * @param bytes the source byte array
     * @return encoding as a new byte array
     */
    public static byte[] encode(byte[] bytes) {
        return encode(bytes, false);
    }

    /**
     * Encode into a new byte array optionally chunking the output.
     *
     * @param bytes the source byte array
     * @param chunk whether to chunk output or not
     * @return encoding as a new byte array
     */
    public static byte[] encode(byte[] bytes, final boolean chunk) {
        // Example: 5 bytes are 40 bits, giving one full 24-bit group and mod 16, which means two
        // leftover bytes.
        final int mod = (bytes.length * Byte.SIZE) % 24;
        int groups24bit = (bytes.length * Byte.SIZE) / 24;

        // A partial group still takes 4 characters with padding, so 5 bytes need (1+1)*4 = 8.
        int bufLen = (mod != 0) ? (groups24bit + 1) * 4 : groups24bit * 4;

        int nbrChunks = 0;
        if (chunk) {
            final int chunkSize = 76;
            // One CRLF per started 76-character line; 8 characters give 1 chunk and a length of
            // 10, and 76 characters give 1 chunk and 78.
            nbrChunks = (CRLF.length == 0) ? 0 : (int) Math.ceil((float) bufLen / chunkSize);

            bufLen += nbrChunks * CRLF.length;
        }

        final byte[] buf = new byte[bufLen];
        int ndx = 0;
        int ptr = 0;
        // Position just past the current line, where the next CRLF goes.
        int next = 76;
        int cnt = 0;
        int chunksSoFar = 0;
        int d1, d2, d3;

        // Process groups of 6 bits from three full bytes:

        for (ndx = 0; ndx < groups24bit; ndx++) {
            // Masking with 0xFF turns the signed byte into 0..255 so the shifts below bring in no
            // sign bits.
            d1 = bytes[ptr++] & 0xFF;
            d2 = bytes[ptr++] & 0xFF;
            d3 = bytes[ptr++] & 0xFF;

            // Example: 'M','a','n' (0x4D,0x61,0x6E) give indices 19,22,5,46, which encode as
            // "TWFu".
            overwrite4ByteGroup(buf, cnt, d1, d2, d3);
            cnt += 4;

            if (chunk && cnt == next) {
                overwriteCRLF(buf, cnt);
                chunksSoFar++;
                // After k separators the next line ends at (k+1)*76 + k*CRLF.length, for example
                // 154 after the first.
                next = (chunksSoFar + 1) * 76 + CRLF.length * chunksSoFar;
                cnt += CRLF.length;
            }
        }

        // Process remaining bytes if any:
        if (mod == 8) {
            // One leftover byte: its top 6 bits, then its low 2 bits shifted up, then two '=';
            // 0x4D gives "TQ==".
            d1 = bytes[ptr++] & 0xFF;
            d2 = (d1 & 0x03) << 4;
            d1 = (d1 >> 2) & 0x3f;
            buf[cnt++] = encodeTable[(byte) d1];
            buf[cnt++] = encodeTable[(byte) d2];
            buf[cnt++] = '=';
            buf[cnt++] = '=';
        } else if (mod == 16) {
            // Two leftover bytes yield three 6-bit values, the last with its low 2 bits zero, then
            // one '='.
            d1 = bytes[ptr++] & 0xFF;
            d2 = bytes[ptr++] & 0xFF;
            d3 = (d2 & 0x0f) << 2;

            d2 = ((d2 >> 4) & 0x0f) | ((d1 & 0x03) << 4);
            d1 = (d1 >> 2) & 0x3f;

            buf[cnt++] = encodeTable[(byte) d1];
            buf[cnt++] = encodeTable[(byte) d2];
            buf[cnt++] = encodeTable[(byte) d3];
            buf[cnt++] = '=';
        }

        // Adds the last line's CRLF when the output did not end exactly on a 76-character line;
        // for 57 input bytes the loop already wrote it.
        if (chunk && chunksSoFar < nbrChunks) {
            overwriteCRLF(buf, buf.length - CRLF.length);
        }

        return buf;
    }

    private static void overwriteCRLF(final byte[] buf, final int ptr) {
        System.arraycopy(CRLF, 0, buf, ptr, CRLF.length);
    }

    /**
     * Splits 24 bits into four 6-bit indices, high bits first, and writes them over
     * buf[ptr..ptr+3].
     */
    private static void overwrite4ByteGroup(final byte[] buf, final int ptr, final int d1, final int d2, final int d3) {

        buf[ptr + 0] = encodeTable[(d1 >> 2) & 0x3f];
        buf[ptr + 1] = encodeTable[((d2 >> 4) & 0x0f) | ((d1 & 0x03) << 4)];
        buf[ptr + 2] = encodeTable[((d3 >> 6) & 0x03) | ((d2 & 0x0f) << 2)];
        buf[ptr + 3] = encodeTable[d3 & 0x3f];
    }
}
