/*
 * Unpacks a WOFF 2.0 font back into a plain sfnt font. convert reads the 48-byte header and the
 * table directory, decompresses the single Brotli stream in which all tables lie back to back, and
 * copies each untransformed table out by a running offset. It then rebuilds glyf and loca from the
 * seven substreams of a transformed glyf, reads each glyph's xMin from the rebuilt glyf, and uses
 * those xMins to rebuild a transformed hmtx, so glyf must be handled before hmtx. The tag-to-bytes
 * map goes to TrueType.writeSfnt, and any malformed input ends in InvalidWoff2Exception.
 */
package com.melvatro.fonts.woff2;

import com.melvatro.fonts.TrueType;

import org.brotli.dec.BrotliInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

/**
 * Turns a WOFF 2.0 font into the sfnt it wraps: reads the table directory, unpacks the Brotli
 * stream and undoes the glyf/loca and hmtx transforms. Font collections are not supported.
 */
public class Woff2Converter {

    /**
     * The first u32 of the header must equal this, or convert refuses the data.
     */
    private static final int SIGNATURE = 0x774F4632; // "wOF2"
    /**
     * A flavor equal to this marks a font collection, which convert refuses before reading the
     * directory.
     */
    private static final int TTCF = 0x74746366; // "ttcf"

    /** Tags by their index in a table directory entry, as the WOFF 2.0 format lists them. */
    private static final String[] KNOWN_TAGS = {
        "cmap", "head", "hhea", "hmtx", "maxp", "name", "OS/2", "post", "cvt ", "fpgm", "glyf", "loca",
        "prep", "CFF ", "VORG", "EBDT", "EBLC", "gasp", "hdmx", "kern", "LTSH", "PCLT", "VDMX", "vhea",
        "vmtx", "BASE", "GDEF", "GPOS", "GSUB", "EBSC", "JSTF", "MATH", "CBDT", "CBLC", "COLR", "CPAL",
        "SVG ", "sbix", "acnt", "avar", "bdat", "bloc", "bsln", "cvar", "fdsc", "feat", "fmtx", "fvar",
        "gvar", "hsty", "just", "lcar", "mort", "morx", "opbd", "prop", "trak", "Zapf", "Silf", "Glat",
        "Gloc", "Feat", "Sill"
    };

    /** Reads big-endian values and the WOFF 2.0 variable-length numbers from a byte array. */
    private static class Reader {
        /**
         * The byte array shared by every Reader over the same data; each Reader is only a window
         * onto part of it.
         */
        final byte[] b;
        /**
         * Cursor that every read advances; callers also move it directly to skip fields or whole
         * blocks.
         */
        int pos;
        /**
         * Exclusive limit of the window; u8 and copy check against it, so no read passes it.
         */
        final int end;

        /**
         * Rejects a window that lies outside the array or starts after its end, so later reads
         * only need to compare against end.
         */
        Reader(byte[] b, int pos, int end) throws InvalidWoff2Exception {
            if (pos < 0 || end > b.length || pos > end) {
                throw new InvalidWoff2Exception("stream out of bounds");
            }
            this.b = b;
            this.pos = pos;
            this.end = end;
        }

        /**
         * Every other read goes through u8 or copy, so this end check guards the multi-byte reads
         * too.
         */
        int u8() throws InvalidWoff2Exception {
            if (pos >= end) {
                throw new InvalidWoff2Exception("unexpected end of data");
            }
            return b[pos++] & 0xff;
        }

        /**
         * Big-endian, first byte high: bytes 0x01 0x02 give 258.
         */
        int u16() throws InvalidWoff2Exception {
            return (u8() << 8) | u8();
        }

        /**
         * The cast turns 0x8000–0xFFFF into negatives, e.g. 0xFFFF gives -1, which is how the
         * contour count of a composite glyph and negative bounding boxes are read.
         */
        short s16() throws InvalidWoff2Exception {
            return (short) u16();
        }

        /**
         * The long keeps values of 0x80000000 and above positive, so they can be compared with
         * lengths without going negative.
         */
        long u32() throws InvalidWoff2Exception {
            return ((long) u16() << 16) | u16();
        }

        /**
         * UIntBase128: seven value bits per byte, most significant first, and a set high bit means
         * another byte follows; bytes 0x81 0x00 give (1 << 7) | 0 = 128.
         */
        int base128() throws InvalidWoff2Exception {
            long value = 0;
            for (int i = 0; i < 5; i++) {
                final int c = u8();
                // A leading 0x80 would only add zero high bits, so such a non-minimal encoding is
                // refused.
                if (i == 0 && c == 0x80) {
                    throw new InvalidWoff2Exception("UIntBase128 with leading zero");
                }
                value = (value << 7) | (c & 0x7f);
                // Checked after every byte, so the value never grows past 32 bits before the next
                // shift.
                if (value > 0xFFFFFFFFL) {
                    throw new InvalidWoff2Exception("UIntBase128 overflow");
                }
                if ((c & 0x80) == 0) {
                    // The value becomes an array length and an offset, so it must fit a signed
                    // int.
                    if (value > Integer.MAX_VALUE) {
                        throw new InvalidWoff2Exception("table too large");
                    }
                    return (int) value;
                }
            }
            throw new InvalidWoff2Exception("UIntBase128 longer than 5 bytes");
        }

        /**
         * 255UInt16: a byte below 253 is the value itself, 253 is followed by a full u16, 255 adds
         * 253 to the next byte and 254 adds 506; bytes 254 10 give 516.
         */
        int u255() throws InvalidWoff2Exception {
            final int code = u8();
            if (code == 253) {
                return u16();
            } else if (code == 255) {
                return u8() + 253;
            } else if (code == 254) {
                return u8() + 253 * 2;
            }
            return code;
        }

        /**
         * A negative n, as a corrupt length could give, is refused along with a run past end.
         */
        void copy(ByteArrayOutputStream out, int n) throws InvalidWoff2Exception {
            if (n < 0 || pos + n > end) {
                throw new InvalidWoff2Exception("unexpected end of data");
            }
            out.write(b, pos, n);
            pos += n;
        }
    }

    public static byte[] convert(byte[] woff2) throws InvalidWoff2Exception {
        // 48 bytes is the whole fixed header, so the header reads below cannot run out before the
        // directory.
        if (woff2 == null || woff2.length < 48) {
            throw new InvalidWoff2Exception("not a WOFF2 font");
        }
        final Reader h = new Reader(woff2, 0, woff2.length);
        if (h.u32() != SIGNATURE) {
            throw new InvalidWoff2Exception("not a WOFF2 font");
        }
        final int flavor = (int) h.u32();
        if (flavor == TTCF) {
            throw new InvalidWoff2Exception("WOFF2 font collections are not supported");
        }
        // The declared total length must match the array length exactly.
        if (h.u32() != woff2.length) {
            throw new InvalidWoff2Exception("WOFF2 length does not match the data");
        }
        final int numTables = h.u16();
        // Read only to advance the cursor.
        h.u16(); // reserved
        h.u32(); // totalSfntSize
        // Length of the Brotli stream that starts right after the table directory.
        final long compressedSize = h.u32();
        // Skips the major and minor version (4 bytes) and the five u32 offsets and lengths of the
        // metadata and private blocks, leaving pos at 48, where the directory starts.
        h.pos += 4 + 5 * 4; // version, meta and private blocks
        if (numTables == 0) {
            throw new InvalidWoff2Exception("no tables");
        }

        // Parallel arrays indexed by directory position; the order matters because the
        // decompressed tables follow the same order.
        final String[] tags = new String[numTables];
        final int[] origLength = new int[numTables];
        final int[] length = new int[numTables];
        final boolean[] transformed = new boolean[numTables];
        for (int i = 0; i < numTables; i++) {
            final int flags = h.u8();
            // The low six bits pick a tag from KNOWN_TAGS, 63 meaning that four explicit tag bytes
            // follow; the top two bits are the transform version.
            final int index = flags & 0x3f;
            if (index == 63) {
                // Each tag byte becomes one char from 0 to 255.
                tags[i] = new String(new char[] {(char) h.u8(), (char) h.u8(), (char) h.u8(), (char) h.u8()});
            } else if (index < KNOWN_TAGS.length) {
                tags[i] = KNOWN_TAGS[index];
            } else {
                throw new InvalidWoff2Exception("unknown table index " + index);
            }
            final int version = flags >> 6;
            origLength[i] = h.base128();
            // Unless the table turns out to be transformed, its stream length is its original
            // length.
            length[i] = origLength[i];
            // glyf and loca are transformed with version 0, hmtx with version 1; other versions of
            // them and other tables mean no transform
            if ("glyf".equals(tags[i]) || "loca".equals(tags[i])) {
                transformed[i] = version == 0;
            } else if ("hmtx".equals(tags[i])) {
                transformed[i] = version == 1;
            } else if (version != 0) {
                throw new InvalidWoff2Exception("table " + tags[i] + " has an unknown transform");
            }
            if (transformed[i]) {
                // A transformed table's length in the stream comes from a second UIntBase128,
                // transformLength.
                length[i] = h.base128();
                // A transformed loca has nothing stored because it is rebuilt from glyf.
                if ("loca".equals(tags[i]) && length[i] != 0) {
                    throw new InvalidWoff2Exception("transformed loca must be empty");
                }
            }
        }
        // h.pos now points just past the directory, where the compressed stream begins;
        // compressedSize is a long, so the sum cannot overflow.
        if (h.pos + compressedSize > woff2.length) {
            throw new InvalidWoff2Exception("compressed data out of bounds");
        }
        // The cast keeps every bit because compressedSize was just bounded by the array length.
        final byte[] data = decompress(woff2, h.pos, (int) compressedSize);

        final TreeMap<String, byte[]> tables = new TreeMap<String, byte[]>();
        final int[] offsets = new int[numTables];
        // Running offset into the decompressed data; each table starts where the previous one
        // ended.
        int pos = 0;
        for (int i = 0; i < numTables; i++) {
            offsets[i] = pos;
            pos += length[i];
            // pos < 0 catches an int overflow from summing very large lengths.
            if (pos > data.length || pos < 0) {
                throw new InvalidWoff2Exception("table " + tags[i] + " beyond the decompressed data");
            }
            // Transformed tables are not copied here; their offsets are kept for the passes below.
            if (!transformed[i]) {
                final byte[] t = new byte[length[i]];
                System.arraycopy(data, offsets[i], t, 0, length[i]);
                tables.put(tags[i], t);
            }
        }

        // Stays null unless a transformed glyf is met; a transformed hmtx cannot be rebuilt
        // without it.
        int[] xMins = null;
        // Its own pass runs before the hmtx pass, so glyf is rebuilt first whatever the directory
        // order.
        for (int i = 0; i < numTables; i++) {
            if (transformed[i] && "glyf".equals(tags[i])) {
                final byte[][] glyfLoca = reconstructGlyf(data, offsets[i], offsets[i] + length[i]);
                tables.put("glyf", glyfLoca[0]);
                tables.put("loca", glyfLoca[1]);
                // glyfLoca[2][0] is the loca index format byte that reconstructGlyf packed in the
                // third slot.
                xMins = xMins(glyfLoca[0], glyfLoca[1], glyfLoca[2][0]);
            }
        }
        for (int i = 0; i < numTables; i++) {
            if (transformed[i] && "hmtx".equals(tags[i])) {
                if (xMins == null) {
                    throw new InvalidWoff2Exception("transformed hmtx needs a transformed glyf");
                }
                tables.put("hmtx", reconstructHmtx(data, offsets[i], offsets[i] + length[i], tables, xMins));
            }
        }
        // Refuses a font with only one of the two, e.g. an untransformed glyf with no loca entry.
        if (tables.containsKey("glyf") != tables.containsKey("loca")) {
            throw new InvalidWoff2Exception("glyf and loca must come together");
        }
        // The TreeMap hands the tables to writeSfnt sorted by tag.
        return TrueType.writeSfnt(flavor, tables);
    }

    /**
     * Reads the Brotli decoder until read gives 0 or -1; runtime exceptions from the decoder are
     * wrapped as well, so a broken stream always surfaces as InvalidWoff2Exception.
     */
    private static byte[] decompress(byte[] b, int offset, int length) throws InvalidWoff2Exception {
        try {
            final InputStream in = new BrotliInputStream(new ByteArrayInputStream(b, offset, length));
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (final IOException | RuntimeException e) {
            throw new InvalidWoff2Exception("broken Brotli stream: " + e.getMessage());
        }
    }

    /**
     * Writes the low 16 bits big-endian; ByteArrayOutputStream.write(int) keeps only the low 8
     * bits of its argument, so -1 becomes 0xFF 0xFF.
     */
    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    /**
     * Rebuilds glyf and loca from the transformed glyf table; returns {glyf, loca, {indexFormat}}.
     */
    private static byte[][] reconstructGlyf(byte[] data, int start, int end) throws InvalidWoff2Exception {
        // The transformed glyf header is read first: reserved, optionFlags, numGlyphs,
        // indexFormat, then the byte sizes of seven substreams.
        final Reader h = new Reader(data, start, end);
        h.u16(); // reserved
        final int optionFlags = h.u16();
        final int numGlyphs = h.u16();
        final int indexFormat = h.u16();
        // Sizes in stream order: contour counts, point counts, flags, glyph data, composites,
        // bounding boxes, instructions.
        final long[] sizes = new long[7];
        for (int i = 0; i < 7; i++) {
            sizes[i] = h.u32();
        }
        // Each substream gets its own Reader over a consecutive window, so they are read in
        // parallel as each glyph needs them.
        final Reader[] s = new Reader[7];
        long p = h.pos;
        for (int i = 0; i < 7; i++) {
            // p is a long so that adding a size near 2^32 cannot wrap before the bound check.
            if (p + sizes[i] > end) {
                throw new InvalidWoff2Exception("glyf stream out of bounds");
            }
            s[i] = new Reader(data, (int) p, (int) (p + sizes[i]));
            p += sizes[i];
        }
        final Reader nContours = s[0], nPoints = s[1], flags = s[2], glyphs = s[3], composites = s[4], bbox = s[5],
            instructions = s[6];
        Reader overlap = null;
        // Bit 0 of optionFlags says an overlap bitmap, one bit per glyph, follows the seven
        // streams.
        if ((optionFlags & 1) != 0) {
            if (p + (numGlyphs + 7) / 8 > end) {
                throw new InvalidWoff2Exception("overlap bitmap out of bounds");
            }
            overlap = new Reader(data, (int) p, Math.min(end, (int) p + (numGlyphs + 7) / 8));
        }
        // The bbox bitmap is padded to whole 32-bit words: 33 glyphs need 2 words, 8 bytes.
        final int bitmapLength = 4 * ((numGlyphs + 31) / 32);
        // The bitmap's start is kept, and the bbox Reader is moved past it to the explicit box
        // values.
        final int bboxBitmap = bbox.pos;
        bbox.pos += bitmapLength;
        if (bbox.pos > bbox.end) {
            throw new InvalidWoff2Exception("bbox bitmap out of bounds");
        }

        final ByteArrayOutputStream glyf = new ByteArrayOutputStream();
        final int[] loca = new int[numGlyphs + 1];
        for (int g = 0; g < numGlyphs; g++) {
            loca[g] = glyf.size();
            // Bits are most significant first: glyph 9 reads byte 1 with mask 0x40.
            final boolean hasBbox = (data[bboxBitmap + (g >> 3)] & (0x80 >> (g & 7))) != 0;
            // The count picks the glyph kind: 0 empty, -1 composite, positive simple; other
            // negatives are refused below.
            final int contours = nContours.s16();
            // An empty glyph writes nothing, so its loca entry equals the next one.
            if (contours == 0) {
                if (hasBbox) {
                    throw new InvalidWoff2Exception("empty glyph " + g + " with a bounding box");
                }
            } else if (contours == -1) {
                if (!hasBbox) {
                    throw new InvalidWoff2Exception("composite glyph " + g + " without a bounding box");
                }
                // A composite starts with -1 and an explicit bounding box, which the bbox check
                // above required.
                writeShort(glyf, -1);
                for (int i = 0; i < 4; i++) {
                    writeShort(glyf, bbox.s16());
                }
                boolean instr = false;
                int f;
                do {
                    // Per component: the flag word, then a two-byte glyph index and the arguments
                    // (4 bytes with 0x1, else 2), plus one scale (0x8), two (0x40) or a 2x2 matrix
                    // (0x80); 0x20 means another component follows and 0x100 that instructions
                    // come after. With f = 0x21, 6 bytes follow and the loop continues.
                    f = composites.u16();
                    instr |= (f & 0x100) != 0;
                    int n = 2 + ((f & 1) != 0 ? 4 : 2);
                    if ((f & 8) != 0) {
                        n += 2;
                    } else if ((f & 0x40) != 0) {
                        n += 4;
                    } else if ((f & 0x80) != 0) {
                        n += 8;
                    }
                    writeShort(glyf, f);
                    composites.copy(glyf, n);
                } while ((f & 0x20) != 0);
                if (instr) {
                    // A composite's instruction length is stored in the glyph stream as a
                    // 255UInt16.
                    final int n = glyphs.u255();
                    writeShort(glyf, n);
                    instructions.copy(glyf, n);
                }
            } else if (contours > 0) {
                // endPts holds cumulative point counts minus one: counts 4 and 3 give 3 and 6.
                final int[] endPts = new int[contours];
                int total = 0;
                for (int c = 0; c < contours; c++) {
                    total += nPoints.u255();
                    endPts[c] = total - 1;
                }
                final int[] xs = new int[total];
                final int[] ys = new int[total];
                final boolean[] on = new boolean[total];
                int x = 0;
                int y = 0;
                // Each point has one flag byte: a clear high bit means on-curve, and the low seven
                // bits choose how many glyph-stream bytes hold the deltas and how they split; bit
                // 0 gives the x sign and bit 1 (flag >> 1) the y sign, set meaning positive.
                for (int i = 0; i < total; i++) {
                    int flag = flags.u8();
                    on[i] = (flag & 0x80) == 0;
                    flag &= 0x7f;
                    int dx;
                    int dy;
                    // Flags 0–9 move only in y: flag 0 with next byte 5 gives dy = -5.
                    if (flag < 10) {
                        dx = 0;
                        dy = withSign(flag, ((flag & 14) << 7) + glyphs.u8());
                    } else if (flag < 20) {
                        dx = withSign(flag, (((flag - 10) & 14) << 7) + glyphs.u8());
                        dy = 0;
                    } else if (flag < 84) {
                        // Flags 20–83: one byte holds a 4-bit dx and a 4-bit dy, each plus 1 and a
                        // bucket of 16 taken from b0; flag 21 with byte 0x23 gives dx = +3, dy =
                        // -4.
                        final int b0 = flag - 20;
                        final int b1 = glyphs.u8();
                        dx = withSign(flag, 1 + (b0 & 0x30) + (b1 >> 4));
                        dy = withSign(flag >> 1, 1 + ((b0 & 0x0c) << 2) + (b1 & 0x0f));
                    } else if (flag < 120) {
                        // Flags 84–119: one byte each, with the 256-sized bucket of each taken
                        // from b0.
                        final int b0 = flag - 84;
                        dx = withSign(flag, 1 + ((b0 / 12) << 8) + glyphs.u8());
                        dy = withSign(flag >> 1, 1 + (((b0 % 12) >> 2) << 8) + glyphs.u8());
                    } else if (flag < 124) {
                        // Flags 120–123: 12 bits each, spread over three bytes.
                        final int b1 = glyphs.u8();
                        final int b2 = glyphs.u8();
                        dx = withSign(flag, (b1 << 4) + (b2 >> 4));
                        dy = withSign(flag >> 1, ((b2 & 0x0f) << 8) + glyphs.u8());
                    } else {
                        // Flags 124–127: a full 16 bits each.
                        dx = withSign(flag, glyphs.u16());
                        dy = withSign(flag >> 1, glyphs.u16());
                    }
                    // Deltas add up to absolute coordinates, which the bounding box and
                    // writePoints need.
                    x += dx;
                    y += dy;
                    xs[i] = x;
                    ys[i] = y;
                }
                // For a simple glyph the instruction length follows its point data in the glyph
                // stream.
                final int instructionLength = glyphs.u255();

                writeShort(glyf, contours);
                // The box is explicit when the bitmap bit is set; otherwise it is computed from
                // the points.
                if (hasBbox) {
                    for (int i = 0; i < 4; i++) {
                        writeShort(glyf, bbox.s16());
                    }
                } else {
                    int xMin = Integer.MAX_VALUE, yMin = Integer.MAX_VALUE, xMax = Integer.MIN_VALUE, yMax = Integer.MIN_VALUE;
                    for (int i = 0; i < total; i++) {
                        xMin = Math.min(xMin, xs[i]);
                        xMax = Math.max(xMax, xs[i]);
                        yMin = Math.min(yMin, ys[i]);
                        yMax = Math.max(yMax, ys[i]);
                    }
                    // All contours can have zero points, leaving the min and max at their starting
                    // extremes, so the box is set to zeros.
                    if (total == 0) {
                        xMin = yMin = xMax = yMax = 0;
                    }
                    writeShort(glyf, xMin);
                    writeShort(glyf, yMin);
                    writeShort(glyf, xMax);
                    writeShort(glyf, yMax);
                }
                for (final int e : endPts) {
                    writeShort(glyf, e);
                }
                writeShort(glyf, instructionLength);
                instructions.copy(glyf, instructionLength);
                // Same most-significant-first bit layout as the bbox bitmap; the bit only marks
                // the first point's flag.
                final boolean overlapping = overlap != null && (data[overlap.pos + (g >> 3)] & (0x80 >> (g & 7))) != 0;
                writePoints(glyf, xs, ys, on, overlapping);
            } else {
                throw new InvalidWoff2Exception("glyph " + g + " has " + contours + " contours");
            }
            // long offsets keep four-byte alignment, short ones need even offsets
            while (glyf.size() % (indexFormat == 0 ? 2 : 4) != 0) {
                glyf.write(0);
            }
        }
        // The extra last entry marks where the last glyph ends.
        loca[numGlyphs] = glyf.size();

        final ByteArrayOutputStream locaOut = new ByteArrayOutputStream();
        for (final int o : loca) {
            if (indexFormat == 0) {
                // The short format stores offset / 2; the even padding above makes that division
                // exact.
                writeShort(locaOut, o / 2);
            } else {
                // The long format stores the high 16 bits, then the low 16.
                writeShort(locaOut, o >>> 16);
                writeShort(locaOut, o);
            }
        }
        // indexFormat travels as a one-byte array so a single byte[][] can be returned.
        return new byte[][] {glyf.toByteArray(), locaOut.toByteArray(), {(byte) indexFormat}};
    }

    /**
     * A set low bit keeps the value positive, a clear one negates it.
     */
    private static int withSign(int flag, int base) {
        return (flag & 1) != 0 ? base : -base;
    }

    /**
     * Writes the flags and coordinates of a simple glyph in the compact TrueType form: short
     * deltas where they fit, "same" bits for zero deltas, repeat counts for equal flags.
     */
    private static void writePoints(ByteArrayOutputStream out, int[] xs, int[] ys, boolean[] on, boolean overlapping) {
        // A first pass builds one flag per point and fills separate x and y byte buffers; a second
        // pass writes the flags with runs compressed, then the x bytes, then the y bytes, as
        // TrueType lays them out.
        final int n = xs.length;
        final int[] fl = new int[n];
        final ByteArrayOutputStream xo = new ByteArrayOutputStream();
        final ByteArrayOutputStream yo = new ByteArrayOutputStream();
        int lastX = 0;
        int lastY = 0;
        for (int i = 0; i < n; i++) {
            // Bit 0 marks on-curve; 0x40 (overlap) is only ever put on the first point.
            int f = on[i] ? 1 : 0;
            if (i == 0 && overlapping) {
                f |= 0x40;
            }
            final int dx = xs[i] - lastX;
            final int dy = ys[i] - lastY;
            // For x, 0x10 alone means the same coordinate as before; with 0x02 (one byte) it means
            // a positive delta. dx = -5 gives 0x02 and byte 5; dx = 300 gives no bits and two
            // bytes.
            if (dx == 0) {
                f |= 0x10;
            } else if (dx > -256 && dx < 256) {
                f |= 0x02 | (dx > 0 ? 0x10 : 0);
                xo.write(Math.abs(dx));
            } else {
                writeShort(xo, dx);
            }
            // y follows the same scheme with 0x20 and 0x04.
            if (dy == 0) {
                f |= 0x20;
            } else if (dy > -256 && dy < 256) {
                f |= 0x04 | (dy > 0 ? 0x20 : 0);
                yo.write(Math.abs(dy));
            } else {
                writeShort(yo, dy);
            }
            fl[i] = f;
            lastX = xs[i];
            lastY = ys[i];
        }
        for (int i = 0; i < n; ) {
            int repeat = 0;
            // Counts flags equal to the first, up to 255 per repeat byte: five equal flags give
            // the flag with 0x08 and then 4.
            while (i + repeat + 1 < n && fl[i + repeat + 1] == fl[i] && repeat < 255) {
                repeat++;
            }
            if (repeat > 0) {
                out.write(fl[i] | 0x08);
                out.write(repeat);
            } else {
                out.write(fl[i]);
            }
            i += repeat + 1;
        }
        final byte[] xb = xo.toByteArray();
        final byte[] yb = yo.toByteArray();
        out.write(xb, 0, xb.length);
        out.write(yb, 0, yb.length);
    }

    /**
     * xMin of every glyph from the rebuilt glyf table, 0 for empty glyphs.
     */
    private static int[] xMins(byte[] glyf, byte[] loca, int indexFormat) {
        // The number of glyphs is the number of loca entries minus one; entries are 2 bytes in the
        // short format and 4 in the long one.
        final int numGlyphs = loca.length / (indexFormat == 0 ? 2 : 4) - 1;
        final int[] res = new int[Math.max(0, numGlyphs)];
        for (int g = 0; g < numGlyphs; g++) {
            // Short entries are stored halved, so they are doubled back into byte offsets.
            final int o = indexFormat == 0 ? (((loca[2 * g] & 0xff) << 8) | (loca[2 * g + 1] & 0xff)) * 2
                : ((loca[4 * g] & 0xff) << 24) | ((loca[4 * g + 1] & 0xff) << 16) | ((loca[4 * g + 2] & 0xff) << 8) | (loca[4 * g + 3] & 0xff);
            final int next = indexFormat == 0 ? (((loca[2 * g + 2] & 0xff) << 8) | (loca[2 * g + 3] & 0xff)) * 2
                : ((loca[4 * g + 4] & 0xff) << 24) | ((loca[4 * g + 5] & 0xff) << 16) | ((loca[4 * g + 6] & 0xff) << 8) | (loca[4 * g + 7] & 0xff);
            // Empty glyphs have no data and keep 0.
            if (next > o) {
                // xMin lies at glyph offset 2, right after numberOfContours; the short cast
                // sign-extends it.
                res[g] = (short) (((glyf[o + 2] & 0xff) << 8) | (glyf[o + 3] & 0xff));
            }
        }
        return res;
    }

    /**
     * Rebuilds hmtx: the advances are stored, left side bearings left out of the transform equal
     * the glyph xMin.
     */
    private static byte[] reconstructHmtx(byte[] data, int start, int end, TreeMap<String, byte[]> tables, int[] xMins)
            throws InvalidWoff2Exception {
        // numberOfHMetrics is the big-endian u16 at bytes 34–35 of hhea.
        final byte[] hhea = tables.get("hhea");
        if (hhea == null || hhea.length < 36) {
            throw new InvalidWoff2Exception("transformed hmtx needs hhea");
        }
        final int numHMetrics = ((hhea[34] & 0xff) << 8) | (hhea[35] & 0xff);
        final int numGlyphs = xMins.length;
        // With no metric or more metrics than glyphs the rebuilt table would not line up with the
        // glyph count.
        if (numHMetrics < 1 || numHMetrics > numGlyphs) {
            throw new InvalidWoff2Exception("bad numberOfHMetrics");
        }
        final Reader r = new Reader(data, start, end);
        // Bit 0 means the side bearings of the first numHMetrics glyphs are left out, bit 1 those
        // of the remaining glyphs; left-out ones are taken from xMins.
        final int flags = r.u8();
        final int[] advances = new int[numHMetrics];
        for (int i = 0; i < numHMetrics; i++) {
            advances[i] = r.u16();
        }
        final int[] lsbs = new int[numGlyphs];
        // The stream holds all advances first and then the side bearings still present, in glyph
        // order.
        for (int i = 0; i < numHMetrics; i++) {
            lsbs[i] = (flags & 1) != 0 ? xMins[i] : r.s16();
        }
        for (int i = numHMetrics; i < numGlyphs; i++) {
            lsbs[i] = (flags & 2) != 0 ? xMins[i] : r.s16();
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output interleaves advance and side bearing for the first numHMetrics glyphs, then
        // side bearings only.
        for (int i = 0; i < numGlyphs; i++) {
            if (i < numHMetrics) {
                writeShort(out, advances[i]);
            }
            writeShort(out, lsbs[i]);
        }
        return out.toByteArray();
    }
}
