/*
 * Holds one markup attribute as a lowercased, interned name with an optional value. An attribute
 * built without a value stays marked empty until appendValue gives it one.
 */
package com.melvatro.css.util;

public class Attribute {

  public String name;

  public String value;

  public boolean empty;

  /**
   * Cached result of hashCode, where 0 means not yet computed; appendValue resets it after
   * changing the value.
   */
  private int hashCode = 0;

  public Attribute(String name) {
    this.name = (name == null ? name : name.toLowerCase().intern());
    this.empty = true;
  }

  public Attribute(String name, String value, boolean keepCase) {
    this.name = (name == null ? name : name.toLowerCase().intern());
    // Values of class and type are lowercased unless keepCase is set, values of rules always are,
    // and all others keep their case; only these constructor paths intern the value.
    if ("class".equals(this.name) || "type".equals(this.name)) {
      this.value = (keepCase ? value : (value == null ? value : value.toLowerCase().intern()));
    } else if ("rules".equals(this.name)) {
      this.value = (value == null ? value : value.toLowerCase().intern());
    } else {
      this.value = (value == null ? value : value.intern());
    }
    this.empty = false;
  }

  public Attribute(String name, String value) {
    this (name, value, false);
  }

  public void appendValue(String value, boolean keepCase) {
    if (value == null || "".equals(value)) return;
    if (this.empty) {
      this.empty = false;
      this.value = keepCase ? value : value.toLowerCase();
    } else {
      // A repeated style value is joined with ';' and any other name with a space, e.g. class 'a'
      // then 'B' without keepCase gives 'a b'.
      if ("style".equals(name)) this.value = this.value + ";" + (keepCase? value: value.toLowerCase());
      else this.value = this.value + " " + (keepCase? value: value.toLowerCase());
    }
    hashCode = 0;
  }

  public boolean isEmpty() {
    return empty;
  }

  public String toString() {
    return empty ? name : name + "=" + value;
  }


  /**
   * Sums each char times a power of 31, counting from the end, which gives String.hashCode of
   * toString(); e.g. 'ab' gives 98 + 97*31 = 3105.
   */
  public int hashCode() {
    if( hashCode == 0 ){
      char val[] = toString().toCharArray();
      int h = 0;
      int k = 1;
      for( int i = val.length - 1; i >= 0; i-- ){
        h = h + val[i] * k;
        k = (k << 5) - k;
      }
      hashCode = h;
    }
    return hashCode;
  }
}
