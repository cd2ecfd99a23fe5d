package com.melvatro.html.doc.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * How the automatic table layout shares the table width out over its columns.
 */
class AutoTableLayoutTest {

    private static float[] widths(float[] min, float[] max, float[] percents, float[] fixed, float tableWidth) {
        return AutoTableLayout.columnWidths(min, max, percents, fixed, tableWidth);
    }

    @Test
    void autoColumnsGetTheirMinimumThenGrowTowardsTheirMaximum() {
        float[] none = {0, 0};
        // too narrow: the columns keep their minimum and the table overflows
        assertArrayEquals(new float[] {50, 100}, widths(new float[] {50, 100}, new float[] {80, 200}, none, none, 100), 1e-3f);
        // between: each column gets the same share of what it lacks (40 of 20 + 100)
        assertArrayEquals(new float[] {10 + 20 / 3f, 10 + 100 / 3f},
                widths(new float[] {10, 10}, new float[] {30, 110}, none, none, 60), 1e-3f);
        // wider than all maximums: the rest goes by maximum width
        assertArrayEquals(new float[] {50, 150}, widths(new float[] {10, 10}, new float[] {25, 75}, none, none, 200), 1e-3f);
        // nothing wanted at all: equal shares
        assertArrayEquals(new float[] {50, 50}, widths(new float[] {0, 0}, new float[] {0, 0}, none, none, 100), 1e-3f);
    }

    @Test
    void percentageColumnsComeFirstAndFixedColumnsKeepTheirWidth() {
        float[] none = {0, 0};
        // 50% of 200, the auto column takes the rest
        assertArrayEquals(new float[] {100, 100},
                widths(new float[] {10, 10}, new float[] {20, 20}, new float[] {0.5f, 0}, none, 200), 1e-3f);
        // too little room: the percentage column is served before the auto one
        assertArrayEquals(new float[] {90, 10},
                widths(new float[] {10, 10}, new float[] {20, 50}, new float[] {0.9f, 0}, none, 100), 1e-3f);
        // a fixed column stays at its width while an auto column takes the spare width
        assertArrayEquals(new float[] {80, 220},
                widths(new float[] {10, 10}, new float[] {80, 40}, none, new float[] {80, 0}, 300), 1e-3f);
        // only fixed columns: the spare width goes by their widths
        assertArrayEquals(new float[] {100, 300},
                widths(new float[] {10, 10}, new float[] {50, 150}, none, new float[] {50, 150}, 400), 1e-3f);
    }

    @Test
    void scaledWidthLetsEveryPercentageColumnReachItsMaximum() {
        // 100 wide at 50% needs 200; the other columns' 300 in the remaining 50% needs 600
        assertEquals(600, AutoTableLayout.scaledWidth(new float[] {100, 300}, new float[] {0.5f, 0}));
        assertEquals(400, AutoTableLayout.scaledWidth(new float[] {100, 0}, new float[] {0.25f, 0}));
        // 100% taken by percentages leaves no finite width for the other columns
        assertEquals(TableLayout.tableMaxWidth, AutoTableLayout.scaledWidth(new float[] {100, 10}, new float[] {1f, 0}));
        assertEquals(0, AutoTableLayout.scaledWidth(new float[] {100, 10}, new float[] {0, 0}));
    }
}
