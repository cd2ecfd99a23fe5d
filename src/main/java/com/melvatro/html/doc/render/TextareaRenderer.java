/*
 * Lays out and draws a textarea as a fixed-size block. Layout sets the width from the cols
 * attribute times the width of "W", plus a scrollbar allowance and the horizontal extent, runs the
 * block layout inside that width, then sets the height from rows times the line height. Rendering
 * either emits a form field over the padding box or, when a scrollbar is wanted, paints a
 * scrollbar strip with two chevron arrows before the block content. scrollbarWidth is shared
 * between these steps: it starts at -1, is filled lazily by getMinWidth and is recomputed on each
 * layout.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSName;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TextareaElement;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.BBox;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;

public final class TextareaRenderer extends BlockRenderer implements InlineItem {

	/**
	 * -1 means not yet computed; getScrollbarWidth reports it as 0 until then.
	 */
	public int scrollbarWidth=-1;

	public TextareaRenderer(Element element) {
		super(element);
	}

	public int getScrollbarWidth() {
		return scrollbarWidth>=0? scrollbarWidth: 0;
	}

	@Override
	public int getOuterMinWidth(float base) throws ForcedTerminationException {
		return getMinWidth(base)+horizontalExtent(base);
	}

	/**
	 * Adds the scrollbar allowance to the block minimum, computing it once if layout has not run
	 * yet: 0 when scrollbar or scrollbar-width is none, otherwise the line height truncated to
	 * int.
	 */
	@Override
	public int getMinWidth(float base) throws ForcedTerminationException {
		int width= super.getMinWidth(base);
		if (scrollbarWidth<0) {
			TextareaElement textarea= (TextareaElement) element;
			boolean noscrollbar= textarea.style().getAttribute("scrollbar")==CSSName.NONE||textarea.style().getAttribute("scrollbar-width")==CSSName.NONE;
			scrollbarWidth= noscrollbar? 0: (int) textarea.getLineHeight();
		}
		return width+scrollbarWidth;
	}

	@Override
	public RStatus layout(ReflowPhase phase) throws IOException {
		Context context= getContext();
		TextareaElement textarea= (TextareaElement) element;
		boolean noscrollbar= textarea.style().getAttribute("scrollbar")==CSSName.NONE||textarea.style().getAttribute("scrollbar-width")==CSSName.NONE;
		scrollbarWidth= noscrollbar? 0: (int) textarea.getLineHeight();
		int cols= textarea.style().getIntAttributeValue("cols",20);
		// The "W" width is truncated before multiplying; e.g. cols 20, "W" 10.6 wide, scrollbar
		// 14, extent 6 gives 20*10+14+6 = 220.
		float rw= cols*(int) element.getFontMetrics().getStringWidth("W", context.usesAwt())+scrollbarWidth+horizontalExtent(availableWidth);
		contentWidth=rw;
		// The flag is saved and forced on while the children are laid out against rw, then
		// restored before the status check, so it is also restored on a non-OK status.
		boolean noStretch= context.cannotStretch;
		context.cannotStretch=true;
		context.setNewContainerWidth(rw);
		RStatus status= super.layout(phase);
		context.resetNewContainerWidth();
		context.cannotStretch=noStretch;
		if (status!=RStatus.OK) {
			return status;
		}
		
		// rows defaults to 2, so at an 18-unit line height the box is 36 high.
		int rows= textarea.style().getIntAttributeValue("rows",2);
		float rh= rows*element.getLineHeight();
		status= adjustBoxSizes(context, rw, rh, false);
		return status;
	}

	public RStatus render() throws IOException {
		final TargetRenderContext context= (TargetRenderContext) getContext();
		context.rtlMode(getElement().hasRtlContent(), false);
		final String rtlHint= (isRTL() || element.isRTL())? "rtl": null;
		if (context.generateForms()) {
			final CSSName readOnly= element.style().getOwnAttribute("readonly");
			final CSSName name= element.style().getOwnAttribute("name");
			// Up to three containers are entered (row shift, optional relative shift, offset), and
			// exactly as many are exited below.
			final LayoutPoint shiftInRow= new LayoutPoint(x,getOffsetInRow());
			context.enterContainer(shiftInRow);			
			boolean relshifted= false;
			if (isRelPositioned()) {
				Length l= element.style().getLengthAttributeValue("left");
				final int left= l.computeIntValue(availableWidth, element);
				l= element.style().getLengthAttributeValue("top");
				final int top= l.computeIntValue(availableWidth, element);
				LayoutPoint relShift= new LayoutPoint(left,top);
				context.enterContainer(relShift);
				relshifted= true;
			}
			context.enterContainer(offset);
			fillBackground(context);
			drawBorders(context);
			final LayoutPoint pos= context.getOffsetOnPage();
			final float base= contentWidth;
			// The field rectangle starts 1.5 units inside the padding box's top-left corner and is
			// 2.5 units smaller in width and height.
			final BBox position= new BBox(pos.x()-paddingLeft(base)+1.5F, pos.y()-paddingTop(base)+1.5F, contentWidth+paddingLeft(base)+paddingRight(base)-2.5F, height+paddingTop(base)+paddingBottom(base)-2.5F);
			// 0 is the default, 1 is centre and 2 is right or RTL; centre wins over RTL.
			int align= 0;
			if (element.textAlign()==Style.TextAlign.Center) {
				align= 1;
			} else if (element.textAlign()==Style.TextAlign.Right||element.isRTL()) {
				align= 2;
			}
			// The element's own font-family takes precedence over the document's form font.
			String font= style().getOwnAttributeValue("font-family", null);
			if (font==null) {
				font= element.getDocument().getFormFont();
			}
			context.addFormElement(element, 7, position, element.getContent(), name!=null? name.toString(): null, false, null, false, readOnly!=null, 0, align, font, element==null? 0: element.getFontSize(), element.getDocument().getFormFontCharRange(), getTitle(context), getLang(), rtlHint);
			context.exitContainer();
			context.exitContainer();
			if (relshifted) {
				context.exitContainer();
			}
			// This branch returns without super.render(), so no block content is drawn over the
			// form field.
			return RStatus.OK;
		} else if (scrollbarWidth>0){
			context.enterContainer(offset);
			final boolean transformApplied= applyTransform(context);
			final LayoutPoint shiftInRow= new LayoutPoint(x, row==null? 0: row.baseline-getBaseline(context));
			context.enterContainer(shiftInRow);
			final LayoutPoint pos= context.getOffsetOnPage();
			TextareaElement textarea= (TextareaElement) element;
			Color color= element.style().getColorAttributeValue("color", null);
			Color sav= context.getColor();
			if (color!=null) {
				context.setColor(color);
			}
			final float base= contentWidth;
			int xx= (int) pos.x();
			int yy= (int) pos.y();
			// Arrow size is the line height minus twice lh (a quarter of it, at least 2), rounded
			// down to even: 18 gives lh 4, h 10; 17 gives lh 4, h 9, then 8.
			int h=(int) textarea.getLineHeight();
			int lh= Math.max(2, h/4);
			h-=lh*2;
			h>>=1;
			h<<=1;
			// The arrow sits at x 0 under RTL, otherwise near the right edge of the content plus
			// right padding.
			int dx= element.isRTL()? 0: ((int)contentWidth)-h-lh-1+paddingRight(base);
			int dy= lh/2+h/4;
			Color scrollBaseColor= element.style().getColorAttributeValue("scrollbar-highlight-color", new Color(scrollbarHighlightColor));
			Color scrollArrowColor= element.style().getColorAttributeValue("scrollbar-arrow-color", new Color(scrollbarArrowColor));
			context.setColor(scrollBaseColor);
			// The strip spans the full padding height, at the left under an RTL style and
			// otherwise at the right.
			context.fillRect(xx+(element.style().isRTL()? -paddingLeft(base): ((int) contentWidth-(int)textarea.getLineHeight()+paddingRight(base))), yy-paddingTop(base), scrollbarWidth, height+paddingTop(base)+paddingBottom(base));

			// Antialiasing is switched on only for the arrows and restored to its saved value
			// afterwards.
			Object aasav= context.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			context.setColor(scrollArrowColor);
			context.setPaint(scrollArrowColor);
			context.setStroke(new BasicStroke(h/12F));
			// Up arrow: a chevron h wide whose apex is at dy and whose ends are h/2 lower.
			int[] xPoints= {dx, h/2+dx, h+dx};
			int[] yPoints= {h/2+dy, dy, h/2+dy};
			float br= borderRight(base);
			// The arrows are stroked with the right border width, not the h/12 width set just
			// above.
			context.setStroke(new BasicStroke(br));
			GeneralPath path= new GeneralPath(GeneralPath.WIND_EVEN_ODD, xPoints.length);
			path.moveTo(xx+xPoints[0], yy+yPoints[0]);
			for (int i= 1; i<xPoints.length; i++) {
				path.lineTo(xx+xPoints[i], yy+yPoints[i]);
			}
			context.draw(path);
			
			// The down arrow starts near the bottom of the box with the same x points, and its y
			// points are flipped so the apex is lowest.
			dy= height-lh/2-h*3/4-1;
			yPoints= new int[]{dy, h/2+dy, dy};
			path= new GeneralPath(GeneralPath.WIND_EVEN_ODD, xPoints.length);
			path.moveTo(xx+xPoints[0], yy+yPoints[0]);
			for (int i= 1; i<xPoints.length; i++) {
				path.lineTo(xx+xPoints[i], yy+yPoints[i]);
			}
			context.draw(path);
			context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aasav);
			
			context.setStroke(new BasicStroke(1F));
			context.setColor(sav);
			context.exitContainer();
			if (transformApplied) {
				resetTransform(context);
			}
			context.exitContainer();
		}
		// Both non-form paths end by drawing the block content.
		super.render();
		return RStatus.OK;
	}

	public int getBaseline(Context context) {
		// The baseline lies at the bottom of the content, below the vertical offset.
		return verticalOffset(contentWidth)+getHeight();
	}

	public float getWidth() {
		return contentWidth;
	}

	public float getOuterWidth() {
		return outerWidth;
	}

	@Override
	public StringBuilder dump(int mode, int indent) {
		StringBuilder indentString= getIndent(indent);
		StringBuilder res= new StringBuilder(indentString);
		res.append("<").append(element==null? "anonymous": element.getTag());
		// Modes above 4 add the position on the page and the content size to the dump.
		if (mode>4) {
			res.append("> ").append(offset.x()+x).append(", ").append(offset.y()+(row==null? 0: row.baseline-getBaseline(null))).append(" <-").append((int)contentWidth).append("x").append(height).append("->\n");
		} else {
			res.append(">\n");
		}
		return res;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void assignToRow(RowRenderer row) {
		this.row= row;
	}
}
