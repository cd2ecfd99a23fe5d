package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.CountingStream;
import com.melvatro.pdf.parser.Crypto;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.PdfDoc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The dictionary the parser and the builder create. Entries keep their insertion order when
 * written.
 */
public class DictObject extends Dict {

    public HashMap<String, PdfObject> entries;

    public DictObject(Objects xref) {
        this.xref = xref;
        entries = new LinkedHashMap<>();
    }

    public PdfObject get(String key) {
        return entries.get(key);
    }

    public void set(String key, PdfObject value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    public void addEntry(String key, Obj value) {
        set(key, (PdfObject) value);
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public Collection<PdfObject> values() {
        return entries.values();
    }

    /**
     * Copies the entries of other into this dictionary; with replace false an entry already here
     * is kept.
     */
    public void addAll(DictObject other, boolean replace) {
        for (Map.Entry<String, PdfObject> e : other.entries.entrySet()) {
            if (replace || !entries.containsKey(e.getKey())) {
                set(e.getKey(), e.getValue());
            }
        }
    }

    public void assignXref(Objects xref) {
        this.xref = xref;
        for (PdfObject v : entries.values()) {
            if (v instanceof Dict) {
                ((Dict) v).assignXref(xref);
            } else if (v instanceof Array) {
                v.xref = xref;
                for (Obj o : ((Array) v).elements) {
                    if (o instanceof Dict) {
                        ((Dict) o).assignXref(xref);
                    }
                }
            }
        }
    }

    /**
     * Marks everything this dictionary refers to as in use, once. A reference found in duplicates
     * is replaced by the reference it maps to, so the duplicate itself is not written.
     */
    public void touch(HashMap<Id, Ref> duplicates) throws IOException {
        if (touched) {
            return;
        }
        touched = true;
        // A copy is walked, as touching a font may add entries to the dictionaries below it.
        for (Map.Entry<String, PdfObject> e : new ArrayList<>(entries.entrySet())) {
            PdfObject v = e.getValue();
            if (v == null) {
                continue;
            }
            if (v instanceof Ref && duplicates != null) {
                Ref same = duplicates.get(((Ref) v).refid);
                if (same != null) {
                    e.setValue(same);
                    continue;
                }
            }
            v.touch(duplicates);
        }
    }

    public void write(CountingStream out, PdfDoc doc, HashMap<Integer, Long> objects, Crypto.CipherTransform cipher) throws IOException {
        if (id != null && id.newNum > 0) {
            storeOffset(Integer.valueOf(id.newNum), out, objects);
            out.write((id.toString() + " obj\n").getBytes());
            if (doc.xref.newEncrypt != null) {
                cipher = doc.xref.newEncrypt.createCipherTransform(id.newNum, 0);
            }
        }
        out.write("<<".getBytes());
        for (Map.Entry<String, PdfObject> e : entries.entrySet()) {
            out.write(new Name(e.getKey()).toString().getBytes());
            out.write(' ');
            writeDirect(e.getValue(), out, doc, objects, cipher);
            out.write('\n');
        }
        out.write(">> ".getBytes());
        if (id != null) {
            out.write("\nendobj\n".getBytes());
        }
    }

    /**
     * Writes a value in place. Its id is hidden meanwhile, so an object that is also numbered
     * gets no obj header inside this one.
     */
    static void writeDirect(PdfObject v, CountingStream out, PdfDoc doc, HashMap<Integer, Long> objects, Crypto.CipherTransform cipher) throws IOException {
        if (v == null) {
            out.write("null ".getBytes());
            return;
        }
        Id sav = v.id;
        v.id = null;
        try {
            v.write(out, doc, objects, cipher);
        } finally {
            v.id = sav;
        }
    }

    /**
     * The dictionary in PDF syntax with the keys sorted, so equal dictionaries give equal text.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("<<");
        for (Map.Entry<String, PdfObject> e : new TreeMap<>(entries).entrySet()) {
            sb.append(new Name(e.getKey())).append(' ').append(e.getValue()).append(' ');
        }
        return sb.append(">>").toString();
    }
}
