package com.melvatro.html.doc.util;

/**
 * Used margins at the start and the end of a box in its inline direction.
 */
public class ComputedMarginValues {

    public int start;
    public int end;

    public ComputedMarginValues() {
    }

    public ComputedMarginValues(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
