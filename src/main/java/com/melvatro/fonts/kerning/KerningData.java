/*
 * Collects kerning subtables from a TrueType kern table (read) and from the kern feature of GPOS
 * lookups (readExt) into one list. It then answers pair queries for strings of characters or for
 * arrays of glyph ids. Only subtables that report horizontal kerning are consulted, in list order,
 * and the first non-zero value wins. Pairs that come out zero are remembered in nokerns, so later
 * calls skip the subtable scan for them. Both readers append, so calling them more than once adds
 * further subtables.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueType;
import com.melvatro.util.BytesReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class KerningData {

    /**
     * Null until a reader finds at least one subtable; every getter treats null as no kerning.
     */
    public ArrayList<KerningTable> subtables;

    int maxGlyphID;

    /**
     * Keys are (left << 16) | right; the set is created on the first pair found to have zero
     * kerning.
     */
    HashSet<Long> nokerns;

    public KerningData(int maxGlyphID) {
        this.maxGlyphID = maxGlyphID;
    }

    public void read(TrueType ttf, BytesReader data) throws IOException {
        // A non-zero first word is joined with the next one into a 32-bit version, so bytes 00 01
        // 00 00 give 0x10000, which becomes 1 with a 32-bit subtable count. Version 0 has a 16-bit
        // count, and any other version reads no subtables.
        int version = data.readUnsignedShort();
        if (version != 0)
            version = (version << 16) | data.readUnsignedShort();
        int numSubtables = 0;
        if (version == 0) {
            numSubtables = data.readUnsignedShort();
        } else if (version == 0x10000) {
            version = 1;
            numSubtables = (int)data.readUnsignedInt();
        }
        if (numSubtables > 0) {
            if (subtables == null) {
                subtables = new ArrayList<KerningTable>(numSubtables);
            }
            for (int i=0; i<numSubtables; i++) {
                final KerningTable subtable = new KerningTable(this);
                subtable.read(ttf, data, version);
                subtables.add(subtable);
            }
        }
    }

    public void readExt(TrueType ttf, BytesReader data) throws IOException {
        // Every offset in this table is relative to this starting position.
        final int offset = data.getPointer();
        // major version, minor version, script list offset
        data.readUnsignedShort();
        data.readUnsignedShort();
        data.readUnsignedShort();
        final int featureListOffset = data.readUnsignedShort();
        final int lookupListOffset = data.readUnsignedShort();

        if (lookupListOffset == 0) {
            return;
        }

        // Lookup offsets are kept by index, so feature tables can refer to lookups by position.
        final ArrayList<Integer> lookupOffsets = new ArrayList<Integer>();
        data.seek(offset+lookupListOffset);
        final int lookupCount = data.readUnsignedShort();
        for (int i=0; i<lookupCount; i++) {
            final int fOffset = data.readUnsignedShort();
            lookupOffsets.add(fOffset);
        }

        if (featureListOffset>0) {
            final HashSet<Integer> offsets = new HashSet<Integer>();

            data.seek(offset+featureListOffset);
            final int featureCount = data.readUnsignedShort();
            // Each feature record is a 4-byte tag followed by an offset. Only kern features are
            // kept, and the set drops features that share one offset.
            for (int i=0; i<featureCount; i++) {
                final String tag = data.readString(4);
                final int fOffset = data.readUnsignedShort();
                if ("kern".equals(tag)) {
                    offsets.add(fOffset);
                }
            }

            for (final int i: offsets) {
                data.seek(offset+featureListOffset+i);
                // lookup order
                data.readUnsignedShort();
                // Reads the lookup indexes this feature uses; the set drops repeats within the
                // feature.
                final int count = data.readUnsignedShort();

                final HashSet<Integer> lookups = new HashSet<Integer>();
                for (int j=0; j<count; j++) {
                    final int fOffset = data.readUnsignedShort();
                    lookups.add(fOffset);
                }

                for (final int j: lookups) {
                    final int extOffset = lookupOffsets.get(j);
                    final int extTabOffset = offset+lookupListOffset+extOffset;

                    data.seek(extTabOffset);

                    final int lookupType = data.readUnsignedShort();
                    // lookup flags
                    data.readUnsignedShort();
                    final int subTableCount = data.readUnsignedShort();
                    // Only pair adjustment (type 2) and extension (type 9) lookups are read, and
                    // subtable offsets are relative to the lookup table.
                    if ((lookupType==2 || lookupType==9) && subTableCount > 0) {
                        final HashSet<Integer> subtabOffsets = new HashSet<Integer>();
                        for (int k=0; k<subTableCount; k++) {
                            final int fOffset = data.readUnsignedShort();
                            subtabOffsets.add(fOffset);
                        }

                        for (final int k: subtabOffsets) {

                            int subTabOffset = extTabOffset + k;

                            data.seek(subTabOffset);

                            int format = data.readUnsignedShort();

                            // An extension subtable is followed only when it wraps type 2. Its
                            // 32-bit offset is relative to the extension subtable, and the real
                            // format is read there.
                            if (lookupType == 9) {//extension
                                final int extLookupType = data.readUnsignedShort();
                                if (extLookupType == 9) continue;
                                if (extLookupType != 2) continue;
                                subTabOffset = subTabOffset + (int)data.readUnsignedInt();
                                data.seek(subTabOffset);
                                format = data.readUnsignedShort();
                            }

                            // Format 1 pair sets and format 2 class pairs each get their own table
                            // type, and other formats are ignored. Each reader starts just past
                            // the format word.
                            switch (format) {
                            case 1:
                                final KerningTable subtable1 = new KerningTableExt1(this);
                                subtable1.read(ttf, data, 1);
                                if (subtables == null) {
                                    subtables = new ArrayList<KerningTable>();
                                }
                                subtables.add(subtable1);
                                break;
                            case 2:
                                final KerningTable subtable2 = new KerningTableExt2(this);
                                subtable2.read(ttf, data, 2);
                                if (subtables == null) {
                                    subtables = new ArrayList<KerningTable>();
                                }
                                subtables.add(subtable2);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first horizontal subtable in list order, or null when there is none.
     */
    public KerningTable getHorizontalKerningSubtable() {
        if (subtables != null) {
            for (final KerningTable s: subtables) {
                if (s.isHorizontalKerning(false/*read_all_kerns*/)) {
                    return s;
                }
            }
        }
        return null;
    }

    public int[] getKerning(TrueType ttf, String text) {
        int[] kerning = null;
        // Text shorter than two characters returns null. Otherwise the array holds one value per
        // character, with 0 where no subtable kerns the pair.
        if (subtables != null && text.length()>1) {
            final char[] glyphs = text.toCharArray();
            final int ng = glyphs.length;
            kerning = new int[ng];
            for (int i=0; i<ng; i++) {
                final int l = glyphs[i];
                int r = -1;
                // A char is never negative, so the right partner is always the next character, or
                // -1 for the last.
                for (int k=i+1; k<ng; k++) {
                    final int g = glyphs[k];
                    if (g >= 0) {
                        r = g;
                        break;
                    }
                }
                final int gl = ttf.getGlyphCode(l);
                final int gr = ttf.getGlyphCode(r);
                // The cache key uses character codes, not glyph codes. With r = -1, the
                // sign-extended OR gives -1L whatever l is.
                final Long key = new Long(((long) l << 16) | r);
                if (nokerns==null || !nokerns.contains(key)) {
                    for (final KerningTable s: subtables) {
                        if (!s.isHorizontalKerning(false/*read_all_kerns*/)) {
                            continue;
                        }
                        kerning[i] = s.getKerning(gl, gr);
                        if (kerning[i] != 0) {
                            break;
                        }
                    }
                    // Zero results are cached whether the subtables really gave 0 or no horizontal
                    // subtable exists.
                    if (kerning[i] == 0) {
                        if (nokerns == null) {
                            nokerns = new HashSet<Long>();
                        }
                        nokerns.add(key);
                    }
                }
            }
        }
        return kerning;
    }

    /**
     * Works like the String overload, but text already holds glyph ids, so no mapping is done and
     * negative entries are skipped as right partners. nokerns is shared with the String overload.
     */
    public int[] getKerning(TrueType ttf, int[] text) {
        int[] kerning = null;
        if (subtables != null && text.length > 1) {
            final int ng = text.length;
            kerning = new int[ng];
            for (int i=0; i<ng; i++) {
                final int l = text[i];
                int r = -1;
                for (int k=i+1; k<ng; k++) {
                    final int g = text[k];
                    if (g >= 0) {
                        r = g;
                        break;
                    }
                }
                final int gl = l;
                final int gr = r;
                final Long key = new Long(((long) l << 16) | r);
                if (nokerns==null || !nokerns.contains(key)) {
                    for (final KerningTable s: subtables) {
                        if (!s.isHorizontalKerning(false/*read_all_kerns*/)) {
                            continue;
                        }
                        kerning[i] = s.getKerning(gl, gr);
                        if (kerning[i] != 0) {
                            break;
                        }
                    }
                    if (kerning[i] == 0) {
                        if (nokerns == null) {
                            nokerns = new HashSet<Long>();
                        }
                        nokerns.add(key);
                    }
                }
            }
        }
        return kerning;
    }

    /**
     * Merges pairs from every horizontal subtable; on a repeated key, the later subtable's value
     * replaces the earlier one.
     */
    public HashMap<Long, Integer> getAllKerningPairs() {
        final HashMap<Long, Integer> pairs = new HashMap<Long, Integer>();
        if (subtables != null) {
            for (final KerningTable s: subtables) {
                if (s.isHorizontalKerning(false/*read_all_kerns*/)) {
                    pairs.putAll(s.getAllPairs());
                }
            }
        }
        return pairs;
    }
}
