package com.melvatro.svg.parser;

/**
 * A list of numbers as SVG writes them: separated by white space and/or one comma, or simply by
 * the sign or a second decimal point that starts the next number ("10-5" is 10 and -5, ".5.5" is
 * 0.5 and 0.5).
 */
class Numbers {

    private float[] values = new float[8];
    private int size;

    /**
     * Reads numbers up to the end or the first character that cannot start one.
     */
    Numbers(String text) {
        if (text == null) {
            return;
        }
        int[] pos = {0};
        while (true) {
            Float f = next(text, pos);
            if (f == null) {
                break;
            }
            if (size == values.length) {
                float[] grown = new float[size * 2];
                System.arraycopy(values, 0, grown, 0, size);
                values = grown;
            }
            values[size++] = f.floatValue();
        }
    }

    int size() {
        return size;
    }

    float get(int i) {
        return values[i];
    }

    float[] toArray() {
        float[] a = new float[size];
        System.arraycopy(values, 0, a, 0, size);
        return a;
    }

    /**
     * Scans the number at pos[0] (after white space and one comma) and moves pos[0] past it.
     * @return the number, or null when none starts there (pos[0] is then left on that character)
     */
    static Float next(String s, int[] pos) {
        int i = skipSeparators(s, pos[0]);
        int start = i;
        int n = s.length();
        if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
            i++;
        }
        int digits = 0;
        while (i < n && Character.isDigit(s.charAt(i))) {
            i++;
            digits++;
        }
        if (i < n && s.charAt(i) == '.') {
            i++;
            while (i < n && Character.isDigit(s.charAt(i))) {
                i++;
                digits++;
            }
        }
        if (digits == 0) {
            pos[0] = start;
            return null;
        }
        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            int e = i + 1;
            if (e < n && (s.charAt(e) == '+' || s.charAt(e) == '-')) {
                e++;
            }
            if (e < n && Character.isDigit(s.charAt(e))) {
                while (e < n && Character.isDigit(s.charAt(e))) {
                    e++;
                }
                i = e;
            }
        }
        pos[0] = i;
        return Float.valueOf(s.substring(start, i));
    }

    static int skipSeparators(String s, int i) {
        int n = s.length();
        while (i < n && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        if (i < n && s.charAt(i) == ',') {
            i++;
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
        return i;
    }

}
