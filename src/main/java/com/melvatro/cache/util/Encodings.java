package com.melvatro.cache.util;

import java.nio.charset.Charset;

/**
 * Character encoding names as documents and servers declare them.
 */
public class Encodings {

    /**
     * The canonical name of a declared encoding ("utf8" and "UTF-8" both give "UTF-8"), with
     * quotes, blanks and a trailing ';' removed. A name Java does not know is returned cleaned.
     */
    public static String getEncodingName(String declared) {
        if (declared == null) {
            return null;
        }
        String name = clean(declared);
        Charset cs = lookup(name);
        return cs != null ? cs.name() : name;
    }

    /**
     * Whether two declared names stand for the same encoding ("ISO8859_1" and "latin1" do).
     */
    public static boolean charsetsEqual(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        String na = clean(a);
        String nb = clean(b);
        Charset ca = lookup(na);
        Charset cb = lookup(nb);
        if (ca != null && cb != null) {
            return ca.equals(cb);
        }
        return na.equalsIgnoreCase(nb);
    }

    private static String clean(String name) {
        String n = name.trim();
        while (n.endsWith(";")) {
            n = n.substring(0, n.length() - 1).trim();
        }
        if (n.length() > 1 && (n.charAt(0) == '"' || n.charAt(0) == '\'')) {
            n = n.substring(1);
        }
        if (n.length() > 0 && (n.endsWith("\"") || n.endsWith("'"))) {
            n = n.substring(0, n.length() - 1);
        }
        return n.trim();
    }

    private static Charset lookup(String name) {
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            // an illegal or unsupported name, or an empty one
            return null;
        }
    }
}
