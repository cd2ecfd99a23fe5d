/*
 * Checks that BidiText puts mixed right-to-left and left-to-right content into visual order, both
 * for a plain string through getProcessedText and for a list of inline items through
 * reorderChunks. The Chunk stub varies only its first content character; its other members return
 * zero, false or an empty builder, or do nothing.
 */
package com.melvatro.html.doc.bidi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvatro.html.doc.render.InlineItem;
import com.melvatro.html.doc.render.RowRenderer;
import com.melvatro.html.doc.render.to.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Visual order of mixed Hebrew and Latin text, as a string and as row chunks.
 */
class BidiTextTest {

    private static final String SHALOM = "\u05e9\u05dc\u05d5\u05dd";
    /**
     * Holds the same four characters as SHALOM in reverse order, which is how that run looks once
     * reordered.
     */
    private static final String MOLASH = "\u05dd\u05d5\u05dc\u05e9";

    @Test
    void textIsPutInVisualOrderForTheGivenBaseDirection() {
        // With a left-to-right base only the Hebrew run is reversed and the Latin run stays first;
        // with a right-to-left base, on the next line, the two runs also swap places.
        assertEquals("abc " + MOLASH, new BidiText("abc " + SHALOM, false).getProcessedText());
        assertEquals(MOLASH + " abc", new BidiText("abc " + SHALOM, true).getProcessedText());
        // digits keep their order inside right-to-left text
        assertEquals("123 " + MOLASH, new BidiText(SHALOM + " 123", true).getProcessedText());
        // Text without right-to-left characters comes back unchanged even under a right-to-left
        // base.
        assertEquals("plain text", new BidiText("plain text", true).getProcessedText());
    }

    @Test
    void chunksAreReorderedByTheirFirstContentCharacter() {
        Chunk a = new Chunk('a'), b = new Chunk('b'), s1 = new Chunk(' '), s2 = new Chunk(' '), s3 = new Chunk(' ');
        Chunk shin = new Chunk('\u05e9'), ayin = new Chunk('\u05e2'), three = new Chunk('3');
        ArrayList<InlineItem> ltr = new ArrayList<InlineItem>(Arrays.asList(a, s1, shin, s2, ayin, s3, b));
        // The two Hebrew chunks and the space between them form one right-to-left run, so shin and
        // ayin swap while the Latin chunks and outer spaces stay put; the next assertion shows the
        // input list is left untouched.
        assertEquals(Arrays.asList(a, s1, ayin, s2, shin, s3, b), new BidiText(ltr, false).reorderChunks());
        assertEquals(Arrays.asList(a, s1, shin, s2, ayin, s3, b), ltr);

        ArrayList<InlineItem> rtl = new ArrayList<InlineItem>(Arrays.asList(shin, s1, three, s2, a));
        // Under a right-to-left base the whole sequence is mirrored, so the Latin chunk comes
        // first and the spaces s1 and s2 trade places.
        assertEquals(Arrays.asList(a, s2, three, s1, shin), new BidiText(rtl, true).reorderChunks());
    }

    private static final class Chunk implements InlineItem {
        private final char first;

        Chunk(char first) {
            this.first = first;
        }

        public char getFirstContentChar() {
            return first;
        }

        public int getBaseline(Context context) {
            return 0;
        }

        public float getWidth() {
            return 0;
        }

        public float getOuterWidth() {
            return 0;
        }

        public int getHeight() {
            return 0;
        }

        public int getOuterHeight() {
            return 0;
        }

        public void setX(float x) {
        }

        public float getX() {
            return 0;
        }

        public void assignToRow(RowRenderer row) {
        }

        public StringBuilder dump(int mode, int indent) {
            return new StringBuilder();
        }

        public boolean isRTL() {
            return false;
        }

        @Override
        public String toString() {
            return "" + first;
        }
    }
}
