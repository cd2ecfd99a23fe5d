package com.melvatro.css;

import com.melvatro.css.util.SMap;

/**
 * Matches nothing; stands in for a selector that cannot match, such as one with a missing part or
 * a pseudo-class that has no meaning on paper.
 */
public class DummyElementMatcher extends ElementMatcher {

  public DummyElementMatcher(Object selector) {
    super(selector instanceof Selector ? (Selector) selector : null);
  }

  public MatchResult pushElement(String namespace, String name, SMap attrs, int distance) {
    return null;
  }

  public void popElement() {
    // nothing to restore
  }

  public String toString() {
    return "NONE";
  }

}
