package com.melvatro;

/**
 * Page margins in points.
 */
public class PageMargins {
    /**
     * left 50, top 25, right 25, bottom 25 points: the facade's default insets.
     */
    public static final PageMargins DEFAULT_PAGE_MARGINS = new PageMargins(50f, 25f, 25f, 25f);

    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public PageMargins(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public PageMargins(int left, int top, int right, int bottom, Dimensions.Units units) {
        this(units.toPoints(left), units.toPoints(top), units.toPoints(right), units.toPoints(bottom));
    }

    /**
     * The margins of the page turned a quarter turn, as PageSize.rotate turns its size: the old
     * top edge becomes the left one, the right edge the top, and so on round.
     */
    public PageMargins rotate() {
        return new PageMargins(top, right, bottom, left);
    }

    @Override
    public String toString() {
        return "left " + left + ", top " + top + ", right " + right + ", bottom " + bottom;
    }
}
