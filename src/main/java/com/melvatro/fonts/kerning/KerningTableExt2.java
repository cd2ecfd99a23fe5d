package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueType;
import com.melvatro.util.BytesReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * GPOS pair adjustment, format 2: values come from a class-by-class matrix. Pairs are read on
 * demand through readValue and remembered in the pair map of KerningTableExt1.
 */
public class KerningTableExt2 extends KerningTableExt1 {

    private HashSet<Integer> coverageSet;
    private HashMap<Integer, Integer> classDef1;
    private HashMap<Integer, Integer> classDef2;
    private int class1Count;
    private int class2Count;
    /** absolute offset of the class1 records */
    private int matrix;
    /** bytes per class2 record (value record 1 plus value record 2) */
    private int recordSize;
    /** offset of the x advance inside value record 1 */
    private int xAdvance;
    private boolean allRead;

    KerningTableExt2(KerningData kerningData) {
        super(kerningData);
    }

    @Override
    public void read(TrueType ttf, BytesReader data, int version) throws IOException {
        pairs = new PairDataGPOS(this, data);

        final int pairbase = data.getPointer() - 2;//already read 2 bytes of format
        final int coverage = data.readUnsignedShort();
        final int vf1 = data.readUnsignedShort();
        final int vf2 = data.readUnsignedShort();
        final int classDef1Offset = data.readUnsignedShort();
        final int classDef2Offset = data.readUnsignedShort();
        class1Count = data.readUnsignedShort();
        class2Count = data.readUnsignedShort();
        matrix = data.getPointer();
        // Only the x advance of the first glyph is used, so tables without it are left out.
        if ((vf1 & 4) == 0 || class1Count == 0 || class2Count == 0) {
            return;
        }
        recordSize = 2 * (Integer.bitCount(vf1 & 0xff) + Integer.bitCount(vf2 & 0xff));
        xAdvance = 2 * Integer.bitCount(vf1 & 3);

        data.seek(pairbase + coverage);
        final ArrayList<Integer> cov = getCoverage(data);
        if (cov == null) {
            return;
        }
        coverageSet = new HashSet<Integer>(cov);
        classDef1 = readClassDef(data, pairbase + classDef1Offset);
        classDef2 = readClassDef(data, pairbase + classDef2Offset);
        horizontal = true;
    }

    /**
     * Glyphs missing from a class definition are in class 0, so only the others are stored.
     */
    private HashMap<Integer, Integer> readClassDef(BytesReader data, int offset) throws IOException {
        final HashMap<Integer, Integer> res = new HashMap<Integer, Integer>();
        data.seek(offset);
        final int format = data.readUnsignedShort();
        if (format == 1) {
            final int start = data.readUnsignedShort();
            final int count = data.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                final int cls = data.readUnsignedShort();
                if (cls != 0) {
                    res.put(start + i, cls);
                }
            }
        } else if (format == 2) {
            final int count = data.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                final int start = data.readUnsignedShort();
                final int end = data.readUnsignedShort();
                final int cls = data.readUnsignedShort();
                if (cls != 0) {
                    for (int g = start; g <= end; g++) {
                        res.put(g, cls);
                    }
                }
            }
        }
        return res;
    }

    private int value(BytesReader data, int c1, int c2) throws IOException {
        if (c1 >= class1Count || c2 >= class2Count) {
            return 0;
        }
        data.seek(matrix + (c1 * class2Count + c2) * recordSize + xAdvance);
        return data.readShort();
    }

    /**
     * Looks up one pair in the class matrix and stores a non-zero result; force fills the pair
     * map with every non-zero pair.
     */
    @Override
    public int readValue(BytesReader data, int left, int right, boolean force) throws IOException {
        if (coverageSet == null) {
            return 0;
        }
        final int ptr = data.getPointer();
        try {
            if (force) {
                if (!allRead) {
                    readAll(data);
                    allRead = true;
                }
                return 0;
            }
            if (allRead || left < 0 || right < 0 || !coverageSet.contains(left)) {
                return 0;
            }
            final int v = value(data, classOf(classDef1, left), classOf(classDef2, right));
            if (v != 0) {
                pairs.add(left, right, v);
            }
            return v;
        } finally {
            data.seek(ptr);
        }
    }

    private static int classOf(HashMap<Integer, Integer> classDef, int glyph) {
        final Integer c = classDef.get(glyph);
        return c == null ? 0 : c;
    }

    private void readAll(BytesReader data) throws IOException {
        // right glyphs by class; class 0 holds every glyph without a class
        final ArrayList<ArrayList<Integer>> members = new ArrayList<ArrayList<Integer>>();
        for (int i = 0; i < class2Count; i++) {
            members.add(new ArrayList<Integer>());
        }
        for (int g = 0; g <= kerningData.maxGlyphID; g++) {
            final int c = classOf(classDef2, g);
            if (c < class2Count) {
                members.get(c).add(g);
            }
        }
        for (final int left : coverageSet) {
            final int c1 = classOf(classDef1, left);
            for (int c2 = 0; c2 < class2Count; c2++) {
                final int v = value(data, c1, c2);
                if (v != 0) {
                    for (final int right : members.get(c2)) {
                        pairs.add(left, right, v);
                    }
                }
            }
        }
    }
}
