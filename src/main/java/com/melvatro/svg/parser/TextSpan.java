/*
 * Holds one run of SVG text with its own properties and an optional parent Text. Font name, size,
 * style, weight and fill color come from props when set there, otherwise from the parent, and are
 * null if neither gives one. Text is whitespace-collapsed on both set and append. Width needs
 * FontMetrics, which initFontMetrics obtains from the parser, so stringWidth returns zero until
 * that has run.
 */
package com.melvatro.svg.parser;

import com.melvatro.html.doc.elements.ContentElement;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

public class TextSpan {

    public String text;
    public TextProperties props;
    public Text parent;
    public FontMetrics fontMetrics;

    public TextSpan() {
    }

    public TextSpan(TextProperties pp) {
        props = pp;
    }

    public void setText(String str) {


        // Each run of spaces, tabs or newlines becomes one space, so "a\n\t b" is stored as "a b".
        str = str.replaceAll("\\s+", " ");
        str = str.replaceAll("(\\s)\\1", " ");

        text = str;
    }

    public void append(String str) {

        str = str.replaceAll("\\s+", " ");
        str = str.replaceAll("(\\s)\\1", " ");

        // Collapsing covers only the appended piece, so a trailing space in text followed by a
        // leading space in str leaves two spaces.
        if (text == null) {
            text = str;
        } else {
            text = text + str;
        }
    }

    public String asString() {

        return props.x + ", " + props.y + " " + props.fillColor + ": " + text;
    }

    public float stringWidth() {

        // Zero when metrics were never obtained or no text was set.
        if (fontMetrics == null || text == null) {
            return 0.0f;
        }

        // Width is measured on the string returned by suppressWhitespaces rather than on text
        // itself.
        String stext = ContentElement.suppressWhitespaces(text, false, true);

        return fontMetrics.stringWidth(stext);
    }

    public void initFontMetrics(Context co, Graphics2D canvas, SVGParser parser, boolean idleMode) {

        // Metrics are fetched only on the first call; later calls keep that result even if font
        // properties change, and co is not read.
        if (fontMetrics == null) {
            fontMetrics = parser.setFont(canvas, getFontName(), getFontSize(), getFontStyle(), getFontWeight(), text, idleMode);
        }

    }


    /**
     * Falls back to the parent Text when props leave the name unset.
     */
    public String getFontName() {

        if (props.fontName != null) {
            return props.fontName;
        } else if (parent != null) {
            return parent.getFontName();
        }

        return null;
    }

    public Float getFontSize() {

        if (props.fontSize != null) {
            return props.fontSize;
        } else if (parent != null) {
            return parent.getFontSize();
        }

        return null;
    }

    public String getFontStyle() {

        if (props.fontStyle != null) {
            return props.fontStyle;
        } else if (parent != null) {
            return parent.getFontStyle();
        }

        return null;
    }

    public String getFontWeight() {

        if (props.fontWeight != null) {
            return props.fontWeight;
        } else if (parent != null) {
            return parent.getFontWeight();
        }

        return null;
    }

    public Color getFillColor() {

        if (props.fillColor != null) {
            return props.fillColor;
        } else if (parent != null) {
            return parent.getFillColor();
        }

        return null;
    }

    public FontMetrics getFontMetrics() {
        return fontMetrics;
    }

    public void setFontMetrics(FontMetrics fontMetrics) {
        this.fontMetrics = fontMetrics;
    }

}
