package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueType;
import com.melvatro.util.BytesReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One subtable of a TrueType kern table (Microsoft version 0 or Apple version 1 header). Only the
 * pair list of format 0 is kept; other formats are skipped.
 */
public class KerningTable {

    protected KerningData kerningData;
    protected boolean horizontal;
    protected boolean crossStream;
    protected boolean minimum;
    protected PairData pairs;

    public KerningTable(KerningData kerningData) {
        this.kerningData = kerningData;
    }

    /**
     * Lower weights come first when subtables are ordered.
     */
    public int sortWeight() {
        return 0;
    }

    /**
     * Reads the value of one pair from the raw data when it was not read in advance; force reads
     * every remaining pair. A kern subtable reads all its pairs in read, so nothing is left.
     */
    public int readValue(BytesReader data, int left, int right, boolean force) throws IOException {
        return 0;
    }

    /**
     * data stands at the subtable start; on return it stands at the next subtable.
     */
    public void read(TrueType ttf, BytesReader data, int version) throws IOException {
        final int start = data.getPointer();
        int length;
        int format;
        if (version == 0) {
            // version, length, coverage: format in the high byte, flags in the low one
            data.readUnsignedShort();
            length = data.readUnsignedShort();
            final int coverage = data.readUnsignedShort();
            format = coverage >> 8;
            horizontal = (coverage & 1) != 0;
            minimum = (coverage & 2) != 0;
            crossStream = (coverage & 4) != 0;
        } else {
            // Apple: 32-bit length, coverage with flags in the high byte, tuple index
            length = (int) data.readUnsignedInt();
            final int coverage = data.readUnsignedShort();
            data.readUnsignedShort();
            format = coverage & 0xff;
            horizontal = (coverage & 0x8000) == 0;
            crossStream = (coverage & 0x4000) != 0;
            // variation subtables are not used
            minimum = (coverage & 0x2000) != 0;
        }
        if (format == 0) {
            pairs = new PairData();
            pairs.read(data);
        }
        // The MS length field is 16 bits and overflows for big subtables, so the position after
        // the pairs is kept whenever it lies beyond the declared end.
        final int end = start + length;
        if (data.getPointer() < end) {
            data.seek(end);
        }
    }

    /**
     * Only horizontal tables count; cross-stream and minimum tables only when all are asked for.
     */
    public boolean isHorizontalKerning(boolean all) {
        return horizontal && pairs != null && (all || (!crossStream && !minimum));
    }

    public int getKerning(int left, int right) {
        return pairs == null ? 0 : pairs.getKerning(left, right);
    }

    public Map<? extends Long, ? extends Integer> getAllPairs() {
        if (pairs == null) {
            return new HashMap<Long, Integer>();
        }
        return pairs.getAllPairs();
    }
}
