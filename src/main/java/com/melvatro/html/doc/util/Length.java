package com.melvatro.html.doc.util;

import com.melvatro.html.doc.elements.Element;

/**
 * A CSS length as the layout sees it. Fixed lengths are in layout pixels (element scale),
 * percentages are stored as fractions (50% is 0.5), relative lengths count em (a unitless
 * line-height too; an ex is half an em) and root-relative ones rem. Lengths in physical units
 * (pt, pc, mm, cm, in) are fixed {@link PhysicalLength}s. Auto with a length of 0 is the same as
 * {@link #UNDEFINED}; other auto lengths carry a plain number (a default or a flex factor).
 */
public class Length implements Comparable<Length> {

    public enum Type {
        Auto, Fixed, Percent, Relative, RootRelative, Normal, MaxContent, FillAvailable
    }

    /**
     * Physical units; {@link PhysicalLength} converts them to layout pixels.
     */
    public enum PhysicalUnit {
        PT("pt"), PA("pc"), MM("mm"), CM("cm"), IN("in");

        private final String css;

        PhysicalUnit(String css) {
            this.css = css;
        }

        @Override
        public String toString() {
            return css;
        }
    }

    public static final Length UNDEFINED = new Length(Type.Auto, 0);
    public static final Length DEFAULT_0 = new Length(Type.Fixed, 0);
    public static final Length DEFAULT_1 = new Length(Type.Fixed, 1);
    public static final Length DEFAULT_2 = new Length(Type.Fixed, 2);
    public static final Length NORMAL = new Length(Type.Normal, 0);
    public static final Length MAX_CONTENT = new Length(Type.MaxContent, 0);
    public static final Length FILL_AVAILABLE_INLINE = new Length(Type.FillAvailable, 0);

    /** Font size that em and rem resolve against when there is no element. */
    private static final float DEFAULT_FONT_SIZE = 16f;
    private static final float EPSILON = 0.001f;

    protected final Type type;
    protected final float length;

    public Length(Type type, float length) {
        this.type = type;
        this.length = length;
    }

    /**
     * A new, unshared instance; code with a document uses its {@link LengthFactory}.
     */
    public static Length instance(Type type, float length) {
        return new Length(type, length);
    }

    public static boolean areEssentiallyEqual(float a, float b) {
        return Math.abs(a - b) <= EPSILON * Math.max(1f, Math.max(Math.abs(a), Math.abs(b)));
    }

    public static boolean isZeroOrLess(float value) {
        return value <= 0;
    }

    public Type type() {
        return type;
    }

    /**
     * The stored number: pixels, a fraction for percentages, a factor for em and rem.
     */
    public float value() {
        return length;
    }

    /**
     * A percentage as written: 0.5 gives 50.
     */
    public float percent() {
        return length * 100f;
    }

    /**
     * Resolves this length in layout pixels: percentages against base, em against the element's
     * font size, rem against the document's root font size, fill-available to all of base.
     */
    public float computeValue(float base, Element element) {
        switch (type) {
            case Percent:
                return base * length;
            case Relative:
                return length * (element == null ? DEFAULT_FONT_SIZE : element.getFontSize());
            case RootRelative:
                return length * (element == null ? DEFAULT_FONT_SIZE : element.getRemBase());
            case FillAvailable:
                return base;
            default:
                return length;
        }
    }

    /**
     * {@link #computeValue} truncated toward zero.
     */
    public int computeIntValue(float base, Element element) {
        return (int) computeValue(base, element);
    }

    public boolean isAuto() {
        return type == Type.Auto;
    }

    /**
     * True for {@link #UNDEFINED} and any other auto length without a number.
     */
    public boolean isUndefined() {
        return type == Type.Auto && length == 0;
    }

    public boolean isFixed() {
        return type == Type.Fixed;
    }

    public boolean isPercent() {
        return type == Type.Percent;
    }

    public boolean isPercentOrCalculated() {
        return type == Type.Percent;
    }

    public boolean isRelative() {
        return type == Type.Relative;
    }

    public boolean isRootRelative() {
        return type == Type.RootRelative;
    }

    /**
     * Fixed, physical, percent, em and rem lengths; not auto and not the keyword lengths.
     */
    public boolean isSpecified() {
        return type == Type.Fixed || type == Type.Percent || type == Type.Relative || type == Type.RootRelative;
    }

    public boolean isPhysical() {
        return false;
    }

    public boolean isZero() {
        return length == 0;
    }

    public boolean isPositive() {
        return length > 0;
    }

    public boolean isNegative() {
        return length < 0;
    }

    /**
     * 0 for the same type and length (never against a {@link PhysicalLength}), otherwise
     * Short.MAX_VALUE for another type and the sign of the difference for another length.
     */
    @Override
    public int compareTo(Length other) {
        if (other == null || type != other.type || other instanceof PhysicalLength)
            return Short.MAX_VALUE;
        if (length == other.length)
            return 0;
        return length < other.length ? -1 : 1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Length && compareTo((Length) o) == 0;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + (length == 0 ? 0 : Float.floatToIntBits(length));
    }

    @Override
    public String toString() {
        switch (type) {
            case Fixed:
                return length + "px";
            case Percent:
                return (int) (length * 100f) + "%";
            case Relative:
                return length + "em";
            case RootRelative:
                return length + "rem";
            case Normal:
                return "normal";
            case MaxContent:
                return "max-content";
            case FillAvailable:
                return "fill-available";
            default:
                return isUndefined() ? "auto" : "" + length;
        }
    }
}
