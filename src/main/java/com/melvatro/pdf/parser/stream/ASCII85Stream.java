/*
 * Decodes ASCII85 data lazily. The constructor borrows the parent's current bytes, and decode
 * first lets the parent decode, then turns its text into bytes in groups of five characters. A
 * failure leaves the parent's output in place with the length updated, and the decoded flag makes
 * the conversion run only while it is unset.
 */
package com.melvatro.pdf.parser.stream;

import com.melvatro.pdf.parser.Lexer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ASCII85Stream extends Stream {

    public ASCII85Stream(Stream parent) {
        this.parent = parent;
        bytes = parent.bytes == null ? new byte[0] : parent.bytes;
        start = 0;
        pos = 0;
        dict = parent.dict;
        length = bytes.length;
        end = start + length;
    }

    public byte[] decode() {

        if (parent != null) {
            bytes = parent.decode();
        }

        if (!decoded) {

            try {
                bytes = decompress(bytes);
                length = bytes.length;
                end = start + length;
            } catch (Exception e) {
                length = bytes.length;
                end = start + length;
                e.printStackTrace();
            }

            decoded = true;

        }
        return bytes;
    }


    /**
     * Reads groups of five significant characters, skipping whitespace, each worth a base-85 digit
     * from '!' (0) to 'u' (84). The loop repeats only while a full group was read, so a short
     * group or the end marker finishes decoding. Running out of data before the '~>' marker
     * throws.
     */
    private static void decode(byte[] data, ByteArrayOutputStream baos) throws Exception {
        int needBlocksCount = 5;
        int[] five = new int[5];
        int i, j = 0, ch;
        do {
            for (i = 0; i < needBlocksCount; ) {
                do {
                    if (j >= data.length) {
                        throw new IOException("Unexpected end of data in ASCII85Decode");
                    }
                    ch = 0xFF & data[j++];
                } while (Lexer.isSpace(ch));
                five[i] = ch;
                // The end marker must be '~' then '>', possibly with whitespace between them; it
                // ends the current group early with i digits.
                if (five[i] == '~') {
                    do {
                        if (j >= data.length) {
                            throw new IOException("Unexpected end of data in ASCII85Decode");
                        }
                        ch = 0xFF & data[j++];
                    } while (Lexer.isSpace(ch));

                    if (ch != '>') {
                        throw new IOException("Bad character in ASCII85Decode: not ~>");
                    }
                    break;
                }
                if (five[i] >= '!' && five[i] <= 'u') {
                    five[i] -= 0x21;
                    ++i;
                } else if (five[i] == 'z') {
                    if (i != 0) {
                        throw new IOException("Inappropriate 'z' in ASCII85Decode");
                    }
                    // 'z' stands for a whole group of zero bytes
                    java.util.Arrays.fill(five, 0);
                    i = needBlocksCount;
                } else {
                    throw new IOException("Bad character in ASCII85Decode.  offset: " + j + ", char: " + five[i] + "(" + (char) five[i] + ")");
                }
            }
            // A short group of n digits is padded with 84 and yields n-1 bytes, while a full group
            // (i=5) yields four and leaves i=4, so the loop continues. For example, two digits
            // give one byte, taken from bits 24 to 31.
            if (i > 0) {
                java.util.Arrays.fill(five, i, needBlocksCount, 84);
                i--;
            }
            // The sum can exceed Integer.MAX_VALUE and wrap, but for any value below 2^32 the
            // shift-and-mask with 0xFF still extracts the right bytes.
            int value = five[0] * 85 * 85 * 85 * 85 + five[1] * 85 * 85 * 85 + five[2] * 85 * 85 + five[3] * 85 + five[4];
            for (int k = 0; k < i; ++k) {
                int shift = 8 * (needBlocksCount - 2 - k);
                baos.write((byte) (value >> shift & 0xFF));
            }
        }
        while (i == needBlocksCount - 1);

    }


    private byte[] decompress(byte[] bytes) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        decode(bytes, baos);
        return baos.toByteArray();
    }

}
