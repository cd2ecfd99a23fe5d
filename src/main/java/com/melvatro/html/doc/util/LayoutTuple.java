/*
 * Pairs two public, mutable floats so that one call can return both.
 */
package com.melvatro.html.doc.util;

/**
 * Two values returned together.
 */
public class LayoutTuple {

    public float val1;
    public float val2;

    public LayoutTuple(float val1, float val2) {
        this.val1 = val1;
        this.val2 = val2;
    }
}
