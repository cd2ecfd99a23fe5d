package com.melvatro.css;

import java.io.PrintWriter;

/**
 * A type selector, such as p or td. Names are kept in lower case, as the HTML parser gives them.
 */
public class NamedElementSelector extends Selector {

  private String namespace;
  private String name;

  public NamedElementSelector(String namespace, String name) {
    this.namespace = namespace;
    this.name = name.toLowerCase().intern();
  }

  public ElementMatcher getElementMatcher() {
    return new NamedElementMatcher(this, namespace, name);
  }

  public int getSpecificity() {
    return 1;
  }

  public void serialize(PrintWriter out) {
    out.print(name);
  }

}
