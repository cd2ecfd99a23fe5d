/*
 * Branch element fixed to the INLINE display name, so callers pass no display argument.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public class InlineElement extends BranchElement {
    public InlineElement(BranchElement parent, Style props,
            HtmlTag tag, Document document) {
        super(parent, props, tag, CSSName.INLINE, document);
    }

}
