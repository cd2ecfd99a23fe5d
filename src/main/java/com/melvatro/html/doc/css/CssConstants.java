package com.melvatro.html.doc.css;

import com.melvatro.html.parser.HtmlConstants;

/**
 * Names the style engine shares with the renderers. The HTML tags (LI, OL, UL, ...) are the
 * parser's own constants, compared by identity.
 */
public class CssConstants extends HtmlConstants
{
    /**
     * The default style sheet for HTML elements, a resource beside CssRuntime.
     */
    public static final String DEFAULT_STYLESHEET = "default.css";

    /**
     * Viewport width in pixels that @media width features are tested against: the default HTML
     * width.
     */
    public static final int MEDIA_WIDTH = 640;
}
