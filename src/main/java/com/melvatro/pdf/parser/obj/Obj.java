/*
 * Integer type codes for every kind of parsed PDF object and command; each object reports its code
 * through getType, which equality and write logic compare.
 */
package com.melvatro.pdf.parser.obj;

public interface Obj
{
    public static final int NULL = 0;
    public static final int INDIRECT = 1;
    public static final int REF = 2;
    public static final int STRING = 3;
    public static final int NAME = 4;
    public static final int ID = 5;
    public static final int BOOL = 6;
    public static final int INT = 7;
    public static final int REAL = 8;
    public static final int ARRAY = 9;
    public static final int DICT = 10;
    public static final int STREAM = 11;
    public static final int EOF = 12;
    public static final int CMD = 13;
    public static final int NEWSTREAM = 14;

    /**
     * Returns one of the codes above; PdfObject.equals treats objects with different codes as
     * unequal.
     */
    public int getType();
}
