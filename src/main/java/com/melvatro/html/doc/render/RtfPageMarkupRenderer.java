/*
 * Renders page-level markup blocks that take no space in the normal flow. Height, outer height and
 * baseline report zero, while getMarkupHeight gives the real outer height. Layout runs at page
 * width. Drawing happens only when the context is rendering page markup, and the page-break hooks
 * do nothing.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.parser.HtmlConstants;

import java.io.IOException;
import java.util.List;

public class RtfPageMarkupRenderer extends RtfBlockRenderer implements PageMarkupRenderer {
  public String refID;

  public RtfPageMarkupRenderer(Element e) {
    super(e);
  }

  /**
   * Passes two field strings to the element's placeholders: a page-number field, which carries a
   * start number when pageNum is non-negative, and a total-pages field.
   */
  public void setPageInfo(int pageNum, int totalPages) {
    String spage = "PAGE";
    if (pageNum >= 0)
      spage = "$[<]$[/]pgnstart" + pageNum + " PAGE$[>]";

    element.substitutePlaceholders("$[<]$[/]field $[<]$[/]*$[/]fldinst " + spage + " $[/]$[/]*MERGEFORMAT$[>]$[>]",
        "$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
  }

  /**
   * Zero sizes keep the markup from taking vertical space among ordinary content.
   */
  public int getHeight() {
    return 0;
  }

  public int getOuterHeight() {
    return 0;
  }

  public int getBaseline(Context ctx) {
    return 0;
  }

  public int getMarkupHeight() {
    return super.getOuterHeight();
  }

  public RStatus layout(Renderer.ReflowPhase phase)
      throws IOException {
    final Context ctx = getContext();
    // Lays out against the page width rather than the enclosing container, and restores the
    // container width afterwards.
    ctx.setNewContainerWidth(ctx.getPageWidth());
    RStatus result = super.layout(phase);
    ctx.resetNewContainerWidth();
    return result;
  }

  public RStatus render()
      throws IOException {
    final TargetRenderContext ctx = (TargetRenderContext) getContext();
    if (ctx.isByPageMarkup()) {
      if (element.getTag() == HtmlConstants.PAGE_BACKGROUND) {
        Color c = element.style().getOwnColorAttributeValue("background-color", null);
        if (c != null) {
          Color sav = ctx.getColor();
          ctx.setColor(c);
          // Fills the whole page, dividing the page size by the context scale, and restores the
          // previous color.
          ctx.fillRect(0, 0, (int) (ctx.pageSize.width/ctx.scale), (int) (ctx.pageSize.height/ctx.scale));
          ctx.setColor(sav);
        }
      }
      return super.render();
    }
    return RStatus.OK;
  }

  /**
   * Left empty so this hook paints no background for the block.
   */
  protected void fillBackground(TargetRenderContext ctx) {
  }

  public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top, int pheight) {
    return RStatus.OK;
  }

  /**
   * Reports the current page-break count without aligning anything.
   */
  public int alignContentToPageBreaks(Context.PageBreakRef pbObj) {
    return getContext().pageBreaksCount();
  }

  public void assignToPage(int pageNum) {
  }

  public int getPageAssignment() {
    return 0;
  }
}
