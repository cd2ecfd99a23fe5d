package com.melvatro.svg.parser;

import java.awt.Color;

/**
 * The text attributes a text element or span sets itself; null where it sets none, so the parent's
 * value applies.
 */
public class TextProperties {

    public Float x;
    public Float y;
    public Color fillColor;
    public String fontName;
    public Float fontSize;
    public String fontStyle;
    public String fontWeight;

}
