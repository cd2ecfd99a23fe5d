/*
 * Selector for 'prev ~ curr'. It builds a GeneralSiblingElementMatcher from both halves, adds
 * their specificities and writes itself out with a tilde between the halves.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class GeneralSiblingSelector extends Selector {

  private Selector prev;
  private Selector curr;

  GeneralSiblingSelector(Selector prev, Selector curr) {
    this.prev = prev;
    this.curr = curr;
  }

  public ElementMatcher getElementMatcher() throws CSSFormatException {
    // A missing half gives a dummy matcher and zero specificity instead of an exception.
    if (prev == null || curr == null)
      return new DummyElementMatcher(null);
    return new GeneralSiblingElementMatcher(this,
      prev.getElementMatcher(), curr.getElementMatcher());
  }

  public int getSpecificity() throws CSSFormatException {
    if (prev == null || curr == null)
      return 0;
    return addSpecificity(prev.getSpecificity(), curr.getSpecificity());
  }

  public void serialize(PrintWriter out) {
    if (prev != null)
      prev.serialize(out);
    else
      out.print("NULL");
    out.print("~");
    if (curr != null)
      curr.serialize(out);
    else
      out.print("NULL");
  }

}
