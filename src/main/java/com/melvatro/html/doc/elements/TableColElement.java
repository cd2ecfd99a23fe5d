/*
 * Column element whose span is read once, in the constructor, with a default of 1.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public final class TableColElement extends TablePartElement {
    private int span;

    public TableColElement(BranchElement parent, Style props, HtmlTag tag,
            CSSName disp, Document document, boolean implicit) {
        super(parent, props, tag, disp, document, implicit);
        this.span = style().getIntAttributeValue("span", 1);
    }

    public final int span() {
        return this.span;
    }

    /**
     * Values below 1 are raised to 1 here, whereas the constructor stores the attribute value as
     * it was read.
     */
    public void setSpan(int n) {
        this.span = Math.max(1, n);
    }

}
