/*
 * An element that reports itself as not a leaf yet has no children: getChildAt returns null,
 * getChildCount returns 0 and addChild ignores its argument.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

public class HTMLEl extends AbstractElement {

    public HTMLEl(BranchElement parent, Style props,
            HtmlTag tag, Document document) {
        super(parent, props, tag, document);
    }

    /**
     * Not a leaf even though the child methods below behave like a leaf's, so code that branches
     * on isLeaf treats it as a container.
     */
    public boolean isLeaf() {
        return false;
    }

    @Override
    public void addChild(Element e) {
    }

    @Override
    public Element getChildAt(int i) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public boolean hasChildTags() {
        return false;
    }

}
