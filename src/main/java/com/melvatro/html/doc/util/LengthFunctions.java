/*
 * Static conversions of a length into a number relative to a maximum value; intValueForLength
 * truncates the float from valueForLength toward zero.
 */
package com.melvatro.html.doc.util;

public class LengthFunctions {

    public static float valueForLength(Length length, float maximumValue) {
        return 0;
    }

    public static float valueForLength(float length, float maximumValue) {
        return 0;
    }

    public static int intValueForLength(Length length, float maximumValue) {
        return (int) valueForLength(length, maximumValue);
    }

    public static float floatValueForLength(Length length, float maximumValue) {
        return 0;
    }


}
