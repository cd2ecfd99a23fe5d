/*
 * Holds the body of a style block, trimmed and with a surrounding HTML comment marker pair
 * removed.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.css.util.Attributes;

/**
 * Style definitions
 */
public class StyleSection implements Token {

    public String style;

    public StyleSection(String styleBody, Attributes attributes) {
        if (styleBody != null) {
            style = styleBody.trim();
            if (style.length() == 0)
                return;
            // Each marker is stripped independently and followed by another trim, so "  <!-- p{}
            // -->  " becomes "p{}". A null body leaves style null.
            if (style.startsWith("<!--"))
                style = style.substring(4).trim();
            if (style.endsWith("-->"))
                style = style.substring(0, style.length() - 3).trim();
        }
    }

    public String toString() {
        return style;
    }
}
