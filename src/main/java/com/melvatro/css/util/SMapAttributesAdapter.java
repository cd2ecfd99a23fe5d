/*
 * An SMap whose get reads the named value from wrapped SAX attributes.
 */
package com.melvatro.css.util;

public class SMapAttributesAdapter extends SMap {

  private org.xml.sax.Attributes attributes;

  public SMapAttributesAdapter(org.xml.sax.Attributes attributes) {
    this.attributes = attributes;
  }

  public Object get(Object name) {
    return attributes.getValue((String)name);
  }
}
