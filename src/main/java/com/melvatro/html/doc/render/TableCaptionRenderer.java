/*
 * Block renderer for table captions that reports whether the caption sits below its table and
 * dumps itself as a single tag line.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CSSName;
import com.melvatro.html.doc.elements.Element;

/**
 * Renderer class for HTML table captions
 *
 */
public final class TableCaptionRenderer extends BlockRenderer {
  public TableCaptionRenderer( Element element) {
    super(element);
  }

  /**
   * Ignores mode and children, writing only "<tag>" or "<anonymous>".
   */
  public StringBuilder dump(int mode, int indent) {
    {
      StringBuilder indentString = getIndent( indent);
      StringBuilder res = new StringBuilder( indentString);
      res.append( "<").append( element==null? "anonymous" : (Object) element.getTag());
      res.append( ">\n");
      return res;
    }
  }

  public boolean belowTable() {
    // Compares the element's own caption-side with CSSName.BOTTOM by identity.
    return element.style().getOwnAttribute( "caption-side") == CSSName.BOTTOM;
  }

}
