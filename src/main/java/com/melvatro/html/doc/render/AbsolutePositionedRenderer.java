/*
 * Wraps a box renderer so that it is laid out, rendered and paginated at an offset derived from
 * its CSS top, right, bottom and left lengths, starting from an anchor's position when an anchor
 * is set. The constructor gives the wrapped renderer the wrapper's parent and links it back
 * through absWrapper. Each traversal method pushes offsets onto the shared context, delegates to
 * the wrapped renderer, then pops the same number of offsets, so enter and exit calls must stay
 * paired. layout also records the element's z-index.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.List;

public class AbsolutePositionedRenderer extends Renderer {
	public BoxRenderer renderer;
	public AnchorRenderer positionAnchor;
	public int zindex;
	
	/**
	 * Passes a null element to the superclass, and gives both the wrapper and the wrapped renderer
	 * the same parent so that parent-relative sizes resolve against the real container.
	 */
	public AbsolutePositionedRenderer(BoxRenderer renderer, BoxRenderer parent) {
		super(null);
		setParent(parent);
		renderer.setParent(parent);
		renderer.absWrapper = this;
		this.renderer = renderer;
	}
	

	@Override
	public RStatus render() throws IOException {
		// The cast assumes rendering always runs under a TargetRenderContext; any other context
		// throws ClassCastException.
		TargetRenderContext context = (TargetRenderContext)getContext();
		enterContainer();
		RStatus status = renderer.render();
		
		// Pops the single offset pushed by enterContainer.
		context.exitContainer();
		return status;
	}

	@Override
	public boolean doesNotPrintToPage() throws IOException {
		Context context = getContext();
		boolean status = true;
		if (renderer == null) {
			return true;
		}
		// The first offset cancels the gap between the computed position and the context's current
		// absolute Y; for example, vpos 300 at absolute Y 120 shifts down by 180. The relative
		// offset is then pushed on top, and both are popped before returning.
		int vpos = getAbsVerticalPosition();
		float ppos = context.getAbsYOffset();
		LayoutPoint diff = new LayoutPoint(0, vpos - ppos);
		context.enterContainer(diff);
		enterContainer();
		status = renderer.doesNotPrintToPage();
		context.exitContainer();
		context.exitContainer();
		return status;
	}
	
	@Override
	public RStatus layout(ReflowPhase phase) throws IOException {
		RStatus status = renderer.layout(phase);
		// Read after delegating layout; the default is 0 when the style gives none.
		zindex = renderer.element.style().getIntAttributeValue("z-index", 0);
		return status;
	}	
	
	@Override
	public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top, int height) throws IOException {
		Context context = getContext();
		int vpos = getAbsVerticalPosition();
		float ppos = context.getAbsYOffset();
		// With an anchor, x cancels the current horizontal offset on the page, so the
		// anchor-relative x in getRelativeOffset is measured from that point.
		LayoutPoint diff = new LayoutPoint(positionAnchor == null ? 0 : - context.getOffsetOnPage().x(), vpos - ppos);
		context.enterContainer(diff);
		RStatus status = renderer.findAutoPageBreaks(pbreaks, top, height);
		context.exitContainer();
		return status;
	}

	private void enterContainer() {
		getContext().enterContainer(getRelativeOffset());
	}
	
	/**
	 * Starts from the anchor's position when the anchor sits in a row, then lets right and bottom
	 * replace x and y, and finally left and top replace them again, so left wins over right and
	 * top over bottom. Lengths are resolved against the container width.
	 */
	private LayoutPoint getRelativeOffset() {
		Context context = getContext();
		float base = context.getContainerWidth();
		float xx = 0, yy = 0;
		if (positionAnchor != null && positionAnchor.row != null) {
			yy = positionAnchor.getAbsVerticalPosition() - context.getAbsYOffset();
			xx = positionAnchor.x;
		}
		Length l = renderer.element.style().getLengthAttributeValue("right");
		if (! l.isAuto()) {
			// The right edge is the parent's padding-box width: content 200 plus padding 10 and
			// 10, with outer width 50 and right 20, gives x = 220 - 50 - 20 = 150.
			float rightEdge = renderer.getParent().contentWidth + renderer.getParent().paddingLeft(base) + renderer.getParent().paddingRight(base);
			int right = l.computeIntValue(base, renderer.element);
			xx = rightEdge - renderer.getOuterWidth() - right;
		}
		l = renderer.element.style().getLengthAttributeValue("bottom");
		if (! l.isAuto()) {
			float bottomEdge = renderer.getParent().height + renderer.getParent().paddingTop(base) + renderer.getParent().paddingBottom(base);
			int bottom = l.computeIntValue(base, renderer.element);
			yy = bottomEdge - renderer.getOuterHeight() - bottom;
		}
		l = renderer.element.style().getLengthAttributeValue("left");
		if (! l.isAuto()) {
			int left = l.computeIntValue(base, renderer.element);
			xx = left;
		}
		l = renderer.element.style().getLengthAttributeValue("top");
		if (! l.isAuto()) {
			int top = l.computeIntValue(base, renderer.element);
			yy = top;
		}
		return new LayoutPoint(xx, yy);
	}
	
	/**
	 * Returns the y of the relative offset truncated to int, not a sum over ancestors.
	 */
	public int getAbsVerticalPosition() {
		return (int)getRelativeOffset().y();
	}
	
	public int getAbsHorizontalPosition() {
		return (int) getRelativeOffset().x();
	}
	
	@Override
	public StringBuilder dump(int mode, int indent) {
		StringBuilder indentString = getIndent(indent);
		// Lengths are resolved against a base of 0 here, not the container width.
		Length l = renderer.element.style().getLengthAttributeValue("left");
		int left = l.computeIntValue(0, renderer.element);
		l = renderer.element.style().getLengthAttributeValue("top");
		int top = l.computeIntValue(0, renderer.element);
		
		StringBuilder res = new StringBuilder(indentString);
		res.append("<abs "+left+", "+top+">\n");
		res.append(renderer.dump(mode, indent+1));
		return res;
	}

	public String toString() {
		return "[abs "+renderer.toString()+"]";
	}

	public void addPositionAnchor(AnchorRenderer positionAnchor) {
		this.positionAnchor = positionAnchor;
	}

	public void alignContentToPageBreaks(Context.PageBreakRef pbObj) throws IOException {
		TargetRenderContext context = (TargetRenderContext)getContext();
		// Uses the same vertical compensation as doesNotPrintToPage but pushes no relative offset.
		int vpos = getAbsVerticalPosition();
		float ppos = context.getAbsYOffset();
		LayoutPoint diff = new LayoutPoint(0, vpos - ppos);
		context.enterContainer(diff);
		renderer.alignContentToPageBreaks(pbObj);
		context.exitContainer();
	}
	
	
}
