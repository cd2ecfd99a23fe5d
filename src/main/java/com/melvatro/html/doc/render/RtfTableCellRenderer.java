/*
 * Writes a table cell to the target context. A cell is opened with the element's font, line
 * height, language and direction; alignment is set, and the children are rendered under spacing
 * rules. A non-breaking space is written when there is no content. In a TOC table, a cell whose
 * content holds a pageref placeholder is left empty when a nopagenum flag is present on the table
 * or on the cell. Each return path ends the cell first.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.parser.HtmlConstants;

import java.io.IOException;
import java.util.Iterator;

public final class RtfTableCellRenderer extends TableCellRenderer {

  public RtfTableCellRenderer(Element element) {
    super(element);
  }

  public RStatus render()
      throws IOException {
    final TargetRenderContext rtf = (TargetRenderContext) getContext();

    rtf.setFont(element.getFontMetrics());
    // Direction is "rtl" when either the block or the element is right-to-left; otherwise it is
    // null.
    rtf.startCell(Context.StructTag.TD, false, element.getLineHeight(), null, 0, 0, getLang(), (isRTL() || element.isRTL())? "rtl": null);

    if (table().getElement().getTag() == HtmlConstants.TOC) {
      String content = getElement().getContent();
      if (content.indexOf("$[pageref ") >= 0) {
        // The table's default flag becomes nopagenum when this cell has a nopagenum HTML
        // attribute.
        String tableFlag = table().style().getAttributeValue("pd4toc", style().getHtmlAttribute("nopagenum") == null ? "" : "nopagenum");
        String cellFlag = style().getAttributeValue("pd4toc", "");
        if (tableFlag.indexOf("nopagenum") >= 0 || cellFlag.indexOf("nopagenum") >= 0) {
          rtf.endCell(false);
          return RStatus.OK;
        }
      }
    }

    Style.TextAlign align = element.textAlign(element.isRTL() ? Style.TextAlign.Right : Style.TextAlign.Left);
    rtf.setHAlignment(align);

    String valign = element.style().getAttributeValue("vertical-align", null);
    rtf.setVAlignment(valign);

    if (children != null) {
      Iterator<Renderer> ii = children.iterator();

      // First pass stops at the first child with nested content, to decide whether to render
      // anything.
      boolean hasContent = false;
      while (ii.hasNext()) {
        rtf.testTermination();
        final Renderer child = ii.next();
        if (child.element.getNestedContentLength() != 0) {
          hasContent = true;
          break;
        }
      }

      if (hasContent) {
        ii = children.iterator();
        Renderer prev = null;
        while (ii.hasNext()) {
          rtf.testTermination();
          final Renderer child = ii.next();
          // A paragraph is inserted between a block and a following table.
          if (prev != null && prev instanceof RtfBlockRenderer && child.isTable()) {
            rtf.fakeParagraph(true);
          }
          // A line break right after a non-inline box is skipped.
          if (prev instanceof BoxBaseRenderer && !prev.isInline() && child instanceof LineBreakRenderer) {
            continue;
          }
          // Empty non-LI blocks are rendered only right after a child with content, and prev is
          // then cleared. So for text, empty, empty, only the first empty block is drawn.
          if (child instanceof BlockRenderer && child.element.getTag() != HtmlConstants.LI && child.element.getNestedContentLength() == 0) {
            if (prev != null && prev.element.getNestedContentLength() > 0) {
              prev = null;
              child.render();
            }
            continue;
          }
          child.render();
          prev = child;
        }
      } else { // if cell contains nothing, (even structural tags) and thus has zero content length
        // A non-breaking space keeps a cell with zero content length from being written empty.
        rtf.drawString("\u00A0", 0, 0);
      }
    } else { // if cell contains nothing, (even structural tags) and thus has zero content length
      rtf.drawString("\u00A0", 0, 0);
    }
    rtf.endCell(false);
    return RStatus.OK;
  }

  /**
   * Direction comes from the enclosing block's content, not from the element itself.
   */
  public boolean isRTL() {
    return element.getBlock().hasRtlContent();
  }

}
