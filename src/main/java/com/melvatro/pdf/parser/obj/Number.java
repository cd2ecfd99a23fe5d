/*
 * Abstract base for numeric PDF objects, exposing each value as a float.
 */
package com.melvatro.pdf.parser.obj;

public abstract class Number extends PdfObject {

    public abstract float getValue();
}
