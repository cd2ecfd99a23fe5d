package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.CountingStream;
import com.melvatro.pdf.parser.Crypto;
import com.melvatro.pdf.parser.PdfDoc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * A string object. It keeps the bytes as stored in the file; getString decodes them as a PDF text
 * string (UTF-16 or UTF-8 after a byte order mark, otherwise PDFDocEncoding).
 */
public final class Str extends PdfObject {

    private final byte[] bytes;
    private final boolean hex;

    /**
     * Characters of PDFDocEncoding (ISO 32000-1, annex D) at 0x18-0x1F and 0x80-0xA0, where it
     * differs from ISO 8859-1; 0x9F is undefined.
     */
    private static final String DOC_18 = "\u02D8\u02C7\u02C6\u02D9\u02DD\u02DB\u02DA\u02DC";
    private static final String DOC_80 = "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044"
            + "\u2039\u203A\u2212\u2030\u201E\u201C\u201D\u2018\u2019\u201A\u2122\uFB01\uFB02"
            + "\u0141\u0152\u0160\u0178\u017D\u0131\u0142\u0153\u0161\u017E\uFFFD\u20AC";

    /**
     * A text string: in PDFDocEncoding when every character has a code there, otherwise as
     * UTF-16BE with a byte order mark.
     */
    public Str(String text) {
        this(text, !fitsDocEncoding(text));
    }

    /**
     * @param unicode true stores the text as UTF-16BE with a byte order mark, false in
     *                PDFDocEncoding, one byte per character ('?' for characters it lacks)
     */
    public Str(String text, boolean unicode) {
        this(encode(text, unicode), false);
    }

    /**
     * @param hex true writes the string in hexadecimal form (&lt;..&gt;), false as a literal
     */
    public Str(byte[] bytes, boolean hex) {
        this.bytes = bytes == null ? new byte[0] : bytes;
        this.hex = hex;
    }

    private static int docCode(char c) {
        if (c >= 0x20 && c < 0x7F || c == '\t' || c == '\n' || c == '\r' || c > 0xA0 && c <= 0xFF && c != 0xAD) {
            return c;
        }
        int i = DOC_80.indexOf(c);
        if (i >= 0 && c != 0xFFFD) {
            return 0x80 + i;
        }
        i = DOC_18.indexOf(c);
        return i >= 0 ? 0x18 + i : -1;
    }

    private static boolean fitsDocEncoding(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (docCode(text.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] encode(String text, boolean unicode) {
        if (text == null) {
            return new byte[0];
        }
        if (!unicode) {
            byte[] res = new byte[text.length()];
            for (int i = 0; i < res.length; i++) {
                int code = docCode(text.charAt(i));
                res[i] = (byte) (code < 0 ? '?' : code);
            }
            return res;
        }
        byte[] utf16 = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] res = new byte[utf16.length + 2];
        res[0] = (byte) 0xFE;
        res[1] = (byte) 0xFF;
        System.arraycopy(utf16, 0, res, 2, utf16.length);
        return res;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getString() {
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        }
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        }
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            int c = b & 0xFF;
            if (c >= 0x80 && c <= 0xA0) {
                sb.append(DOC_80.charAt(c - 0x80));
            } else if (c >= 0x18 && c <= 0x1F) {
                sb.append(DOC_18.charAt(c - 0x18));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * The string in PDF syntax, one character per byte.
     */
    public String toString() {
        return new String(format(bytes, hex), StandardCharsets.ISO_8859_1);
    }

    /**
     * Writes the bytes exactly. With a cipher the bytes are encrypted and written in hexadecimal
     * form.
     */
    public void write(CountingStream out, PdfDoc doc, HashMap<Integer, Long> objects, Crypto.CipherTransform cipher) throws IOException {
        if (id != null && id.newNum > 0) {
            storeOffset(Integer.valueOf(id.newNum), out, objects);
            out.write((id.toString() + " obj\n").getBytes());
            if (doc.xref.newEncrypt != null) {
                cipher = doc.xref.newEncrypt.createCipherTransform(id.newNum, 0);
            }
        }
        if (cipher != null) {
            out.write(format(cipher.decryptString(bytes), true));
        } else {
            out.write(format(bytes, hex));
        }
        out.write(' ');
        if (id != null) {
            out.write("\nendobj\n".getBytes());
        }
    }

    private static byte[] format(byte[] data, boolean hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 2);
        if (hex) {
            out.write('<');
            for (byte b : data) {
                out.write(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
                out.write(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            }
            out.write('>');
            return out.toByteArray();
        }
        out.write('(');
        for (byte b : data) {
            switch (b) {
                case '(':
                case ')':
                case '\\':
                    out.write('\\');
                    out.write(b);
                    break;
                case '\r':
                    out.write('\\');
                    out.write('r');
                    break;
                case '\n':
                    out.write('\\');
                    out.write('n');
                    break;
                default:
                    out.write(b);
            }
        }
        out.write(')');
        return out.toByteArray();
    }

    public int getType() {
        return STRING;
    }
}
