package com.melvatro.svg.parser;

/**
 * The data is not an SVG document the parser can read.
 */
public class SVGParseException extends Exception {

    public SVGParseException(String message) {
        super(message);
    }

    public SVGParseException(String message, Throwable cause) {
        super(message, cause);
    }

}
