package org.wellarel.melvatro;

import java.awt.Dimension;

/**
 * Standard page formats in points (1/72 inch), for MELVATRO.setPageSize. The ISO 216 A and B
 * series are rounded from their sizes in millimeters.
 */
public class PD4Constants {
    /** 841 x 1189 mm */
    public static final Dimension A0 = new Dimension(2384, 3370);
    /** 594 x 841 mm */
    public static final Dimension A1 = new Dimension(1684, 2384);
    /** 420 x 594 mm */
    public static final Dimension A2 = new Dimension(1191, 1684);
    /** 297 x 420 mm */
    public static final Dimension A3 = new Dimension(842, 1191);
    /** 210 x 297 mm */
    public static final Dimension A4 = new Dimension(595, 842);
    /** 148 x 210 mm */
    public static final Dimension A5 = new Dimension(420, 595);
    /** 105 x 148 mm */
    public static final Dimension A6 = new Dimension(298, 420);
    /** 74 x 105 mm */
    public static final Dimension A7 = new Dimension(210, 298);
    /** 52 x 74 mm */
    public static final Dimension A8 = new Dimension(147, 210);
    /** 37 x 52 mm */
    public static final Dimension A9 = new Dimension(105, 147);
    /** 26 x 37 mm */
    public static final Dimension A10 = new Dimension(74, 105);
    /** 1000 x 1414 mm */
    public static final Dimension ISOB0 = new Dimension(2835, 4008);
    /** 707 x 1000 mm */
    public static final Dimension ISOB1 = new Dimension(2004, 2835);
    /** 500 x 707 mm */
    public static final Dimension ISOB2 = new Dimension(1417, 2004);
    /** 353 x 500 mm */
    public static final Dimension ISOB3 = new Dimension(1001, 1417);
    /** 250 x 353 mm */
    public static final Dimension ISOB4 = new Dimension(709, 1001);
    /** 176 x 250 mm */
    public static final Dimension ISOB5 = new Dimension(499, 709);
    /** 8.5 x 11 in */
    public static final Dimension LETTER = new Dimension(612, 792);
    /** 8.5 x 14 in */
    public static final Dimension LEGAL = new Dimension(612, 1008);
    /** 11 x 17 in */
    public static final Dimension TABLOID = new Dimension(792, 1224);
    /** 17 x 11 in */
    public static final Dimension LEDGER = new Dimension(1224, 792);
    /** 7.5 x 10 in */
    public static final Dimension NOTE = new Dimension(540, 720);
    /** 5.5 x 8.5 in */
    public static final Dimension HALFLETTER = new Dimension(396, 612);
}
