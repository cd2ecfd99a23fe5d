package com.melvatro.html.doc.util;

/**
 * Resolved widths of the four sides of a box (margins, borders or paddings).
 */
public class BoxWidths {

    public double left;
    public double top;
    public double right;
    public double bottom;

    public BoxWidths(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
