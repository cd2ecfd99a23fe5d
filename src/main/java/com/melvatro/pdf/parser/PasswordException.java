package com.melvatro.pdf.parser;

/**
 * Neither the user nor the owner password of an encrypted document matches the one given.
 */
public class PasswordException extends RuntimeException {

    public PasswordException(String message) {
        super(message);
    }
}
