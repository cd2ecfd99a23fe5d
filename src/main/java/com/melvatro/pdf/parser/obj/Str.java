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
 * string (UTF-16 with a byte order mark, otherwise one byte per character).
 */
public final class Str extends PdfObject {

    private final byte[] bytes;
    private final boolean hex;

    /**
     * Text that fits in one byte per character is stored that way, other text as UTF-16BE with a
     * byte order mark.
     */
    public Str(String text) {
        this(text, !fitsLatin1(text));
    }

    /**
     * @param unicode true stores the text as UTF-16BE with a byte order mark, false one byte per
     *                character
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

    private static boolean fitsLatin1(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF) {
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
            return text.getBytes(StandardCharsets.ISO_8859_1);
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
        return new String(bytes, StandardCharsets.ISO_8859_1);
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
