package com.melvatro.pdf.parser.obj;

import java.nio.charset.StandardCharsets;

/**
 * A name; getName gives it without the slash, toString in PDF syntax with the slash and with
 * delimiters, white space, '#' and bytes outside the printable ASCII range written as #xx.
 */
public final class Name extends PdfObject {

    private final String name;

    public Name(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(name.length() + 1);
        sb.append('/');
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c > 0xFF) {
                // Characters beyond Latin-1 are stored as their UTF-8 bytes.
                for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                    appendHex(sb, b & 0xFF);
                }
            } else if (c < 0x21 || c > 0x7E || c == '#' || "()<>[]{}/%".indexOf(c) >= 0) {
                appendHex(sb, c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void appendHex(StringBuilder sb, int b) {
        sb.append('#').append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xF, 16));
    }

    public int getType() {
        return NAME;
    }
}
