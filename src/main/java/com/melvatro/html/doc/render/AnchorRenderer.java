/*
 * Holds a zero-size placeholder in the flow that marks where an absolutely positioned box is
 * attached. It rejects children, does no layout and reports zero width, height and baseline, so it
 * takes no room in its row. Once a box is set through setAbsRenderer, the render, page-break
 * search and page-break alignment methods push the offset from getAbsOffset, delegate to that box,
 * and pop the offset; with no box set they do nothing.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.List;

public final class AnchorRenderer extends BlockRenderer {
	/**
	 * Stays null until setAbsRenderer is called; each delegating method checks for null first.
	 */
	private BoxRenderer absRenderer;
	
	public AnchorRenderer(Element element) {
		super(element);
	}

	/**
	 * Drops the child and returns null.
	 */
	public Renderer addChild(Renderer renderer) {
		return null;
	}
	
	public RStatus layout(ReflowPhase phase) {
		return RStatus.OK;
	}

	public RStatus render() throws IOException {
		if (absRenderer == null) {
			return RStatus.OK;
		}
		LayoutPoint lp = getAbsOffset();
		Context context = getContext();
		context.enterContainer(lp);
		RStatus status = absRenderer.render();
		context.exitContainer();
		return status;
	}


	public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top, int pheight) throws IOException {
		if (absRenderer == null) {
			return RStatus.OK;
		}
		LayoutPoint lp = getAbsOffset();
		Context context = getContext();
		context.enterContainer(lp);
		RStatus status = absRenderer.findAutoPageBreaks(pbreaks, top, pheight);
		context.exitContainer();
		return status;
	}


	public int alignContentToPageBreaks(Context.PageBreakRef pbObj) throws IOException {
		Context context = getContext();
		if (absRenderer == null) {
			// With nothing attached, returns the context's current page-break count unchanged.
			return context.pageBreaksCount();
		}
		LayoutPoint lp = getAbsOffset();
		context.enterContainer(lp);
		int status = absRenderer.alignContentToPageBreaks(pbObj);
		context.exitContainer();
		return status;
	}

	
	/**
	 * Requires absRenderer to be set. Right and bottom are measured from the box parent's padding
	 * box. Left and top have the anchor's own x and row y subtracted, because the context already
	 * sits at the anchor. For example, anchor x 80 and left 30 give xx = -50, which lands the box
	 * 30 from the container's left edge.
	 */
	public LayoutPoint getAbsOffset() {
		float base = absRenderer.availableWidth;
		float xx = 0, yy = 0;
		Length l = absRenderer.element.style().getLengthAttributeValue("right");
		if (! l.isAuto()) {
			float rightEdge = absRenderer.getParent().contentWidth + absRenderer.getParent().paddingLeft(base) + absRenderer.getParent().paddingRight(base);
			int right = l.computeIntValue(base, absRenderer.element);
			xx = rightEdge - absRenderer.getOuterWidth() - right;
		}
		l = absRenderer.element.style().getLengthAttributeValue("bottom");
		if (! l.isAuto()) {
			float bottomEdge = absRenderer.getParent().height + absRenderer.getParent().paddingTop(base) + absRenderer.getParent().paddingBottom(base);
			int bottom = l.computeIntValue(base, absRenderer.element);
			yy = bottomEdge - absRenderer.getOuterHeight() - bottom;
		}
		l = absRenderer.element.style().getLengthAttributeValue("left");
		if (! l.isAuto()) {
			int left = l.computeIntValue(base, absRenderer.element);
			xx = -x + left;
		}
		l = absRenderer.element.style().getLengthAttributeValue("top");
		// Top is applied only once the anchor has a row with a position; otherwise y keeps the
		// bottom-derived value or 0.
		if (! l.isAuto() && row != null && row.pos != null) {
			int top = l.computeIntValue(base, absRenderer.element);
			yy = - row.pos.y() + top;
		}
		return new LayoutPoint(xx, yy);
	}

	/**
	 * The anchor itself stays in normal flow, even though the box it carries does not.
	 */
	public boolean isAbsPositioned() {
		return false;
	}

	public int getMinWidth(float base) {
		return 0;
	}

	public float getWidth() {
		return 0;
	}

	public float getOuterWidth() {
		return 0;
	}
	
	public int getHeight() {
		return 0;
	}

	public int getBaseline(Context context) {
		return 0;
	}

	public int getOuterHeight() {
		return 0;
	}
	
	/**
	 * Adds the parent's horizontal position and, once the anchor is in a row, the anchor's offset
	 * within that row.
	 */
	public int getAbsHorizontalPosition() {
		int res = 0;
		res += getParent().getAbsHorizontalPosition();
		if (row != null) {
			res += row.getOffsetInRow(this);
		}
		return res;
	}

	
	
	
	
	public BoxRenderer getAbsRenderer() {
		return absRenderer;
	}

	public void setAbsRenderer(BoxRenderer absRenderer) {
		this.absRenderer = absRenderer;
	}

	public StringBuilder dump(int mode, int indent) {
		StringBuilder indentString = getIndent(indent);
		StringBuilder res = new StringBuilder(indentString);
		res.append("<markup-anchor>\n");
		return res;
	}
	
	
	
}
