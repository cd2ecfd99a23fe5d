package com.melvatro.css;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The value of url(...). toString gives the address resolved against the base it was given (the
 * style sheet's location); data: addresses and addresses that cannot be resolved stay as written.
 */
public class CSSURL extends CSSValue {

  protected String url;

  protected CSSURL() {
  }

  /**
   * base may be a URL, a String or null.
   */
  public CSSURL(String url, Object base) {
    this.url = resolve(url, base);
  }

  private static String resolve(String url, Object base) {
    if (url == null || base == null || url.startsWith("data:") || url.startsWith("java:"))
      return url;
    try {
      URL b = base instanceof URL ? (URL) base : new URL(base.toString());
      return new URL(b, url).toString();
    } catch (MalformedURLException e) {
      return url;
    }
  }

  public String toString() {
    return url;
  }

  public boolean equals(Object other) {
    return other instanceof CSSURL && String.valueOf(url).equals(String.valueOf(((CSSURL) other).url));
  }

  public int hashCode() {
    return String.valueOf(url).hashCode();
  }

}
