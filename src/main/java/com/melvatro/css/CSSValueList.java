/*
 * Holds an ordered array of values and a flag picking the separator; item and length read the
 * array directly, and toString joins the items' own text with ", " or a single space.
 */
package com.melvatro.css;

/**
 * Several values given to one property, separated by spaces (or by commas when comma is set).
 */
public class CSSValueList extends CSSValue {

  private CSSValue[] items;
  private boolean comma;

  public CSSValueList(CSSValue[] items, boolean comma) {
    this.items = items;
    this.comma = comma;
  }

  public CSSValue item(int index) {
    return items[index];
  }

  public int length() {
    return items.length;
  }

  public boolean isCommaSeparated() {
    return comma;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < items.length; i++) {
      if (i > 0)
        sb.append(comma ? ", " : " ");
      sb.append(items[i]);
    }
    return sb.toString();
  }

  /**
   * Equality compares printed text, so a comma list and a space list of the same items differ: "a,
   * b" versus "a b".
   */
  public boolean equals(Object other) {
    return other instanceof CSSValueList && toString().equals(other.toString());
  }

  public int hashCode() {
    return toString().hashCode();
  }

}
