package com.melvatro.pdf.parser.obj;

/**
 * An integer. The value can be changed in place, so a number shared by several entries (a page
 * count, a Length) changes everywhere at once.
 */
public final class Int extends Number {

    public int value;

    public Int(int value) {
        this.value = value;
    }

    public String toString() {
        return Integer.toString(value);
    }

    /**
     * Equal to another Int of the same value, so offsets and keys can be looked up in hash maps.
     */
    public boolean equals(Object other) {
        return other instanceof Int && ((Int) other).value == value;
    }

    public int hashCode() {
        return value;
    }

    public int getType() {
        return INT;
    }

    public float getValue() {
        return value;
    }
}
