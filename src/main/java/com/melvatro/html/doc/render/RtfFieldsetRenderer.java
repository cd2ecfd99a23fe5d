/*
 * Lays out and draws a block with a separately held legend child. The legend is kept out of the
 * ordinary children and laid out first, in a narrowed container. Its height then grows this
 * block's top margin and padding, and the normal block layout runs afterwards. When drawing, the
 * block is drawn first and the legend is placed over the top border. The top border is drawn with
 * a gap where the legend sits. The offset and extra top spacing set in layout are read again by
 * render and by the border drawing, so layout must run first.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.parser.HtmlConstants;

import java.io.IOException;

public final class RtfFieldsetRenderer extends RtfBlockRenderer {

  /**
   * Gap between the legend and the border, applied on both sides when widths are computed.
   */
  public static final int LEGEND_MARGIN = 5;

  /**
   * Set only by addChild for a LEGEND child; a later legend replaces an earlier one.
   */
  private BoxRenderer legend;

  /**
   * Both extras only grow, through the expand methods that keep the maximum, so a repeated layout
   * never shrinks them.
   */
  public int extraPaddingTop;
  public int extraMarginTop;

  public RtfFieldsetRenderer(Element e) {
    super(e);
  }

  /**
   * Null children, children without an element and display:none children are dropped, returning
   * null. A legend is parented here but not passed to the superclass, so it is not an ordinary
   * child.
   */
  public Renderer addChild(Renderer renderer) {
    if (renderer == null || renderer.element == null || renderer.element.getDisplayType() == CSSName.NONE) {
      return null;
    }
    if (renderer.element.getTag() == HtmlConstants.LEGEND) {
      renderer.setParent(this);
      return legend = (BoxRenderer) renderer;
    }
    return super.addChild(renderer);
  }

  public RStatus layout(ReflowPhase phase)
      throws IOException {

    RStatus result;
    final Context ctx = getContext();
    final float base = ctx.getContainerWidth();

    float extraW = 0;
    if (legend != null) {
      offset = new LayoutPoint(
          horizontalOffset(availableWidth),
          verticalOffset(availableWidth));

      // The legend's container width narrows by twice the legend margin plus the horizontal
      // extent, e.g. an extent of 4 narrows it by 14.
      int margin = LEGEND_MARGIN*2 + horizontalExtent(base);

      float containerWidth = ctx.getContainerWidth();
      ctx.setNewContainerWidth(containerWidth - margin);
      ctx.enterContainer(offset);
      // The width change and container entry are undone in reverse order right after the legend's
      // layout, so they affect only the legend.
      RStatus legendResult = legend.layout(phase);
      ctx.exitContainer();
      ctx.resetNewContainerWidth();

      // A failed legend layout stops this layout unless the context cannot stretch.
      if (legendResult != RStatus.OK && !ctx.cannotStretch)
        return legendResult;

      int hlh = legend.getOuterHeight();
      extraW = legend.getOuterWidth() + LEGEND_MARGIN*2;

      // Example: legend outer height 20 and top border 3 give an extra margin of 10-1=9 and an
      // extra padding of 10-2=8, so margin, border and padding together span 20.
      expandMarginTop (hlh/2 - borderTop(base)/2, base);
      expandPaddingTop(hlh/2 - (borderTop(base)+1)/2, base);
    }
    result = super.layout(phase);

    // Keeps the content at least as wide as the legend plus both margins, so the legend fits over
    // the border.
    contentWidth = Math.max(contentWidth, extraW);
    return result;
  }

  public RStatus render()
      throws IOException {
    TargetRenderContext ctx = (TargetRenderContext) getContext();
    var base = availableWidth;
    RStatus result = super.render();

    // If the block itself did not render OK, the legend is not drawn.
    if (result != RStatus.OK)
      return result;

    if (legend != null) {
      int hlh = legend.getOuterHeight();
      float opacity = element.style().getFloatAttributeValue("opacity", 1);
      // Opacity from the element style, default 1, is set only when below 1 and is reset after the
      // legend.
      if (opacity < 1)
        ctx.setOpacity(opacity);
      ctx.enterContainer(offset);
      // Starts from the row baseline and moves up past the padding, half the top border and half
      // the legend height, so the legend straddles the border line.
      LayoutPoint lop = new LayoutPoint(x + LEGEND_MARGIN, row.baseline - getBaseline(ctx)
          - paddingTop(base)
          - borderTop(base)/2
          - hlh/2
      );
      ctx.enterContainer(lop);
      result = legend.render();
      if (opacity < 1)
        ctx.resetOpacity();
      ctx.exitContainer();
      ctx.exitContainer();
    }

    return result;
  }

  public int getMinWidth(float base) throws ForcedTerminationException {
    // Minimum width is the larger of the block's minimum and the legend's minimum outer width plus
    // both margins.
    return Math.round(Math.max(super.getMinWidth(base), (legend == null) ? 0 : legend.getOuterMinWidth(base) + LEGEND_MARGIN*2));
  }

  protected void drawTopBorder(int[] xx, int[] yy, TargetRenderContext ctx, Color bc, String ls, float base) {

    // Without a legend the ordinary top border is drawn.
    if (legend == null) {
      super.drawTopBorder(xx, yy, ctx, bc, ls, base);
      return;
    }

    int lStyle = getLineStyle(ls);
    if (bc != null) ctx.setColor(bc);

    int w = (int) legend.getOuterWidth();
    int margin = LEGEND_MARGIN;
    // The gap runs from x3 to x4. Example: xx[1]=10, paddingLeft 6 and legend width 40 give x3=19
    // and x4=63.
    int x3 = xx[1] + margin - 2 + paddingLeft(base);
    int x4 = x3 + w + 4;

    int [] xpoints = new int[4];
    int [] ypoints = new int[4];

    ypoints[0] = yy[0];
    ypoints[1] = yy[0];
    ypoints[2] = yy[1];
    ypoints[3] = yy[1];

    xpoints[0] = xx[0];
    xpoints[1] = x3;
    xpoints[2] = x3;
    xpoints[3] = xx[1];

    // A one-pixel border is drawn as a single line. Line style 0 fills the piece as a polygon, and
    // other styles draw only its top and bottom edges.
    if (yy[0]+1 == yy[1])       // if is one pixel height
      ctx.drawLine(xpoints[0], ypoints[0], xpoints[2], ypoints[0]);
    else if (lStyle == 0) {
      ctx.fillPolygon(xpoints, ypoints, xpoints.length);
    } else {
      ctx.drawLine(xpoints[0], ypoints[0], xpoints[1], ypoints[1]);
      ctx.drawLine(xpoints[2], ypoints[2], xpoints[3], ypoints[3]);
    }

    // The same three cases are repeated for the piece to the right of the gap.
    xpoints[0] = x4;
    xpoints[1] = xx[3];
    xpoints[2] = xx[2];
    xpoints[3] = x4;

    if (yy[0]+1 == yy[1])       // if is one pixel height
      ctx.drawLine(xpoints[0], ypoints[0], xpoints[2], ypoints[0]);
    else if (lStyle == 0) {
      ctx.fillPolygon(xpoints, ypoints, xpoints.length);
    } else {
      ctx.drawLine(xpoints[0], ypoints[0], xpoints[1], ypoints[1]);
      ctx.drawLine(xpoints[2], ypoints[2], xpoints[3], ypoints[3]);
    }
  }

  /**
   * The base argument is not used; only the larger value is kept.
   */
  public void expandPaddingTop(int top, float base) {
    extraPaddingTop = Math.max(extraPaddingTop, top);
  }

  public int paddingTop(float base) {
    return super.paddingTop(base) + extraPaddingTop;
  }

  public void expandMarginTop(int top, float base) {
    extraMarginTop = Math.max(extraMarginTop, top);
  }

  public int marginTop(float base) {
    return super.marginTop(base) + extraMarginTop;
  }
}
