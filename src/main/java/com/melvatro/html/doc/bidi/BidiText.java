package com.melvatro.html.doc.bidi;

import com.melvatro.html.doc.render.InlineItem;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Bidirectional reordering (the Unicode algorithm, through java.text.Bidi) of a string or of the
 * inline chunks of a row, from logical order into visual order, left to right.
 */
public class BidiText {

    private final String text;
    private final ArrayList<InlineItem> chunks;
    private final boolean rtl;

    /**
     * @param rtl the base direction of the text is right to left
     */
    public BidiText(String text, boolean rtl) {
        this.text = text;
        this.chunks = null;
        this.rtl = rtl;
    }

    /**
     * Each chunk takes the direction of the character its {@link InlineItem#getFirstContentChar()}
     * reports.
     *
     * @param rtl the base direction of the row is right to left
     */
    public BidiText(ArrayList<InlineItem> chunks, boolean rtl) {
        this.text = null;
        this.chunks = chunks;
        this.rtl = rtl;
    }

    private Bidi bidi(String s) {
        return new Bidi(s, rtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT);
    }

    /**
     * The text in visual order: runs placed left to right, right-to-left runs reversed.
     */
    public String getProcessedText() {
        if (text == null || text.length() == 0)
            return text;
        Bidi bidi = bidi(text);
        if (bidi.isLeftToRight())
            return text;
        int runCount = bidi.getRunCount();
        byte[] levels = new byte[runCount];
        Integer[] runs = new Integer[runCount];
        for (int i = 0; i < runCount; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            runs[i] = i;
        }
        Bidi.reorderVisually(levels, 0, runs, 0, runCount);
        StringBuilder sb = new StringBuilder(text.length());
        for (Integer run : runs) {
            String part = text.substring(bidi.getRunStart(run), bidi.getRunLimit(run));
            if ((bidi.getRunLevel(run) & 1) != 0)
                sb.append(new StringBuilder(part).reverse());
            else
                sb.append(part);
        }
        return sb.toString();
    }

    /**
     * The chunks in visual order, as a new list; the list given is left as it was.
     */
    public ArrayList<InlineItem> reorderChunks() {
        int n = chunks.size();
        if (n < 2)
            return new ArrayList<InlineItem>(chunks);
        char[] reps = new char[n];
        for (int i = 0; i < n; i++)
            reps[i] = chunks.get(i).getFirstContentChar();
        Bidi bidi = bidi(new String(reps));
        byte[] levels = new byte[n];
        for (int i = 0; i < n; i++)
            levels[i] = (byte) bidi.getLevelAt(i);
        InlineItem[] items = chunks.toArray(new InlineItem[n]);
        Bidi.reorderVisually(levels, 0, items, 0, n);
        return new ArrayList<InlineItem>(Arrays.asList(items));
    }
}
