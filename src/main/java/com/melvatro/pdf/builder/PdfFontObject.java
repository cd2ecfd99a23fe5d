/*
 * Builds a Type1 font dictionary naming a standard base font: either a fixed Helvetica for forms
 * with a caller-given encoding, or a name chosen from the cached metrics' family and style with
 * WinAnsiEncoding. getAlias returns the fixed alias when set, otherwise the metrics' alias.
 */
package com.melvatro.pdf.builder;

import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.fonts.FontCache;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.obj.DictObject;
import com.melvatro.pdf.parser.obj.Name;
import com.melvatro.pdf.parser.obj.Ref;

import java.awt.Font;

public class PdfFontObject extends DictObject {
    protected StringBuilder body = new StringBuilder();
    protected CachedFontMetrics cfm;
    private String alias;

    public PdfFontObject(Objects xref, Ref formEncodingRef) {
        super(xref);
        // Only this constructor sets alias, so form fonts report FormHelv.
        alias = "FormHelv";
        set("Subtype", new Name("Type1"));
        set("Type", new Name("Font"));
        set("BaseFont", new Name("Helvetica"));
        set("Encoding", formEncodingRef);
    }

    /**
     * constructor for dictionary object
     *
     * @param cfm metrics of the font to map onto a standard Type1 font
     */
    public PdfFontObject(Objects xref, CachedFontMetrics cfm) {
        super(xref);

        this.cfm = cfm;

        // Family picks the base: SANS gives Helvetica, MONO gives Courier, anything else, null
        // included, gives Times-Roman.
        String baseFont = "Times-Roman";
        if (cfm.family == FontCache.Family.SANS) {
            baseFont = "Helvetica";
        } else if (cfm.family == FontCache.Family.MONO) {
            baseFont = "Courier";
        }
        // Times names can't take a suffix, so serif and null families use whole names, while
        // others append -Bold, -Oblique or -BoldOblique, e.g. SANS bold italic gives
        // Helvetica-BoldOblique; any other style value keeps the plain name.
        if (cfm.style == Font.BOLD) {
            if (cfm.family == null || cfm.family == FontCache.Family.SERIF) {
                baseFont = "Times-Bold";
            } else {
                baseFont += "-Bold";
            }
        } else if (cfm.style == Font.ITALIC) {
            if (cfm.family == null || cfm.family == FontCache.Family.SERIF) {
                baseFont = "Times-Italic";
            } else {
                baseFont += "-Oblique";
            }
        } else if (cfm.style == (Font.BOLD | Font.ITALIC)) {
            if (cfm.family == null || cfm.family == FontCache.Family.SERIF) {
                baseFont = "Times-BoldItalic";
            } else {
                baseFont += "-BoldOblique";
            }
        }

        set("Subtype", new Name("Type1"));
        set("Type", new Name("Font"));
        set("BaseFont", new Name(baseFont));
        set("Encoding", new Name("WinAnsiEncoding"));
    }

    public String getAlias() {
        if (alias != null) {
            return alias;
        } else {
            return cfm.getAlias();
        }
    }
}
