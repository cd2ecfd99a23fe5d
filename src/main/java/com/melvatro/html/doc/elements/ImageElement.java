/*
 * Image node built with a null display name; its content is the text "<img>".
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public class ImageElement extends BranchElement {

    public ImageElement(BranchElement parent, Style props, HtmlTag tag, Document document) {
        super(parent, props, tag, null, document);
    }

    public String getContent() {
        return "<img>";
    }

    /**
     * Counts as one unit of nested content, even though getContent returns five characters.
     */
    @Override
    public int getNestedContentLength() {
        return 1;
    }

}
