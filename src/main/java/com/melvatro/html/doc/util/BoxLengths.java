package com.melvatro.html.doc.util;

/**
 * The four side lengths of a box (margins, borders or paddings).
 */
public class BoxLengths {

    public static final BoxLengths UNDEFINED = new BoxLengths(Length.UNDEFINED, Length.UNDEFINED, Length.UNDEFINED, Length.UNDEFINED);

    public final Length left;
    public final Length top;
    public final Length right;
    public final Length bottom;

    private BoxLengths(Length left, Length top, Length right, Length bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Sides that are null become {@link Length#UNDEFINED}.
     */
    public static BoxLengths instance(Length left, Length top, Length right, Length bottom) {
        return new BoxLengths(orUndefined(left), orUndefined(top), orUndefined(right), orUndefined(bottom));
    }

    private static Length orUndefined(Length l) {
        return l == null ? Length.UNDEFINED : l;
    }

    /**
     * True for {@link #UNDEFINED} and when every side is an explicit zero. An auto side counts as
     * set, since an auto border width with a border style still draws.
     */
    public boolean undefined() {
        return this == UNDEFINED || (unset(left) && unset(top) && unset(right) && unset(bottom));
    }

    private static boolean unset(Length l) {
        return l.isZero() && !l.isAuto();
    }
}
