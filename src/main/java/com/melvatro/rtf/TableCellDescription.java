/*
 * Holds the layout and styling of one table cell as public mutable fields. Margins, borders and
 * paddings start at zero on every side. Alongside them sit span counts and span flags, vertical
 * and horizontal alignment, a background color and per-side border styles and colors.
 */
package com.melvatro.rtf;

import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.util.BoxWidths;

public class TableCellDescription {

    public static class Styles {
        public String top;
        public String left;
        public String bottom;
        public String right;
    }

    public static class Colors {
        public Color top;
        public Color left;
        public Color bottom;
        public Color right;
    }

    public BoxWidths margins = new BoxWidths(0.0f, 0.0f, 0.0f, 0.0f);
    public BoxWidths borders = new BoxWidths(0.0f, 0.0f, 0.0f, 0.0f);
    public BoxWidths paddings = new BoxWidths(0.0f, 0.0f, 0.0f, 0.0f);
    public int edge;
    public int width;
    public int height;
    public boolean rowspanned;
    public boolean colspanned;
    public boolean rowspannedFirst;
    public String valign;
    public Style.TextAlign halign;
    public Style.TextAlign tableHalign;
    public Color bgcolor;
    public Styles borderstyles = new Styles();
    /**
     * Unlike borderstyles, this starts null, so callers must check it before reading a side's
     * color.
     */
    public Colors bordercolors;
    public int colspan;
    public int rowspan;
    public boolean inline;
    public boolean verticalWritingMode;

}
