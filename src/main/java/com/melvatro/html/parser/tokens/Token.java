package com.melvatro.html.parser.tokens;

/**
 * A token represents a specific HTML structure.
 */
public interface Token {

}
