package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;

/**
 * Endnote (footnote) renderer. Used for creating body of the footnotes.
 */
public class EndnoteRenderer extends BlockRenderer implements PageMarkupRenderer {

  /**
   * Element ID to be generated at target context.
   *
   * @see com.melvatro.html.doc.render.to.Context
   */
  public String refID;

  /**
   * Creates the endnote renderer.
   *
   * @param element - the element representing the endnote block
   */
  public EndnoteRenderer(Element element) {
    super(element);
  }

  /**
   * Substitutes page number placeholders in the endnote content.
   *
   * @param page  - page number where the endnote is located
   * @param total - total number of pages
   */
  @Override
  public void setPageInfo(int page, int total) {
    // Page numbers are substituted as plain decimal strings.
    element.substitutePlaceholders("" + page, "" + total);
  }

  /**
   * @return marked-up area in pixels: full outer height of the renderer.
   */
  @Override
  public int getMarkupHeight() {
    // The whole outer box, margins included, counts as marked-up area.
    return super.getOuterHeight();
  }

  /**
   * Not Applicable to Endnote
   *
   * @see com.melvatro.html.doc.render.PageMarkupRenderer#assignToPage(int)
   */
  @Override
  public void assignToPage(int pageNum) {
  }

  /**
   * Not Applicable to Endnote
   *
   * @see com.melvatro.html.doc.render.PageMarkupRenderer#getPageAssignment()
   */
  @Override
  public int getPageAssignment() {
    // Always 0, since assignToPage stores nothing.
    return 0;
  }

}
