/*
 * Inline element subclass that adds no behaviour of its own; only its type sets it apart from
 * InlineElement.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public class InlineElementAppend extends InlineElement {
    public InlineElementAppend(BranchElement parent, Style props, HtmlTag tag, Document document) {
        super(parent, props, tag, document);
    }
}
