package com.melvatro.css;

/**
 * A parsed CSS value: a keyword, a number with its unit, a string, a url, a function or a list of
 * those.
 */
public abstract class CSSValue {

  protected CSSValue() {
  }

}
