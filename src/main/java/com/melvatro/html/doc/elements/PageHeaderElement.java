/*
 * Block element for a page header that takes its tag and display name from the caller and adds no
 * behaviour of its own.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public class PageHeaderElement extends BlockElement {
    public PageHeaderElement(BranchElement parent, Style props, HtmlTag tag, CSSName disp, Document document) {
        super(parent, props, tag, disp, document);
    }

}
