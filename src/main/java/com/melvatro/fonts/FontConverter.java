/*
 * Decodes web font bytes by trying the WOFF2 converter first when woff2 is true, and the WOFF
 * converter first otherwise, falling back to the other one on a format exception. Returns null
 * when both reject the input; IOExceptions propagate.
 */
package com.melvatro.fonts;

import com.melvatro.fonts.woff2.InvalidWoff2Exception;
import com.melvatro.fonts.woff2.Woff2Converter;

import java.io.IOException;

public class FontConverter {

    public static byte[] convert(byte[] input, boolean woff2) throws IOException {
        if (woff2) {
            try {
                return Woff2Converter.convert(input);
            } catch (InvalidWoff2Exception e) {
                try {
                    return WoffConverter.convert(input);
                } catch (InvalidWoffException ee) {
                    return null;
                }
            }
        }
        try {
            return WoffConverter.convert(input);
        } catch (InvalidWoffException e) {
            try {
                return Woff2Converter.convert(input);
            } catch (InvalidWoff2Exception ee) {
                return null;
            }
        }
    }
}
