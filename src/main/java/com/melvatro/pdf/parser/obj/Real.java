/*
 * Immutable floating-point PDF number.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.util.Commons;

public final class Real extends Number {

    public final float value;

    public Real(float value) {
        this.value = value;
    }

    public String toString() {
        return Commons.formatDouble(value);
    }

    /**
     * Uses float ==, so NaN is never equal to itself, while 0.0 and -0.0 count as equal.
     */
    public boolean equals(Object other) {
        if (!(other instanceof Real)) {return false;}
        return value == ((Real) other).value;
    }

    public int getType() {
        return REAL;
    }

    public float getValue() {
        return value;
    }

}
