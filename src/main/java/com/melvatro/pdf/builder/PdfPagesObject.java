/*
 * Page tree node: addPage appends a page reference to Kids, increments Count in place, and sets
 * the page's Parent back to this node.
 */
package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.obj.Array;
import com.melvatro.pdf.parser.obj.DictObject;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Name;
import com.melvatro.pdf.parser.obj.Ref;

public final class PdfPagesObject extends DictObject {


    /**
     * constructor for dictionary object
     */
    public PdfPagesObject(Objects xref) {
        super(xref);
        addEntry("Type", new Name("Pages"));
        addEntry("Count", new Int(0));
        addEntry("Kids", new Array(xref));
    }

    public void addPage(PdfPageObject ref) {
        Array a = (Array) get("Kids");
        a.add(new Ref(ref.id, xref));
        Int i = (Int) get("Count");
        // The stored Int is changed directly, so no set call is needed.
        i.value++;
        ref.addEntry("Parent", new Ref(id, xref));
    }

}
