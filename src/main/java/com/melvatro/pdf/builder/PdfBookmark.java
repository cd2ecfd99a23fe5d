/*
 * Outline item whose children form a doubly linked list: addChild appends a node by linking Prev
 * and Next, updating First, Last and a Count of direct children, and pointing the child's Parent
 * at this item.
 */
package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.InvalidPdfFileFormatException;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.PdfDoc;
import com.melvatro.pdf.parser.obj.DictObject;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Ref;
import com.melvatro.pdf.parser.obj.Str;

public class PdfBookmark extends DictObject {

    protected int level = -1;
    protected String destination;

    /**
         * constructor for bookmark
     */
    public PdfBookmark(Objects xref, PdfDoc main, String dest, String name, int level) {
        super(xref);
        this.level = level;

        this.destination = dest;

        // A null name becomes an empty title.
        if(name==null){
            name = "";
        }
        set("Title", new Str(name, true));

    }

    /**
     * constructor for outline
     */
    public PdfBookmark(Objects xref, PdfDoc main, int level) {
        super(xref);
        this.level = level;

        set("Title", new Str(""));

    }

    public void addChild(PdfBookmark bm) throws InvalidPdfFileFormatException {
        PdfBookmark lastBm = null;

        // The current last child is fetched through the object table; whenever Last is set, Count
        // is read as well and must already exist.
        Ref last = (Ref)get("Last");
        if(last!=null) {
            lastBm = (PdfBookmark)xref.fetchIfRef(last);
        }

        if(lastBm==null) {
            set("First", new Ref(bm.id, xref));
            set("Last", new Ref(bm.id, xref));
            set("Count", new Int(1));
        } else {
            lastBm.set("Next", new Ref(bm.id, xref));
            bm.set("Prev", new Ref(lastBm.id, xref));
            Int countObj = (Int) get("Count");
            // Count is replaced by a new Int, e.g. 2 becomes 3.
            int count = countObj.value;
            set("Last", new Ref(bm.id, xref));
            set("Count", new Int(++count));
        }
        bm.set("Parent", new Ref(id, xref));
    }
}
