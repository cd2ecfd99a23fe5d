package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.CountingStream;
import com.melvatro.pdf.parser.Crypto;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.PdfDoc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.Deflater;

/**
 * A stream built in memory: a dictionary and a body. The body is readyBytes (content packed so
 * far), then bytes (content set directly), then stream (what print added since the last pack).
 * With compress set, the body is deflated when written unless the document says noCompress.
 */
public class NewStreamObject extends PdfObject {

    public byte[] bytes;
    public byte[] readyBytes;
    public ByteArrayOutputStream stream;
    public boolean compress;
    public boolean prefixWritten;
    private final DictObject dict;

    public NewStreamObject(Objects xref) {
        this(xref, true);
    }

    public NewStreamObject(Objects xref, boolean compress) {
        this.xref = xref;
        this.compress = compress;
        dict = new DictObject(xref);
    }

    public PdfObject get(String key) {
        return dict.get(key);
    }

    public void set(String key, PdfObject value) {
        dict.set(key, value);
    }

    public void addEntry(String key, Obj value) {
        dict.addEntry(key, value);
    }

    /**
     * Appends text, one byte per character.
     */
    public void print(String text) {
        print(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Appends bytes; null appends nothing.
     */
    public void print(byte[] data) {
        if (data == null) {
            return;
        }
        if (stream == null) {
            stream = new ByteArrayOutputStream(Math.max(256, data.length));
        }
        stream.write(data, 0, data.length);
    }

    /**
     * Moves everything written so far into readyBytes, for instance when the page is finished.
     */
    public void pack(PdfDoc doc) {
        readyBytes = body();
        bytes = null;
        stream = null;
    }

    private byte[] body() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        if (readyBytes != null) {
            all.write(readyBytes, 0, readyBytes.length);
        }
        if (bytes != null) {
            all.write(bytes, 0, bytes.length);
        }
        if (stream != null) {
            all.write(stream.toByteArray(), 0, stream.size());
        }
        return all.toByteArray();
    }

    public void touch(HashMap<Id, Ref> duplicates) throws IOException {
        dict.touch(duplicates);
    }

    public void write(CountingStream out, PdfDoc doc, HashMap<Integer, Long> objects, Crypto.CipherTransform cipher) throws IOException {
        if (id != null && id.newNum > 0) {
            storeOffset(Integer.valueOf(id.newNum), out, objects);
            out.write((id.toString() + " obj\n").getBytes());
            if (doc.xref.newEncrypt != null) {
                cipher = doc.xref.newEncrypt.createCipherTransform(id.newNum, 0);
            }
        }

        byte[] data = body();
        if (compress) {
            if (!doc.noCompress && data.length > 0) {
                data = deflate(data);
                addFlateFilter();
            } else if ("/FlateDecode".equals(String.valueOf(dict.get("Filter")))) {
                // The body stays raw, so a FlateDecode filter set for the compression goes.
                dict.remove("Filter");
            }
        }
        if (cipher != null) {
            data = cipher.decryptStreamBuffer(data);
        }
        // Length is the stored length, taken after compression and encryption.
        dict.set("Length", new Int(data.length));

        dict.write(out, doc, objects, cipher);
        out.write("\nstream\n".getBytes());
        out.write(data);
        out.write("\nendstream".getBytes());
        if (id != null) {
            out.write("\nendobj\n".getBytes());
        }
    }

    /**
     * Puts FlateDecode first in the filter list unless it is there already; a filter set before
     * (DCTDecode, say) then applies to the inflated data.
     */
    private void addFlateFilter() {
        PdfObject f = dict.get("Filter");
        if (f == null) {
            dict.set("Filter", new Name("FlateDecode"));
        } else if (f instanceof Name && !"FlateDecode".equals(((Name) f).getName())) {
            Array a = new Array(xref);
            a.add(new Name("FlateDecode"));
            a.add(f);
            dict.set("Filter", a);
        } else if (f instanceof Array && !(((Array) f).size() > 0 && "/FlateDecode".equals(String.valueOf(((Array) f).get(0))))) {
            ((Array) f).add(0, new Name("FlateDecode"));
        }
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            out.write(buf, 0, n);
        }
        deflater.end();
        return out.toByteArray();
    }

    public String toString() {
        return dict.toString() + "\n... stream ...";
    }

    public int getType() {
        return NEWSTREAM;
    }
}
