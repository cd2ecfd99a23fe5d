/*
 * Wraps a CustomTag handler as a childless inline-block box whose text content is always empty.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.CustomTag;
import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public class EmbeddedElement extends EmptyBlockElement {
    protected CustomTag handler;

    public EmbeddedElement(BranchElement parent, Style props, HtmlTag tag, CustomTag handler, Document document) {
        super(parent, props, tag, CSSName.INLINE_BLOCK, document);
        this.handler = handler;
        // The handler receives its back-reference during construction, so a null handler fails
        // here with a NullPointerException.
        handler.setElement(this);
    }

    @Override
    public String getContent() {
        return "";
    }

    public CustomTag getHandler() {
        return this.handler;
    }
}
