package com.melvatro.fonts.woff2;

/**
 * Checked; FontConverter catches it to fall back to the WOFF 1.0 decoder.
 */
public class InvalidWoff2Exception extends Exception {
    public InvalidWoff2Exception(String message) {
        super(message);
    }
}
