/*
 * Unchecked; FontConverter catches it to fall back from WoffConverter to Woff2Converter.
 */
package com.melvatro.fonts;

public class InvalidWoffException extends RuntimeException {
    public InvalidWoffException() {

    }

    public InvalidWoffException(String message) {
        super(message);
    }
}
