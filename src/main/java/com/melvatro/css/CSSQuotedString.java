package com.melvatro.css;

/**
 * A quoted CSS string; toString gives the text without the quotes, escapes already resolved.
 */
public class CSSQuotedString extends CSSValue {

  private String value;

  public CSSQuotedString(String value) {
    this.value = value;
  }

  public String toString() {
    return value;
  }

  public boolean equals(Object other) {
    return other instanceof CSSQuotedString && value.equals(((CSSQuotedString) other).value);
  }

  public int hashCode() {
    return value.hashCode();
  }

}
