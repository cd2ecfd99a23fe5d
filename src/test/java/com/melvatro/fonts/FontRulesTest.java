/*
 * Checks the font code against fontbox on DejaVu fonts read from the system folder, skipping the
 * tests that need them through assumeTrue when they are absent. TrueType objects are compared with
 * fontbox for glyph lookup, kerning and subsetting. Helpers rebuild a font as WOFF and WOFF2 bytes
 * by splitting it into tables, deflating them or applying the WOFF 2.0 glyf transform, and
 * wrapping the data in uncompressed Brotli, so both decoders are checked without outside encoders.
 * The last tests cover splitting text by Unicode block and choosing fonts from a folder through
 * FontCache.
 */
package com.melvatro.fonts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melvatro.cache.FileCache;
import com.melvatro.fonts.kerning.StaticFontKerningData;
import com.melvatro.fonts.woff2.InvalidWoff2Exception;
import com.melvatro.fonts.woff2.Woff2Converter;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.Character.UnicodeBlock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

import org.apache.fontbox.ttf.GlyfCompositeComp;
import org.apache.fontbox.ttf.GlyfCompositeDescript;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.GlyphDescription;
import org.apache.fontbox.ttf.KerningSubtable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules of the font part, checked on the DejaVu fonts of Debian's fonts-dejavu-core against
 * fontbox: character map, kerning, the embedded subset, WOFF and WOFF2 decoding, font choice and
 * splitting text by language group.
 */
class FontRulesTest {

    /**
     * dejaVuSans reads from this folder, and the font-choice test copies its files from it.
     */
    private static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu");

    private static byte[] dejaVuSans() throws IOException {
        final File f = new File(DEJAVU, "DejaVuSans.ttf");
        // assumeTrue ends the test as skipped, not failed, when the font file is missing.
        assumeTrue(f.isFile(), "fonts-dejavu-core is not installed");
        return Files.readAllBytes(f.toPath());
    }

    private static TrueTypeFont fontbox(byte[] data) throws IOException {
        // fontbox gives the reference reading of the same bytes.
        return new TTFParser(true).parse(new ByteArrayInputStream(data));
    }

    @Test
    void cmapGivesTheGlyphsOfFontboxIncludingTheUtf32Map() throws IOException {
        final byte[] data = dejaVuSans();
        final TrueType tt = new TrueType("DejaVuSans.ttf", data, 0, true);
        final TrueTypeFont fb = fontbox(data);
        // For these BMP characters the glyph id must equal fontbox's Unicode cmap lookup.
        for (final int c : new int[] {'A', 'z', 0xE9, 0x416, 0x5D0, 0x20AC}) {
            assertEquals(fb.getUnicodeCmapLookup().getGlyphId(c), tt.getGlyphCode(c), "char " + c);
        }
        assertEquals(0, tt.getGlyphCode(0x4E00)); // no CJK in DejaVu Sans
        // -1 is answered with -1 rather than with glyph 0.
        assertEquals(-1, tt.getGlyphCode(-1));

        // U+10300 OLD ITALIC LETTER A lives in the UTF-32 map only
        assertTrue(tt.hasUTF32Map());
        final int cp = 0x10300;
        // The reference glyph comes from the (3, 10) subtable, the Windows full-Unicode map.
        final int glyph = fb.getCmap().getSubtable(3, 10).getGlyphId(cp);
        assertTrue(glyph > 0);
        assertEquals(glyph, tt.getGlyphCode(cp));
        // decodeUTF32 replaces the surrogate pair with a single char that getGlyphCode maps to the
        // same glyph, so "A", the letter and "B" give length 3.
        final String decoded = tt.decodeUTF32("A" + new String(Character.toChars(cp)) + "B");
        assertEquals(3, decoded.length());
        assertEquals(glyph, tt.getGlyphCode(decoded.charAt(1)));
        // Text without surrogates passes decodeUTF32 unchanged, so decoding twice is harmless.
        assertEquals(decoded, tt.decodeUTF32(decoded));
        // convertToHex writes one asHex group per glyph id, in text order.
        assertEquals(TrueType.asHex(fb.getUnicodeCmapLookup().getGlyphId('A')) + TrueType.asHex(glyph)
                + TrueType.asHex(fb.getUnicodeCmapLookup().getGlyphId('B')), tt.convertToHex(decoded));
        // the ToUnicode entry of the stand-in char goes back to the surrogate pair
        final GlyphItem gi = tt.getUsedGlyphs(decoded, null, false).get(glyph);
        assertArrayEquals(new int[] {0xD800, 0xDF00}, gi.chars);
    }

    @Test
    void kerningFollowsTheKernTableInThousandthsOfAnEm() throws IOException {
        final byte[] data = dejaVuSans();
        final TrueType tt = new TrueType("DejaVuSans.ttf", data, 0, true);
        final TrueTypeFont fb = fontbox(data);
        final KerningSubtable kern = fb.getKerning().getHorizontalKerningSubtable();
        // Kern values are in font units; scaling by 1000 / unitsPerEm and rounding gives
        // thousandths of an em, for instance -142 units at 2048 per em give -69.3, rounded to -69.
        final float scale = 1000f / fb.getUnitsPerEm();
        // the same font without its kern table kerns through the class pairs of GPOS
        final TreeMap<String, byte[]> noKern = tables(data);
        // Dropping kern and writing the other tables back into an sfnt leaves GPOS as the only
        // kerning source.
        noKern.remove("kern");
        final TrueType gpos = new TrueType("gpos", TrueType.writeSfnt(0x00010000, noKern), 0, true);
        int kerned = 0;
        for (char l = 'A'; l <= 'z'; l++) {
            for (char r = 'A'; r <= 'z'; r++) {
                // Glyph codes are taken from tt, so both fonts are compared on the same glyph ids.
                final int expected = Math.round(kern.getKerning(tt.getGlyphCode(l), tt.getGlyphCode(r)) * scale);
                // getKerning returns null when no pair in the text kerns, which counts as 0 here.
                final int[] k = tt.getKerning("" + l + r);
                assertEquals(expected, k == null ? 0 : k[0], "pair " + l + r);
                final int[] g = gpos.getKerning("" + l + r);
                assertEquals(expected, g == null ? 0 : g[0], "GPOS pair " + l + r);
                kerned += expected != 0 ? 1 : 0;
            }
        }
        // More than 100 kerned pairs between A and z ensure the loop compared real values and not
        // only zeros.
        assertTrue(kerned > 100);
        // one value per char, the last one without a right neighbour
        final int[] av = tt.getKerning("AVA");
        assertEquals(3, av.length);
        assertTrue(av[0] < 0);
        assertEquals(0, av[2]);
        // No pair for "oo", so the whole result is null rather than an array of zeros.
        assertNull(tt.getKerning("oo"));
        // a font read without kerning (the cache does not apply it) never kerns
        assertNull(new TrueType("DejaVuSans.ttf", data, 0, false).getKerning("AVA"));

        // the standard faces kern from their AFM pairs; Courier has none
        assertEquals(-70, StaticFontKerningData.getKerningTable(FontCache.Family.SANS, Font.PLAIN).getKerning('A', 'V'));
        assertEquals(-135, StaticFontKerningData.getKerningTable(FontCache.Family.SERIF, Font.PLAIN).getKerning('A', 'V'));
        assertEquals(0, StaticFontKerningData.getKerningTable(FontCache.Family.SANS, Font.PLAIN).getKerning('A', -1));
        assertNull(StaticFontKerningData.getKerningTable(FontCache.Family.MONO, Font.BOLD));
    }

    @Test
    void subsetKeepsExactlyTheUsedGlyphsAndTheirComponents() throws IOException {
        final byte[] data = dejaVuSans();
        final TrueType tt = new TrueType("DejaVuSans.ttf", data, 0, true);
        final TrueTypeFont original = fontbox(data);
        final FontCache cache = new FontCache(new FileCache(null, null, null, null, (short) 0));

        // U+01FA (A ring acute) is a composite in DejaVu Sans
        final String text = "Hi\u01FA";
        // getUsedGlyphs gives the glyphs the characters map to directly, keyed by glyph id.
        final HashMap<Integer, GlyphItem> used = tt.getUsedGlyphs(text, new HashSet<GlyphItem>(), false);
        final HashSet<Integer> expected = new HashSet<Integer>(used.keySet());
        // The subset is expected to keep glyph 0 and each component of the composite as well.
        expected.add(0);
        final GlyphDescription composite = original.getGlyph().getGlyph(tt.getGlyphCode(0x1FA)).getDescription();
        assertTrue(composite.isComposite());
        for (final GlyfCompositeComp c : ((GlyfCompositeDescript) composite).getComponents()) {
            expected.add(c.getGlyphIndex());
        }
        // At least two glyphs beyond glyph 0 must be new, so the test really checks that
        // components are added.
        assertTrue(expected.size() > used.size() + 1);

        final byte[] subset = tt.getOptimizedFontBytes(cache, used);
        // Under a tenth of the original size.
        assertTrue(subset.length < data.length / 10);
        final TrueTypeFont sub = fontbox(subset);
        // The glyph count stays, so ids remain valid; unused glyphs are emptied rather than
        // removed.
        assertEquals(original.getNumberOfGlyphs(), sub.getNumberOfGlyphs());
        final HashSet<Integer> kept = new HashSet<Integer>();
        for (int g = 0; g < sub.getNumberOfGlyphs(); g++) {
            final GlyphData gd = sub.getGlyph().getGlyph(g);
            // Only glyphs with outlines count as kept; a null or zero-contour glyph is empty.
            if (gd != null && gd.getNumberOfContours() != 0) {
                kept.add(g);
                // Each kept glyph must draw the same shape, compared by the bounds of its path.
                assertEquals(original.getGlyph().getGlyph(g).getPath().getBounds2D(), gd.getPath().getBounds2D(), "glyph " + g);
            }
        }
        assertEquals(expected, kept);

        // a new TrueType reads the subset back with the same glyph ids and widths
        final TrueType again = new TrueType("subset", subset, 0, false);
        // Widths stay at their ids in a TrueType read without kerning.
        assertEquals(tt.getGlyphWidth(tt.getGlyphCode('H')), again.getGlyphWidth(tt.getGlyphCode('H')));
        // A subset name gets a tag of six capitals and '+'; with embedAllGlyphs set the plain name
        // is used.
        assertTrue(tt.getExternalName(cache, true, "f1").matches("[A-Z]{6}\\+DejaVuSans"));
        cache.embedAllGlyphs = true;
        assertEquals("DejaVuSans", tt.getExternalName(cache, true, "f1"));
    }

    /** A WOFF 1.0 file of the font with every table zlib-compressed. */
    private static byte[] toWoff(byte[] sfnt) throws IOException {
        final TreeMap<String, byte[]> tables = tables(sfnt);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final ByteArrayOutputStream dir = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(dir);
        // The header takes 44 bytes and each directory entry 20, so table data begins right after
        // them.
        final int start = 44 + 20 * tables.size();
        for (final Map.Entry<String, byte[]> e : tables.entrySet()) {
            // Each table is deflated on its own; end releases the Deflater's native memory.
            final Deflater deflater = new Deflater();
            deflater.setInput(e.getValue());
            deflater.finish();
            // Deflate output can exceed the input for small tables, hence the spare bytes.
            final byte[] buf = new byte[e.getValue().length + 64];
            final int n = deflater.deflate(buf);
            deflater.end();
            // A table is stored compressed only when that is smaller; otherwise compLength equals
            // origLength and the raw bytes go in, which is how a reader tells the two apart.
            final boolean packed = n < e.getValue().length;
            d.writeBytes(e.getKey());
            // Entry fields in order: tag, offset, stored length, original length, and a checksum
            // left at 0.
            d.writeInt(start + body.size());
            d.writeInt(packed ? n : e.getValue().length);
            d.writeInt(e.getValue().length);
            d.writeInt(0);
            body.write(packed ? buf : e.getValue(), 0, packed ? n : e.getValue().length);
            // Every table starts on a 4-byte boundary.
            while (body.size() % 4 != 0) {
                body.write(0);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream o = new DataOutputStream(out);
        // Header fields: signature, flavour, total length, table count, reserved, original sfnt
        // size, version, then five zero fields for metadata and private data, 44 bytes in all.
        o.writeInt(0x774F4646);
        o.writeInt(0x00010000);
        o.writeInt(start + body.size());
        o.writeShort(tables.size());
        o.writeShort(0);
        o.writeInt(sfnt.length);
        o.writeInt(0x00010000);
        for (int i = 0; i < 5; i++) {
            o.writeInt(0);
        }
        dir.writeTo(out);
        body.writeTo(out);
        return out.toByteArray();
    }

    private static TreeMap<String, byte[]> tables(byte[] sfnt) throws IOException {
        final TreeMap<String, byte[]> res = new TreeMap<String, byte[]>();
        // The table count is the big-endian 16-bit value at bytes 4-5; 16-byte directory entries
        // start at 12, with the offset at +8 and the length at +12.
        final int n = ((sfnt[4] & 0xff) << 8) | (sfnt[5] & 0xff);
        for (int i = 0; i < n; i++) {
            final int e = 12 + 16 * i;
            final int off = readInt(sfnt, e + 8);
            // TreeMap keeps tags sorted, which fixes the WOFF table order and puts glyf before
            // loca in toWoff2.
            res.put(new String(sfnt, e, 4, "ISO-8859-1"), java.util.Arrays.copyOfRange(sfnt, off, off + readInt(sfnt, e + 12)));
        }
        return res;
    }

    private static int readInt(byte[] b, int o) {
        // Big-endian 32-bit read starting at o.
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    /**
     * Writes v in 7-bit groups, most significant first, with the high bit set on all but the last;
     * leading zero groups are skipped by lowering shift from 28, so 300 gives 0x82 0x2C and 0
     * gives a single zero byte.
     */
    private static void base128(ByteArrayOutputStream out, int v) {
        int shift = 28;
        while (shift > 0 && (v >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((v >>> shift) & 0x7f));
        }
        out.write(v & 0x7f);
    }

    /**
     * Values below 253 take one byte; 253..505 and 506..758 take a marker, 255 or 254, and the
     * offset, so 300 gives 255, 47; larger values take 253 and a 16-bit word.
     */
    private static void u255(DataOutputStream out, int v) throws IOException {
        if (v < 253) {
            out.write(v);
        } else if (v < 506) {
            out.write(255);
            out.write(v - 253);
        } else if (v < 759) {
            out.write(254);
            out.write(v - 506);
        } else {
            out.write(253);
            out.writeShort(v);
        }
    }

    /** One point in the shortest triplet form of the WOFF 2.0 glyf transform. */
    private static void triplet(DataOutputStream flags, DataOutputStream glyphs, int dx, int dy, boolean on) throws IOException {
        // The flag range tells a decoder which of the forms below was used and how many bytes
        // follow.
        final int ax = Math.abs(dx);
        final int ay = Math.abs(dy);
        // Bit 0 is set for a non-negative dx, bit 1 for a non-negative dy.
        final int signs = (dx >= 0 ? 1 : 0) | (dy >= 0 ? 2 : 0);
        int flag;
        // Pure vertical moves under 1280 use flags 0..9, with the high bits of |dy| and the sign
        // in the flag and the low 8 bits in one byte: dy = -300 gives flag 2 and byte 44.
        if (dx == 0 && ay < 1280) {
            flag = ((ay >> 8) << 1) | (dy >= 0 ? 1 : 0);
            glyphs.write(ay & 0xff);
        } else if (dy == 0 && ax < 1280) {
            flag = 10 + (((ax >> 8) << 1) | (dx >= 0 ? 1 : 0));
            glyphs.write(ax & 0xff);
        } else if (ax <= 64 && ay <= 64) {
            flag = 20 + (((ax - 1) & 0x30) | (((ay - 1) & 0x30) >> 2) | signs);
            glyphs.write((((ax - 1) & 0x0f) << 4) | ((ay - 1) & 0x0f));
        } else if (ax <= 768 && ay <= 768) {
            flag = 84 + ((ax - 1) >> 8) * 12 + (((ay - 1) >> 8) << 2) + signs;
            glyphs.write((ax - 1) & 0xff);
            glyphs.write((ay - 1) & 0xff);
        } else if (ax < 4096 && ay < 4096) {
            flag = 120 + signs;
            glyphs.write(ax >> 4);
            glyphs.write(((ax & 0x0f) << 4) | (ay >> 8));
            glyphs.write(ay & 0xff);
        } else {
            // Anything larger takes two full 16-bit words.
            flag = 124 + signs;
            glyphs.writeShort(ax);
            glyphs.writeShort(ay);
        }
        // The high bit marks an off-curve point.
        flags.write(flag | (on ? 0 : 0x80));
    }

    /**
     * The WOFF 2.0 glyf transform of glyf/loca, as an encoder writes it: points in their
     * shortest triplets, bounding boxes only for composites and where the points do not give
     * them.
     */
    private static byte[] transformGlyf(byte[] glyf, byte[] loca, int numGlyphs, boolean shortLoca) throws IOException {
        // Seven streams in WOFF 2.0 order: contour counts, points per contour, flags, glyph data,
        // composites, bounding boxes and instructions; index 5 stays unused because the box stream
        // is built separately.
        final ByteArrayOutputStream[] s = new ByteArrayOutputStream[7];
        final DataOutputStream[] d = new DataOutputStream[7];
        for (int i = 0; i < 7; i++) {
            s[i] = new ByteArrayOutputStream();
            d[i] = new DataOutputStream(s[i]);
        }
        // One bit per glyph, most significant first, padded to 32-bit words, so 33 glyphs give 8
        // bytes.
        final byte[] bitmap = new byte[4 * ((numGlyphs + 31) / 32)];
        final ByteArrayOutputStream bboxes = new ByteArrayOutputStream();
        final DataOutputStream bb = new DataOutputStream(bboxes);
        for (int g = 0; g < numGlyphs; g++) {
            // Short loca stores halved offsets in 16 bits and long loca full 32-bit offsets; glyph
            // g spans entry g to entry g + 1.
            final int off = shortLoca ? (((loca[2 * g] & 0xff) << 8) | (loca[2 * g + 1] & 0xff)) * 2 : readInt(loca, 4 * g);
            final int end = shortLoca ? (((loca[2 * g + 2] & 0xff) << 8) | (loca[2 * g + 3] & 0xff)) * 2 : readInt(loca, 4 * g + 4);
            // An empty glyph gets contour count 0 and nothing else.
            if (end <= off) {
                d[0].writeShort(0);
                continue;
            }
            final java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(glyf, off, end - off);
            final short contours = in.getShort();
            if (contours == 0) {
                d[0].writeShort(0);
                continue;
            }
            final short[] box = {in.getShort(), in.getShort(), in.getShort(), in.getShort()};
            d[0].writeShort(contours);
            // Composites always carry their box, marked in the bitmap.
            if (contours < 0) {
                bitmap[g >> 3] |= 0x80 >> (g & 7);
                for (final short v : box) {
                    bb.writeShort(v);
                }
                int flags;
                boolean instr = false;
                // Each component record is copied: its flags, then glyph index (2 bytes),
                // arguments (4 with word arguments, else 2) and a scale of 2, 4 or 8 bytes by its
                // flag bits; bit 0x20 means another component follows.
                do {
                    flags = in.getShort() & 0xffff;
                    instr |= (flags & 0x100) != 0;
                    d[4].writeShort(flags);
                    int n = 2 + ((flags & 1) != 0 ? 4 : 2) + ((flags & 8) != 0 ? 2 : (flags & 0x40) != 0 ? 4 : (flags & 0x80) != 0 ? 8 : 0);
                    while (n-- > 0) {
                        d[4].write(in.get());
                    }
                } while ((flags & 0x20) != 0);
                // If any component set bit 0x100, the instruction length goes to the glyph stream
                // and the bytes to the instruction stream.
                if (instr) {
                    final int n = in.getShort() & 0xffff;
                    u255(d[3], n);
                    for (int i = 0; i < n; i++) {
                        d[6].write(in.get());
                    }
                }
                continue;
            }
            // Contour end indices become point counts per contour: last starts at -1, so ends 3
            // and 7 give 4 and 4.
            int last = -1;
            for (int c = 0; c < contours; c++) {
                final int e = in.getShort() & 0xffff;
                u255(d[1], e - last);
                last = e;
            }
            final int points = last + 1;
            final int ilen = in.getShort() & 0xffff;
            final byte[] instructions = new byte[ilen];
            in.get(instructions);
            final int[] fl = new int[points];
            // A flag with bit 8 is repeated as often as the next byte says, so the array ends with
            // one flag per point.
            for (int i = 0; i < points; ) {
                final int f = in.get() & 0xff;
                fl[i++] = f;
                if ((f & 8) != 0) {
                    for (int r = in.get() & 0xff; r > 0; r--) {
                        fl[i++] = f;
                    }
                }
            }
            final int[][] delta = new int[2][points];
            for (int axis = 0; axis < 2; axis++) {
                // A set short bit means a one-byte magnitude, positive when the same bit is set;
                // without it a set same bit means no change, the 0 default, and otherwise a signed
                // 16-bit delta follows.
                final int shortBit = axis == 0 ? 2 : 4;
                final int sameBit = axis == 0 ? 0x10 : 0x20;
                for (int i = 0; i < points; i++) {
                    if ((fl[i] & shortBit) != 0) {
                        final int v = in.get() & 0xff;
                        delta[axis][i] = (fl[i] & sameBit) != 0 ? v : -v;
                    } else if ((fl[i] & sameBit) == 0) {
                        delta[axis][i] = in.getShort();
                    }
                }
            }
            // Replaying the deltas gives absolute coordinates and so the box a decoder would
            // compute from the points.
            int x = 0, y = 0;
            int xMin = Integer.MAX_VALUE, yMin = Integer.MAX_VALUE, xMax = Integer.MIN_VALUE, yMax = Integer.MIN_VALUE;
            for (int i = 0; i < points; i++) {
                triplet(d[2], d[3], delta[0][i], delta[1][i], (fl[i] & 1) != 0);
                x += delta[0][i];
                y += delta[1][i];
                xMin = Math.min(xMin, x);
                yMin = Math.min(yMin, y);
                xMax = Math.max(xMax, x);
                yMax = Math.max(yMax, y);
            }
            // the box is stored only where it differs from the one of the points
            if (box[0] != xMin || box[1] != yMin || box[2] != xMax || box[3] != yMax) {
                bitmap[g >> 3] |= 0x80 >> (g & 7);
                for (final short v : box) {
                    bb.writeShort(v);
                }
            }
            // A simple glyph's instruction length follows its point data in the glyph stream.
            u255(d[3], ilen);
            d[6].write(instructions);
        }
        // The box stream is the bitmap followed by the boxes in glyph order.
        final ByteArrayOutputStream bbox = new ByteArrayOutputStream();
        bbox.write(bitmap);
        bboxes.writeTo(bbox);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream o = new DataOutputStream(out);
        // Header: two zero 16-bit fields, glyph count and index format, 0 for short loca and 1 for
        // long, then the seven stream sizes and the streams themselves.
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(numGlyphs);
        o.writeShort(shortLoca ? 0 : 1);
        final ByteArrayOutputStream[] streams = {s[0], s[1], s[2], s[3], s[4], bbox, s[6]};
        for (final ByteArrayOutputStream st : streams) {
            o.writeInt(st.size());
        }
        for (final ByteArrayOutputStream st : streams) {
            st.writeTo(out);
        }
        return out.toByteArray();
    }

    /**
     * A Brotli stream of uncompressed meta-blocks, 64 KiB each, so no encoder is needed.
     */
    private static byte[] storedBrotli(byte[] data) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // WBITS 16: a single 0 bit; then per block ISLAST=0, MNIBBLES=4 (00), MLEN-1 (16 bits),
        // ISUNCOMPRESSED=1, padding to the byte boundary.
        long bits = 0;
        // Starts at 1 so the first block header follows the single WBITS bit.
        int nbits = 1;
        // With empty input the loop never runs and the last byte also carries the pending WBITS
        // bit.
        for (int pos = 0; pos < data.length; pos += 65536) {
            final int len = Math.min(65536, data.length - pos);
            // These zero values only advance the bit position: ISLAST = 0 and the MNIBBLES code 0
            // set no bits.
            bits |= 0L << nbits;
            nbits += 1;
            bits |= 0L << nbits;
            nbits += 2;
            // MLEN-1 fits in 16 bits because a block holds at most 65536 bytes.
            bits |= (long) (len - 1) << nbits;
            nbits += 16;
            bits |= 1L << nbits;
            nbits += 1;
            // Rounding up to a byte boundary ends the header so the raw bytes can follow directly.
            nbits = (nbits + 7) & ~7;
            for (int i = 0; i < nbits / 8; i++) {
                out.write((int) (bits >>> (8 * i)));
            }
            // After each block the header bits start again at 0.
            bits = 0;
            nbits = 0;
            out.write(data, pos, len);
        }
        // ISLAST=1, ISLASTEMPTY=1
        out.write((int) (bits | (3L << nbits)));
        return out.toByteArray();
    }

    /**
     * The index in this array is the known-table code the directory writes; other tags use 63 and
     * spell the tag out.
     */
    private static final String[] KNOWN = {"cmap", "head", "hhea", "hmtx", "maxp", "name", "OS/2", "post", "cvt ", "fpgm", "glyf", "loca", "prep"};

    /** A WOFF 2.0 file of the font with glyf and loca transformed and the rest as they are. */
    private static byte[] toWoff2(byte[] sfnt) throws IOException {
        final TreeMap<String, byte[]> tables = tables(sfnt);
        final byte[] head = tables.get("head");
        // Byte 51 of head is the low byte of the loca format field; 0 means short offsets.
        final boolean shortLoca = head[51] == 0;
        final int numGlyphs = ((tables.get("maxp")[4] & 0xff) << 8) | (tables.get("maxp")[5] & 0xff);
        final ByteArrayOutputStream dir = new ByteArrayOutputStream();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (final Map.Entry<String, byte[]> e : tables.entrySet()) {
            final String tag = e.getKey();
            final int known = java.util.Arrays.asList(KNOWN).indexOf(tag);
            // loca is skipped here and written right after glyf instead, as the decoder rebuilds
            // it from the transformed glyf.
            if (tag.equals("loca")) {
                continue;
            }
            final boolean glyf = tag.equals("glyf");
            // The flag byte carries transform version 0, which means transformed for glyf and
            // untransformed for the other tables.
            dir.write(known >= 0 ? known : 63);
            if (known < 0) {
                dir.write(tag.getBytes("ISO-8859-1"));
            }
            base128(dir, e.getValue().length);
            if (glyf) {
                final byte[] t = transformGlyf(e.getValue(), tables.get("loca"), numGlyphs, shortLoca);
                // Transformed glyf needs its transformLength after origLength.
                base128(dir, t.length);
                data.write(t);
                // The loca entry gives the real table length and a transformLength of 0, since its
                // data comes from glyf.
                dir.write(11); // loca, transform version 0
                base128(dir, tables.get("loca").length);
                base128(dir, 0);
            } else {
                data.write(e.getValue());
            }
        }
        final byte[] packed = storedBrotli(data.toByteArray());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream o = new DataOutputStream(out);
        // Total length: 48-byte header, directory and the Brotli data.
        final int length = 48 + dir.size() + packed.length;
        o.writeInt(0x774F4632);
        o.writeInt(0x00010000);
        o.writeInt(length);
        // The table count includes loca even though it has no data of its own.
        o.writeShort(tables.size());
        o.writeShort(0);
        o.writeInt(sfnt.length);
        // totalCompressedSize is the length of the Brotli stream alone.
        o.writeInt(packed.length);
        o.writeInt(0x00010000);
        for (int i = 0; i < 5; i++) {
            o.writeInt(0);
        }
        dir.writeTo(out);
        out.write(packed);
        return out.toByteArray();
    }

    @Test
    void woffAndWoff2GiveBackTheTablesOfTheFont() throws Exception {
        final byte[] data = dejaVuSans();
        final TreeMap<String, byte[]> original = tables(data);
        // checkSumAdjustment depends on the layout of the whole file
        java.util.Arrays.fill(original.get("head"), 8, 12, (byte) 0);

        final byte[] woff = toWoff(data);
        // WOFF decoding must give back every table byte for byte.
        final TreeMap<String, byte[]> fromWoff = tables(WoffConverter.convert(woff));
        java.util.Arrays.fill(fromWoff.get("head"), 8, 12, (byte) 0);
        assertEquals(original.keySet(), fromWoff.keySet());
        for (final String tag : original.keySet()) {
            assertArrayEquals(original.get(tag), fromWoff.get(tag), tag);
        }

        final byte[] sfnt2 = Woff2Converter.convert(toWoff2(data));
        final TreeMap<String, byte[]> fromWoff2 = tables(sfnt2);
        java.util.Arrays.fill(fromWoff2.get("head"), 8, 12, (byte) 0);
        assertEquals(original.keySet(), fromWoff2.keySet());
        for (final String tag : original.keySet()) {
            // Only glyf and loca may differ in bytes after WOFF2, because glyf is rebuilt from
            // points.
            if (!tag.equals("glyf") && !tag.equals("loca")) {
                assertArrayEquals(original.get(tag), fromWoff2.get(tag), tag);
            }
        }
        // glyf is rewritten point by point: same outlines and bounding boxes
        final TrueTypeFont a = fontbox(data);
        final TrueTypeFont b = fontbox(sfnt2);
        for (int g = 0; g < a.getNumberOfGlyphs(); g++) {
            final GlyphData ga = a.getGlyph().getGlyph(g);
            final GlyphData gb = b.getGlyph().getGlyph(g);
            // A glyph without data must stay without data.
            if (ga == null) {
                assertNull(gb);
                continue;
            }
            assertEquals(ga.getBoundingBox().toString(), gb.getBoundingBox().toString(), "glyph " + g);
            final GlyphDescription da = ga.getDescription();
            final GlyphDescription db = gb.getDescription();
            assertEquals(da.getPointCount(), db.getPointCount());
            for (int p = 0; p < da.getPointCount(); p++) {
                assertEquals(da.getXCoordinate(p), db.getXCoordinate(p));
                assertEquals(da.getYCoordinate(p), db.getYCoordinate(p));
                // Bit 0 of the flags, on-curve, must survive the triplet encoding.
                assertEquals(da.getFlags(p) & 1, db.getFlags(p) & 1);
            }
        }

        // each decoder refuses the other format and broken data; FontConverter falls back
        assertThrows(InvalidWoffException.class, () -> WoffConverter.convert(data));
        assertThrows(InvalidWoff2Exception.class, () -> Woff2Converter.convert(woff));
        final byte[] cut = java.util.Arrays.copyOf(woff, woff.length - 100);
        assertThrows(InvalidWoffException.class, () -> WoffConverter.convert(cut));
        // FontConverter decodes WOFF exactly like WoffConverter; a plain TTF with false gives
        // null.
        assertArrayEquals(WoffConverter.convert(woff), FontConverter.convert(woff, true));
        assertNull(FontConverter.convert(data, false));
    }

    @Test
    void textIsSplitWhereTheLanguageGroupOfItsLettersChanges() {
        // Accented Latin, digits and punctuation stay in one group.
        assertFalse(FontCache.hasMultipleLanguageGroups("Caf\u00e9 na\u00efve, 1984!", false));
        assertTrue(FontCache.hasMultipleLanguageGroups("Hello \u043c\u0438\u0440", false));

        // In left-to-right text neutral chars join the run before them: ", " stays with "Hello"
        // and "! 42" with the Cyrillic.
        FontCache.Substring[] parts = FontCache.splitStringByLanguageGroups("Hello, \u043c\u0438\u0440! 42", false);
        assertEquals(2, parts.length);
        assertEquals("Hello, ", parts[0].text);
        assertSame(UnicodeBlock.BASIC_LATIN, parts[0].group);
        assertEquals("\u043c\u0438\u0440! 42", parts[1].text);
        assertSame(UnicodeBlock.CYRILLIC, parts[1].group);
        for (final FontCache.Substring p : parts) {
            assertFalse(FontCache.hasMultipleLanguageGroups(p.text, false));
        }

        // in right-to-left text the neutral chars before a Hebrew run go with it
        assertTrue(FontCache.isRtlScript("123 \u05e9\u05dc\u05d5\u05dd abc"));
        // Text whose first letter is Hebrew counts as right to left even after leading digits;
        // text opening with Latin does not.
        assertFalse(FontCache.isRtlScript("abc \u05e9\u05dc\u05d5\u05dd"));
        // With true the space before the Hebrew moves into the Hebrew run.
        parts = FontCache.splitStringByLanguageGroups("abc \u05e9\u05dc\u05d5\u05dd", true);
        assertEquals("abc", parts[0].text);
        assertEquals(" \u05e9\u05dc\u05d5\u05dd", parts[1].text);
        assertSame(UnicodeBlock.HEBREW, parts[1].group);

        // a surrogate pair stays whole; text without letters is one BASIC_LATIN run
        parts = FontCache.splitStringByLanguageGroups("a\ud835\udc00", false);
        assertEquals(2, parts.length);
        assertEquals("\ud835\udc00", parts[1].text);
        // The supplementary letter's run takes its group from its first char, HIGH_SURROGATES.
        assertSame(UnicodeBlock.HIGH_SURROGATES, parts[1].group);
        parts = FontCache.splitStringByLanguageGroups("12 - 34", false);
        assertEquals(1, parts.length);
        assertSame(UnicodeBlock.BASIC_LATIN, parts[0].group);
    }

    @Test
    void fontsAreChosenByFaceStyleAndContent(@TempDir Path dir) throws IOException {
        // Called only so the test is skipped when the fonts are missing.
        dejaVuSans();
        for (final String f : new String[] {"DejaVuSans.ttf", "DejaVuSans-Bold.ttf", "DejaVuSerif.ttf"}) {
            Files.copy(new File(DEJAVU, f).toPath(), dir.resolve(f));
        }
        // The mono face exists only as WOFF, so the lookup has to unwrap it.
        Files.write(dir.resolve("Mono.woff"), toWoff(Files.readAllBytes(new File(DEJAVU, "DejaVuSansMono.ttf").toPath())));
        final File props = dir.resolve("fonts.properties").toFile();
        // Scans the folder and writes face names with escaped spaces, bold as a suffix, mapped to
        // file names.
        FontCache.generateFontPropertiesFile(dir.toString(), props.getPath());
        final String mapping = new String(Files.readAllBytes(props.toPath()), "ISO-8859-1");
        assertTrue(mapping.contains("DejaVu\\ Sans\\ bold=DejaVuSans-Bold.ttf"), mapping);
        assertTrue(mapping.contains("DejaVu\\ Sans\\ Mono=Mono.woff"), mapping);

        final FontCache cache = new FontCache(new FileCache(null, null, null, null, (short) 0));
        // A missing folder throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> cache.useTTF(dir.resolve("nothing").toString(), true));
        cache.useTTF(dir.toString(), true);

        // Bold is requested and a bold file exists, so no style is emulated; quotes around the
        // family name are accepted.
        final CachedFontMetrics bold = cache.getFontMetrics(new String[] {"'DejaVu Sans'"}, Font.BOLD, 12f, "abc");
        assertTrue(bold.isTTF());
        assertFalse(bold.isEmulateStyle());
        assertTrue(bold.getFontObj().uri.endsWith("DejaVuSans-Bold.ttf"));
        // Same face, style and size with a lower-case, unquoted name and other text returns the
        // cached object.
        assertSame(bold, cache.getFontMetrics(new String[] {"dejavu sans"}, Font.BOLD, 12f, "xyz"));

        // a WOFF font is read as the font it wraps
        final CachedFontMetrics mono = cache.getFontMetrics(new String[] {"DejaVu Sans Mono"}, Font.PLAIN, 10f, "abc");
        assertTrue(mono.getFontObj().uri.endsWith("Mono.woff"));
        assertEquals(3 * 10 * 0.602f, mono.getStringWidth("abc", false), 0.01f); // 1233 of 2048 units per char

        // no italic file: the plain face with emulated slant
        final CachedFontMetrics italic = cache.getFontMetrics(new String[] {"DejaVu Serif"}, Font.ITALIC, 12f, "abc");
        assertTrue(italic.emulateItalic());
        // quality EMULATEDMATCH records that the style is emulated.
        assertEquals(CachedFontMetrics.EMULATEDMATCH, italic.quality);

        // generic names give the standard faces while they can show the text
        final CachedFontMetrics sans = cache.getFontMetrics(new String[] {"Unknown", "sans-serif"}, Font.PLAIN, 10f, "Hello");
        assertFalse(sans.isTTF());
        assertSame(FontCache.Family.SANS, sans.family);
        // The width is the sum of the standard face's char widths times the size: H 0.722, e
        // 0.556, l 0.222 twice, o 0.556.
        assertEquals(10f * (0.722f + 0.556f + 0.222f + 0.222f + 0.556f), sans.getStringWidth("Hello", false), 1e-4);
        // The standard face cannot show Cyrillic, so a TTF from the folder is taken as a last
        // resort.
        final CachedFontMetrics cyrillic = cache.getFontMetrics(new String[] {"sans-serif"}, Font.PLAIN, 10f, "\u043c\u0438\u0440");
        assertTrue(cyrillic.isTTF());
        assertEquals(CachedFontMetrics.LASTRESORTMATCH, cyrillic.quality);
        assertNotEquals(sans, cyrillic);
        // text that names no face keeps the standard serif face, not the first font of the folder
        assertSame(FontCache.Family.SERIF, cache.getFontMetrics(null, Font.PLAIN, 10f, "Hello").family);
    }
}
