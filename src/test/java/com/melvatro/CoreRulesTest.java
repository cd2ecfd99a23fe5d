/*
 * Checks the rules of several small helpers through plain JUnit assertions: how Commons reads
 * page-range strings and character references, how LRUMap evicts, how AsyncLoader runs out of
 * tasks, and how PageSize and PageMargins convert units and rotate. Each test builds its own
 * objects, so no state is shared and the tests can run in any order.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.cache.AsyncLoader;
import com.melvatro.util.Commons;
import com.melvatro.util.LRUMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Page ranges, character references, least-recently-used eviction, page geometry and the load
 * test's tasks.
 */
class CoreRulesTest {

    @Test
    void pageRangesSelectNumbersAndFilters() {
        // Parts are separated by commas; "7-" has no upper end, so it keeps matching up to the
        // second argument, as the 1000-of-1000 case shows.
        String range = "1-3,5,7-";
        assertTrue(Commons.pageInRange(2, 10, range));
        assertFalse(Commons.pageInRange(4, 10, range));
        assertTrue(Commons.pageInRange(5, 10, range));
        assertFalse(Commons.pageInRange(6, 10, range));
        assertTrue(Commons.pageInRange(1000, 1000, range));
        assertTrue(Commons.pageInRange(9, 10, "8+"));

        // filters narrow the numbered pages, or every page when there are none
        assertTrue(Commons.pageInRange(3, 6, "2-4,odd"));
        // Page 2 lies in 2-4 but the odd filter drops it, while page 3 passes both the numbers and
        // the filter.
        assertFalse(Commons.pageInRange(2, 6, "2-4,odd"));
        assertTrue(Commons.pageInRange(6, 6, "last"));
        // "last" matches only when the page equals the second argument, so page 6 of 0 fails;
        // skiplast removes exactly that page.
        assertFalse(Commons.pageInRange(6, 0, "last"));
        assertFalse(Commons.pageInRange(6, 6, "skiplast"));
        assertTrue(Commons.pageInRange(4, 6, "even"));

        // no range holds every page; tokens that are no page numbers are ignored
        assertTrue(Commons.pageInRange(7, 7, null));
        assertTrue(Commons.pageInRange(7, 7, " "));
        // Every token here is invalid, a zero and a negative start included, so the range acts
        // like none; in "a-b,2" one valid token remains and alone decides.
        assertTrue(Commons.pageInRange(7, 7, "x,0,-2"));
        assertTrue(Commons.pageInRange(2, 7, "a-b,2"));
        assertFalse(Commons.pageInRange(3, 7, "a-b,2"));

        // The upper bound ignores filters and junk tokens; any open-ended part, or a range without
        // numbers, gives Integer.MAX_VALUE, while "junk,3,odd" gives 3.
        assertEquals(5, Commons.maxPageNumInRange("1-3,5"));
        assertEquals(Integer.MAX_VALUE, Commons.maxPageNumInRange("1-3,7-"));
        assertEquals(Integer.MAX_VALUE, Commons.maxPageNumInRange("4+"));
        assertEquals(Integer.MAX_VALUE, Commons.maxPageNumInRange(null));
        assertEquals(Integer.MAX_VALUE, Commons.maxPageNumInRange("odd,junk"));
        assertEquals(3, Commons.maxPageNumInRange("junk,3,odd"));
    }

    @Test
    void loaderTasksRunOutSoTheConverterThreadsEnd() {
        // getTask hands out one task and then null, which is how the converter threads notice that
        // they can stop.
        AsyncLoader loader = new AsyncLoader();
        assertNotNull(loader.getTask());
        assertNull(loader.getTask());
    }

    @Test
    void characterReferencesAreReplaced() {
        // Named, decimal and hexadecimal forms of the same character all give U+00A9.
        assertEquals("\u00a9 \u00a9 \u00a9 \u03b1", Commons.replaceEntities("&copy; &#169; &#xA9; &alpha;", false));
        // 0x80..0x9F are read as code page 1252
        assertEquals("\u20ac\u2013", Commons.replaceEntities("&#128;&#150;", false));
        // unknown names, malformed numbers and references without ';' stay as written
        assertEquals("&nosuch; &#x; &amp a", Commons.replaceEntities("&nosuch; &#x; &amp a", false));
        assertEquals("<\"", Commons.replaceEntities("&lt;&quot;", false));
        // for XML the escapes XML knows stay, numeric ones included
        assertEquals("&lt;&#38;\u00a0", Commons.replaceEntities("&lt;&#38;&nbsp;", true));
        // A code point above U+FFFF becomes a surrogate pair.
        assertEquals("\ud83d\ude00", Commons.replaceEntities("&#x1F600;", false));
        // maxEntityLen must cover the longest name, thetasym with 8 letters, or such references
        // would not be recognised.
        assertTrue(Commons.maxEntityLen >= "thetasym".length());

        // Every char above ASCII is written as a decimal reference, and the emoji as one code
        // point, 128512, not as two surrogates.
        assertEquals("Gr&#246;&#223;e &#128512;", Commons.escapeNonLatinForHtml("Gr\u00f6\u00dfe \ud83d\ude00"));
        // fromUnicode maps back into code page 1252 and gives -1 outside it; charToCodepoint
        // leaves 0x81, which has no mapping, unchanged.
        assertEquals(0x80, Commons.fromUnicode(0x20ac));
        assertEquals(-1, Commons.fromUnicode(0x3b1));
        assertEquals(0x20ac, Commons.charToCodepoint(0x80));
        assertEquals(0x81, Commons.charToCodepoint(0x81));
    }

    @Test
    void leastRecentlyUsedEntryIsEvicted() {
        final List<Object> evicted = new ArrayList<Object>();
        // processRemovedLRU receives each entry that the size limit pushes out, recorded here as
        // key=value.
        LRUMap map = new LRUMap(3) {
            @Override
            protected void processRemovedLRU(Object key, Object value) {
                evicted.add(key + "=" + value);
            }
        };
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        // Reading a refreshes it and overwriting b refreshes b, so c is the oldest when d arrives
        // and is the only one evicted.
        map.get("a");
        map.put("b", 20);
        map.put("d", 4);
        assertEquals(List.of("c=3"), evicted);
        // Explicit removal reports nothing; once e fills the map again, f pushes out b, now the
        // oldest.
        map.remove("a");
        map.put("e", 5);
        map.put("f", 6);
        assertEquals(List.of("c=3", "b=20"), evicted);
        // Shrinking evicts oldest first, d then e, until only f is left.
        map.setMaximumSize(1);
        assertEquals(List.of("c=3", "b=20", "d=4", "e=5"), evicted);
        assertEquals(1, map.size());
        assertTrue(map.containsKey("f"));
    }

    @Test
    void pageGeometryConvertsUnitsAndRotates() {
        assertEquals(595.28f, PageSize.A4.width, 0.01f);
        assertEquals(841.89f, PageSize.A4.height, 0.01f);
        // 135 px come out as 100 pt, while PT values pass through unchanged.
        assertEquals(100f, new PageSize(135, 135, Dimensions.Units.PX).height, 1e-3f);
        // Millimetres convert at 72/25.4 points: 10 mm in the first argument, left, gives 28.346
        // pt.
        assertEquals(28.346f, new PageMargins(10, 20, 30, 40, Dimensions.Units.MM).left, 1e-3f);
        assertEquals(40f, new PageMargins(10, 20, 30, 40, Dimensions.Units.PT).bottom);

        // rotate swaps width and height and toggles the rotated flag, so two turns clear it again.
        PageSize turned = PageSize.A4.rotate();
        assertEquals(PageSize.A4.height, turned.width);
        assertEquals(PageSize.A4.width, turned.height);
        assertTrue(turned.rotated);
        assertFalse(turned.rotate().rotated);

        // Rotating margins moves each value one place back along the argument order, the first one
        // ending up as bottom.
        PageMargins m = new PageMargins(1f, 2f, 3f, 4f).rotate();
        assertEquals(2f, m.left);
        assertEquals(3f, m.top);
        assertEquals(4f, m.right);
        assertEquals(1f, m.bottom);

        // getInstance trims and ignores case, returning the shared constant itself.
        assertSame(PageSize.LETTER, assertDoesNotThrowInstance("letter"));
        assertSame(PageSize.ISOB5, assertDoesNotThrowInstance(" isob5 "));
        // Unknown names and null both throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PageSize.getInstance("A99"));
        assertThrows(IllegalArgumentException.class, () -> PageSize.getInstance(null));
    }

    /**
     * getInstance declares the checked IllegalAccessException; the helper turns it into a test
     * failure so it can be used inside assertSame.
     */
    private static PageSize assertDoesNotThrowInstance(String name) {
        try {
            return PageSize.getInstance(name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
