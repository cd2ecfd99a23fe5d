/*
 * Lays out and draws a fieldset block whose legend child is kept apart from the other children.
 * addChild stores the legend, layout sizes it first and moves the block's top edge down by about
 * half the legend height, and render paints the legend after the block so it sits centred on the
 * top border. drawTopBorder leaves a gap in the top border where the legend goes, and getMinWidth
 * makes room for the legend's width.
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

public final class DocxFieldsetRenderer extends DocxBlockRenderer {

    /**
     * Pixels kept on each side of the legend; it is counted twice in its width and used as its
     * left shift when drawn.
     */
    public static final int LEGEND_MARGIN = 5;


    /**
     * Null when no legend was added; the legend is not in the children list, so the inherited
     * layout and render never reach it.
     */
    private BoxRenderer legend;


    public DocxFieldsetRenderer(final Element element) {
        super(element);
    }

    public Renderer addChild(Renderer renderer) {
        // A null renderer, one without an element, or one whose element has display none is
        // dropped and gets null back; a later legend replaces an earlier one.
        if (renderer != null && renderer.element != null && renderer.element.getDisplayType() != CSSName.NONE) {
            if (renderer.element.getTag() == HtmlConstants.LEGEND) {
                renderer.setParent(this);
                legend = (BoxRenderer) renderer;
                return renderer;
            } else {
                return super.addChild(renderer);
            }
        } else {
            return null;
        }
    }

    @Override
    public RStatus layout(final ReflowPhase phase) throws IOException {
        final Context context = getContext();
        final float base = context.getContainerWidth();
        float legendWidth = 0f;
        if (legend != null) {
            offset = new LayoutPoint(horizontalOffset(availableWidth), verticalOffset(availableWidth));
            // The legend is laid out in a container narrowed by both legend margins and the
            // fieldset's horizontal extent, and width and container are restored before its status
            // is checked.
            int margins = 2 * LEGEND_MARGIN + horizontalExtent(base);
            context.setNewContainerWidth(context.getContainerWidth() - margins);
            context.enterContainer(offset);
            final RStatus status = legend.layout(phase);
            context.exitContainer();
            context.resetNewContainerWidth();
            // A failed legend layout is passed up unless the context may stretch.
            if (status != RStatus.OK && !context.cannotStretch) {
                return status;
            }
            int h = legend.getOuterHeight();
            legendWidth = legend.getOuterWidth() + 2 * LEGEND_MARGIN;
            // Half the legend height, less half the top border, goes to margin and padding: height
            // 20 and border 3 give margin 10-1=9 and padding 10-2=8; keeping the larger value
            // stops repeated layouts from adding up.
            expandMarginTop(h / 2 - borderTop(base) / 2, base);
            expandPaddingTop(h / 2 - (borderTop(base) + 1) / 2, base);
        }
        final RStatus status = super.layout(phase);
        this.contentWidth = Math.max(this.contentWidth, legendWidth);
        return status;
    }

    @Override
    public RStatus render() throws IOException {
        final TargetRenderContext context = (TargetRenderContext) getContext();
        final float base = availableWidth;
        RStatus status = super.render();
        if (status != RStatus.OK) {
            return status;
        }
        if (legend != null) {
            int h = legend.getOuterHeight();
            float alpha = element.style().getFloatAttributeValue("opacity", 1);
            if (alpha < 1) {
                context.setOpacity(alpha);
            }
            context.enterContainer(offset);
            // The legend starts LEGEND_MARGIN past x and is moved from the row baseline up past
            // the padding to half the top border, then up half its own height so its middle lies
            // on the border.
            LayoutPoint shiftInRow = new LayoutPoint(x + LEGEND_MARGIN, row.baseline - getBaseline(context) -
                    paddingTop(base) - borderTop(base) / 2 - h / 2);
            context.enterContainer(shiftInRow);
            status = legend.render();
            if (alpha < 1) {
                context.resetOpacity();
            }
            context.exitContainer();
            context.exitContainer();
        }
        return status;
    }

    @Override
    public int getMinWidth(final float base) throws ForcedTerminationException {
        final float width = Math.max(super.getMinWidth(base), legend == null ? 0 : legend.getOuterMinWidth(base)
                + 2 * LEGEND_MARGIN);
        return Math.round(width);
    }

    // draws the top border in two parts, leaving a gap for the legend
    @Override
    protected void drawTopBorder(final int[] xs, final int[] ys, final TargetRenderContext context,
                                 final Color color, final String style,
                                 final float base) {
        if (legend == null) {
            super.drawTopBorder(xs, ys, context, color, style, base);
            return;
        }
        int lineStyle = getLineStyle(style);
        if (color != null) {
            context.setColor(color);
        }
        int w = (int) legend.getOuterWidth();
        // The gap runs from 2 pixels before the legend to 2 after it: with xs[1]=10, paddingLeft 6
        // and legend width 40, innerLeft is 19 and innerRight 63.
        int innerLeft = xs[1] + LEGEND_MARGIN - 2 + paddingLeft(base),
            innerRight = innerLeft + w + 4;
        int[] xpoints = new int[4],
              ypoints = new int[4];
        ypoints[0] = ys[0];
        ypoints[1] = ys[0];
        ypoints[2] = ys[1];
        ypoints[3] = ys[1];
        xpoints[0] = xs[0];
        xpoints[1] = innerLeft;
        xpoints[2] = innerLeft;
        xpoints[3] = xs[1];
        // A one-pixel border becomes a single line; solid style (0) fills the strip as a polygon,
        // other styles draw only its two long edges.
        if (ys[0] + 1 == ys[1]) {
            context.drawLine(xpoints[0], ypoints[0], xpoints[2], ypoints[0]);
        } else {
            if (lineStyle == 0) {
                context.fillPolygon(xpoints, ypoints, 4);
            } else {
                context.drawLine(xpoints[0], ypoints[0], xpoints[1], ypoints[1]);
                context.drawLine(xpoints[2], ypoints[2], xpoints[3], ypoints[3]);
            }
        }
        xpoints[0] = innerRight;
        xpoints[1] = xs[3];
        xpoints[2] = xs[2];
        xpoints[3] = innerRight;
        if (ys[0] + 1 == ys[1]) {
            context.drawLine(xpoints[0], ypoints[0], xpoints[2], ypoints[0]);
        } else {
            if (lineStyle == 0) {
                context.fillPolygon(xpoints, ypoints, 4);
            } else {
                context.drawLine(xpoints[0], ypoints[0], xpoints[1], ypoints[1]);
                context.drawLine(xpoints[2], ypoints[2], xpoints[3], ypoints[3]);
            }
        }
    }

    /**
     * Extra top padding and margin for the legend, starting at 0 and only growing through the
     * expand methods.
     */
    public int extraPaddingTop,
               extraMarginTop;

    public void expandPaddingTop(final int value, final float base) {
        extraPaddingTop = Math.max(extraPaddingTop, value);
    }

    @Override
    public int paddingTop(final float base) {
        return super.paddingTop(base) + extraPaddingTop;
    }

    public void expandMarginTop(final int value, final float base) {
        extraMarginTop = Math.max(extraMarginTop, value);
    }

    @Override
    public int marginTop(final float base) {
        return super.marginTop(base) + extraMarginTop;
    }

}
