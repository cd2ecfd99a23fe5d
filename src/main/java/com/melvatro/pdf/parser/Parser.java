/*
 * Builds objects from the lexer's tokens with two tokens of lookahead: getObj takes buf1, shifts,
 * and calls itself for array elements and dictionary values. buf1 and buf2 together recognise "num
 * gen R" references and a dictionary followed by "stream". makeStream cuts the stream body from
 * the lexer's own Stream, refills both lookahead slots from the position after the data, decrypts
 * the body when a cipher is given, and wraps it in Flate, predictor or ASCII85 decoders through
 * applyFilters. Dictionaries whose Type is Page come back as PdfPageObject.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.PdfPageObject;
import com.melvatro.pdf.parser.obj.Array;
import com.melvatro.pdf.parser.obj.Cmd;
import com.melvatro.pdf.parser.obj.Dict;
import com.melvatro.pdf.parser.obj.DictObject;
import com.melvatro.pdf.parser.obj.Id;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Name;
import com.melvatro.pdf.parser.obj.Obj;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.Ref;
import com.melvatro.pdf.parser.obj.Str;
import com.melvatro.pdf.parser.obj.StreamObject;
import com.melvatro.pdf.parser.stream.ASCII85Stream;
import com.melvatro.pdf.parser.stream.DecryptStream;
import com.melvatro.pdf.parser.stream.PredictorStream;
import com.melvatro.pdf.parser.stream.Stream;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Builds objects from the lexer's tokens: arrays, dictionaries, indirect references ("num gen R")
 * and, when allowStreams is set, streams. buf1 and buf2 hold the next two tokens; callers may
 * save and restore them together with the stream position.
 */
public class Parser {

    public Lexer lexer;
    public boolean allowStreams;
    public Obj buf1;
    public Obj buf2;
    /**
     * May be null; then references get an Id with no table, and indirect Length, Filter and
     * DecodeParms values are not resolved.
     */
    private final Objects xref;

    public Parser(Lexer lexer, boolean allowStreams, Objects xref) {
        this.lexer = lexer;
        this.allowStreams = allowStreams;
        this.xref = xref;
        // The constructor already reads two tokens, so the lexer's pos is always past buf2, not
        // past the object getObj returns next.
        buf1 = lexer.getObj();
        buf2 = lexer.getObj();
    }

    private void shift() {
        buf1 = buf2;
        buf2 = lexer.getObj();
    }

    public Obj getObj() {
        return getObj(null);
    }

    /**
     * The next object. With a cipher, its strings and streams are decrypted.
     */
    public Obj getObj(Crypto.CipherTransform cipher) {
        Obj obj = buf1;
        shift();

        // Elements are parsed recursively until the ] token; the closing shift uses it up.
        if (obj == Cmd.get("[")) {
            Array array = new Array(xref);
            while (buf1 != Cmd.get("]")) {
                if (buf1.getType() == Obj.EOF) {
                    throw new InvalidPdfFileFormatException("end of data inside an array");
                }
                array.add(getObj(cipher));
            }
            shift();
            return array;
        }

        if (obj == Cmd.get("<<")) {
            DictObject dict = new DictObject(xref);
            while (buf1 != Cmd.get(">>")) {
                if (buf1.getType() == Obj.EOF) {
                    throw new InvalidPdfFileFormatException("end of data inside a dictionary");
                }
                // e.g. << 5 /A 1 >> gives a dictionary holding only A.
                if (!(buf1 instanceof Name)) {
                    // A value without a key is skipped.
                    shift();
                    continue;
                }
                String key = ((Name) buf1).getName();
                shift();
                // A key with no value before >> or the end of data is dropped.
                if (buf1.getType() == Obj.EOF || buf1 == Cmd.get(">>")) {
                    break;
                }
                Obj value = getObj(cipher);
                // A null value means the entry is absent.
                if (value.getType() != Obj.NULL) {
                    dict.set(key, (PdfObject) value);
                }
            }
            if (buf1.getType() == Obj.EOF) {
                throw new InvalidPdfFileFormatException("end of data inside a dictionary");
            }
            // The test needs buf1 still on >> and buf2 on "stream", so it runs before the closing
            // shift; makeStream refills both slots itself.
            if (allowStreams && buf2 == Cmd.get("stream")) {
                return makeStream(dict, cipher);
            }
            shift();
            PdfObject type = dict.get("Type");
            if (type instanceof Name && "Page".equals(((Name) type).getName())) {
                return new PdfPageObject(dict);
            }
            return dict;
        }

        if (obj.getType() == Obj.INT) {
            // "5 0 R" becomes a Ref; "5 0" without R returns Int 5 and leaves 0 in buf1 for the
            // next call.
            if (buf1.getType() == Obj.INT && buf2 == Cmd.get("R")) {
                int num = ((Int) obj).value;
                int gen = ((Int) buf1).value;
                shift();
                shift();
                Id id = xref != null ? xref.getId(num, gen) : new Id(num, gen, null);
                return new Ref(id, xref);
            }
            return obj;
        }

        // The decrypted string is always created with the hex flag false.
        if (obj.getType() == Obj.STRING && cipher != null) {
            return new Str(cipher.decryptString(((Str) obj).getBytes()), false);
        }
        return obj;
    }

    /**
     * Reads the data after the "stream" keyword. A Length that does not end at "endstream" is
     * replaced by the distance to the next "endstream".
     */
    private Obj makeStream(DictObject dict, Crypto.CipherTransform cipher) {
        // On entry the lexer's pos is just after the "stream" keyword, since the lexer stops right
        // after a token.
        Stream s = lexer.stream;
        // The keyword is followed by CRLF or LF (a lone CR is accepted as well).
        int ch = s.getByte();
        if (ch == 0x0D) {
            if (s.getByte() != 0x0A) {
                s.pos--;
            }
        } else if (ch != 0x0A && ch >= 0) {
            // Any other byte already belongs to the data, so pos steps back over it; at end of
            // data pos is left alone.
            s.pos--;
        }
        int start = s.pos;

        int length = -1;
        PdfObject len = dict.get("Length");
        // A failed fetch counts as no Length, so the search for endstream decides the length.
        if (len instanceof Ref && xref != null) {
            try {
                len = (PdfObject) xref.fetchIfRef(len);
            } catch (RuntimeException e) {
                len = null;
            }
        }
        if (len instanceof Int) {
            length = ((Int) len).value;
        }
        // endstreamAt skips white space, so a correct Length followed by an end of line passes.
        // e.g. Length 50, but CRLF and endstream begin 58 bytes after start: the check at 50 fails
        // and findEndstream returns 58.
        if (length < 0 || start + length > s.end || !endstreamAt(s, start + length)) {
            length = findEndstream(s, start);
        }

        Stream data = s.makeSubStream(start, length, dict);
        // The lexer reads on after the data; if the next token is endstream it is skipped,
        // otherwise that token becomes buf1.
        s.pos = start + length;
        Obj next = lexer.getObj();
        buf1 = next == Cmd.get("endstream") ? lexer.getObj() : next;
        buf2 = lexer.getObj();

        // Cross-reference streams are never encrypted.
        PdfObject type = dict.get("Type");
        if (cipher != null && !(type instanceof Name && "XRef".equals(((Name) type).getName()))) {
            DecryptStream ds = new DecryptStream(data, cipher);
            // Decrypted at once, so that length is the plain length from the start.
            ds.decode();
            data = ds;
        }
        data = applyFilters(data, dict);
        return new StreamObject(dict, data);
    }

    /**
     * Skips white space from pos and then matches the nine bytes of "endstream", restoring pos
     * either way; the negative end-of-data value is not white space, so the loop stops there.
     */
    private static boolean endstreamAt(Stream s, int pos) {
        int save = s.pos;
        s.pos = pos;
        int ch;
        do {
            ch = s.getByte();
        } while (Lexer.isSpace(ch));
        boolean found = ch == 'e';
        for (int i = 1; found && i < 9; i++) {
            found = s.getByte() == "endstream".charAt(i);
        }
        s.pos = save;
        return found;
    }

    /**
     * Copies everything from start to the end of the stream and returns the offset of the first
     * "endstream", less one trailing CR, LF or CRLF; the first match wins even if it lies inside
     * the data.
     */
    private static int findEndstream(Stream s, int start) {
        int save = s.pos;
        s.pos = start;
        byte[] rest = s.getBytes(s.end - start);
        s.pos = save;
        byte[] key = "endstream".getBytes();
        for (int i = 0; i + key.length <= rest.length; i++) {
            int j = 0;
            while (j < key.length && rest[i + j] == key[j]) {
                j++;
            }
            if (j == key.length) {
                // The end of line before the keyword is not part of the data.
                int n = i;
                if (n > 0 && rest[n - 1] == 0x0A) {
                    n--;
                }
                if (n > 0 && rest[n - 1] == 0x0D) {
                    n--;
                }
                return n;
            }
        }
        throw new InvalidPdfFileFormatException("missing endstream");
    }

    /**
     * Stacks the decoders of the Filter entry on data. Decoding stops at the first filter
     * without a decoder here (image filters such as DCTDecode), leaving the rest encoded.
     */
    private Stream applyFilters(Stream data, DictObject dict) {
        // Filter and DecodeParms may be references; fetch resolves them when a table is present.
        Obj filter = fetch(dict.get("Filter"));
        Obj params = fetch(dict.get("DecodeParms"));
        if (filter instanceof Name) {
            return applyFilter(data, (Name) filter, params);
        }
        if (filter instanceof Array) {
            Array filters = (Array) filter;
            for (int i = 0; i < filters.size(); i++) {
                Obj f = fetch(filters.get(i));
                // Decode parameters are matched to filters by index; a missing entry gives null.
                Obj p = params instanceof Array && i < ((Array) params).size() ? fetch(((Array) params).get(i)) : null;
                Stream decoded = f instanceof Name ? applyFilter(data, (Name) f, p) : data;
                // applyFilter returns its input for a name it cannot decode, and == detects that;
                // e.g. [/FlateDecode /DCTDecode] yields inflated data still DCT-encoded. A filter
                // entry that is not a Name also stops the loop.
                if (decoded == data) {
                    break;
                }
                data = decoded;
            }
        }
        return data;
    }

    private Stream applyFilter(Stream data, Name filter, Obj params) {
        String name = filter.getName();
        if ("FlateDecode".equals(name) || "Fl".equals(name)) {
            Stream res = new FlateStream(data);
            if (params instanceof Dict) {
                PdfObject predictor = ((Dict) params).get("Predictor");
                // The predictor is applied only for values above 1; if building it fails, a
                // warning is logged and the plain inflated stream is kept.
                if (predictor instanceof Int && ((Int) predictor).value > 1) {
                    try {
                        res = new PredictorStream(res, (Dict) params);
                    } catch (Exception e) {
                        Util.warn("unsupported predictor: " + e.getMessage());
                    }
                }
            }
            return res;
        }
        if ("ASCII85Decode".equals(name) || "A85".equals(name)) {
            return new ASCII85Stream(data);
        }
        return data;
    }

    private Obj fetch(Obj o) {
        if (o instanceof Ref && xref != null) {
            return xref.fetchIfRef(o);
        }
        return o;
    }

    /**
     * Inflates the parent's decoded data on first use. length keeps the stored length of the
     * data, which is what a rewrite of the stream puts into Length.
     */
    private static final class FlateStream extends Stream {

        /**
         * Only records the parent; nothing is inflated until decode, and until then end equals the
         * parent's length.
         */
        FlateStream(Stream parent) {
            this.parent = parent;
            this.dict = parent.dict;
            length = parent.length;
            start = 0;
            pos = 0;
            end = length;
            decoded = false;
        }

        public byte[] decode() {
            if (!decoded) {
                decoded = true;
                // Calling parent.decode lets a chain such as decryption then inflation work;
                // afterwards start, pos and end describe the inflated bytes.
                bytes = inflate(parent.decode());
                start = 0;
                pos = 0;
                end = bytes.length;
            }
            return bytes;
        }

        /**
         * A damaged stream yields what could be inflated before the damage.
         */
        private static byte[] inflate(byte[] in) {
            Inflater inflater = new Inflater();
            inflater.setInput(in);
            // Initial capacity is a guess of three times the input plus 64; the buffer grows as
            // needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 3 + 64);
            byte[] buf = new byte[8192];
            try {
                while (!inflater.finished()) {
                    int n = inflater.inflate(buf);
                    // Without this, truncated input or data needing a preset dictionary would make
                    // inflate return 0 forever and the loop would never end.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    out.write(buf, 0, n);
                }
            } catch (DataFormatException e) {
                Util.warn("damaged FlateDecode data: " + e.getMessage());
            } finally {
                // Frees the Inflater's native memory on both the normal and the damaged path.
                inflater.end();
            }
            return out.toByteArray();
        }
    }
}
