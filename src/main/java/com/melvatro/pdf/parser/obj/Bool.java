/*
 * An immutable PDF boolean, fixed when built and written as the bare keyword true or false.
 */
package com.melvatro.pdf.parser.obj;

public final class Bool extends PdfObject {

    private final boolean value;

    public Bool(boolean value) {
        this.value = value;
    }

    public String toString() {
        return value ? "true" : "false";
    }

    public int getType() {
        return BOOL;
    }
}
