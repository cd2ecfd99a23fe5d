/*
 * A Length with a physical unit. It renders as CSS text, matches only lengths with the same type,
 * value and unit, and converts its value into element scale. The conversion expresses CM, MM, IN
 * and PA in points (72 per inch, 10 mm per cm) and divides the result by the document context
 * scale. The integer variant rounds half up for those units and truncates for all others.
 */
package com.melvatro.html.doc.util;

import com.melvatro.html.doc.elements.Element;

/**
 * Dimensional values used in CSS
 */
public class PhysicalLength extends Length {

    /**
     * Picks the conversion factor in both compute methods and must be the identical constant for
     * compareTo to report a match.
     */
    private final PhysicalUnit unit;

    PhysicalLength(Type vtype, float value, PhysicalUnit unit) {
        super(vtype, value);
        this.unit = unit;
    }

    @Override
    public String toString() {
        // The relative kinds take precedence over the stored unit. A percent is stored as a
        // fraction, so 0.255 prints as 25% after truncation.
        if (isRelative())
            return length + "em";
        else if (isRootRelative())
            return length + "rem";
        else if (isPercent())
            return (int) (length * 100f) + "%";
        else
            return "" + length + "" + unit;
    }

    @Override
    public int compareTo(Length other) {
        // Returns 0 only when the type, the value and, for another PhysicalLength, the unit
        // constant all match. Every other case returns Short.MAX_VALUE, never a negative number.
        if (other == null || type != other.type || length != other.length)
            return Short.MAX_VALUE;
        else if (other instanceof PhysicalLength && unit == ((PhysicalLength) other).unit) return 0;

        else return Short.MAX_VALUE;
    }

    public int computeIntValue(float base, Element element) { // in element scale
        // The shared UNDEFINED constant always converts to 0, whatever its unit.
        if (this == UNDEFINED)
            return 0;
        // Without an element the scale is 1. A zero scale is also treated as 1, so the division
        // below never divides by zero.
        float scale = element == null ? 1f : element.getDocument().getContext().scale;
        if (scale == 0)
            scale = 1f;
        double pixelsPerPoint = 1f / scale;
        switch (unit) {
            case CM:
                // For example, 2 cm at scale 1 gives 2*10*2.835 = 56.7, which becomes 57 after
                // adding .5 and truncating. At scale 2 it gives 28.35 + .5, which truncates to 28.
                return (int) (length * 10 * 2.835 * pixelsPerPoint + .5);
            case MM:
                return (int) (length * 2.835 * pixelsPerPoint + .5);
            case IN:
                return (int) (length * 72 * pixelsPerPoint + .5);
            case PT:
                return (int) (length * pixelsPerPoint + .5);
            case PA:
                return (int) (length * 12 * pixelsPerPoint + .5);
            default:
                // Units without a factor fall through to computeValue, whose result is truncated
                // rather than rounded.
                return (int) computeValue(base, element);
        }
    }

    /**
     * Same factors as computeIntValue but without rounding. Any other unit returns the raw length
     * and ignores both base and scale.
     */
    public float computeValue(float base, Element element) { // in element scale
        if (this == UNDEFINED)
            return 0;
        float scale = element == null ? 1f : element.getDocument().getContext().scale;
        if (scale == 0)
            scale = 1f;
        double pixelsPerPoint = 1f / scale;
        switch (unit) {
            case CM:
                return (float) (length * 10 * 2.835 * pixelsPerPoint);
            case MM:
                return (float) (length * 2.835 * pixelsPerPoint);
            case IN:
                return (float) (length * 72 * pixelsPerPoint);
            case PT:
                return (float) (length * pixelsPerPoint);
            case PA:
                return (float) (length * 12 * pixelsPerPoint);
            default:
                return length;
        }
    }

    public boolean isPhysical() {
        return true;
    }

}
