package com.melvatro;

/**
 * The password given does not open the encrypted PDF document.
 */
public class InvalidPasswordException extends RuntimeException {

    public InvalidPasswordException(String message) {
        super(message);
    }
}
