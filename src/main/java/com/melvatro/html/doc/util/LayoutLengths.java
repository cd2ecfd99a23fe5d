package com.melvatro.html.doc.util;

/**
 * A minimum and a maximum width, as intrinsic widths are computed.
 */
public class LayoutLengths {

    private final float min;
    private final float max;

    public LayoutLengths(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Truncated toward zero.
     */
    public int min() {
        return (int) min;
    }

    public int max() {
        return (int) max;
    }
}
