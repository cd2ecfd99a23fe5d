/*
 * Keeps an ordered list of Attribute objects and exposes it as SAX Attributes. Name lookups ignore
 * case and stop at the first match. addAttribute merges a repeated name into the existing entry
 * through appendValue instead of adding a second one. getKey hashes the entries sorted by name and
 * caches the result, and addAttribute clears that cache.
 */
package com.melvatro.css.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public final class Attributes extends ArrayList implements org.xml.sax.Attributes {

  /**
   * Cached result of getKey; null means it must be rebuilt on the next call.
   */
  private String key;

  public Attributes() {
    super();
  }

  public Attributes(Attributes toBeAdded) {
    super();
    this.addAll(toBeAdded);
  }


  /**
   * The copy is a new list holding the same Attribute objects, so changing an entry through one
   * list shows in the other.
   */
  public Object clone() {
    Attributes back = new Attributes();
    back.addAll(this);
    return back;
  }


  public String toString() {
    StringBuilder sb = new StringBuilder();
    int s = size();
    for (int i = 0; i < s; i++) {
      Attribute attribute = (Attribute) get(i);
      sb.append(" ");
      if (attribute.value != null) {
        // A value goes in single quotes only when it contains a double quote and no single quote,
        // e.g. a"b becomes name='a"b'; every other value goes in double quotes.
        boolean singleq = attribute.value.indexOf('\'') >= 0;
        boolean doubleq = attribute.value.indexOf('\"') >= 0;
        if (!singleq && doubleq) {
          sb.append(attribute.isEmpty() ? attribute.name : attribute.name + "='" + attribute.value + "'");
          continue;
        }
      }
      sb.append(attribute.isEmpty() ? attribute.name : attribute.name + "=\"" + attribute.value + "\"");
    }
    return sb.toString();
  }

  public String getValue(String name) {
    int s = size();
    for (int i = 0; i < s; i++) {
      Attribute attribute = (Attribute) get(i);
      if (attribute.name.equalsIgnoreCase(name)) {
        // An empty attribute reports null, the same as an absent name; isEmpty(String) tells the
        // two apart.
        if (attribute.isEmpty()) return null;
        return attribute.value;
      }
    }
    return null;
  }

  public boolean isEmpty(String name) {
    int s = size();
    for (int i = 0; i < s; i++) {
      Attribute attribute = (Attribute) get(i);
      if (attribute.name.equalsIgnoreCase(name)) {
        return attribute.isEmpty();
      }
    }
    return false;
  }

  public int getLength() {
    return size();
  }

  /**
   * Every entry is reported without a namespace and, in each getType overload, as CDATA, whatever
   * the index or name.
   */
  public String getURI(int index) {
    return "";
  }

  public String getLocalName(int index) {
    return ((Attribute) get(index)).name;
  }

  public String getQName(int index) {
    return ((Attribute) get(index)).name;
  }

  public String getType(int index) {
    return "CDATA";
  }

  public void addAttribute(String name, String value) {
    addAttribute(name, value, false);
  }

  public void addAttribute(String name, String value, boolean keepCase) {
    key = null;
    int s = size();
    for (int i = 0; i < s; i++) {
      Attribute attribute = (Attribute) get(i);
      if (attribute.name.equalsIgnoreCase(name)) {
        attribute.appendValue(value, keepCase);
        return;
      }
    }
    if (value == null) {
      add(new Attribute(name));
    } else {
      add(new Attribute(name, value, keepCase));
    }
  }

  public String getValue(int index) {
    return ((Attribute) get(index)).value;
  }

  public int getIndex(String uri, String localName) {
    return getIndex(localName);
  }

  public int getIndex(String qName) {
    int ctr = 0;
    int s = this.size();
    for (int i = 0; i < s; i++) {
      Attribute attribute = (Attribute) get(i);
      if (attribute.name.equalsIgnoreCase(qName)) return ctr;
      ctr++;
    }
    return -1;
  }

  public String getType(String uri, String localName) {
    return getType(0);
  }

  public String getType(String qName) {
    return getType(0);
  }

  public String getValue(String uri, String localName) {
    return getValue(localName);
  }

  /**
   * Each map entry becomes a new Attribute through the two-argument constructor and is appended as
   * is, without the merge that addAttribute does, so a name already present gets a second entry.
   */
  public void addMap(HashMap map) {
    for (Iterator ii = map.keySet().iterator(); ii.hasNext();) {
      String key = (String) ii.next();
      String value = (String) map.get(key);
      Attribute attribute = new Attribute(key, value);
      add(attribute);
    }
  }


  public int hashCode( String string ){
    char val[] = string.toCharArray();
    int h = 0;

    int k = 1;
    for( int i = val.length - 1; i >= 0; i-- ){

      h = h + val[i] * k;
      k = (k << 5) - k;

    }
    return h;
  }

  public String getKey() {
    if (key == null) {
      // The key text starts with the entry count, then each entry's toString in name order; e.g.
      // entries a=x and b give '2a=xb', which is then hashed with the same 31-based sum as
      // Attribute.hashCode.
      StringBuilder sb = new StringBuilder(size()+"");
      // Sorting reorders this list in place by name, so indices from getIndex or getQName taken
      // before a rebuild may no longer point at the same entries.
      Collections.sort(this, new Comparator() {
        public int compare(Object one, Object two){
          if( one instanceof Attribute && two instanceof Attribute ){
            String s1 = ((Attribute)one).name;
            String s2 = ((Attribute)two).name;
            return s1.compareTo(s2);
          }else{
            return 0;
          }
        }
      });

      int s = size();
      for (int i = 0; i < s; i++) {
        Attribute attribute = (Attribute) get(i);
        sb.append( attribute.toString() );
      }
      key = "" + hashCode(sb.toString());
    }
    return key;
  }
}
