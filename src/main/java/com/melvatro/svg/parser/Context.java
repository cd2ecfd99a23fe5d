package com.melvatro.svg.parser;

import java.awt.Color;

/**
 * Boxed Float fields stay null when unset, which keeps unset apart from zero.
 */
class Context {

    public Color fillColor;
    public Color strokeColor;
    public Float strokeOpacity;
    public Float fillOpacity;
    /** The product of the group opacities above, which the own fill and stroke opacities keep. */
    public float opacity = 1;
    public Gradient gr;
    public Float strokeWidth;
    public Numbers dasharray;
    public int strokeCapStyle;
    public int strokeJoinStyle;

    public String fontWeight;
    public String fontStyle;
    public String textAnchor;
    public String fontName;
    public Float fontSize;

}
