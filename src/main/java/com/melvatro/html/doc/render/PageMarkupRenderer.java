/*
 * Declares what a page-markup renderer provides: layout and render, its markup height and vertical
 * position, the page number and count it is given, a position anchor, and its page assignment.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RStatus;

import java.io.IOException;

public interface PageMarkupRenderer {

    public int getMarkupHeight();

    public Element getElement();
    
    public int getAbsVerticalPosition();

    public RStatus layout(final Renderer.ReflowPhase rf) throws IOException;
    public RStatus render() throws IOException;

    public void setPageInfo(int pageNo, int pageCount);
    public void addPositionAnchor(AnchorRenderer nd);
    public AnchorRenderer getPositionAnchor();

    public void assignToPage(int currentPage);
    public int getPageAssignment();


}
