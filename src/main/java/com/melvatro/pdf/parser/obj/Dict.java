package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.InvalidPdfFileFormatException;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.PdfDoc;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A dictionary: entries keyed by name, without the slash. Setting a key to null removes it, as a
 * null value in PDF means the entry is absent.
 */
public abstract class Dict extends PdfObject {

    public abstract PdfObject get(String key);

    public abstract void set(String key, PdfObject value);

    public abstract void remove(String key);

    public abstract boolean has(String key);

    /**
     * Makes this dictionary, and those nested in it, resolve references through xref.
     */
    public abstract void assignXref(Objects xref);

    /**
     * The value of key, with a reference resolved in this dictionary's document.
     */
    public PdfObject getObject(String key) {
        PdfObject o = get(key);
        if (o instanceof Ref && xref != null) {
            return (PdfObject) xref.fetchIfRef(o);
        }
        return o;
    }

    /**
     * The dictionary under key, resolved in doc; null when the entry is missing or no dictionary.
     */
    public Dict getDict(PdfDoc doc, String key) {
        Obj o = get(key);
        if (o instanceof Ref) {
            o = ((Ref) o).xref != null ? ((Ref) o).xref.fetchIfRef(o) : doc.xref.fetchIfRef(o);
        }
        return o instanceof Dict ? (Dict) o : null;
    }

    /**
     * The leaf pages below this page tree node, in document order.
     */
    public List getPageObjects() throws InvalidPdfFileFormatException {
        List result = new ArrayList();
        collectPages(this, result, new IdentityHashMap<Object, Boolean>());
        return result;
    }

    private static void collectPages(Dict node, List result, IdentityHashMap<Object, Boolean> seen) {
        // A node already seen is skipped, so a Kids loop in a damaged file cannot recurse forever.
        if (seen.put(node, Boolean.TRUE) != null) {
            return;
        }
        Obj kids = node.get("Kids");
        if (kids instanceof Ref && node.xref != null) {
            kids = node.xref.fetchIfRef(kids);
        }
        if (!(kids instanceof Array)) {
            return;
        }
        Array a = (Array) kids;
        for (int i = 0; i < a.size(); i++) {
            Obj kid = a.get(i);
            if (kid instanceof Ref) {
                kid = ((Ref) kid).xref.fetchIfRef(kid);
            }
            if (!(kid instanceof Dict)) {
                continue;
            }
            Dict d = (Dict) kid;
            PdfObject type = d.get("Type");
            if (type != null && "/Pages".equals(type.toString())) {
                collectPages(d, result, seen);
            } else if (type != null && "/Page".equals(type.toString())) {
                result.add(d);
            } else if (d.has("Kids")) {
                // A node without Type is taken as a page tree node when it has Kids.
                collectPages(d, result, seen);
            }
        }
    }

    /**
     * Sets Parent to parent on first and on every item that follows it through Next (an outline
     * level joined to another document's outline root).
     */
    public void reassignParents(Dict first, Ref parent, PdfDoc doc) {
        IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        Dict current = first;
        while (current != null && seen.put(current, Boolean.TRUE) == null) {
            current.set("Parent", parent);
            Obj next = current.get("Next");
            if (next instanceof Ref) {
                next = doc.xref.fetchIfRef(next);
            }
            current = next instanceof Dict ? (Dict) next : null;
        }
    }

    public int getType() {
        return DICT;
    }
}
