/*
 * Matches an element whose id attribute equals the selector's id, ignoring case, and keeps no
 * state between calls.
 */
package com.melvatro.css;

import com.melvatro.css.util.SMap;

public class IdElementMatcher extends ElementMatcher {

  private String id;

  IdElementMatcher(IdSelector selector, String id) {
    super(selector);
    this.id = id;
  }

  public void popElement() {
    // do nothing
  }

  public MatchResult pushElement(String namespace,
                                 String name,
                                 SMap attrs,
                                 int distance) {
    // Only the element itself is tested, so no attributes or any positive distance gives no match.
    if (attrs == null || distance > 0)
      return null;
    Object id = attrs.get("id");
    return (id == null || !id.toString().equalsIgnoreCase(this.id)) ?
      null : MatchResult.ALWAYS;
  }

  public String toString() {
    return "#" + id;
  }

}
