/*
 * Mutable holder for an extent, a position and margins; the constructor allocates the margins
 * object, so that field starts non-null.
 */
package com.melvatro.html.doc.util;

public class LogicalExtentComputedValues {

    public float extent;
    public float position;
    public ComputedMarginValues margins;

    public LogicalExtentComputedValues() {
        margins = new ComputedMarginValues();
    }
}
