/*
 * Matches an element when any argument selector of ':matches(...)' matches it. It keeps one inner
 * matcher per argument and passes each push and pop to all of them.
 */
package com.melvatro.css;

import com.melvatro.css.util.SMap;

public class MatchesMatcher extends ElementMatcher {

  private Selector[] params;
  private ElementMatcher[] matchers;

  MatchesMatcher(Selector selector, Selector[] params) throws CSSFormatException {
    super(selector);
    if (params != null) {
      matchers = new ElementMatcher[params.length];
      for (int i = 0; i < params.length; i++) {
        matchers[i] = params[i].getElementMatcher();
      }
    } else {
      // A null argument list gives an empty array, so pushes never match and pops do nothing.
      matchers = new ElementMatcher[0];
    }
    this.params = params;
  }

  public void popElement() {
    for (int i = 0; i < matchers.length; i++) {
      matchers[i].popElement();
    }
  }

  public MatchResult pushElement(String namespace,
                                 String name,
                                 SMap attrs,
                                 int distance) throws CSSFormatException {
    boolean match = false;

    // once one matcher has matched, the rest are still pushed but cannot match
    for (int i = 0; i < matchers.length; i++) {
      // Sending every element to every matcher keeps each one's pushes paired with the pops in
      // popElement.
      MatchResult r = matchers[i].pushElement(namespace, match ? null : name,
        match ? null : attrs, match ? 1 : distance);
      if (r != null) {
        match = true;
      }
    }

    return match ? MatchResult.ALWAYS : null;
  }

  public String toString() {
    String res = ":matches(";
    for (int i = 0; params != null && i < params.length; i++) {
      res += params[i];
      if (i < params.length - 1)
        res += ",";
    }
    res += ")";
    return res;
  }

}
