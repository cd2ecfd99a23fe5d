/*
 * Option node that reads its type and selected state from style attributes.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public class OptionElement extends BranchElement {

    public OptionElement(BranchElement parent, Style props, HtmlTag tag, Document document) {
        super(parent, props, tag, null, document);
    }

    /**
     * Unlike InputElement.getType, no default is applied, so this can return null.
     */
    public CSSValue getType() {
        return style.getAttribute("type");
    }

    /**
     * Only the presence of the selected attribute matters; its value is not examined.
     */
    public boolean isSelected() {
        return style.getAttribute("selected") != null;
    }
}
