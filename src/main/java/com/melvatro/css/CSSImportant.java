/*
 * Wraps one declared value to mark it !important; toString prints the value's text, then the
 * marker.
 */
package com.melvatro.css;

/**
 * A value declared with !important.
 */
public class CSSImportant extends CSSValue {

  private CSSValue value;

  public CSSImportant(CSSValue value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public String toString() {
    return value + " !important";
  }

}
