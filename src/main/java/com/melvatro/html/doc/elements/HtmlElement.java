/*
 * A minimal tree-node view with name, text content, parent and indexed child access, which Element
 * extends and narrows.
 */
package com.melvatro.html.doc.elements;

public interface HtmlElement {
    String getName();

    String getContent();

    HtmlElement getParent();

    int getChildCount();

    HtmlElement getChildAt(int i);
}
