package com.melvatro.css;

/**
 * Thrown when a selector or a style sheet cannot be read at all.
 */
public class CSSFormatException extends Exception {

  public CSSFormatException(String message) {
    super(message);
  }

}
