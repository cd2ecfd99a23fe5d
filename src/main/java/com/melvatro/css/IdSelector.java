/*
 * Selector for '#id' whose matcher compares the id attribute.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class IdSelector extends Selector {

  private String id;

  public IdSelector(String str) {
    id = (str == null) ? null : str.intern();
  }

  public ElementMatcher getElementMatcher() {
    return new IdElementMatcher(this, id);
  }

  public int getSpecificity() {
    // Fixed weight of 65536 (1 << 16) for each id selector.
    return 1 << 16;
  }

  public void serialize(PrintWriter out) {
    out.print("#");
    out.print(id);
  }

}
