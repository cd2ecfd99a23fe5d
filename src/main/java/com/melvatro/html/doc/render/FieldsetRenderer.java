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

/**
 * Produces rendering of &lt;Fieldset&gt; element.
 * It is block container with optional &lt;Legend&gt; element.
 */

public final class FieldsetRenderer extends BlockRenderer {

	/**
	 * Horizontal gap in pixels on each side of the legend, both in layout and in the top-border
	 * gap.
	 */
	public static final int LEGEND_MARGIN = 5;

	/**
	 * Kept apart from the block children, so super.layout and super.render never process it. Laid
	 * out and drawn separately here.
	 */
	private BoxRenderer legend;
	public int extraPaddingTop;
	public int extraMarginTop;

	/**
	 * Creates Fieldset renderer with given element
	 * @param element {@link Element} representing a Fieldset.
	 */
	public FieldsetRenderer(Element element) {
		super(element);
	}

	/**
	 * <p>It adds children {@link Renderer} to the fieldset.
	 * The legend renderer is treated specially to produce offset of fieldset top
	 * and make special border in appropriate place.</p>
	 * @param renderer to be added as a child.
	 * @return null for a missing or non-displayed child, the legend renderer itself for the legend,
	 * the result of the block container otherwise.
	 */
	@Override
	public Renderer addChild(Renderer renderer) {
		if ((renderer == null) || (renderer.element == null) || (renderer.element.getDisplayType() == CSSName.NONE)) {
			return null;
		}
		// The legend is not added as a block child. A later legend replaces an earlier one.
		if (renderer.element.getTag() == HtmlConstants.LEGEND) {
			renderer.setParent(this);
			this.legend = (BoxRenderer) renderer;
			return renderer;
		}
		return super.addChild(renderer);
	}

	/**
	 * <p>Performs layout of the object. <p/>
	 * @param phase - layout phase: min width calculation (PREFERRED_WIDTH) or
	 *            actual width(AVAILABLE_WIDTH) of children and position
	 *            calculation
	 *            Actual width is applied to calculation of contained children.
	 * @return layout status.
	 */
	@Override
	public RStatus layout(ReflowPhase phase) throws IOException {
		Context context = getContext();
		float base = context.getContainerWidth();
		float legendWidth = 0;
		if (this.legend != null) {
			offset = new LayoutPoint(horizontalOffset(availableWidth), verticalOffset(availableWidth));
			// The legend gets the container width less both legend gaps and this box's horizontal
			// extent.
			int margins = LEGEND_MARGIN * 2 + horizontalExtent(base);
			context.setNewContainerWidth(context.getContainerWidth() - margins);
			context.enterContainer(offset);
			RStatus status = this.legend.layout(phase);
			context.exitContainer();
			context.resetNewContainerWidth();
			// A legend that does not fit fails the fieldset unless the container cannot stretch.
			if (status != RStatus.OK && !context.cannotStretch) {
				return status;
			}
			int h = this.legend.getOuterHeight();
			legendWidth = this.legend.getOuterWidth() + LEGEND_MARGIN * 2;
			// Extra top margin and padding centre the top border on the legend. Example: legend
			// height 20 and border 2 give +9 margin and 10 - 3/2 = 9 padding.
			expandMarginTop(h / 2 - borderTop(base) / 2, base);
			expandPaddingTop((h / 2) - (borderTop(base) + 1) / 2, base);
		}

		// Must follow the expansion, since super.layout reads the overridden marginTop and
		// paddingTop.
		RStatus status = super.layout(phase);
		// Content is at least as wide as the legend plus its gaps.
		this.contentWidth = Math.max(this.contentWidth, legendWidth);
		return status;
	}

	/**
	 * <p>Renders representation of the object including children.</p>
	 *
	 * @return rendering status: RStatus.OK in general case.
	 */
	@Override
	public RStatus render() throws IOException {
		TargetRenderContext context = (TargetRenderContext) getContext();
		float base = availableWidth;
		// The block is rendered first, so the legend is drawn over background and border.
		RStatus status = super.render();
		if (this.legend != null) {
			int h = this.legend.getOuterHeight();
			float opacity = this.element.style().getFloatAttributeValue("opacity",
			                                                            1.0f);
			if (opacity < 1.0f) {
				context.setOpacity(opacity);
			}
			context.enterContainer(offset);
			boolean transformApplied = applyTransform(context);
			// Moves the legend right by LEGEND_MARGIN and up so that its middle sits on the top
			// border.
			LayoutPoint shiftInRow = new LayoutPoint(x + LEGEND_MARGIN,
			                                         row.baseline - getBaseline(context) -
			                                         paddingTop(base) - borderTop(base) / 2 - h / 2);

			context.enterContainer(shiftInRow);
			RStatus legendStatus = this.legend.render();
			status = (status == RStatus.OK) ? legendStatus : status;
			if (transformApplied) {
				resetTransform(context);
			}
			if (opacity < 1.0f) {
				context.resetOpacity();
			}
			context.exitContainer();
			context.exitContainer();
		}
		return status;
	}

	/**
	 * <p>Calculates min width of the object</p>
	 * @param base relative base. For percentages.
	 * @return min width of the object
	 * @throws ForcedTerminationException rendering is aborted.
	 */
	@Override
	public int getMinWidth(float base) throws ForcedTerminationException {
		// The minimum width includes the legend plus its gaps.
		float width = Math.max(super.getMinWidth(base),
		                       (this.legend == null) ? 0 :
		                       this.legend.getOuterMinWidth(base) + LEGEND_MARGIN * 2);
		return Math.round(width);
	}

	/**
	 * Draws the top border, leaving a gap for the legend if there is one.
	 */
	@Override
	protected void drawTopBorder(int[] xx, int[] yy, TargetRenderContext ctx, Color bc, String ls, float base) {
		if (this.legend == null) {
			super.drawTopBorder(xx, yy, ctx, bc, ls, base);
			return;
		}
		int lineStyle = getLineStyle(ls);
		if (bc != null) {
			ctx.setColor(bc);
		}
		int w = (int) this.legend.getOuterWidth();
		// Example: inner-left 10, padding 4 and legend width 50 give a gap from 17 to 71.
		int x4 = xx[1] + LEGEND_MARGIN - 2 + paddingLeft(base);
		int x5 = x4 + w + LEGEND_MARGIN - 1;
		int[] xpoints = new int[4];
		int[] ypoints = new int[4];
		ypoints[0] = yy[0];
		ypoints[1] = yy[0];
		ypoints[2] = yy[1];
		ypoints[3] = yy[1];
		xpoints[0] = xx[0];
		xpoints[1] = x4;
		xpoints[2] = x4;
		xpoints[3] = xx[1];

		// A one-pixel border is drawn as a single line. Style 0 fills the trapezoid, other styles
		// draw only its outer and inner edges.
		if (yy[0] + 1 == yy[1]) {
			ctx.drawLine(xpoints[0], ypoints[0], xpoints[2], ypoints[0]);
		} else {
			if (lineStyle == 0) {
				ctx.fillPolygon(xpoints, ypoints, 4);
			} else {
				ctx.drawLine(xpoints[0], ypoints[0], xpoints[1], ypoints[1]);
				ctx.drawLine(xpoints[2], ypoints[2], xpoints[3], ypoints[3]);
			}
		}
		// Right segment, running from the end of the gap to the right corner.
		xpoints[0] = x5;
		xpoints[1] = xx[3];
		xpoints[2] = xx[2];
		xpoints[3] = x5;
		if (yy[0] + 1 == yy[1]) {
			ctx.drawLine(xpoints[0], ypoints[0], xpoints[2], ypoints[0]);
		} else {
			if (lineStyle == 0) {
				ctx.fillPolygon(xpoints, ypoints, 4);
			} else {
				ctx.drawLine(xpoints[0], ypoints[0], xpoints[1], ypoints[1]);
				ctx.drawLine(xpoints[2], ypoints[2], xpoints[3], ypoints[3]);
			}
		}

	}

	/** Raises the extra top padding to at least the given value.
	 * @param value minimal extra top padding.
	 * @param base basic measure for percent and relative units.
	 */
	public void expandPaddingTop(int value, float base) {
		// Uses max, so repeated layout passes do not grow the padding. The base is not used.
		extraPaddingTop = Math.max(extraPaddingTop, value);
	}

	/** Calculates top padding.
	 * @return top padding including legend-related expansion.
	 */
	@Override
	public int paddingTop(float base) {
		// Includes the legend expansion, so the border and content shift down.
		return super.paddingTop(base) + extraPaddingTop;
	}

	/**
	 * Raises the extra top margin to at least the given value.
	 * @param value minimal extra top margin.
	 * @param base basic measure for percent and relative units.
	 */
	public void expandMarginTop(int value, float base) {
		// Uses max, so repeated layout passes do not grow the margin. The base is not used.
		this.extraMarginTop = Math.max(extraMarginTop, value);
	}

	/** Calculates top margin.
	 * @return top margin including legend-related expansion.
	 */
	@Override
	public int marginTop(float base) {
		return super.marginTop(base) + extraMarginTop;
	}

}
