package com.melvatro.svg.parser.paintutil;

import java.util.StringTokenizer;

public class Util {

    /**
     * Returns false when the first dot-separated part of java.version parses as an integer above 1,
     * or when the second part parses as an integer of at least minorVersionNumber. A missing
     * property, a single part of 1 or a non-numeric part all count as older. "1.8.0_292" checked
     * against 6 reads 8, so it is not older.
     */
    public static final boolean isVersionOlder(int minorVersionNumber) {
        String version = System.getProperty("java.version");
        if (version == null) {
            return true;
        }
        StringTokenizer st = new StringTokenizer(version, ".-");
        if (st.hasMoreTokens()) {
            // a major version above 1 is newer than any 1.x release
            String major = st.nextToken();
            try {
                if (Integer.parseInt(major) > 1) {
                    return false;
                }
                if (!st.hasMoreTokens()) {
                    return true;
                }
                String minor = st.nextToken();
                int ver = Integer.parseInt(minor);
                if (ver >= minorVersionNumber) {
                    return false;
                } else {
                    return true;
                }
            } catch (NumberFormatException e) {
                return true;
            }
        }
        return true;
    }

    public static final boolean isJdkVersionOlder16() {
        return isVersionOlder(6);
    }

    /**
     * Backslashes and double quotes get a backslash in front, so a"b becomes a\"b. Every other
     * character is copied as is.
     */
    public static final String escapeAttributeString(String text) {
        StringBuilder result = new StringBuilder();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\' :
                    result.append("\\\\");
                    break;
                case '"' :
                    result.append("\\\"");
                    break;
                case '\'' :
                    result.append("'");
                    break;
                default :
                    result.append(c);
            }
        }
        return result.toString();
    }
}
