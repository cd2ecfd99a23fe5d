/*
 * Childless box for the PAGE_NUMBER tag, created with a null display name, whose style() sets this
 * element as the style's owner on each call.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlConstants;

public final class PageNumberElement extends EmptyBlockElement {

    public PageNumberElement(BranchElement parent, Style props, Document document) {
        super(parent, props, HtmlConstants.PAGE_NUMBER, null, document);
    }

    public Style style() {
        super.style.setOwner(this);
        return super.style;
    }

}
