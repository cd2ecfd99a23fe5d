package com.melvatro;

/**
 * Thrown out of a render that was asked to stop (MELVATRO.terminate); unchecked, so it passes
 * through every layer up to the caller.
 */
public class ForcedTerminationException extends RuntimeException {

    public ForcedTerminationException() {
        super("rendering terminated");
    }
}
