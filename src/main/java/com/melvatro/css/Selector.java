package com.melvatro.css;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * One complex selector of a rule. Its specificity packs the counts of id selectors (bits 16 and
 * up), of class, attribute and pseudo-class selectors (bits 8 to 15) and of type selectors and
 * pseudo-elements (bits 0 to 7), so a larger int wins. Matching is done by the ElementMatcher it
 * makes, which is fed the elements of the document in order.
 */
public abstract class Selector {

  public abstract ElementMatcher getElementMatcher() throws CSSFormatException;

  public abstract int getSpecificity() throws CSSFormatException;

  public abstract void serialize(PrintWriter out);

  /**
   * Adds two specificities field by field; each field stops at 255 instead of carrying into the
   * next.
   */
  protected int addSpecificity(int one, int two) {
    int a = Math.min(255, (one >> 16) + (two >> 16));
    int b = Math.min(255, ((one >> 8) & 0xFF) + ((two >> 8) & 0xFF));
    int c = Math.min(255, (one & 0xFF) + (two & 0xFF));
    return (a << 16) | (b << 8) | c;
  }

  public String toString() {
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    serialize(out);
    out.flush();
    return sw.toString();
  }

}
