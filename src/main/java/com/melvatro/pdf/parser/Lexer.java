/*
 * Turns the bytes of a Stream into one token per getObj call. It skips white space and %-comments,
 * then switches on the first byte to the number, literal string, hex string or name reader; any
 * other byte starts a run of regular bytes that becomes true, false, null or a Cmd keyword. All
 * readers share the stream's pos, and peek reads one byte and then steps pos back, so each reader
 * stops on the first byte it did not use. End of data gives the shared EOF object.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.Bool;
import com.melvatro.pdf.parser.obj.Cmd;
import com.melvatro.pdf.parser.obj.Name;
import com.melvatro.pdf.parser.obj.Obj;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.Real;
import com.melvatro.pdf.parser.obj.Str;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.stream.Stream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Splits PDF data into tokens (ISO 32000-1, 7.2 and 7.3): numbers, strings, names, true, false
 * and null, and keywords and delimiters as Cmd. Comments are skipped. The stream's position is
 * left just after the token read.
 */
public class Lexer {

    /**
     * Returned at the end of the data.
     */
    static final PdfObject EOF = new PdfObject() {
        public int getType() {
            return Obj.EOF;
        }

        public String toString() {
            return "EOF";
        }
    };


    /**
     * Public because Parser reads stream bodies straight from it and moves pos itself; the next
     * getObj resumes wherever pos is left.
     */
    public Stream stream;

    public Lexer(Stream stream) {
        this.stream = stream;
    }

    /**
     * White space as ISO 32000-1 table 1 defines it: NUL, HT, LF, FF, CR and SP.
     */
    public static boolean isSpace(int ch) {
        return ch == 0x20 || ch == 0x0A || ch == 0x0D || ch == 0x09 || ch == 0x0C || ch == 0x00;
    }

    private static boolean isDelimiter(int ch) {
        return ch == '(' || ch == ')' || ch == '<' || ch == '>' || ch == '[' || ch == ']'
                || ch == '{' || ch == '}' || ch == '/' || ch == '%';
    }

    /**
     * Regular bytes are the ones that continue a name or keyword; a negative value (end of data)
     * is not regular, so those loops stop at the end.
     */
    private static boolean isRegular(int ch) {
        return ch >= 0 && !isSpace(ch) && !isDelimiter(ch);
    }

    /**
     * Looks at the next byte without using it; at end of data the negative result is returned and
     * pos is not stepped back.
     */
    private int peek() {
        int ch = stream.getByte();
        if (ch >= 0) {
            stream.pos--;
        }
        return ch;
    }

    public Obj getObj() {
        int ch;
        // white space and comments
        for (;;) {
            ch = stream.getByte();
            if (ch < 0) {
                return EOF;
            }
            // A comment runs up to CR or LF; that end-of-line byte is used here, and the loop then
            // goes on looking for the token.
            if (ch == '%') {
                do {
                    ch = stream.getByte();
                } while (ch >= 0 && ch != 0x0A && ch != 0x0D);
                if (ch < 0) {
                    return EOF;
                }
            } else if (!isSpace(ch)) {
                break;
            }
        }

        switch (ch) {
            case '0': case '1': case '2': case '3': case '4':
            case '5': case '6': case '7': case '8': case '9':
            case '+': case '-': case '.':
                return getNumber(ch);
            case '(':
                return getString();
            case '/':
                return getName();
            case '[':
            case ']':
            case '{':
            case '}':
                // Parser compares these tokens with ==, so Cmd.get is relied on to return the same
                // instance for the same text.
                return Cmd.get(String.valueOf((char) ch));
            case '<':
                // A second < makes the dictionary opener; otherwise the < starts a hex string and
                // the peeked byte is left for getHexString.
                if (peek() == '<') {
                    stream.getByte();
                    return Cmd.get("<<");
                }
                return getHexString();
            case '>':
                if (peek() == '>') {
                    stream.getByte();
                    return Cmd.get(">>");
                }
                // A lone > or ) outside a string is returned as a keyword rather than rejected.
                return Cmd.get(">");
            case ')':
                return Cmd.get(")");
            default:
                break;
        }

        // The first byte is taken even if it is not regular, so a stray byte still yields a
        // one-byte keyword; e.g. "endobj" followed by LF stops before the LF.
        StringBuilder sb = new StringBuilder();
        sb.append((char) ch);
        while (isRegular(ch = peek())) {
            stream.getByte();
            sb.append((char) ch);
        }
        String word = sb.toString();
        if ("true".equals(word)) {
            return new Bool(true);
        }
        if ("false".equals(word)) {
            return new Bool(false);
        }
        if ("null".equals(word)) {
            // A new instance each time, as the reader may give an object an id.
            return new PdfObject() {
                public String toString() {
                    return "null";
                }
            };
        }
        return Cmd.get(word);
    }

    /**
     * Collects digits and dots after the first byte; e.g. "-12.5" gives Real -12.5, "007" gives
     * Int 7, and "5-3" gives Int 53 because inner signs are used up but not appended.
     */
    private Obj getNumber(int ch) {
        StringBuilder sb = new StringBuilder();
        sb.append((char) ch);
        boolean real = ch == '.';
        while (true) {
            ch = peek();
            if (ch >= '0' && ch <= '9') {
                sb.append((char) ch);
            } else if (ch == '.') {
                real = true;
                sb.append('.');
            } else if (ch == '-' || ch == '+') {
                // A sign inside a number ("5-3") is dropped, as most readers do.
            } else {
                break;
            }
            stream.getByte();
        }
        String s = sb.toString();
        try {
            if (!real) {
                // Parsed as a long so that values just outside the int range can be told apart
                // below; more digits than a long holds end in the catch and read as 0.
                long v = Long.parseLong(s.startsWith("+") ? s.substring(1) : s);
                if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
                    return new Int((int) v);
                }
                // An unsigned 32-bit value (a P entry written unsigned) keeps its bits.
                if (v > Integer.MAX_VALUE && v <= 0xFFFFFFFFL) {
                    // e.g. 4294967292 (0xFFFFFFFC) becomes Int -4.
                    return new Int((int) v);
                }
                // Anything beyond the unsigned 32-bit range or below Integer.MIN_VALUE, e.g.
                // 5000000000, becomes a Real and may lose precision.
                return new Real((float) v);
            }
            if (s.startsWith("-.") || s.startsWith("+.")) {
                // e.g. "-.5" becomes "-0.5".
                s = s.charAt(0) + "0" + s.substring(1);
            }
            return new Real(Float.parseFloat(s));
        } catch (NumberFormatException e) {
            // A lone sign or dot reads as zero.
            return new Int(0);
        }
    }

    /**
     * Called just after the opening parenthesis. depth counts unescaped parentheses, so balanced
     * pairs stay in the string: (a(b)c) yields a(b)c. If the data ends before the closing
     * parenthesis, the bytes read so far are returned.
     */
    private Obj getString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int depth = 1;
        int ch = stream.getByte();
        while (ch >= 0) {
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                if (--depth == 0) {
                    break;
                }
            } else if (ch == '\\') {
                ch = stream.getByte();
                switch (ch) {
                    case 'n': ch = '\n'; break;
                    case 'r': ch = '\r'; break;
                    case 't': ch = '\t'; break;
                    case 'b': ch = '\b'; break;
                    case 'f': ch = '\f'; break;
                    case '(': case ')': case '\\': break;
                    case '\r':
                        // A backslash before an end of line joins the lines.
                        if (peek() == '\n') {
                            stream.getByte();
                        }
                        ch = stream.getByte();
                        continue;
                    case '\n':
                        ch = stream.getByte();
                        continue;
                    default:
                        if (ch >= '0' && ch <= '7') {
                            int v = ch - '0';
                            for (int i = 0; i < 2; i++) {
                                int d = peek();
                                if (d < '0' || d > '7') {
                                    break;
                                }
                                stream.getByte();
                                v = v * 8 + d - '0';
                            }
                            // Up to three octal digits: \101 gives 65, \0053 gives byte 5 followed
                            // by '3', and the mask keeps \777 (511) within a byte as 255.
                            ch = v & 0xFF;
                        } else if (ch < 0) {
                            // A backslash at the end of data: continue re-tests the negative ch
                            // and leaves the loop without writing anything.
                            continue;
                        }
                        // Any other escaped character stands for itself.
                }
            } else if (ch == '\r') {
                // An end of line in a string reads as a single LF.
                if (peek() == '\n') {
                    stream.getByte();
                }
                ch = '\n';
            }
            out.write(ch);
            ch = stream.getByte();
        }
        return new Str(out.toByteArray(), false);
    }

    /**
     * Called after a single <. Bytes that are not hex digits, such as white space, are skipped;
     * e.g. <48 65 6C> gives the bytes 0x48 0x65 0x6C and <ABC> gives 0xAB 0xC0. The true flag
     * marks the Str as written in hex.
     */
    private Obj getHexString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int hi = -1;
        int ch;
        while ((ch = stream.getByte()) >= 0 && ch != '>') {
            int d = Character.digit(ch, 16);
            if (d < 0) {
                continue;
            }
            if (hi < 0) {
                hi = d;
            } else {
                out.write(hi << 4 | d);
                hi = -1;
            }
        }
        // An odd digit count is completed with a 0.
        if (hi >= 0) {
            out.write(hi << 4);
        }
        return new Str(out.toByteArray(), true);
    }

    /**
     * Called after the slash, which is not part of the name. #xx gives one byte, e.g. /A#20B reads
     * as "A B"; a # without two hex digits is kept as written, and pos returns to just after it.
     * ISO-8859-1 maps each byte to one char.
     */
    private Obj getName() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ch;
        while (isRegular(ch = peek())) {
            stream.getByte();
            if (ch == '#') {
                int save = stream.pos;
                int d1 = Character.digit(stream.getByte(), 16);
                int d2 = Character.digit(stream.getByte(), 16);
                if (d1 >= 0 && d2 >= 0) {
                    out.write(d1 << 4 | d2);
                    continue;
                }
                stream.pos = save;
            }
            out.write(ch);
        }
        return new Name(new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
    }
}
