package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.CountingStream;
import com.melvatro.pdf.parser.Crypto;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.PdfDoc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

public final class Array extends PdfObject {

    public ArrayList<Obj> elements = new ArrayList<>();

    public Array(Objects xref) {
        this.xref = xref;
    }

    public void add(Obj o) {
        elements.add(o);
    }

    public void add(int index, Obj o) {
        elements.add(index, o);
    }

    public void addAll(Array other) {
        elements.addAll(other.elements);
    }

    public Obj get(int index) {
        return elements.get(index);
    }

    public void set(int index, Obj o) {
        elements.set(index, o);
    }

    public void remove(int index) {
        elements.remove(index);
    }

    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * True when the array holds at least one element and only numbers.
     */
    public boolean isAllNumbers() {
        if (elements.isEmpty()) {
            return false;
        }
        for (Obj o : elements) {
            if (!(o instanceof Number)) {
                return false;
            }
        }
        return true;
    }

    /**
     * In a flat key/value list (a number tree's Nums), the value that follows key; null when the
     * key is not there.
     */
    public Obj getFollowing(Int key) {
        for (int i = 0; i + 1 < elements.size(); i += 2) {
            if (key.equals(elements.get(i))) {
                return elements.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Adds the page tree of another document as one kid of this Kids array, after the present
     * kids when appending and before them otherwise. The other tree's root gets mainPages as its
     * Parent; the caller updates Count.
     */
    public void addPages(Ref otherPages, Ref mainPages, PdfDoc other, boolean append) {
        Obj o = other.xref.fetchIfRef(otherPages);
        if (!(o instanceof Dict)) {
            return;
        }
        ((Dict) o).set("Parent", mainPages);
        if (append) {
            elements.add(otherPages);
        } else {
            elements.add(0, otherPages);
        }
    }

    /**
     * Called on the Kids of a name tree node: copies the key/value pairs of every leaf below into
     * names, with prefix put in front of each key.
     */
    public void flattenNames(PdfDoc doc, Array names, String prefix) {
        flattenNames(doc, names, prefix, new IdentityHashMap<Object, Boolean>());
    }

    private void flattenNames(PdfDoc doc, Array names, String prefix, IdentityHashMap<Object, Boolean> seen) {
        if (seen.put(this, Boolean.TRUE) != null) {
            return;
        }
        for (Obj kid : elements) {
            Obj o = doc.xref.fetchIfRef(kid);
            if (!(o instanceof Dict)) {
                continue;
            }
            Dict node = (Dict) o;
            Obj leaf = doc.xref.fetchIfRef(node.get("Names"));
            if (leaf instanceof Array) {
                Array pairs = (Array) leaf;
                for (int i = 0; i + 1 < pairs.size(); i += 2) {
                    Obj key = pairs.get(i);
                    if (prefix != null && prefix.length() > 0 && key instanceof Str) {
                        key = new Str(prefix.concat(((Str) key).getString()));
                    }
                    names.add(key);
                    names.add(pairs.get(i + 1));
                }
            }
            Obj kids = doc.xref.fetchIfRef(node.get("Kids"));
            if (kids instanceof Array) {
                ((Array) kids).flattenNames(doc, names, prefix, seen);
            }
        }
    }

    /**
     * Marks the referenced objects as in use, once; references found in duplicates are replaced
     * by the ones they map to.
     */
    public void touch(HashMap<Id, Ref> duplicates) throws IOException {
        if (touched) {
            return;
        }
        touched = true;
        for (int i = 0; i < elements.size(); i++) {
            Obj o = elements.get(i);
            if (o instanceof Ref && duplicates != null) {
                Ref same = duplicates.get(((Ref) o).refid);
                if (same != null) {
                    elements.set(i, same);
                    continue;
                }
            }
            if (o != null) {
                ((PdfObject) o).touch(duplicates);
            }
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
        out.write('[');
        for (Obj o : elements) {
            DictObject.writeDirect((PdfObject) o, out, doc, objects, cipher);
        }
        out.write("] ".getBytes());
        if (id != null) {
            out.write("\nendobj\n".getBytes());
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < elements.size(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(elements.get(i));
        }
        return sb.append(']').toString();
    }

    public int getType() {
        return ARRAY;
    }
}
