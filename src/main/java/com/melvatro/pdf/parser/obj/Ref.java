/*
 * Indirect reference to another object by number and generation, resolved through its xref. The
 * reachability passes touch and setToBeWritten follow a reference to its target and recurse into
 * it, while write emits only the reference text.
 */
package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.CountingStream;
import com.melvatro.pdf.parser.Crypto;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.PdfDoc;
import com.melvatro.util.Base;

import java.io.IOException;
import java.util.HashMap;

public final class Ref extends PdfObject {

    public final Id refid;

    /**
     * Pairs two references as first and last.
     */
    public static class DoubleRef {

        public Ref first;
        public Ref last;


        public DoubleRef(Ref first, Ref last) {
            this.first = first;
            this.last = last;
        }

    }


    public Ref(Id id, Objects xref) {
        this.refid = id;
        this.xref = xref;
    }


    public String toString() {
        return refid.toString() + " R";
    }


    public boolean equals(Object o) {
        if (!(o instanceof Ref)) {return false;}
        // Only number and generation are compared; the owning xref is ignored.
        if (refid.num != ((Ref) o).refid.num || refid.gen != ((Ref) o).refid.gen) {
            return false;
        }
        return true;
    }


    public void touch(HashMap duplicates) throws IOException {
        // The touched flag stops the walk from looping on reference cycles. Recursion continues
        // only when the target belongs to this same xref, so for a target from another table the
        // reference id is still marked in use but the target is not walked.
        if (!touched) {
            refid.setInUse(true);
            touched = true;
            PdfObject o = (PdfObject) xref.fetch(this);
            if (o != null && o.xref == xref) {
                o.touch(duplicates);
            }
        }
    }


    public void setToBeWritten() throws IOException {
        if (refid != null) {
            // Here the id's inUse flag, not touched, serves as the visited marker, so an id
            // already marked in use is not walked again.
            if (refid.inUse) {return;}
            refid.setInUse(true);
            PdfObject o = (PdfObject) xref.fetch(this);
            if (o != null) {
                o.setToBeWritten();
            }
        }
    }


    public void write(CountingStream out, PdfDoc doc, HashMap objects, Crypto.CipherTransform cipher) throws IOException {
        // A reference whose target has no new number is still written, only with a debug log
        // entry.
        if (refid.newNum <= 0) {
            doc.log(Base.LOG_DEBUG, refid + " not updated");
        }
        out.write((toString() + " ").getBytes());
    }


    public int getType() {
        return REF;
    }

}
