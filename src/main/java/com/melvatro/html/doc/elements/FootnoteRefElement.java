/*
 * An inline branch element with the same two settable fields as FootnoteElement: a linked branch
 * element and a renderer, both null until assigned. It is built with the INLINE display name, so
 * it sits in running text, while FootnoteElement is a block.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.parser.HtmlTag;

public class FootnoteRefElement extends BranchElement {
    private com.melvatro.html.doc.elements.BranchElement ref;
    private Renderer refRenderer;

    public FootnoteRefElement(com.melvatro.html.doc.elements.BranchElement parent, Style props, HtmlTag tag, Document document) {
        super(parent, props, tag, CSSName.INLINE, document);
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
