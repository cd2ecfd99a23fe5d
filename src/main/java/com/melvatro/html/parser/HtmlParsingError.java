package com.melvatro.html.parser;

/**
 * A problem the HTML parser met and recovered from, with the line it was found on.
 */
public class HtmlParsingError {

    private final int line;
    private final String message;

    public HtmlParsingError(int line, String message) {
        this.line = line;
        this.message = message;
    }

    @Override
    public String toString() {
        return "line " + line + ": " + message;
    }
}
