/*
 * Base for childless leaf nodes: it reports no children, discards whatever addChild receives and
 * has empty string content.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.parser.HtmlTag;

import java.util.Vector;

public class LeafElement extends AbstractElement {

    public LeafElement(BranchElement parent, Style props, HtmlTag tag, Document document) {
        super(parent, props, tag, document);
    }

    public boolean isLeaf() {
        return true;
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

    /**
     * Returns null rather than an empty list, so callers must check for null before iterating.
     */
    @Override
    public Vector getChildren() {
        return null;
    }

    @Override
    public void addChild(Element child) {
    }

    public String getContent() {
        return "";
    }

}
