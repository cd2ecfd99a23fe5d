/*
 * Implements the CSS URL factory interface; createCSSURL returns null for every input string.
 */
package com.melvatro.html.parser;

import com.melvatro.css.CSSURL;
import com.melvatro.css.CSSURLFactory;

public class UrlFactory implements CSSURLFactory {

    @Override
    public CSSURL createCSSURL(String url) {
        return null;
    }
}
