/*
 * Base class of parsed PDF objects: it holds the owning cross-reference table, an optional object
 * id and a touched flag, and gives no-op hooks for reachability marking that subclasses such as
 * Ref override. Its write method serialises the object's text, wrapping it as a numbered indirect
 * object and recording its byte offset when a new number has been assigned.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.CountingStream;
import com.melvatro.pdf.parser.Crypto;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.PdfDoc;

import java.io.IOException;
import java.util.HashMap;

public class PdfObject implements Obj {

    public Objects xref;
    public Id id;
    public boolean touched;

    public void touch(HashMap<Id, Ref> duplicates) throws IOException {
    }

    public void setToBeWritten() throws IOException {
    }

    /**
     * The offset is stored before the header, so the map points at the first byte of the object
     * definition. The cipher passed in is replaced by one built for this object's new number with
     * generation 0.
     */
    public void write(CountingStream out, PdfDoc doc, HashMap<Integer, Long> objects, Crypto.CipherTransform cipher) throws IOException {
        if (id != null && id.newNum > 0) {
            Integer i = new Integer(id.newNum);
            storeOffset(i, out, objects);
            out.write((id.toString() + " obj\n").getBytes());
            if (doc.xref.newEncrypt != null) {
                cipher = doc.xref.newEncrypt.createCipherTransform(i, 0);
            }
        }
        out.write((toString() + " ").getBytes());
        // Writing endobj depends only on id being set, not on newNum being positive.
        if (id != null) {
            out.write("\nendobj\n".getBytes());
        }
    }

    public void storeOffset(Integer i, CountingStream out, HashMap<Integer, Long> objects) {
        objects.put(i, new Long(out.getCount()));
    }

    public void resolveReferences() {
    }

    /**
     * Two objects are equal when they share a type code and the same toString text, so a subclass
     * that defines toString gets value equality from it.
     */
    public boolean equals(Object o) {
        if (o instanceof PdfObject) {
            PdfObject other = (PdfObject) o;
            if (getType() != other.getType()) {
                return false;
            }
            if (!toString().equals(other.toString())) {
                return false;
            }
            return true;
        }
        return false;
    }

    public int getType() {
        return NULL;
    }

    public String toString() {
        return "";
    }
}
