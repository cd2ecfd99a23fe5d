package com.melvatro;

/**
 * A call on a PDF document that cannot be carried out in its current state or with the arguments
 * given.
 */
public class InvokeException extends RuntimeException {

    public InvokeException(String message) {
        super(message);
    }
}
