/*
 * A block-level footnote body that carries a link to a branch element and to a renderer. The
 * constructor sets neither of them, so both read as null until their setters run.
 * FootnoteRefElement, its inline counterpart, holds the same pair of fields.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.parser.HtmlTag;

public class FootnoteElement extends BlockElement {
    private com.melvatro.html.doc.elements.BranchElement ref;
    private Renderer refRenderer;

    public FootnoteElement(com.melvatro.html.doc.elements.BranchElement parent, Style props, HtmlTag tag, Document document) {
        super(parent, props, tag, CSSName.BLOCK, document);
    }

    public com.melvatro.html.doc.elements.BranchElement getRef() {
        return ref;
    }

    public void setRef(com.melvatro.html.doc.elements.BranchElement ref) {
        this.ref = ref;
    }

    public Renderer getRefRenderer() {
        return refRenderer;
    }

    public void setRefRenderer(Renderer refRenderer) {
        this.refRenderer = refRenderer;
    }
}
