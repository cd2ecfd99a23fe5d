/*
 * Form input node that reads its type and checked state from style attributes.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public class InputElement extends BranchElement {
    public InputElement(BranchElement parent, Style props, HtmlTag tag, Document document) {
        super(parent, props, tag, null, document);
    }

    public CSSValue getType() {
        CSSValue v = super.style.getAttribute("type");
        // A missing type attribute defaults to CSSName.TEXT, so this method never returns null.
        if (v == null) {
            v = CSSName.TEXT;
        }
        return v;
    }

    public boolean isChecked() {
        // Only the presence of the checked attribute matters; its value is not examined.
        return style.getAttribute("checked") != null;
    }
}
