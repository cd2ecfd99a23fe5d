/*
 * Matches an element by its local name, compared case-sensitively, and keeps no state between
 * calls.
 */
package com.melvatro.css;

import com.melvatro.css.util.SMap;

public class NamedElementMatcher extends ElementMatcher {

  private String name;

  public NamedElementMatcher(NamedElementSelector selector,
                             String namespace,
                             String name) {
    super(selector);
    // The namespace argument is not stored.
    this.name = name;
  }

  public void popElement() {
    // do nothing
  }

  public MatchResult pushElement(String namespace, String name, SMap attrs,
                                 int distance) {
    // Only the element itself is tested, so a null name or any positive distance gives no match.
    if (name == null || distance > 0)
      return null;
    // namespace is ignored
    return this.name.equals(name) ? MatchResult.ALWAYS : null;
  }

  public String toString() {
    return name.toUpperCase();
  }

}
