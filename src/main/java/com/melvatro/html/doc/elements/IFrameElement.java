/*
 * A block element whose dump output is nothing more than its toString.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public class IFrameElement extends BlockElement {

    public IFrameElement(BranchElement parent, Style props, HtmlTag tag, CSSName disp, Document document) {
        super(parent, props, tag, disp, document);
    }

    /**
     * The depth argument is not used, so there is no indentation and no output for children.
     */
    @Override
    public String dump(int depth) {
        return toString();
    }

}
