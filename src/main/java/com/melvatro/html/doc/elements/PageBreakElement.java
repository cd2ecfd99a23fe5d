/*
 * Childless page-break box bound to the PAGE_BREAK tag and created with a null display name.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlConstants;

public final class PageBreakElement extends EmptyBlockElement {

    public PageBreakElement(BranchElement parent, Style props, Document document) {
        super(parent, props, HtmlConstants.PAGE_BREAK, null, document);
    }

}
