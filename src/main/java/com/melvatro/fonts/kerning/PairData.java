package com.melvatro.fonts.kerning;

import com.melvatro.util.BytesReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Kerning pairs of a format 0 kern subtable, kept as {left, right, value} rows sorted by left,
 * then right glyph, and looked up by binary search.
 */
public class PairData implements Comparator<int[]> {

    private int[][] pairs = new int[0][];
    private int count;
    private boolean sorted = true;

    /**
     * Reads the pair count, skips the three search fields and reads every pair.
     */
    public void read(BytesReader data) throws IOException {
        final int nPairs = data.readUnsignedShort();
        // searchRange, entrySelector, rangeShift
        data.skipBytes(6);
        pairs = new int[nPairs][];
        count = 0;
        for (int i = 0; i < nPairs; i++) {
            final int left = data.readUnsignedShort();
            final int right = data.readUnsignedShort();
            final int value = data.readShort();
            add(left, right, value);
        }
    }

    public void add(int left, int right, int value) {
        if (count == pairs.length) {
            pairs = Arrays.copyOf(pairs, Math.max(16, count * 2));
        }
        final int[] pair = new int[] {left, right, value};
        if (count > 0 && compare(pairs[count - 1], pair) >= 0) {
            sorted = false;
        }
        pairs[count++] = pair;
    }

    public int getKerning(int left, int right) {
        if (!sorted) {
            Arrays.sort(pairs, 0, count, this);
            sorted = true;
        }
        final int i = Arrays.binarySearch(pairs, 0, count, new int[] {left, right, 0}, this);
        return i >= 0 ? pairs[i][2] : 0;
    }

    /**
     * Keys are (left << 16) | right, as in KerningData.
     */
    public HashMap<Long, Integer> getAllPairs() {
        final HashMap<Long, Integer> res = new HashMap<Long, Integer>();
        for (int i = 0; i < count; i++) {
            res.put(((long) pairs[i][0] << 16) | pairs[i][1], pairs[i][2]);
        }
        return res;
    }

    /**
     * Orders pairs by left glyph, then by right glyph; the value is ignored.
     */
    @Override
    public int compare(int[] a, int[] b) {
        if (a[0] != b[0]) {
            return a[0] < b[0] ? -1 : 1;
        }
        return a[1] < b[1] ? -1 : (a[1] == b[1] ? 0 : 1);
    }
}
