package com.melvatro.svg.parser;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A text element: its own resolved properties, which its spans fall back on, and the spans in
 * document order.
 */
public class Text {

    public TextProperties props;
    public String textAnchor;
    public List<TextSpan> spans = new ArrayList<TextSpan>();

    public Text(TextProperties props) {
        this.props = props;
    }

    public Color getFillColor() {
        return props.fillColor;
    }

    public String getFontName() {
        return props.fontName;
    }

    public Float getFontSize() {
        return props.fontSize;
    }

    public String getFontStyle() {
        return props.fontStyle;
    }

    public String getFontWeight() {
        return props.fontWeight;
    }

}
