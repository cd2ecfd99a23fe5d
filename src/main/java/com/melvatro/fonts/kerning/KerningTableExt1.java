/*
 * Loads a GPOS pair adjustment subtable in format 1 into a map from glyph pair to horizontal
 * advance adjustment. In this format each coverage glyph owns a set of second glyphs with values.
 * KerningData.readExt calls read with the reader just past the format word. A lookup that misses
 * the map falls back to readValue, which here always returns 0.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueType;
import com.melvatro.util.BytesReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class KerningTableExt1 extends KerningTable {

    protected ArrayList<Integer> coverageArray;

    /**
     * Keys pack left into the high bits and right into the low 16 bits. read does nothing because
     * the outer read fills the map through add, and an IOException from readValue gives 0.
     */
    protected class PairDataGPOS extends PairData implements Comparator<int[]> {
        HashMap<Long, Integer> p = new HashMap<Long, Integer>();

        KerningTable kerningTable;
        BytesReader data;

        @Override
        public void read(BytesReader data) throws IOException {
        }

        public PairDataGPOS(KerningTable kerningTable, BytesReader data) {
            this.kerningTable = kerningTable;
            this.data = data;
        }

        @Override
        public void add(int left, int right, int value) {
            final Long key = new Long(((long) left << 16) | right);
            p.put(key, new Integer(value));
        }

        @Override
        public int getKerning(int l, int r) {
            final Long key = new Long(((long) l << 16) | r);
            final Integer t = p.get(key);
            if (t != null) {
                return t;
            } else {
                try {
                    return kerningTable.readValue(data, l, r, false);
                } catch (final IOException e) {
                }
            }
            return 0;
        }

        /**
         * Calls readValue with force set, then returns the live map itself rather than a copy.
         */
        @Override
        public HashMap<Long, Integer> getAllPairs() {
            try {
                kerningTable.readValue(data, 0, 0, true);
            } catch (final IOException e) {
            }
            return p;
        }
    }

    KerningTableExt1(KerningData kerningData) {
        super(kerningData);
    }

    @Override
    public int sortWeight() {
        return 1;
    }

    @Override
    public int readValue(BytesReader data, int left, int right, boolean force) throws IOException {
        return 0;
    }

    @Override
    public void read(TrueType ttf, BytesReader data, int version) throws IOException {
        horizontal = true;

        pairs = new PairDataGPOS(this, data);

        // The format word was consumed by KerningData.readExt, so backing up 2 bytes gives the
        // subtable start that every offset here is relative to.
        final int pairbase = data.getPointer()-2;//already read 2 bytes of format
        final int coverage = data.readUnsignedShort();
        final int vf1 = data.readUnsignedShort();
        final int vf2 = data.readUnsignedShort();
        final int ocount = data.readUnsignedShort();
        // Only pairs whose second glyph has no value record and whose first glyph carries XAdvance
        // (0x0004), optionally with an XAdvance device offset (0x0044), are read; any other
        // combination leaves the map empty.
        if (ocount>0 && vf2==0 && (vf1==4 || vf1==0x44)) {
            // we suppose the only x offset pairs can be useful
            final ArrayList<Integer> offsets = new ArrayList<Integer>();
            for (int j=0; j<ocount; j++) {
                final int fOffset = data.readUnsignedShort();
                offsets.add(fOffset);
            }
            // Pair set offsets are read before the coverage table, which sits elsewhere; coverage
            // entry i is the first glyph of pair set i.
            data.seek(pairbase+coverage);

            coverageArray = getCoverage(data);
            int count = coverageArray == null ? 0 : coverageArray.size();
            if (count > 0) {

                for (int i=0; i<ocount; i++) {

                    data.seek(pairbase+offsets.get(i));
                    // count is reused here as this pair set's record count.
                    count = data.readUnsignedShort();

                    for (int j=0; j<count; j++) {

                        final int right = data.readUnsignedShort();
                        final int value = data.readShort();//signed
                        if (vf1==0x44) {
                            // skip the second value field
                            data.readUnsignedShort();
                        }
                        // Zero values are not stored, since a map miss already yields 0.
                        if (value != 0) {
                            pairs.add(coverageArray.get(i), right, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Format 1 lists glyphs, and format 2 lists inclusive ranges, so range 10..12 adds 10, 11 and
     * 12. An unknown format or a zero count returns null.
     */
    protected ArrayList<Integer> getCoverage(BytesReader data) throws IOException {
        ArrayList<Integer> result = null;
        final int coverageFormat = data.readUnsignedShort();
        final int glyphCount = data.readUnsignedShort();
        if (glyphCount > 0) {

            switch (coverageFormat) {
            case 1:
                result = new ArrayList<Integer>(glyphCount);
                for (int j=0; j<glyphCount; j++) {
                    final int fOffset = data.readUnsignedShort();
                    result.add(fOffset);
                }
                break;
            case 2:
                result = new ArrayList<Integer>(glyphCount);
                for (int i=0; i<glyphCount; i++) {
                    final int start = data.readUnsignedShort();
                    final int end = data.readUnsignedShort();
                    // start coverage index
                    data.readUnsignedShort();
                    for (int fOffset=start; fOffset<=end; fOffset++) {
                        result.add(fOffset);
                    }
                }
                break;
            }
        }
        return result;
    }
}
