package com.melvatro;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Paper size in points. The named formats are public static fields, so a format name ("A4",
 * "ISOB5", "letter") is looked up by reflection; a '-' in the name stands for '_'.
 */
public class PageSize {
    public static final PageSize A0 = new PageSize(841, 1189, Dimensions.Units.MM);
    public static final PageSize A1 = new PageSize(594, 841, Dimensions.Units.MM);
    public static final PageSize A2 = new PageSize(420, 594, Dimensions.Units.MM);
    public static final PageSize A3 = new PageSize(297, 420, Dimensions.Units.MM);
    public static final PageSize A4 = new PageSize(210, 297, Dimensions.Units.MM);
    public static final PageSize A5 = new PageSize(148, 210, Dimensions.Units.MM);
    public static final PageSize A6 = new PageSize(105, 148, Dimensions.Units.MM);
    public static final PageSize A7 = new PageSize(74, 105, Dimensions.Units.MM);
    public static final PageSize A8 = new PageSize(52, 74, Dimensions.Units.MM);
    public static final PageSize A9 = new PageSize(37, 52, Dimensions.Units.MM);
    public static final PageSize A10 = new PageSize(26, 37, Dimensions.Units.MM);
    public static final PageSize ISOB0 = new PageSize(1000, 1414, Dimensions.Units.MM);
    public static final PageSize ISOB1 = new PageSize(707, 1000, Dimensions.Units.MM);
    public static final PageSize ISOB2 = new PageSize(500, 707, Dimensions.Units.MM);
    public static final PageSize ISOB3 = new PageSize(353, 500, Dimensions.Units.MM);
    public static final PageSize ISOB4 = new PageSize(250, 353, Dimensions.Units.MM);
    public static final PageSize ISOB5 = new PageSize(176, 250, Dimensions.Units.MM);
    public static final PageSize LETTER = new PageSize(612, 792);
    public static final PageSize LEGAL = new PageSize(612, 1008);
    public static final PageSize TABLOID = new PageSize(792, 1224);
    public static final PageSize LEDGER = new PageSize(1224, 792);
    public static final PageSize NOTE = new PageSize(540, 720);
    public static final PageSize HALFLETTER = new PageSize(396, 612);

    public final float width;
    public final float height;
    // true when the size is the quarter turn of the one it was made from
    public final boolean rotated;

    public PageSize(float width, float height) {
        this(width, height, false);
    }

    public PageSize(float width, float height, Dimensions.Units units) {
        this(units.toPoints(width), units.toPoints(height), false);
    }

    private PageSize(float width, float height, boolean rotated) {
        this.width = width;
        this.height = height;
        this.rotated = rotated;
    }

    /**
     * Width and height swapped; rotating twice gives back the unrotated size.
     */
    public PageSize rotate() {
        return new PageSize(height, width, !rotated);
    }

    /**
     * The named format, case-insensitive, e.g. "a4" or "isob5"; null for a blank name (a page
     * break that names no format).
     *
     * @throws IllegalArgumentException when no format has that name
     */
    public static PageSize getInstance(String name) throws IllegalAccessException {
        if (name == null) {
            throw new IllegalArgumentException("page format name is null");
        }
        String fieldName = name.trim().toUpperCase(java.util.Locale.ROOT).replace('-', '_');
        if (fieldName.isEmpty()) {
            return null;
        }
        Field f;
        try {
            f = PageSize.class.getField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("unknown page format: " + name);
        }
        if (!Modifier.isStatic(f.getModifiers()) || f.getType() != PageSize.class) {
            throw new IllegalArgumentException("unknown page format: " + name);
        }
        return (PageSize) f.get(null);
    }

    @Override
    public String toString() {
        return width + "x" + height + (rotated ? " rotated" : "");
    }
}
