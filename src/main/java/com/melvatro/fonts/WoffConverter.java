/*
 * Unpacks a WOFF 1.0 container into the plain sfnt bytes it holds. convert checks the 44-byte
 * header, the declared total length and the size of the table directory, then walks the 20-byte
 * directory entries. Each table is either inflated through inflate or copied as it is, and the
 * result is stored under its four-letter tag in a TreeMap, so the tables are ordered by tag. That
 * map and the flavor word then go to TrueType.writeSfnt. readInt and readShort decode big-endian
 * fields.
 */
package com.melvatro.fonts;

import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Turns a WOFF 1.0 font into the sfnt (TrueType or OpenType) it wraps. Tables stored shorter
 * than their original length are zlib streams; the others are stored as they are.
 */
public class WoffConverter {

    private static final int SIGNATURE = 0x774F4646; // "wOFF"

    /**
     * Throws InvalidWoffException when the data is not a well-formed WOFF 1.0 font.
     */
    public static byte[] convert(byte[] woff) {
        if (woff == null || woff.length < 44 || readInt(woff, 0) != SIGNATURE) {
            throw new InvalidWoffException("not a WOFF font");
        }
        // The length is masked to an unsigned value, so a header length of 2^31 or more cannot
        // turn negative and match by accident.
        if ((readInt(woff, 8) & 0xFFFFFFFFL) != woff.length) {
            throw new InvalidWoffException("WOFF length does not match the data");
        }
        final int flavor = readInt(woff, 4);
        final int numTables = readShort(woff, 12);
        if (numTables == 0 || 44 + 20 * numTables > woff.length) {
            throw new InvalidWoffException("bad WOFF table directory");
        }
        final TreeMap<String, byte[]> tables = new TreeMap<String, byte[]>();
        for (int i = 0; i < numTables; i++) {
            final int entry = 44 + 20 * i;
            final String tag = new String(woff, entry, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            final long offset = readInt(woff, entry + 4) & 0xFFFFFFFFL;
            final long compLength = readInt(woff, entry + 8) & 0xFFFFFFFFL;
            final long origLength = readInt(woff, entry + 12) & 0xFFFFFFFFL;
            // The fields are held as longs, so offset + compLength cannot overflow. Capping
            // origLength keeps the int casts below exact.
            if (offset + compLength > woff.length || compLength > origLength || origLength > Integer.MAX_VALUE) {
                throw new InvalidWoffException("bad WOFF table " + tag);
            }
            byte[] data;
            // A table is inflated only when it is stored shorter than its original length. For
            // example, 300 stored bytes for 1000 original bytes are inflated, while 1000 for 1000
            // are copied.
            if (compLength < origLength) {
                data = inflate(woff, (int) offset, (int) compLength, (int) origLength, tag);
            } else {
                data = new byte[(int) origLength];
                System.arraycopy(woff, (int) offset, data, 0, data.length);
            }
            tables.put(tag, data);
        }
        return TrueType.writeSfnt(flavor, tables);
    }

    private static byte[] inflate(byte[] woff, int offset, int length, int origLength, String tag) {
        final Inflater inflater = new Inflater();
        try {
            inflater.setInput(woff, offset, length);
            final byte[] out = new byte[origLength];
            int n = 0;
            while (n < origLength && !inflater.finished()) {
                final int r = inflater.inflate(out, n, origLength - n);
                // When there is no progress and more input or a dictionary is needed, the loop
                // stops instead of spinning. The length check below then rejects the truncated
                // table.
                if (r == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                n += r;
            }
            if (n != origLength) {
                throw new InvalidWoffException("WOFF table " + tag + " does not inflate to its length");
            }
            return out;
        } catch (final DataFormatException e) {
            throw new InvalidWoffException("WOFF table " + tag + ": " + e.getMessage());
        } finally {
            // end releases the native zlib memory on every path, including the one that throws.
            inflater.end();
        }
    }

    private static int readInt(byte[] b, int off) {
        // For example, the bytes 00 01 00 00 give 0x00010000, which is 65536.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static int readShort(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }
}
