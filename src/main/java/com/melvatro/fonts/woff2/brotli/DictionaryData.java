package com.melvatro.fonts.woff2.brotli;

/**
 * Brotli dictionary data.
 */
final class DictionaryData {
    private final static String DATA0 = "";
}
