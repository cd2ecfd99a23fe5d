/*
 * Represents an RGBA color with integer channels and renders it as a hex string, a PDF fill-color
 * operator, or a java.awt.Color. Colors can be built from packed 0xRRGGBB ints, from separate
 * channels, from another instance or from an AWT color. Two static lookups hand out stored
 * instances. COLOR_MAP maps lowercase CSS color names to colors and is filled once when the class
 * initializes, while colorCache memoizes colors built from packed ints until resetCache empties
 * it. isColor checks names against CSS_COLORS, an array of the map's keys built at the end of that
 * same initialization.
 */
package com.melvatro.html.doc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Color {

    // shared instances handed out by getColor(int)
    public static Map<Integer, Color> colorCache = Collections.synchronizedMap(new HashMap<Integer, Color>());

    /**
     * Channels are public and mutable, and the channel constructors store r, g and b without range
     * checks; toAWTColor needs each in 0..255, and toString treats an alpha of 255 as opaque and
     * omits the suffix.
     */
    public int r;
    public int g;
    public int b;
    public int alpha;

    /**
     * Copies the four components of the AWT color, which AWT keeps within 0..255.
     */
    public Color(java.awt.Color color) {
        r = color.getRed();
        g = color.getGreen();
        b = color.getBlue();
        alpha = color.getAlpha();
    }

    /**
     * Field-by-field copy, so a later multiply or add on the copy leaves the source, possibly a
     * shared cached or named instance, unchanged.
     */
    public Color(Color color) {
        this.r = color.r;
        this.g = color.g;
        this.b = color.b;
        this.alpha = color.alpha;
    }

    public Color(int color, int alpha) {
        // Shift binds tighter than &, so each line extracts one byte: for 0x123456, r = 0x12 (18),
        // g = 0x34 (52) and b = 0x56 (86). Bits above the low 24 are ignored, and alpha is stored
        // as passed.
        r = color >> 16 & 0xFF;
        g = color >> 8 & 0xFF;
        b = color & 0xFF;
        this.alpha = alpha;
    }

    /**
     * Same byte unpacking as the two-argument form, with a fixed opaque alpha of 255.
     */
    public Color(int color) {
        r = color >> 16 & 0xFF;
        g = color >> 8 & 0xFF;
        b = color & 0xFF;
        alpha = 255;
    }

    public Color(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
        alpha = 255;
    }

    public Color(int r, int g, int b, int alpha) {
        this.r = r;
        this.g = g;
        this.b = b;
        // Clamps alpha into 0..255 in two steps, so 300 becomes 255 and -5 becomes 0; r, g and b
        // are stored as passed.
        this.alpha = Math.min(255, alpha);
        this.alpha = Math.max(0, this.alpha);
    }

    public String toString() {
        // Each channel becomes two uppercase hex digits, and the alpha suffix appears only below
        // 255: (18, 52, 86, 128) gives "#123456/128", while the same channels at alpha 255 give
        // "#123456".
        return "#"+String.format("%02X", r) + String.format("%02X", g) + String.format("%02X", b) + (alpha < 255 ? ("/" + alpha) : "");
    }

    public String toPdfString() {
        // Divides each channel by 256 and formats it with two decimals under Locale.US so the
        // separator is a dot, then appends the rg operator; r = 128 prints 0.50 and r = 255
        // (0.996) prints 1.00. Alpha is not part of the output.
        return "" + String.format(Locale.US, "%2.2f", r / 256f) + " " + String.format(Locale.US, "%2.2f", g / 256f)  + " " + String.format(Locale.US, "%2.2f", b / 256f)  + " rg";
    }

    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a cast.
        if (!(obj instanceof Color))
            return false;
        Color other = (Color) obj;
        return r == other.r && g == other.g && b == other.b && alpha == other.alpha;
    }

    public int hashCode() {
        // Uses the same four fields as equals, so equal colors hash alike; opaque black gives 255
        // * 31^3 = 7596705.
        return ((alpha * 31 + r) * 31 + g) * 31 + b;
    }

    public static Color getColor(String color) {
        // Exact key lookup in COLOR_MAP, so the name must match a stored lowercase key; unknown
        // names and null give null, and a hit returns the map's own instance rather than a copy.
        Color c = COLOR_MAP.get(color);
        if (c != null) {
            return c;
        }
        return null;
    }

    public static Color getColor(int color) {
        // Boxes the packed value so it can serve as the cache key.
        Integer ci = new Integer(color);
        Color c = colorCache.get(ci);
        // The first request for a value builds an opaque color and stores it; later calls with the
        // same int return that same object until resetCache runs.
        if (c == null) {
            c = new Color(color);
            colorCache.put(ci, c);
        }
        return c;
    }

    public void multiply(float diff) {
        // Scales each channel in place, caps it at 255 and truncates through the int cast: r = 200
        // with diff 1.5 gives 255, and r = 101 with diff 0.5 gives 50. Alpha is not touched.
        r = (int) Math.min(255, r * diff);
        g = (int) Math.min(255, g * diff);
        b = (int) Math.min(255, b * diff);
    }

    public void add(float diff) {
        // Adds diff to each channel in place, caps it at 255 and truncates: 250 + 10 gives 255,
        // and 10 + 2.7 gives 12. Alpha is not touched.
        r = (int) Math.min(255, r + diff);
        g = (int) Math.min(255, g + diff);
        b = (int) Math.min(255, b + diff);
    }

    public java.awt.Color toAWTColor() {
        // The four-int AWT constructor throws IllegalArgumentException when any value lies outside
        // 0..255.
        return new java.awt.Color(r, g, b, alpha);
    }

    public static void resetCache(){
        // Empties only the int cache, and COLOR_MAP keeps its entries. Holders of earlier colors
        // keep them, and later getColor(int) calls return new objects that are equal but not
        // identical.
        colorCache.clear();
    }

    public static boolean isColor(String color) {
        // Guards the null case before toLowerCase would be called on it.
        if (color == null)
            return false;
        // Lowercases with the default locale, so "Red" matches the stored "red", then scans every
        // known name linearly.
        color = color.toLowerCase();
        for (int i = 0; i < CSS_COLORS.length; i++) {
            if (CSS_COLORS[i].equals(color))
                return true;
        }
        return false;
    }


    /**
     * Declared before the static block, and static initializers run in textual order, so the map
     * exists when the block fills it.
     */
    public static final Map<String, Color> COLOR_MAP = new HashMap<>();
    /**
     * Holds the keys of COLOR_MAP in the map's iteration order; the static block fills it and
     * isColor reads it.
     */
    private static String[] CSS_COLORS;

    static {
        // Entries are added only while the map is still empty.
        synchronized (COLOR_MAP) {
            if (COLOR_MAP.isEmpty()) {
                // Each value is a packed 0xRRGGBB int unpacked by the opaque int constructor;
                // names that share a value each get their own instance.
                COLOR_MAP.put("aliceblue", new Color(15792383));
                COLOR_MAP.put("antiquewhite", new Color(16444375));
                COLOR_MAP.put("aqua", new Color(65535));
                COLOR_MAP.put("aquamarine", new Color(8388564));
                COLOR_MAP.put("azure", new Color(15794175));
                COLOR_MAP.put("beige", new Color(16119260));
                COLOR_MAP.put("bisque", new Color(16770244));
                COLOR_MAP.put("black", new Color(0));
                COLOR_MAP.put("blanchedalmond", new Color(16772045));
                COLOR_MAP.put("blue", new Color(255));
                COLOR_MAP.put("blueviolet", new Color(9055202));
                COLOR_MAP.put("brown", new Color(10824234));
                COLOR_MAP.put("burlywood", new Color(14596231));
                COLOR_MAP.put("cadetblue", new Color(6266528));
                COLOR_MAP.put("chartreuse", new Color(8388352));
                COLOR_MAP.put("chocolate", new Color(13789470));
                COLOR_MAP.put("coral", new Color(16744272));
                COLOR_MAP.put("cornflowerblue", new Color(6591981));
                COLOR_MAP.put("cornsilk", new Color(16775388));
                COLOR_MAP.put("crimson", new Color(14423100));
                COLOR_MAP.put("cyan", new Color(65535));
                COLOR_MAP.put("darkblue", new Color(139));
                COLOR_MAP.put("darkcyan", new Color(35723));
                COLOR_MAP.put("darkgoldenrod", new Color(12092939));
                COLOR_MAP.put("darkgray", new Color(11119017));
                COLOR_MAP.put("darkgrey", new Color(11119017));
                COLOR_MAP.put("darkgreen", new Color(25600));
                COLOR_MAP.put("darkkhaki", new Color(12433259));
                COLOR_MAP.put("darkmagenta", new Color(9109643));
                COLOR_MAP.put("darkolivegreen", new Color(5597999));
                COLOR_MAP.put("darkorange", new Color(16747520));
                COLOR_MAP.put("darkorchid", new Color(10040012));
                COLOR_MAP.put("darkred", new Color(9109504));
                COLOR_MAP.put("darksalmon", new Color(15308410));
                COLOR_MAP.put("darkseagreen", new Color(9419919));
                COLOR_MAP.put("darkslateblue", new Color(4734347));
                COLOR_MAP.put("darkslategray", new Color(3100495));
                COLOR_MAP.put("darkslategrey", new Color(3100495));
                COLOR_MAP.put("darkturquoise", new Color(52945));
                COLOR_MAP.put("darkviolet", new Color(9699539));
                COLOR_MAP.put("deeppink", new Color(16716947));
                COLOR_MAP.put("deepskyblue", new Color(49151));
                COLOR_MAP.put("dimgray", new Color(6908265));
                COLOR_MAP.put("dimgrey", new Color(6908265));
                COLOR_MAP.put("dodgerblue", new Color(2003199));
                COLOR_MAP.put("firebrick", new Color(11674146));
                COLOR_MAP.put("floralwhite", new Color(16775920));
                COLOR_MAP.put("forestgreen", new Color(2263842));
                COLOR_MAP.put("fuchsia", new Color(16711935));
                COLOR_MAP.put("gainsboro", new Color(14474460));
                COLOR_MAP.put("ghostwhite", new Color(16316671));
                COLOR_MAP.put("gold", new Color(16766720));
                COLOR_MAP.put("goldenrod", new Color(14329120));
                COLOR_MAP.put("gray", new Color(8421504));
                COLOR_MAP.put("grey", new Color(8421504));
                COLOR_MAP.put("green", new Color(32768));
                COLOR_MAP.put("greenyellow", new Color(11403055));
                COLOR_MAP.put("honeydew", new Color(15794160));
                COLOR_MAP.put("hotpink", new Color(16738740));
                COLOR_MAP.put("indianred", new Color(13458524));
                COLOR_MAP.put("indigo", new Color(4915330));
                COLOR_MAP.put("ivory", new Color(16777200));
                COLOR_MAP.put("khaki", new Color(15787660));
                COLOR_MAP.put("lavender", new Color(15132410));
                COLOR_MAP.put("lavenderblush", new Color(16773365));
                COLOR_MAP.put("lawngreen", new Color(8190976));
                COLOR_MAP.put("lemonchiffon", new Color(16775885));
                COLOR_MAP.put("lightblue", new Color(11393254));
                COLOR_MAP.put("lightcoral", new Color(15761536));
                COLOR_MAP.put("lightcyan", new Color(14745599));
                COLOR_MAP.put("lightgoldenrodyellow", new Color(16448210));
                COLOR_MAP.put("lightgray", new Color(13882323));
                COLOR_MAP.put("lightgrey", new Color(13882323));
                COLOR_MAP.put("lightgreen", new Color(9498256));
                COLOR_MAP.put("lightpink", new Color(16758465));
                COLOR_MAP.put("lightsalmon", new Color(16752762));
                COLOR_MAP.put("lightseagreen", new Color(2142890));
                COLOR_MAP.put("lightskyblue", new Color(8900346));
                COLOR_MAP.put("lightslategray", new Color(7833753));
                COLOR_MAP.put("lightslategrey", new Color(7833753));
                COLOR_MAP.put("lightsteelblue", new Color(11584734));
                COLOR_MAP.put("lightyellow", new Color(16777184));
                COLOR_MAP.put("lime", new Color(65280));
                COLOR_MAP.put("limegreen", new Color(3329330));
                COLOR_MAP.put("linen", new Color(16445670));
                COLOR_MAP.put("magenta", new Color(16711935));
                COLOR_MAP.put("maroon", new Color(8388608));
                COLOR_MAP.put("mediumaquamarine", new Color(6737322));
                COLOR_MAP.put("mediumblue", new Color(205));
                COLOR_MAP.put("mediumorchid", new Color(12211667));
                COLOR_MAP.put("mediumpurple", new Color(9662680));
                COLOR_MAP.put("mediumseagreen", new Color(3978097));
                COLOR_MAP.put("mediumslateblue", new Color(8087790));
                COLOR_MAP.put("mediumspringgreen", new Color(64154));
                COLOR_MAP.put("mediumturquoise", new Color(4772300));
                COLOR_MAP.put("mediumvioletred", new Color(13047173));
                COLOR_MAP.put("midnightblue", new Color(1644912));
                COLOR_MAP.put("mintcream", new Color(16121850));
                COLOR_MAP.put("mistyrose", new Color(16770273));
                COLOR_MAP.put("moccasin", new Color(16770229));
                COLOR_MAP.put("navajowhite", new Color(16768685));
                COLOR_MAP.put("navy", new Color(128));
                COLOR_MAP.put("oldlace", new Color(16643558));
                COLOR_MAP.put("olive", new Color(8421376));
                COLOR_MAP.put("olivedrab", new Color(7048739));
                COLOR_MAP.put("orange", new Color(16753920));
                COLOR_MAP.put("orangered", new Color(16729344));
                COLOR_MAP.put("orchid", new Color(14315734));
                COLOR_MAP.put("palegoldenrod", new Color(15657130));
                COLOR_MAP.put("palegreen", new Color(10025880));
                COLOR_MAP.put("paleturquoise", new Color(11529966));
                COLOR_MAP.put("palevioletred", new Color(14184595));
                COLOR_MAP.put("papayawhip", new Color(16773077));
                COLOR_MAP.put("peachpuff", new Color(16767673));
                COLOR_MAP.put("peru", new Color(13468991));
                COLOR_MAP.put("pink", new Color(16761035));
                COLOR_MAP.put("plum", new Color(14524637));
                COLOR_MAP.put("powderblue", new Color(11591910));
                COLOR_MAP.put("purple", new Color(8388736));
                COLOR_MAP.put("red", new Color(16711680));
                COLOR_MAP.put("rosybrown", new Color(12357519));
                COLOR_MAP.put("royalblue", new Color(4286945));
                COLOR_MAP.put("saddlebrown", new Color(9127187));
                COLOR_MAP.put("salmon", new Color(16416882));
                COLOR_MAP.put("sandybrown", new Color(16032864));
                COLOR_MAP.put("seagreen", new Color(3050327));
                COLOR_MAP.put("seashell", new Color(16774638));
                COLOR_MAP.put("sienna", new Color(10506797));
                COLOR_MAP.put("silver", new Color(12632256));
                COLOR_MAP.put("skyblue", new Color(8900331));
                COLOR_MAP.put("slateblue", new Color(6970061));
                COLOR_MAP.put("slategray", new Color(7372944));
                COLOR_MAP.put("slategrey", new Color(7372944));
                COLOR_MAP.put("snow", new Color(16775930));
                COLOR_MAP.put("springgreen", new Color(65407));
                COLOR_MAP.put("steelblue", new Color(4620980));
                COLOR_MAP.put("tan", new Color(13808780));
                COLOR_MAP.put("teal", new Color(32896));
                COLOR_MAP.put("thistle", new Color(14204888));
                COLOR_MAP.put("tomato", new Color(16737095));
                COLOR_MAP.put("turquoise", new Color(4251856));
                COLOR_MAP.put("violet", new Color(15631086));
                COLOR_MAP.put("wheat", new Color(16113331));
                COLOR_MAP.put("white", new Color(16777215));
                COLOR_MAP.put("windowtext", new Color(0));
                COLOR_MAP.put("window", new Color(16777215));
                COLOR_MAP.put("whitesmoke", new Color(16119285));
                COLOR_MAP.put("yellow", new Color(16776960));
                COLOR_MAP.put("yellowgreen", new Color(10145074));

                // Uses the two-argument constructor, so all three channels are 255 and alpha is 0;
                // toString renders it as "#FFFFFF/0".
                COLOR_MAP.put("transparent", new Color(0xFFFFFF, 0));

                // Sized after the last put, so the array length equals the number of names,
                // "transparent" included.
                CSS_COLORS = new String[COLOR_MAP.size()];
                Iterator ii = COLOR_MAP.keySet().iterator();
                int i = 0;
                // Walks the keys with a raw iterator and casts each to String; i ends equal to the
                // array length, so every slot is filled.
                while (ii.hasNext()) {
                    String color = (String) ii.next();
                    CSS_COLORS[i++] = color;
                }
            }
        }
    }
}
