/*
 * CSSURL subclass; the one-argument constructor passes the URL to the superclass with null as the
 * second argument.
 */
package com.melvatro.html.parser;

import com.melvatro.css.CSSURL;

public class UrlValue extends CSSURL {

    public UrlValue() {

    }

    public UrlValue(String url) {
        super(url, null);
    }
}
