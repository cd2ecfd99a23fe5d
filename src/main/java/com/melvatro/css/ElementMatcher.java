package com.melvatro.css;

import com.melvatro.css.util.SMap;

/**
 * Follows the document as its elements are entered (pushElement) and left (popElement), and
 * tells for each element entered whether its selector matches it. Every push is paired with one
 * pop. distance 0 asks about the element itself; a larger distance only keeps the matcher in step
 * and never matches. A match returns MatchResult.ALWAYS, or a result naming the pseudo-element
 * the selector ends in; no match returns null.
 */
public abstract class ElementMatcher {

  protected Selector selector;

  public ElementMatcher(Selector selector) {
    this.selector = selector;
  }

  public abstract MatchResult pushElement(String namespace,
                                          String name,
                                          SMap attrs,
                                          int distance) throws CSSFormatException;

  public abstract void popElement();

}
