/*
 * A row that forces a page break. layout sets the height to 0 and adds a break above the row to
 * the current context in every phase, and render draws nothing.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;

public final class TablePageBreakRowRenderer extends TableRowRenderer {
  public TablePageBreakRowRenderer() {
  }

  public TablePageBreakRowRenderer(Element element) {
    super(element);
  }

  public RStatus layout(Renderer.ReflowPhase phase) {
    Context context = this.getContext();
    this.height = 0;
    // above set to true with extent 0 goes to the inherited createAssignedPageBreak.
    Context.PageBreakRef pbreak = this.createAssignedPageBreak(true, 0);
    context.addPageBreak(pbreak);
    return RStatus.OK;
  }

  public RStatus render() {
    return RStatus.OK;
  }
}
