package com.melvatro.css;

/**
 * A function value such as rotate(45deg) or attr(title). The name is kept in lower case; params
 * holds the arguments, commas dropped.
 */
public class CSSFunction extends CSSValue {

  public String ident;
  public CSSValue[] params;

  public CSSFunction(String ident, CSSValue[] params) {
    this.ident = ident.toLowerCase();
    this.params = params;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(ident).append('(');
    for (int i = 0; params != null && i < params.length; i++) {
      if (i > 0)
        sb.append(", ");
      if (params[i] instanceof CSSQuotedString)
        sb.append('"').append(params[i]).append('"');
      else
        sb.append(params[i]);
    }
    return sb.append(')').toString();
  }

  public boolean equals(Object other) {
    return other instanceof CSSFunction && toString().equals(other.toString());
  }

  public int hashCode() {
    return toString().hashCode();
  }

}
