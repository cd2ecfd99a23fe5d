package com.melvatro.css;

/**
 * Makes the value for a url(...) found in a style sheet.
 */
public interface CSSURLFactory {

  CSSURL createCSSURL(String url);

}
