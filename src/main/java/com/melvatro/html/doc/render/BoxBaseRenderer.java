/*
 * Lays out and paints one box: it keeps the box's geometry and draws its background colour,
 * background image and borders into a TargetRenderContext. For buttons it also draws a button fill
 * and can register a form field. The fields row, offset, contentWidth, height and the available
 * sizes are shared by every painting step. Each painter takes the context's current page offset as
 * the content-box origin and subtracts padding and border widths from it. getRound and cloneRR
 * supply corner radii to both the background and border painters, and dashCalculator supplies dash
 * positions to the four per-side border painters. In this class padding, margin and vertical
 * extent are zero and border widths come from the element's borders.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageSize;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.bidi.BidiText;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.EmptyBlockElement;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.Gradient;
import com.melvatro.html.doc.render.to.PdfRenderContext;
import com.melvatro.html.doc.render.to.Point;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.BBox;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Renderer for elements laid out as boxes, with default box metrics and the painting routines that
 * the concrete box renderers share.
 */
public class BoxBaseRenderer extends Renderer {

	/**
	 * The row that holds this box. Its pos gives the row's top-left corner for absolute positions,
	 * and its baseline and height size the background of inline text items.
	 */
	public RowRenderer row;
	
	/**
	 * Width of the content area only. fillBackground adds the left and right padding to it, and
	 * getOuterWidth adds the left and right borders.
	 */
	protected float contentWidth;
	/**
	 * Content height as returned by getHeight. Padding is added to it when the background is
	 * painted.
	 */
	protected int height;
	/**
	 * Reference sizes passed to the padding, border and margin accessors. For the body they are
	 * also the base for background-size lengths.
	 */
	protected int availableWidth, availableHeight;
	/**
	 * Position of the box inside its row. A null offset counts as zero in both absolute position
	 * sums.
	 */
	public LayoutPoint offset;

    public BoxBaseRenderer(Element element) {
        super(element);
    }

    /**
     * True for absolute, relative or floating boxes. createAssignedPageBreak skips its top-margin
     * special case for these boxes.
     */
    public boolean isOutOfFlowPositioned() {
		return isAbsPositioned() || isRelPositioned() || isFloating();
	}

    /**
     * False when there is no parent. Otherwise true when the parent lays out its children as a
     * flexible box.
     */
    protected boolean isFlexibleItem() {
        return getParent() !=null && getParent().isFlexibleBox();
    }

    /**
     * Without an element, a box is never absolutely positioned.
     */
    public boolean isAbsPositioned() {
		return this.element != null && this.element.isAbsPositioned();
	}
	
	/**
	 * Without an element, a box is never relatively positioned.
	 */
	public boolean isRelPositioned() {
		return this.element != null && this.element.isRelPositioned();
	}

	/**
	 * Returns the vertical-align shift and also enters a context container moved by that shift, so
	 * drawing that follows is offset. Super moves up by 2/5 of the font size and sub moves down by
	 * 1/3. For a font size of 15 that gives -6 and 5. The container is entered but never left
	 * here. Any other alignment returns 0 and leaves the context as it was.
	 */
	protected float shiftSubSup(Context ctx) {
		float valigned = 0;
		CSSName va = element.style().getOwnAttribute(
				"vertical-align");
		if (va == CSSName.SUPER) {
			valigned = -getFontSize() * 2 / 5f;
			LayoutPoint relShift = new LayoutPoint(0, valigned);
			ctx.enterContainer(relShift);
		}
		if (va == CSSName.SUB) {
			valigned = getFontSize() / 3f;
			LayoutPoint relShift = new LayoutPoint(0, valigned);
			ctx.enterContainer(relShift);
		}
		return valigned;
	}

	/**
	 * Same shift values as shiftSubSup, but the context is not changed. fillBackground uses this
	 * to line a text background up with its row.
	 */
	protected float getSubSupShift(Context ctx) {
		float valigned = 0;
		CSSName va = element.style().getOwnAttribute(
				"vertical-align");
		if (va == CSSName.SUPER) {
			valigned = -getFontSize() * 2 / 5f;
		}
		if (va == CSSName.SUB) {
			valigned = getFontSize() / 3f;
		}
		return valigned;
	}

	/**
	 * Sums four parts: the row's top, the offset inside the row, the wrapper position when the box
	 * is absolutely positioned, and the parent's own absolute position. A parent is required.
	 * Example: row y 100, offset y 4 and parent at 50 give 154.
	 */
	@Override
	public int getAbsVerticalPosition() {
		Context context = getContext();
		AbsolutePositionedRenderer absWrapper = isAbsPositioned() ? context
				.getAbsWrapper(this) : null;
		return (row != null ? (int) row.pos.y() : 0) // row top position
				+ (offset != null ? (int) offset.y() : 0) // offset inside row
				+ (absWrapper == null ? 0 : absWrapper.getAbsVerticalPosition()) // or
																	// absolute
																	// position
																	// if 'abs'
				+ getParent().getAbsVerticalPosition() // parent position
		;
	}

	/**
	 * Horizontal counterpart of getAbsVerticalPosition, built from the same four parts using x
	 * coordinates.
	 */
	@Override
	public int getAbsHorizontalPosition() {
		Context context = getContext();
		AbsolutePositionedRenderer absWrapper = isAbsPositioned() ? context
				.getAbsWrapper(this) : null;
		return (row != null ? (int) row.pos.x() : 0) // row left position
				+ (offset != null ? (int) offset.x() : 0) // offset inside row
				+ (absWrapper == null ? 0 : absWrapper.getAbsHorizontalPosition()) // or
																		// absolute
																		// pos if
																		// 'abs'
				+ getParent().getAbsHorizontalPosition() // parent position
		;
	}

	/**
	 * No-op hook. Box renderers that cache layout state can reset it here.
	 */
	public void resetLayout() {
		// template
	}

    /**
     * Nothing inside a plain box can be split, so no breaks are added and the status is always OK.
     */
    @Override
	public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top,
			int pheight) throws IOException {
		return RStatus.OK;
	}

	/**
	 * No content is moved here. The method returns the context's current page-break count, and the
	 * context must be a TargetRenderContext.
	 */
	public int alignContentToPageBreaks(Context.PageBreakRef pbreak) throws IOException{
        TargetRenderContext context = (TargetRenderContext) getContext();
        return context.pageBreaksCount();
	}

	protected void fillBackground(TargetRenderContext context) {
		if (context.isRtf()) { // no background support in RTF output
			return;
		}
				
		TargetRenderContext ctx = context;
		// pos is the content origin on the current page. Padding (and border, for rounded shapes)
		// is subtracted from it to reach the painted rectangle.
		LayoutPoint pos = context.getOffsetOnPage();
		// w is the padding-box width.
		int w = (int) (contentWidth + paddingLeft(availableWidth) + paddingRight(availableWidth));
		// h is the padding-box height, capped at the space left from the padding-box top to the
		// page bottom. Example: page height 800, pos.y 780 and top padding 5 leave 25, so a
		// 50-high box is painted 25 high.
		int h = (int) Math.min(context.getPageHeight() - (pos.y() - paddingTop(availableHeight)), getHeight() + paddingTop(availableHeight)
				+ paddingBottom(availableHeight));

		if (this instanceof StringRenderer) { // move background up/down to appear by
												// top/bottom lines
			if (pos.y() + h < 2) { // not started yet
				return;
			}
			// A borderless text item has its background shifted by the row baseline minus its own
			// baseline, plus any sub/sup shift, and is made as tall as the row. Example: row
			// baseline 12, item baseline 10 and a sub shift of 4 move the top up by 6.
			if (!hasBorder()) {
				float itemBl = ((InlineItem) this).getBaseline(context);
				float rowBl = row.getBaseline();
				float valigned = getSubSupShift(ctx);
				float shift = rowBl - itemBl + valigned;
				// Flex items keep their own vertical position.
				if (isFlexibleItem()){
				    shift = 0;
                }
				h = row.getHeight(); // has room for super
				pos = new LayoutPoint(pos.x(), pos.y() - shift);// shift to row bottom to align with text baseline
			} else if (h > 0) {
				h++; // to care about border baseline neighbor to page border
			}
			// Widened by one pixel when not empty, so neighbouring text backgrounds meet without a
			// gap.
			if (w > 0){
				w++;
			}
		}
		// For a textarea, the width is reduced by the scrollbar width minus one, so the fill stops
		// before the scrollbar. Example: a 16-wide scrollbar removes 15. shift is then set back to
		// zero, so x positions stay as they were.
		int shift = 0;
		if (this instanceof TextareaRenderer){
			shift = ((TextareaRenderer)this).scrollbarWidth - 1;
			w = w - shift;
			shift = 0;
		}

		// The body background is stretched by a full page height. On the last page it ends at the
		// page-top offset plus the page height, minus the top and bottom margins.
		if (this.isBody()) { // apply height requirements
			h += ctx.getFullPageHeight();
			if (ctx.onLastPage()) {
				h = (int) (ctx.getAbsYOffsetOfPageTop() + ctx.getFullPageHeight()
						- marginTop(availableHeight) - marginBottom(availableHeight));
			}
		}
		// In tagged output, each painted background is wrapped in an artifact start/end pair.
		boolean taggedOutput = isTaggedOutput(context);

		// Corner radii for the painted size. The result is null when no corner is rounded.
		int[][] rr = getRound(w - 1, h - 1);
		// When h was capped at the page bottom, the bottom-right and bottom-left radii (indices 2
		// and 3) are set to zero, so the cut edge stays square.
		if (rr != null && h == context.getPageHeight() - (pos.y() - paddingTop(availableHeight))) {
			rr[0][2] = 0;
			rr[0][3] = 0;
			if (rr[1] != null) {
				rr[1][2] = 0;
				rr[1][3] = 0;
			}
		}
		
		// A tooltip annotation is added only when the document enables tooltips, the element has a
		// title, and the box top is below the page top.
		if (element != null && element.getDocument().isGenerateTooltips()){
			String title = element.style().getAttributeValue("title", null);
			if (title != null && pos.y() > 0){
				BBox tooltip = new BBox((int)pos.x(), (int)pos.y(), w, h);
				ctx.addAnnotation(tooltip , title);				
			}
		}
			
		// Only the element's own background colour is used. A colour with zero alpha is skipped.
		Color c = element.style().getOwnColorAttributeValue(
				"background-color", null);
		if (c != null && c.alpha > 0) {
			if (taggedOutput) {
				context.startArtifact(getTitle(context), contentWidth, h, getLang(),
                        null);
			}
			// The current colour is saved and restored around the fill, so later drawing keeps its
			// colour.
			Color sav = ctx.getColor();
			ctx.setColor(c);
			// Rounded boxes are filled as a custom shape that also covers the border widths. Each
			// radius grows by the smaller of its two adjacent half border widths. Example: radius
			// 10 with left 4 and top 2 gives 10 + min(2, 1) = 11.
			if (rr != null) {
				ctx.setStroke(new BasicStroke(1));
				float bl = borderLeft(availableWidth);
				float bt = borderTop(availableHeight);
				float br = borderRight(availableWidth);
				float bb = borderBottom(availableHeight);
				int[][] xrr = cloneRR(rr, bl / 2, bt / 2, br / 2, bb / 2);// inner
																			// boundary

				ctx.fillCustomRec(
						// out position
						(int)(pos.x() - paddingLeft(availableWidth) - bl) + shift,
						(int)(pos.y() - paddingTop(availableHeight) - bt),
						// dimension
						(int) (w + bl + br), (int) (h + bt + bb), xrr[0], xrr[1]);

			} else {
				// Square boxes are filled over the padding box.
				ctx.fillRect(
						(int)(pos.x() - paddingLeft(availableWidth)) + shift,
						(int)(pos.y() - paddingTop(availableHeight)), w, h);
			}
			ctx.setColor(sav);
			if (taggedOutput) {
				context.endArtifact();
			}
		}

		// The background image is clipped to the rounded shape when corners are rounded. The
		// graphics context is pushed before the clip and popped after drawing.
		if (element.style().getAttribute("background-image") != null) {
			if (taggedOutput) {
				context.startArtifact(getTitle(context), contentWidth, h, getLang(),
                        null);
			}
			if (rr != null) {
				ctx.pushGContext();
				ctx.setStroke(new BasicStroke(1));
				float bl = borderLeft(availableWidth);
				float bt = borderTop(availableHeight);
				float br = borderRight(availableWidth);
				float bb = borderBottom(availableHeight);
				int[][] xrr = cloneRR(rr, bl / 2, bt / 2, br / 2, bb / 2);// inner
																			// boundary

				ctx.clipCustomRec(
						// out position
						(int)(pos.x() - paddingLeft(availableWidth)) - borderLeft(availableWidth) + shift,
						(int)(pos.y() - paddingTop(availableHeight)) - borderTop(availableHeight),
						// dimension
						w + borderLeft(availableWidth) + borderRight(availableWidth),
						h + borderTop(availableHeight) + borderBottom(availableHeight),
						xrr[0], xrr[1]);
			}
			// A bad image format only stops the image drawing. The clip is still popped and the
			// artifact is still closed.
			try {
				drawBackgroundImage(context, w, h);
			} catch (ImageFileFormatException ife) {
			}
			if (rr != null) {
				ctx.popGContext();
			}
			if (taggedOutput) {
				context.endArtifact();
			}
		}

		// A link area over the padding box is added when href is set and w is positive, and either
		// the link is internal or the document has not disabled hyperlinks. Bookmark and dots tags
		// are excluded.
		CSSValue href = element.style().getAttribute("href");
		if (element != null && href != null
				&& (ctx.isInternalLink(href.toString()) || 
						((!element.getDocument().isDisableHyperlinks())))
				&& w > 0) {
			if (element.getTag() != HtmlConstants.BOOKMARK && 
				element.getTag() != HtmlConstants.DOTS) {
				BBox position = new BBox(pos.x() - paddingLeft(availableWidth), pos.y() - paddingTop(availableHeight), w, h);
				ctx.addHyperlink(position, href.toString(), ctx.getBase(), "label");
			}
		}

        // Runs for BUTTON elements, and for input renderers that report a button label.
        if (element.getTag() == HtmlConstants.BUTTON || ( 
        		(this instanceof InputRenderer) && ((InputRenderer)this).buttonLabel() != null)) {
        	// if it is a button
			if (c == null){
				c = new Color(217, 217, 217); // the default silver-gray button background
			}
			// A transparent button colour skips the fill, but a form field can still be added
			// below.
			if (!(c.alpha <= 0)) {
				if (taggedOutput) {
					context.startArtifact(getTitle(context), contentWidth, h, getLang(),
                            null);
				}
				// Rounded buttons are filled with the plain colour over the border shape, the same
				// way as the rounded background.
				if (rr != null) {
					Color sav = ctx.getColor();
					ctx.setColor(c);
					ctx.setStroke(new BasicStroke(1));
					float bl = borderLeft(availableWidth);
					float bt = borderTop(availableHeight);
					float br = borderRight(availableWidth);
					float bb = borderBottom(availableHeight);
					int[][] xrr = cloneRR(rr, bl / 2, bt / 2, br / 2, bb / 2);// inner
																				// boundary

					ctx.fillCustomRec(
							// out position
							(int)(pos.x() - paddingLeft(availableWidth)) - borderLeft(availableWidth) + shift,
							(int)(pos.y() - paddingTop(availableHeight)) - borderTop(availableHeight),
							// dimension
							w + borderLeft(availableWidth) + borderRight(availableWidth),
							h + borderTop(availableHeight) + borderBottom(availableHeight),
							xrr[0], xrr[1]);
					ctx.setColor(sav);
				} else {
					// Square buttons get a vertical gradient at 2/5 of the content width. It runs
					// from c0, a copy of c after add(32), at three heights above the top, to c at
					// one height below the top. Example: height 20 and pos.y 100 run it from y 40
					// to y 120.
					Color c0 = new Color(c);
					c0.add(32);
					Gradient gradient = new Gradient(
							//start gradient point
							new Point(pos.x() + contentWidth * 2f / 5, pos.y()
									- 3 * getHeight()),
							// end gradient point
							new Point(pos.x() + contentWidth * 2f / 5, pos.y()
									+ getHeight()), c0, c);
					ctx.fillRect(gradient, (int)(pos.x() - paddingLeft(availableWidth)), 
							(int)(pos.y() - paddingTop(availableHeight)), w, h);
				}
				if (taggedOutput) {
					context.endArtifact();
				}
			}
			// For form output, the loop walks up to the nearest FORM ancestor. When one is found,
			// the options get its action (default "undefined") and then its method (default
			// "post"), always in that order.
			if (context.generateForms()) {
				List<TargetRenderContext.Option> options = new ArrayList<TargetRenderContext.Option>();
				Element parent;
				for (parent = element.getParent(); parent != null
						&& parent.getTag() != HtmlConstants.FORM; parent = parent
						.getParent())
					;
				if (parent != null) {
					CSSValue a = parent.style().getAttribute("action");
					CSSName m = parent.style().getOwnAttribute("method");
					TargetRenderContext.Option action = new TargetRenderContext.Option("undefined", null, false);
					TargetRenderContext.Option method = new TargetRenderContext.Option("post", null, false);
					if (a != null){
						action = new TargetRenderContext.Option(a.toString(), null, false);
					}
					if (m != null){
						method = (new TargetRenderContext.Option(m.toString(), null, false));
					}
					options.add(action);
					options.add(method); 
				}
				// The field value passes through processRtl, a missing name is passed as null, and
				// readonly is set by the attribute being present at all.
				CSSName readOnly = element.style().getOwnAttribute("readonly");
				CSSName name = element.style().getOwnAttribute("name");
				CSSValue value = element.style().getAttribute("value");
				CSSValue type = element.style().getAttribute("type");
				BBox position = new BBox(pos.x() - paddingLeft(availableWidth), 
						pos.y() - paddingTop(availableHeight), w, h);
				int t = 1; // text
				if (type == CSSName.RESET){
					t = 12; // button
				}
				ctx.addFormElement(element, 
					t, //style
					position, 
					value != null ? processRtl(value.toString()) : "",
					name != null ? name.toString() : null,  
					false, // is multiline
					options, 
					false, // multiselect 
					readOnly != null, // readonly,
					0, 0, // visible, maxlen
					element.getDocument().getFormFont(),
					element == null ? 0 : element.getFontSize(),
					element.getDocument().getFormFontCharRange(), getTitle(ctx),
                            getLang(), null);
			}							
		}
	}

	/**
	 * Returns {r1, r2}, each holding four radii in the order top-left, top-right, bottom-right,
	 * bottom-left, or null when no r1 radius is positive. r2 reads the "-2" attributes and falls
	 * back to r1. Both are resolved against width.
	 */
	protected int[][] getRound(int width, int height) {
		boolean rounded = false;
		int[] r1 = new int[4];
		int[] r2 = new int[4];
		r1[0] = element.style()
				.getLengthAttributeValue("border-top-left-radius")
				.computeIntValue(width, element);
		r1[1] = element.style()
				.getLengthAttributeValue("border-top-right-radius")
				.computeIntValue(width, element);
		r1[2] = element.style()
				.getLengthAttributeValue("border-bottom-right-radius")
				.computeIntValue(width, element);
		r1[3] = element.style()
				.getLengthAttributeValue("border-bottom-left-radius")
				.computeIntValue(width, element);
		// A corner whose r1 or r2 value is zero has both set to zero, so a corner is either
		// rounded on both axes or square.
		if (r1[0] > 0 || r1[1] > 0 || r1[2] > 0 || r1[3] > 0) {
			rounded = true;
			r2[0] = element.style()
					.getLengthAttributeValue("border-top-left-radius-2", r1[0])
					.computeIntValue(width, element);
			r2[1] = element.style()
					.getLengthAttributeValue("border-top-right-radius-2",
							r1[1]).computeIntValue(width, element);
			r2[2] = element.style()
					.getLengthAttributeValue("border-bottom-right-radius-2",
							r1[2]).computeIntValue(width, element);
			r2[3] = element.style()
					.getLengthAttributeValue("border-bottom-left-radius-2",
							r1[3]).computeIntValue(width, element);
			for (int i = 0; i < 4; i++) {
				if (r1[i] == 0 || r2[i] == 0) {
					r1[i] = 0;
					r2[i] = 0;
				}
			}
		}

		// Radii along the top edge are scaled so their sum fits the width. The compound assignment
		// truncates to int. Example: width 100 with 80 and 40 scales by 100/120 to 66 and 33. When
		// r2 matched r1 on both corners, r2 is given the same values.
		if (r1[0] + r1[1] > width) {
			boolean both = false;
			if (r1[0] == r2[0] && r1[1] == r2[1]) {
				both = true;
			}
			// scale down all
			float scale = (float) width / Math.max(1, r1[0] + r1[1]);
			r1[0] *= scale;
			r1[1] *= scale;
			if (both) {
				r2[0] = r1[0];
				r2[1] = r1[1];
			}
		}

		// Same width fit for the bottom pair, indices 2 and 3.
		if (r1[2] + r1[3] > width) {
			boolean both = false;
			if (r1[2] == r2[2] && r1[3] == r2[3]) {
				both = true;
			}
			// scale down all
			float scale = (float) width / Math.max(1, r1[2] + r1[3]);
			r1[2] *= scale;
			r1[3] *= scale;
			if (both) {
				r2[2] = r1[2];
				r2[3] = r1[3];
			}
		}

		// The r2 values on the left side (top-left, bottom-left) are scaled to fit the height. r1
		// follows when the pairs were equal.
		if (r2[0] + r2[3] > height) {
			boolean both = false;
			if (r1[0] == r2[0] && r1[3] == r2[3]) {
				both = true;
			}
			// scale down all
			float scale = (float) height / Math.max(1, r2[0] + r2[3]);
			r2[0] *= scale;
			r2[3] *= scale;
			if (both) {
				r1[0] = r2[0];
				r1[3] = r2[3];
			}
		}

		// Same height fit for the right side (top-right, bottom-right).
		if (r2[1] + r2[2] > height) {
			boolean both = false;
			if (r1[1] == r2[1] && r1[2] == r2[2]) {
				both = true;
			}
			// scale down all
			float scale = (float) height / Math.max(1, r2[1] + r2[2]);
			r2[1] *= scale;
			r2[2] *= scale;
			if (both) {
				r1[1] = r2[1];
				r1[2] = r2[2];
			}
		}
		return rounded ? new int[][] { r1, r2 } : null;
	}

    /**
     * Loads the image through the document data cache, and returns quietly when loading is
     * terminated or the image has no size. It then works out the tile size from background-size
     * and the offset from background-position. It draws in one of three ways: one scaled image, a
     * PDF repeat fill, or a clipped loop of tiles.
     */
    protected void drawBackgroundImage(Context context, int bgWidth, int bgHeight) throws ImageFileFormatException {
        CSSValue bgImage = element.style().getAttribute("background-image");
        if (bgImage == null || (bgImage == CSSName.NONE)) {
            return;
        }
        LayoutPoint pos = context.getOffsetOnPage();

        boolean noAlign = false;
        CachedImage backgroundImage;
        try {
            backgroundImage = element.getDocument().getDataCache().getImage(bgImage.toString());
        } catch (ForcedTerminationException e) {
            return;
        }
        if (backgroundImage == null || backgroundImage.getHeight() <= 0 || backgroundImage.getWidth() <= 0) {
            return;
        }
        CSSValue bgRepeat = element.style()
                .getAttribute("background-repeat");
        int sizeX = backgroundImage.getWidth();
        int sizeY = backgroundImage.getHeight();
        float ratio = ((float) sizeX) / sizeY;
        boolean repeatH = false;
        boolean repeatV = false;
        boolean scaleX = false; // scale to fit
        boolean scaleY = false; // scale to fit

        // Maps background-repeat to flags. The scale values make the image fit the box along one
        // or both axes.
        if (bgRepeat == CSSName.REPEAT_X) {
            repeatH = true;
        } else if (bgRepeat == CSSName.REPEAT_Y) {
            repeatV = true;
        } else if (bgRepeat == CSSName.SCALE_X) {
            scaleX = true;
        } else if (bgRepeat == CSSName.SCALE_Y) {
            scaleY = true;
        } else if (bgRepeat == CSSName.SCALE_XY) {
            scaleX = true;
            scaleY = true;
        } else if (bgRepeat != CSSName.NO_REPEAT) {
            repeatH = true;
            repeatV = true;
            noAlign = true;
        }

        Object bgSizeX = element.style().getAttributeObject("background-size-x");
        Object bgSizeY = element.style().getAttributeObject("background-size-y");
        // contain picks the larger size that still fits inside the box. Example: box 200x100 and
        // an image with ratio 4 give 200x50.
        if (bgSizeX == CSSName.CONTAIN || bgSizeY == CSSName.CONTAIN) {
            //scale keeping proportions until the image fits in both dimensions
            float autoWidth = bgHeight * ratio;
            float autoHeight = bgWidth / ratio;
            if (autoWidth <= bgWidth) {
                sizeX = (int) autoWidth;
                sizeY = bgHeight;
            } else {
                sizeX = bgWidth;
                sizeY = (int) autoHeight;
            }
        } else if (bgSizeX == CSSName.COVER || bgSizeY == CSSName.COVER) {
            //scale keeping proportions until both dimensions are covered
            float autoWidth = bgHeight * ratio;
            float autoHeight = bgWidth / ratio;
            if (autoWidth > bgWidth) {
                sizeX = (int) autoWidth;
                sizeY = bgHeight;
            } else {
                sizeX = bgWidth;
                sizeY = (int) autoHeight;
            }
        } else {
            // An explicit width is resolved against availableWidth for the body and contentWidth
            // otherwise. When the height is explicitly AUTO, the height follows the image ratio.
            if ( !(bgSizeX == null || bgSizeX == CSSName.AUTO)) {
                Length l = getElement().objectToLength(bgSizeX, element.keepPhysicalUnits());
                if (l != null) {
                    sizeX = l.computeIntValue(isBody() ? availableWidth : contentWidth, element);
                    if (bgSizeY == CSSName.AUTO) {
                        sizeY = (int) (sizeX / ratio);
                    }
                }
            }
            // An explicit height is resolved against availableHeight for the body and height
            // otherwise. The width follows the ratio only when it is AUTO.
            if (!(bgSizeY == null || bgSizeY == CSSName.AUTO)) {
                Length l = getElement().objectToLength(bgSizeY, element.keepPhysicalUnits());
                if (l != null) {
                    sizeY = l.computeIntValue(isBody() ? availableHeight : height, element);
                    if (bgSizeX == CSSName.AUTO) {
                        sizeX = (int) (sizeY * ratio);
                    }
                }
            }
        }
        int positionX = 0;
        int positionY = 0;

        // -32768 marks "no plain integer". Keywords and lengths are then resolved against the box
        // size.
        if (!noAlign) {
            positionX = element.style().getIntAttributeValue(
                    "background-position-x", -32768);
            positionY = element.style().getIntAttributeValue(
                    "background-position-y", -32768);
            if (positionX == -32768) {
                Object sPositionX = element.style().getAttributeObject(
                        "background-position-x");
                if (sPositionX == null) {
                    positionX = 0;
                } else if (sPositionX == CSSName.LEFT) {
                    positionX = 0;
                } else if (sPositionX == CSSName.RIGHT || (getElement().isRTL() && sPositionX != CSSName.CENTER
                        && getElement().objectToLength(sPositionX, element.keepPhysicalUnits()) == null)) {
                    positionX = bgWidth - sizeX;
                } else if (sPositionX == CSSName.CENTER) {
                    positionX = bgWidth / 2 - sizeX / 2;
                } else {
                    Length l = getElement().objectToLength(sPositionX, element.keepPhysicalUnits());
                    if (l != null) {
                        positionX = l.computeIntValue(bgWidth, element);
                    }
                }
            }
            if (positionY == -32768) {
                Object sPositionY = element.style().getAttributeObject(
                        "background-position-y");
                if (sPositionY == null) {
                    positionY = 0;
                } else if (sPositionY == CSSName.TOP) {
                    positionY = 0;
                } else if (sPositionY == CSSName.CENTER
                        || sPositionY == CSSName.MIDDLE) {
                    positionY = bgHeight / 2 - sizeY / 2;
                } else if (sPositionY == CSSName.BOTTOM) {
                    positionY = bgHeight - sizeY;
                } else {
                    Length l = getElement().objectToLength(sPositionY, element.keepPhysicalUnits());
                    if (l != null) {
                        positionY = l.computeIntValue(bgHeight, element);
                    }
                }
            }
        }
        // For repeated axes, the start moves back one tile at a time until it is at or before the
        // origin. Example: offset 250 with tiles of 100 becomes -50, so tiles cover the left edge.
        while (repeatH && positionX > 0) {
            positionX -= sizeX;
        }
        while (repeatV && positionY > 0) {
            positionY -= sizeY;
        }

        // Clears the marker left when a position value was neither a keyword nor a length.
        if (positionX == -32768) {
            positionX = 0;
        }
        if (positionY == -32768) {
            positionY = 0;
        }

        // Scale config
        if (scaleX || scaleY) {
            int scaledWidth = bgWidth;
            int scaledHeight = bgHeight;

            if (scaleX && scaleY) {
                scaledWidth = bgWidth;
                scaledHeight = bgHeight;
            } else {
                if (scaleX) {
                    scaledWidth = bgWidth;
                    scaledHeight = (int) (bgWidth / ratio);
                } else if (scaleY) {
                    scaledHeight = bgHeight;
                    scaledWidth = (int) (bgHeight * ratio);
                }
            }
            // Drawing
            final TargetRenderContext ctx = (TargetRenderContext) context;
            ctx.pushGContext();
            ctx.setClip((int) (pos.x() - paddingLeft(availableWidth)),
                    (int) (pos.y() - paddingTop(availableHeight)), bgWidth + 1,
                    bgHeight + 1);
            if (backgroundImage != null) {
                ctx.drawImage(backgroundImage, (int) pos.x() + positionX,
                        (int) pos.y() + positionY, scaledWidth, scaledHeight, -1,
                        null, getTitle(context), getLang(), null, isTaggedOutput(context));
            }
            ctx.popGContext();
        } else {
            // In PDF output, repetition is a single pattern fill. An axis that does not repeat is
            // limited to one tile.
            if ((context instanceof PdfRenderContext) && (repeatH || repeatV)) {
                // Repeatable background
                final TargetRenderContext ctx = (TargetRenderContext) context;
                if (!repeatV) {
                    bgHeight = sizeY;
                }
                if (!repeatH) {
                    bgWidth = sizeX;
                }
                ctx.fillRect(backgroundImage, (int) pos.x() - paddingLeft(availableWidth), (int) pos.y() - paddingTop(availableHeight),
                        bgWidth, bgHeight, positionX, positionY, -1);

            } else {
                // Size aware background
                final TargetRenderContext ctx = (TargetRenderContext) context;
                ctx.pushGContext();
                ctx.setClip((int) (pos.x() - paddingLeft(availableWidth))
                        , (int) (pos.y() - paddingTop(availableHeight)), bgWidth
                        , bgHeight);
                // Tile counts cover the box plus two extra tiles for the shifted start. Example:
                // 500/100 + 2 = 7. If the total would be more than 10000, no tile is drawn.
                int hRepeats = repeatH ? (bgWidth / sizeX) + 2 : 1;
                int vRepeats = repeatV ? (bgHeight / sizeY) + 2 : 1;
                boolean tooManyTiles = hRepeats * vRepeats > 10000;
                for (int i = 0; i < hRepeats && !tooManyTiles; i++) {
                    for (int j = 0; j < vRepeats; j++) {
                        if (backgroundImage != null) {
                            ctx.drawImage(backgroundImage,
                                    (int) pos.x() - paddingLeft(availableWidth)
                                            + (sizeX) * i + positionX,
                                    (int) pos.y() - paddingTop(availableHeight)
                                            + (sizeY) * j + positionY, sizeX,
                                    sizeY, -1, null, getTitle(context), getLang(),
                                    null, isTaggedOutput(ctx));
                        }
                    }
                }
                ctx.popGContext();
            }
        }
    }

	/**
	 * Works out each side's width, style, colour and whether it is drawn in this pass. It then
	 * builds four x and four y edges: index 0 is the outer border, 1 the inner border, 2 the far
	 * inner border and 3 the far outer border. The border is drawn as a single rectangle when all
	 * four sides match, and side by side otherwise. The stroke, dash, antialias hint and colour
	 * are restored at the end.
	 */
	protected void drawBorders(TargetRenderContext context) {
		String tableLs = null;
		String tableRs = null;
		String tableTs = null;
		String tableBs = null;
		// For a table cell with collapsed borders, the table's side styles are read. They keep a
		// side whose own style is none when the table side is styled and the cell is visible on
		// that side.
		if (isTableCell()) {
			TableCellRenderer cell = (TableCellRenderer) this;
			if (cell.collapseBorders()) {
				Style tableStyle = cell.table().getElement().style();
				tableLs = tableStyle.getAttributeValue(
						"border-left-style", "none");
				tableRs = tableStyle.getAttributeValue(
						"border-right-style", "none");
				tableTs = tableStyle.getAttributeValue(
						"border-top-style", "none");
				tableBs = tableStyle.getAttributeValue(
						"border-bottom-style", "none");
			}
		}
		// Table cells always go through this path. Other boxes need a border, non-RTF output, and
		// must not be a TokenRenderer.
		if ((this.hasBorder() && !context.isRtf()
				&& !(this instanceof TokenRenderer))
				|| this.isTableCell()) {

			if (isBody() && context.rotated) {
				return; // no borders for a rotated body
			}
			float base = availableWidth;
			float vbase = availableHeight;

			// borders widths
			float bl = borderLeft(vbase);
			float bt = borderTop(vbase);
			float br = borderRight(base);
			float bb = borderBottom(base);

			// border style
			String lsl = element.style().getAttributeValue(
					"border-left-style", "none");
			String lsr = element.style().getAttributeValue(
					"border-right-style", "none");
			String lst = element.style().getAttributeValue(
					"border-top-style", "none");
			String lsb = element.style().getAttributeValue(
					"border-bottom-style", "none");

			// A side with auto width whose style is set on the element itself gets a width of 1.
			if (element.getBorders().left.isAuto()
					&& (element.style().getOwnAttribute("border-left-style") != null)) {
				bl = 1; // default for border-style is set, but none of
						// left/top/right/bottom-width
			}
			if (element.getBorders().top.isAuto()
					&& (element.style().getOwnAttribute("border-top-style") != null)) {
				bt = 1;
			}
			if (element.getBorders().right.isAuto()
					&& (element.style()
							.getOwnAttribute("border-right-style") != null)) {
				br = 1;
			}
			if (element.getBorders().bottom.isAuto()
					&& (element.style()
							.getOwnAttribute("border-bottom-style") != null)) {
				bb = 1;
			}

			// A side with style none gets zero width. The only exception is a table cell whose
			// table side is styled and which is visible on that side.
			if (("none".equals(lsl)) && ((tableLs == null || !this.isTableCell())
				|| "none".equals(tableLs)
				|| !((TableCellRenderer) this).isVisibleLeftCell())) {
				bl = 0;
			}
			if (("none".equals(lst)) && ((tableTs == null || !this.isTableCell())
				|| "none".equals(tableTs)
				|| !((TableCellRenderer) this).isVisibleTopCell())) {
				bt = 0;
			}
			if (("none".equals(lsr)) && ((tableRs == null || !this.isTableCell())
				|| "none".equals(tableRs)
				|| !((TableCellRenderer) this).isVisibleRightCell())) {
				br = 0;
			}
			if (("none".equals(lsb)) && ((tableBs == null || !this.isTableCell())
				|| "none".equals(tableBs) 
				|| !((TableCellRenderer) this).isVisibleBottomCell())) {
				bb = 0;
			}
			boolean drawLeft = false, drawTop = false, drawRight = false, drawBottom = false;

			// borderToPrint selects a pass. With 0, every width is collected into context.borders
			// and only 1-wide sides are drawn. With -1, all positive sides are drawn. With any
			// other value, only sides of exactly that width are drawn. Example: 3 with left 3 and
			// right 1 draws only the left side.
			if (context.borderToPrint == 0) {
                if (context.borders == null) {
                    context.borders = new HashSet<Float>();
                }
                context.borders.add(bt); // collect all possible display
				// borders
				context.borders.add(bb);
				context.borders.add(bl);
				context.borders.add(br);
				drawLeft = bl == 1;
				drawTop = bt == 1;
				drawRight = br == 1;
				drawBottom = bb == 1;

			} else if (context.borderToPrint == -1) { // check all
				drawLeft = bl > 0;
				drawTop = bt > 0;
				drawRight = br > 0;
				drawBottom = bb > 0;
			}

			if (context.borderToPrint == bl && bl > 0) {
				drawLeft = true;
			}
			if (context.borderToPrint == br && br > 0) {
				drawRight = true;
			}
			if (context.borderToPrint == bt && bt > 0) {
				drawTop = true;
			}
			if (context.borderToPrint == bb && bb > 0) {
				drawBottom = true;
			}

			// Returns before any graphics state is changed, so nothing needs restoring.
			if (!(drawLeft || drawRight || drawTop || drawBottom)) {
				return;
			}

			int[] xx = new int[4];
			int[] yy = new int[4];

			LayoutPoint pos = context.getOffsetOnPage();
			int x = (int) pos.x();
			int y = (int) pos.y();

			// The default dark and light colours used for inset and outset shading.
			Color lightGray = new Color(0xECE9D8);
			Color darkGray = new Color(0xACA899);

			Color defaultColor = darkGray;
			int cw = (int) contentWidth;
			int ch = getHeight();

			if (isTableCell()) {

				// With collapsed borders, an inset side on the cell takes the table's style for
				// that side, unless the table side is outset or the cell is not visible there.
				if (collapseBorders()) {
					TableCellRenderer cell = (TableCellRenderer) this;
					if ( !"outset".equals(tableLs) && "inset".equals(lsl) && cell.isVisibleLeftCell()) {
						lsl = tableLs;
					}
					if ( !"outset".equals(tableRs) && "inset".equals(lsr) && cell.isVisibleRightCell()) {
						lsr = tableRs;
					}
					if ( !"outset".equals(tableTs) && "inset".equals(lst) && cell.isVisibleTopCell()) {
						lst = tableTs;
					}
					if ( !"outset".equals(tableBs) && "inset".equals(lsb) && cell.isVisibleBottomCell()) {
						lsb = tableBs;
					}

				}

				Style tableStyle = ((TableCellRenderer) this).table().element
						.style();
				Color l = tableStyle.getColorAttributeValue(
						"border-left-color", darkGray);
				Color r = tableStyle.getColorAttributeValue(
						"border-right-color", lightGray);
				Color t = tableStyle.getColorAttributeValue(
						"border-top-color", darkGray);
				Color b = tableStyle.getColorAttributeValue(
						"border-bottom-color", lightGray);

				// The default colour is the average of the table's four border colours. Example:
				// red values 100, 200, 100 and 200 average to 150.
				int red = (l.r + r.r + t.r + b.r) / 4;
				int green = (l.g + r.g + t.g + b.g) / 4;
				int blue = (l.b + r.b + t.b + b.b) / 4;
				defaultColor = new Color(red, green, blue);
				// The comparison is by reference, so the grays are replaced whenever the style
				// returned a Color object other than the defaults passed in. With collapsed
				// borders they are always replaced.
				if (!collapseBorders()) {
					if (l != darkGray || t != darkGray ||
						r != lightGray || b != lightGray)
					{
						lightGray = defaultColor;
						darkGray = defaultColor;
                    }
				} else {
					lightGray = defaultColor;
					darkGray = defaultColor;
				}
				// A collapsed cell whose top lies within the top border width of the page top does
				// not draw its top border.
				if (y < bt && collapseBorders()) {
					drawTop = false;
				}

			}
			Color sav = context.getColor();

			// The body's border height is stretched the same way as in fillBackground, but ends at
			// the page height minus the vertical extent.
			if (isBody()) { // apply height requirements
				ch += context.getFullPageHeight();
				if (context.onLastPage()) {
					ch = (int) (context.getAbsYOffsetOfPageTop()
							+ context.getFullPageHeight() - verticalExtent(availableHeight));
				}
			}

			// Collapsed rows widen by half of each border, rounded up, and move right by half the
			// left border plus padding. Separate rows shrink by the top and bottom borders and by
			// twice the horizontal spacing. Example: collapsed borders of 3 add 2 + 2 to the
			// width.
			if (this instanceof TableRowRenderer) {
				if (collapseBorders()) {
					cw = (int) (cw + ((bl + 1) / 2 + (br + 1) / 2));
					x = (int) (x + (bl / 2 + paddingLeft(base)));
				} else {
					int hsp = ((TableRowRenderer) this).table()
							.hBorderSpacing();
					ch = (int) (ch - (bt + bb));
					cw = cw - 2 * hsp;
					y = (int) (y + bt);
					x = (int) (x + (bl + paddingLeft(base)));
				}
				yy[0] = (int) (y - bt);
				yy[1] = y;
				yy[2] = y + ch;
				yy[3] = (int) (y + ch + bb);

			} else {
				// Other boxes put the inner edges on the padding box and the outer edges one
				// border width beyond.
				yy[0] = (int) (y - paddingTop(vbase) - bt);
				yy[1] = y - paddingTop(vbase);
				yy[2] = y + ch + paddingBottom(vbase);
				yy[3] = (int) (y + ch + paddingBottom(vbase) + bb);
			}

			// Horizontal edges: outer left, inner left, inner right, outer right.
			xx[0] = (int) (x - paddingLeft(base) - bl);
			xx[1] = x - paddingLeft(base);
			xx[2] = x + cw + paddingRight(base);
			xx[3] = (int) (x + cw + paddingRight(base)+br);

			// A right edge that overruns the page by less than 6 is pulled back inside. Example:
			// edge 603 on a 600-wide page moves both right edges left by 3.
			float exceed = xx[3] - context.getPageWidth();

			float corr = (exceed > 0 && exceed < 6) ? exceed : 0;
			xx[2] = (int) (xx[2] - corr);
			xx[3] = (int) (xx[3] - corr);

			if (yy[0] < 0) { // not let crop first line
				yy[0]++;
				yy[1]++;
			}

			// Unless the page is laid out by markup, a border that starts below or ends above the
			// visible page is not drawn.
			if (!context.isByPageMarkup()) {
				if (yy[0] >= context.getPageHeight() - 1) { // place starts below
															// visible area
					return; // do nothing
				}
			}
			if (!context.isByPageMarkup()) {
				if (yy[2] < 0) { // place ends above visible area
					return; // do nothing
				}
			}
			// Radii are computed for the padding-box size.
			int[][] rr = getRound(cw + paddingLeft(base) + paddingRight(base), ch
					+ paddingTop(vbase) + paddingBottom(vbase));

			// When the inner bottom passes the page bottom, both bottom edges are clamped to the
			// page and the bottom border is dropped. When only the border crosses it, the border
			// is cut short. Example: page 800, yy[2] 795 and bb 15 give 800 and 785. In both cases
			// the bottom corners become square.
			if (!context.isByPageMarkup() && !isBody()) {
				if (context.getPageHeight() > 0
						&& yy[2] > context.getPageHeight()) {// cell/row must
																// cover very
																// bottom but
			// no more than that
				yy[3] = (int) context.getPageHeight();
				yy[2] = yy[3];// no bottom border
				drawBottom = false;
				if (rr != null) {
					rr[0][2] = 0;
					rr[0][3] = 0;
					if (rr[1] != null) {
						rr[1][2] = 0;
						rr[1][3] = 0;
					}
                }
                } else if (context.getPageHeight() > 0
                        && yy[3] > context.getPageHeight()) {
					yy[3] = (int) context.getPageHeight();
					yy[2] = yy[3] - (int) bb; // can't fit bottom border
					if (rr != null) {
						rr[0][2] = 0;
						rr[0][3] = 0;
						if (rr[1] != null) {
							rr[1][2] = 0;
							rr[1][3] = 0;
						}
					}
                }
			}

			// Each call's result becomes the next call's default. An inset or outset choice on one
			// side therefore carries into later sides whose style is neither. A colour set for a
			// side overrides it.
			defaultColor = adjustColorToStyle(darkGray, lightGray, defaultColor,
                    "border-left-style", lsl);
			Color l = borderColorLeft(defaultColor);
			defaultColor = adjustColorToStyle(darkGray, lightGray, defaultColor,
                    "border-right-style", lsr);
			Color r = borderColorRight(defaultColor);
			defaultColor = adjustColorToStyle(darkGray, lightGray, defaultColor,
                    "border-top-style", lst);
			Color t = borderColorTop(defaultColor);
			defaultColor = adjustColorToStyle(darkGray, lightGray, defaultColor,
                    "border-bottom-style", lsb);
			Color b = borderColorBottom(defaultColor);

			// The antialias hint, stroke width and colour are saved here and restored after
			// drawing.
			Object sx = context
					.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

			float savw = context.getStrokeWidth();

			boolean taggedOutput = isTaggedOutput(context);

			if (taggedOutput) {
				context.startArtifact(getTitle(context), contentWidth, ch, getLang(),
						null);
			}

			// A single shape is drawn when all four sides are visible and have the same colour,
			// style (compared by reference) and width. Fieldsets and tables are excluded, and so
			// are square double borders.
			boolean done = false;
			if (!(this instanceof FieldsetRenderer) && !(this instanceof TableRenderer)
					&& drawLeft && drawTop && drawRight && drawBottom
					&& l.equals(r) && l.equals(t) && l.equals(b)
					&& (lsl == lsr) && (lsl == lst) && (lsl == lsb)
					&& (bl == br) && (bl == bt) && (bl == bb)
					&& (rr != null || !"double".equals(lsl))) {
				if ("dotted".equals(lsl)) {
					context.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
				}
				if (l != null){
					context.setColor(l);
				}
				context.setStroke(new BasicStroke(bl));
				context.setDottedDashed("dotted".equals(lsl), "dashed".equals(lsl)); 
				int x1 = xx[0];
				int y1 = yy[0];
				if (rr != null) {
					if (!"double".equals(lsl)) { 
						context.drawCustomRect(x1, y1, xx[2] - x1,
								yy[2] - y1, rr[0], rr[1], false);
					} else {
						context.setStroke(new BasicStroke(1));
						int[][] xrr = cloneRR(rr, -bl / 2, -bt / 2, -br / 2, -bb / 2);
						context.drawCustomRect(xx[1], yy[1], xx[2] - xx[1],
								yy[2] - yy[1], xrr[0], xrr[1], true);
						xrr = cloneRR(rr,(bl + 1) / 2, (bt + 1) / 2, (br + 1) / 2, (bb + 1) / 2);
						context.drawCustomRect(xx[0], yy[0], xx[3] - xx[0], 
								yy[3] - yy[0], xrr[0], xrr[1], true);
					}
					
					done = true;
				} else {
					// Square dotted or dashed borders leave done false, so the per-side code below
					// draws them.
					if (!"dotted".equals(lsl) && !"dashed".equals(lsl)) {
						context.drawRect(x1, y1, xx[2] - x1, yy[2] - y1);
						done = true;
					}
				}
			}
			// Square sides use the per-side helpers with a unit stroke. Rounded sides use
			// drawCurvedLine with mode 4 for left, 2 for right, 1 for top and 3 for bottom.
			if (!done) {
				if (drawLeft) {
					if (rr == null) {
						context.setStroke(new BasicStroke(1));
						drawLeftBorder(xx, yy, context, l, lsl, base);
					} else {
						if (l != null){
							context.setColor(l);
						}
						// The left mode becomes 411 minus 1 when the top width is zero and minus
						// 10 when the bottom width is zero. Example: top 0 and bottom 2 give 410.
						int mode = 4;
						if (bt == 0 || bb == 0) {
							mode = 411 - ((bt == 0) ? 1 : 0) - ((bb == 0) ? 10 : 0);
						}
						if (!"double".equals(lsl)) {
							if ("dotted".equals(lsl)) {
								context.setRenderingHint(
										RenderingHints.KEY_ANTIALIASING,
										RenderingHints.VALUE_ANTIALIAS_ON);
							}
							context.setStroke(new BasicStroke(bl));
							context.setDottedDashed("dotted".equals(lsl), "dashed".equals(lsl)); 
							// The curve lies along the middle of the border band: the size is
							// reduced by half of each border, and the half widths are passed as
							// insets.
							context.drawCurvedLine(xx[0],
									yy[0] + ((mode == 4 || mode == 401) ? 1 : 0),
									xx[3] - xx[0] - ((xx[1] - xx[0]) / 2)
											- ((xx[3] - xx[2]) / 2), 
									yy[3] - yy[0] - (yy[1] - yy[0]) / 2
											- (yy[3] - yy[2]) / 2, mode,
									(xx[1] - xx[0]) / 2, 
									(yy[1] - yy[0]) / 2, rr[0], rr[1],
									(int) bt, (int) bb, "double".equals(lsl));
						} else {
							context.setStroke(new BasicStroke(1));
							int[][] xrr = cloneRR(rr, -bl / 2, -bt / 2, -br / 2, -bb / 2);
							context.drawCurvedLine(xx[1], yy[1],
									xx[2] - xx[1], yy[2] - yy[1], mode, 0, 0,
									xrr[0], xrr[1], (int) bt, (int) bb, true);
							xrr = cloneRR(rr, (bl + 1) / 2, (bt + 1) / 2,
									 (br + 1) / 2, (bb + 1) / 2);
							context.drawCurvedLine(xx[0], yy[0],
									xx[3] - xx[0], yy[3] - yy[0], mode, 0, 0,
									xrr[0], xrr[1], (int) bt, (int) bb, true);
						}
					}
				}
				if (drawRight) {
					if (rr == null) {
						context.setStroke(new BasicStroke(1));
						drawRightBorder(xx, yy, context, r, lsr, base);
					} else {
						if (r != null){
							context.setColor(r);
						}
						// The right mode becomes 211 minus 1 when the bottom width is zero and
						// minus 10 when the top width is zero.
						int mode = 2;
						if (bt == 0 || bb == 0) {
							mode = 211 - ((bb == 0) ? 1 : 0) - ((bt == 0) ? 10 : 0);
						}
						if (!"double".equals(lsr)) {
							if ("dotted".equals(lsr)) {
								context.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
										RenderingHints.VALUE_ANTIALIAS_ON);
							}
							context.setStroke(new BasicStroke(br));
							context.setDottedDashed("dotted".equals(lsr), "dashed".equals(lsr)); 
							context.drawCurvedLine(xx[0], yy[0], xx[3] - xx[0]
									- ((xx[1] - xx[0]) / 2) - ((xx[3] - xx[2]) / 2),
									yy[3] - yy[0] - (yy[1] - yy[0]) / 2 - (yy[3] - yy[2]) / 2,
									mode, (xx[1] - xx[0]) / 2, (yy[1] - yy[0]) / 2, 
									rr[0], rr[1], (int) bt, (int) bb, "double".equals(lsr));
						} else {
							context.setStroke(new BasicStroke(1));
							int[][] xrr = cloneRR(rr, -bl / 2, -bt / 2, -br / 2, -bb / 2);
							context.drawCurvedLine(xx[1], yy[1],
									xx[2] - xx[1], yy[2] - yy[1], mode, 0, 0,
									xrr[0], xrr[1], (int) bt, (int) bb, true);
							xrr = cloneRR(rr, (bl + 1) / 2, (bt + 1) / 2, (br + 1) / 2, (bb + 1) / 2);
							context.drawCurvedLine(xx[0], yy[0],
									xx[3] - xx[0], yy[3] - yy[0], mode, 0, 0,
									xrr[0], xrr[1], (int) bt, (int) bb, true);
						}
					}
				}
				if (drawTop) {
					if (rr == null) {
						context.setStroke(new BasicStroke(1));
						drawTopBorder(xx, yy, context, t, lst, vbase);
					} else {
						if (t != null){
							context.setColor(t);
						}
						if (!"double".equals(lst)) {
							if ("dotted".equals(lst)) {
								context.setRenderingHint(
										RenderingHints.KEY_ANTIALIASING,
										RenderingHints.VALUE_ANTIALIAS_ON);
							}
							context.setStroke(new BasicStroke(bt));
							context.setDottedDashed("dotted".equals(lst), "dashed".equals(lst)); 
							context.drawCurvedLine(xx[0], yy[0],
									xx[3] - xx[0] - ((xx[1] - xx[0]) / 2) - ((xx[3] - xx[2]) / 2),
									yy[3] - yy[0] - (yy[1] - yy[0]) / 2 - (yy[3] - yy[2]) / 2,
									1, (xx[1] - xx[0]) / 2, (yy[1] - yy[0]) / 2, 
									rr[0], rr[1], (int) bt, (int) bb, "double".equals(lst));
						} else {
							context.setStroke(new BasicStroke(1));
							int[][] xrr = cloneRR(rr, -bl / 2, -bt / 2, -br / 2, -bb / 2);
							context.drawCurvedLine(xx[1], yy[1],
									xx[2] - xx[1], yy[2] - yy[1], 1, 0, 0,
									xrr[0], xrr[1], (int) bt, (int) bb, true);
							xrr = cloneRR(rr, (bl + 1) / 2, (bt + 1) / 2, (br + 1) / 2, (bb + 1) / 2);
							context.drawCurvedLine(xx[0], yy[0],
									xx[3] - xx[0], yy[3] - yy[0], 1, 0, 0,
									xrr[0], xrr[1], (int) bt, (int) bb, false);
						}
					}
				}
				if (drawBottom) {
					if (rr == null) {
						context.setStroke(new BasicStroke(1));
						drawBottomBorder(xx, yy, context, b, lsb, vbase);
					} else {
						if (b != null){
							context.setColor(b);
						}
						if (!"double".equals(lsb)) {
							if ("dotted".equals(lsb)) {
								context.setRenderingHint(
										RenderingHints.KEY_ANTIALIASING,
										RenderingHints.VALUE_ANTIALIAS_ON);
							}
							context.setStroke(new BasicStroke(bb));
							context.setDottedDashed("dotted".equals(lsb), "dashed".equals(lsb)); 
							context.drawCurvedLine(xx[0], yy[0],
									xx[3] - xx[0] - ((xx[1] - xx[0]) / 2) - ((xx[3] - xx[2]) / 2),
									yy[3] - yy[0] - (yy[1] - yy[0]) / 2 - (yy[3] - yy[2]) / 2,
									3, (xx[1] - xx[0]) / 2, (yy[1] - yy[0]) / 2, 
									rr[0], rr[1], (int) bt, (int) bb, "double".equals(lsb));
						} else {
							context.setStroke(new BasicStroke(1));
							int[][] xrr = cloneRR(rr, -bl / 2, -bt / 2, -br / 2, -bb / 2);
							context.drawCurvedLine(xx[1], yy[1],
									xx[2] - xx[1], yy[2] - yy[1], 3, 0, 0,
									xrr[0], xrr[1], (int) bt, (int) bb, true);
							xrr = cloneRR(rr, (bl + 1) / 2, (bt + 1) / 2, (br + 1) / 2, (bb + 1) / 2);
							context.drawCurvedLine(xx[0], yy[0],
									xx[3] - xx[0], yy[3] - yy[0], 3, 0, 0,
									xrr[0], xrr[1], (int) bt, (int) bb, true);
						}
					}
				}
			}

			// Restores the stroke, dash, antialias hint and colour, because the side painters
			// changed them.
			context.setStroke(new BasicStroke(savw));
            context.setDottedDashed(false, false);
			context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, sx);
			context.setColor(sav);
			if (taggedOutput) {
				context.endArtifact();
			}
		}
	}
    /**
     * Uses the side's colour attribute, or the given default when it is not set.
     */
    protected Color borderColorBottom(Color defaultColor) {
    	return element.style().getColorAttributeValue(
				"border-bottom-color", defaultColor);
	}

	protected Color borderColorTop(Color defaultColor) {
    	return element.style().getColorAttributeValue(
				"border-top-color", defaultColor);
    }

	protected Color borderColorRight(Color defaultColor) {
		return element.style().getColorAttributeValue(
				"border-right-color", defaultColor);

	}

	protected Color borderColorLeft(Color defaultColor) {
		return element.style().getColorAttributeValue(
				"border-left-color", defaultColor);

	}

	/**
	 * Moves each radius that is not zero by the smaller of its two adjacent side values when l is
	 * non-negative, or by the larger when l is negative. Zero radii stay zero, so square corners
	 * stay square. Only the sign of l picks the branch. Example: radius 10 with t 1 and l 2 gives
	 * 11.
	 */
	protected int[][] cloneRR(int[][] rr, float l, float t, float r, float b) {
		int[][] res = new int[2][4];
		if (l < 0) {
			res[0][0] = rr[0][0] > 0 ? rr[0][0] + (int)Math.max(l, t) : 0;
			res[0][1] = rr[0][1] > 0 ? rr[0][1] + (int)Math.max(t, r) : 0;
			res[0][2] = rr[0][2] > 0 ? rr[0][2] + (int)Math.max(r, b) : 0;
			res[0][3] = rr[0][3] > 0 ? rr[0][3] + (int)Math.max(b, l) : 0;			
			res[1][0] = rr[1][0] > 0 ? rr[1][0] + (int)Math.max(l, t) : 0;
			res[1][1] = rr[1][1] > 0 ? rr[1][1] + (int)Math.max(t, r) : 0;
			res[1][2] = rr[1][2] > 0 ? rr[1][2] + (int)Math.max(r, b) : 0;
			res[1][3] = rr[1][3] > 0 ? rr[1][3] + (int)Math.max(b, l) : 0;			
		} else {
			res[0][0] = rr[0][0] > 0 ? rr[0][0] + (int)Math.min(l, t) : 0;
			res[0][1] = rr[0][1] > 0 ? rr[0][1] + (int)Math.min(t, r) : 0;
			res[0][2] = rr[0][2] > 0 ? rr[0][2] + (int)Math.min(r, b) : 0;
			res[0][3] = rr[0][3] > 0 ? rr[0][3] + (int)Math.min(b, l) : 0;			
			res[1][0] = rr[1][0] > 0 ? rr[1][0] + (int)Math.min(l, t) : 0;
			res[1][1] = rr[1][1] > 0 ? rr[1][1] + (int)Math.min(t, r) : 0;
			res[1][2] = rr[1][2] > 0 ? rr[1][2] + (int)Math.min(r, b) : 0;
			res[1][3] = rr[1][3] > 0 ? rr[1][3] + (int)Math.min(b, l) : 0;			
		}
		return res;
	}

	/**
	 * With collapsed borders the default is returned unchanged. For right and bottom, inset gives
	 * the inset colour and outset gives the outset colour. For left and top the two are swapped.
	 * attr is compared by reference, which matches because callers pass the same string literals.
	 */
	protected Color adjustColorToStyle(Color outsetColor,
									   Color insetColor, 
									   Color defaultColor,
									   String attr,
									   String ls) {
		if (collapseBorders()) {
            return defaultColor;
        }
		if (attr != "border-left-style" && attr != "border-top-style"){
			if ("inset".equalsIgnoreCase(ls)) {
            defaultColor = insetColor;
        } else if ("outset".equalsIgnoreCase(ls)){
            defaultColor = outsetColor;
		}
		} else {
			if ("inset".equalsIgnoreCase(ls)) {
            defaultColor = outsetColor;
        } else if ("outset".equalsIgnoreCase(ls)){
            defaultColor = insetColor;
		}
		}
		return defaultColor;
	}

	/**
	 * Dotted and dashed sides place marks along the full outer height, using offsets from
	 * dashCalculator and a thin stroke. Other styles fill the trapezoid between the outer and
	 * inner edges. A 1-wide border is drawn as a single line, and a double border as two lines on
	 * the outer and inner edges.
	 */
	protected void drawLeftBorder(int[] xx, int[] yy, TargetRenderContext ctx,
			Color bc, String ls, float base) {
		int lineStyle = getLineStyle(ls);
		if (bc != null) {
			ctx.setColor(bc);
		}
		if (lineStyle > 0) {
			int borderWidth = xx[1] - xx[0];
			int borderLength = yy[3] - yy[0];
			int[] dots = dashCalculator(lineStyle, borderWidth, borderLength,
					ctx);
			float stroke = ctx.getStrokeWidth();
			ctx.setStroke(new BasicStroke(0.1f));
			// When only two dash offsets come back, two bars each 2/5 of the border length are
			// drawn.
			if (dots.length == 2 && lineStyle == 2) {
				// corners never dashed
				int modifiedWidth = borderWidth * 2;
				modifiedWidth = 2 * borderLength / 5;
				for (int i = 0; i < dots.length; i++) {
					ctx.fillRect(xx[0], dots[i] + yy[0], borderWidth,modifiedWidth);
				}
				ctx.setStroke(new BasicStroke(stroke));
				return;
			}

			for (int i = 0; i < dots.length; i++) {
				if (lineStyle == 1) { // oval
					Object sav = ctx
							.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
					ctx
							.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
									RenderingHints.VALUE_ANTIALIAS_ON);

					ctx.fillOval(xx[0], dots[i] + yy[0], borderWidth * 1.01f,
							borderWidth * 1.01f);
					ctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, sav);
				} else { // rect
					// Each dash reaches to the next offset minus one border width, and minus one
					// more when the width is 1. The last dash is twice the border width.
					int w = borderWidth * 2;
					if (i + 1 < dots.length) {
						w = dots[i+1]
								- dots[i] - borderWidth - (borderWidth == 1 ? borderWidth : 0);
					} 
					ctx.fillRect(xx[0], dots[i] + yy[0], borderWidth, w);
				}
			}
			ctx.setStroke(new BasicStroke(stroke));

		} else {

			int[] xpoints = new int[4];
			int[] ypoints = new int[4];
			xpoints[0] = xx[0];
			xpoints[1] = xx[1];
			xpoints[2] = xx[1];
			xpoints[3] = xx[0];

			ypoints[0] = yy[0];
			ypoints[1] = yy[1];
			ypoints[2] = yy[2];
			ypoints[3] = yy[3];
			if (xx[0] + 1 == xx[1]) {
				ctx.drawLine(xpoints[0], ypoints[0], xpoints[0], ypoints[2]);
			} else {
				if (lineStyle == 0) {
					ctx.fillPolygon(xpoints, ypoints, 4);
				} else {
					ctx.drawLine(xpoints[0], ypoints[0], xpoints[0], ypoints[3]);
					ctx.drawLine(xpoints[1], ypoints[1], xpoints[1], ypoints[2]);
				}
			}
		}
	}

	/**
	 * Mirror of drawLeftBorder on the right side, using xx[2] and xx[3].
	 */
	protected void drawRightBorder(int[] xx, int[] yy, TargetRenderContext ctx,
			Color bc, String ls, float base) {
		int lineStyle = getLineStyle(ls);
		if (bc != null) {
			ctx.setColor(bc);
		}
		if (lineStyle > 0) {
			int borderWidth = xx[3] - xx[2];
			int borderLength = yy[3] - yy[0];
			int[] dots = dashCalculator(lineStyle, borderWidth, borderLength,
					ctx);
			float stroke = ctx.getStrokeWidth();
			ctx.setStroke(new BasicStroke(0.1f));
			if (dots.length == 2 && lineStyle == 2) {
				// corners never dashed
				int modifiedWidth = borderWidth * 2;
				modifiedWidth = 2 * borderLength / 5;
				for (int i = 0; i < dots.length; i++) {
					ctx.fillRect(xx[2], dots[i] + yy[0], borderWidth,
							modifiedWidth);
				}
				ctx.setStroke(new BasicStroke(stroke));
				return;
			}
			for (int i = 0; i < dots.length; i++) {
				if (lineStyle == 1) { // oval
					Object sav = ctx
							.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
					ctx
							.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
									RenderingHints.VALUE_ANTIALIAS_ON);

					ctx.fillOval(xx[2], dots[i] + yy[0], borderWidth * 1.01f,
							borderWidth * 1.01f);
					ctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, sav);
				} else { // rect
					int w = borderWidth * 2;
					if (i + 1 < dots.length) {
						w = dots[i + 1]
								- dots[i] - borderWidth - (borderWidth == 1 ? borderWidth : 0);
					} 
					ctx.fillRect(xx[2], dots[i] + yy[0], borderWidth, w);
				}
			}
			ctx.setStroke(new BasicStroke(stroke));

		} else {
			int[] xpoints = new int[4];
			int[] ypoints = new int[4];
			xpoints[0] = xx[3];
			xpoints[1] = xx[3];
			xpoints[2] = xx[2];
			xpoints[3] = xx[2];

			ypoints[0] = yy[0];
			ypoints[1] = yy[3];
			ypoints[2] = yy[2];
			ypoints[3] = yy[1];
			if (xx[2] + 1 == xx[3]) {
				ctx.drawLine(xpoints[3], ypoints[0], xpoints[3], ypoints[2]);
			} else {
				if (lineStyle == 0) {
					ctx.fillPolygon(xpoints, ypoints, 4);
				} else {
					ctx.drawLine(xpoints[0], ypoints[0], xpoints[1], ypoints[1]);
					ctx.drawLine(xpoints[2], ypoints[2], xpoints[3], ypoints[3]);
				}
			}
		}
	}

	/**
	 * Horizontal version of drawLeftBorder for the top side. Its last dash is one border width
	 * long.
	 */
	protected void drawTopBorder(int[] xx, int[] yy, TargetRenderContext ctx,
			Color bc, String ls, float base) {
		int lineStyle = getLineStyle(ls);
		if (bc != null) {
			ctx.setColor(bc);
		}
		if (lineStyle > 0) {
			int borderWidth = yy[1] - yy[0];
			int borderLength = xx[3] - xx[0];
			int[] dots = dashCalculator(lineStyle, borderWidth, borderLength,
					ctx);
			float stroke = ctx.getStrokeWidth();
			ctx.setStroke(new BasicStroke(0.1f));
			if (dots.length == 2 && lineStyle == 2) {
				// corners never dashed
				int modifiedWidth = borderWidth * 2;
				modifiedWidth = 2 * borderLength / 5;
				for (int i = 0; i < dots.length; i++) {
					ctx.fillRect(dots[i] + xx[0], yy[0],
							modifiedWidth, borderWidth);
				}
				ctx.setStroke(new BasicStroke(stroke));
				return;
			}

			for (int i = 0; i < dots.length; i++) {
				if (lineStyle == 1) { // oval
					Object sav = ctx
							.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
					ctx
							.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
									RenderingHints.VALUE_ANTIALIAS_ON);

					ctx.fillOval(dots[i] + xx[0], yy[0], borderWidth * 1.01f,
							borderWidth * 1.01f);
					ctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, sav);
				} else { // rect
					int w = borderWidth;	
					if (i + 1 < dots.length) {
						w = dots[i + 1]
								- dots[i] - borderWidth - (borderWidth == 1 ? borderWidth : 0);
					} 
					ctx.fillRect(dots[i] + xx[0], yy[0], w, borderWidth);
				}
			}
			ctx.setStroke(new BasicStroke(stroke));

		} else {
			int[] xpoints = new int[4];
			int[] ypoints = new int[4];
			xpoints[0] = xx[0];
			xpoints[1] = xx[3];
			xpoints[2] = xx[2];
			xpoints[3] = xx[1];

			ypoints[0] = yy[0];
			ypoints[1] = yy[0];
			ypoints[2] = yy[1];
			ypoints[3] = yy[1];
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
	}

	/**
	 * Horizontal version for the bottom side, drawn at yy[2].
	 */
	protected void drawBottomBorder(int[] xx, int[] yy, TargetRenderContext ctx,
			Color bc, String ls, float base) {

		int lineStyle = getLineStyle(ls);
		if (bc != null) {
			ctx.setColor(bc);
		}
		if (lineStyle > 0) {
			int borderWidth = yy[3] - yy[2];
			int borderLength = xx[3] - xx[0];
			int[] dots = dashCalculator(lineStyle, borderWidth, borderLength,
					ctx);
			float stroke = ctx.getStrokeWidth();
			ctx.setStroke(new BasicStroke(0.1f));
			if (dots.length == 2 && lineStyle == 2) {
				// corners never dashed
				int modifiedWidth = borderWidth * 2;
				modifiedWidth = 2 * borderLength / 5;
				for (int i = 0; i < dots.length; i++) {
					ctx.fillRect(dots[i] + xx[0], yy[2],
							modifiedWidth, borderWidth);
				}
				ctx.setStroke(new BasicStroke(stroke));
				return;
			}
			
			// For dots elements, marks are visited from last to first and every other one is
			// skipped, so the last mark is always drawn.
			boolean dotsElement = ((this.getElement()).getTag() == HtmlConstants.DOTS) ? true : false;
			
			for (int i = dots.length - 1, k = 0; i >= 0; i--, k++) { 
				if (!dotsElement || k%2 == 0) {
					if (lineStyle == 1) { // oval
						Object sav = ctx
								.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
						ctx
								.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
										RenderingHints.VALUE_ANTIALIAS_ON);

						ctx.fillOval(dots[i] + xx[0], yy[2], borderWidth * 1.01f,
								borderWidth * 1.01f);
						ctx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, sav);
					} else { // rect
						int w = borderWidth * 2;
						if (i + 1 < dots.length) {
							w = dots[i + 1]
									- dots[i] - borderWidth - (borderWidth == 1 ? borderWidth : 0);
						} 
						
						ctx.fillRect(dots[i] + xx[0], yy[2], w, borderWidth);
					}
				}
			}
			ctx.setStroke(new BasicStroke(stroke));

		} else {
			int[] xpoints = new int[4];
			int[] ypoints = new int[4];
			xpoints[0] = xx[1];
			xpoints[1] = xx[2];
			xpoints[2] = xx[3];
			xpoints[3] = xx[0];

			ypoints[0] = yy[2];
			ypoints[1] = yy[2];
			ypoints[2] = yy[3];
			ypoints[3] = yy[3];
			if (yy[2] + 1 == yy[3]) {
				ctx.drawLine(xpoints[3], ypoints[0], xpoints[1], ypoints[0]);
			} else {
				if (lineStyle == 0) {
					ctx.fillPolygon(xpoints, ypoints, 4);
				} else {
					ctx.drawLine(xpoints[0], ypoints[0], xpoints[1], ypoints[1]);
					ctx.drawLine(xpoints[2], ypoints[2], xpoints[3], ypoints[3]);
				}
			}
		}
	}

	/**
	 * Case-insensitive. Dotted gives 1, dashed 2 and double -1. Any other style, or null, gives 0,
	 * which is drawn as a filled solid band.
	 */
	protected int getLineStyle(String style) {
		if (style != null) {
			if ("dotted".equalsIgnoreCase(style)) {
				return 1;
			} else {
				if ("dashed".equalsIgnoreCase(style)) {
					return 2;
				} else {
					if ("double".equalsIgnoreCase(style)) {
						return -1;
					} else
						return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the start offsets of the marks. Dotted steps by 2.5 border widths, and dashed by 3
	 * (6 for a 1-wide border). For dashed, a doubled width is used in the length math. Leftover
	 * pixels are spread over the gaps. Example: width 2, dotted, length 50 gives step 5, 9 gaps
	 * and 3 spare pixels. In unit test mode the offsets are 0, 5, 10, 15, 20, 26, 32, 38, 43 and
	 * 48.
	 */
	public static int[] dashCalculator(int type, int borderWidth, int borderLength, TargetRenderContext ctx) {
        // A zero width yields no marks.
        if (borderWidth == 0) {
            return new int[]{};
        }

		int step;
		if (type == 1) { // oval
			step = (int) (borderWidth * 5f / 2f);
        } else {// square
			step = borderWidth * 3;
		}
        if (borderWidth == 1 && type == 2) {
            step *= 2;
        }
        if (type == 2) {
            borderWidth *= 2;
        }

		// we should place or 2 or 3 dashes
		int dashes = (borderLength - borderWidth) / step;

		// When fewer than two steps fit, dotted gives three dots if the room allows and two
		// otherwise. Dashed gives two long dashes at 0 and at 3/5 of the length.
		if (dashes < 2) {
			if (type == 1) { // 2 or 3 dots

				if (borderLength - 2 * borderWidth > borderWidth * 1.85f) {
					return new int[] { 0,
							(borderLength - borderWidth) / 2,
							borderLength - borderWidth };
				} else {
					return new int[] { 0, borderLength - borderWidth };
				}

			} else { // 2 long dashes
				return new int[] { 0, borderLength - 2 * borderLength / 5 };
			}
		} else {
			// remains is the slack after the full steps. Each gap gets fraction of it, and rest
			// extra pixels are added one each after gap startRest.
			int remains = borderLength - step * dashes - borderWidth;
			int[] result = new int[dashes + 1];
			int fraction = remains / dashes;
			int rest = remains % dashes;
			int startRest = dashes - rest;
            // random start for distributing the remaining pixels; fixed in unit test mode
            startRest = (int)((ctx.isInUnitTestMode() ? 0.5 : Math.random()) * startRest);
			int shift = 0;
			for (int i = 0; i <= dashes; i++) {
				// The last mark always ends flush with the border end.
				if (i == dashes) {
					result[i] = borderLength - borderWidth;
					break;
				}
				result[i] = i * step + shift;
				if (remains > 0) {
					if (remains < fraction) {
						fraction = remains;
					}
					shift += fraction;
					remains -= fraction;
					if (i > startRest && rest > 0) {
						shift++;
						rest--;
					}
				}
			}
			return result;
		}
	}

	/**
	 * Without an element, text is treated as left-to-right.
	 */
	public boolean isRTL() {
		return element != null ? element.isRTL() : false;
	}

    /**
     * Text in an RTL script goes through BidiText twice: first with false, then the result with
     * true. Other text is returned unchanged.
     */
    public static String processRtlWordOrder(String stringValue) {
        if (FontCache.isRtlScript(stringValue)) {
            BidiText bidi = new BidiText(stringValue, false);
            String rtlText = bidi.getProcessedText();
            bidi = new BidiText(rtlText, true);
            stringValue = bidi.getProcessedText();
        }
        return stringValue;
    }

    /**
     * Text in an RTL script goes through BidiText once with true. The button field value uses
     * this.
     */
    protected String processRtl(String stringValue) {
        if (FontCache.isRtlScript(stringValue)) {
            BidiText bidi = new BidiText(stringValue, true);
            stringValue = bidi.getProcessedText();
        }
        return stringValue;
    }


    /**
     * Break with no extent, no format change, undefined width and no requested space.
     */
    public Context.PageBreakRef createAssignedPageBreak(boolean above) {
		return createAssignedPageBreak(above, 0, null, false, false, false, Length.UNDEFINED, 0);
	}

	/**
	 * Same as above, with the given extent.
	 */
	public Context.PageBreakRef createAssignedPageBreak(boolean above, int extent) {
		return createAssignedPageBreak(above, extent, null, false, false, false, Length.UNDEFINED, 0);
	}

	public Context.PageBreakRef createAssignedPageBreak(boolean above, int extent, PageSize format, boolean rotate, boolean landscape, boolean portrait,
                                                        Length newWidth, int requestedSpace) {
		BoxRenderer parent = this.getParent();
        // The format is rotated when landscape is requested but the format is taller than wide, or
        // when portrait is requested but it is wider than tall. A negative newWidth sets
        // resetPageFormatChanges.
        if (format != null && ((!portrait && landscape && format.height > format.width) || (portrait && !landscape && format.height < format.width))) {
            format = format.rotate();
        }
        boolean reset = newWidth != null && newWidth.isNegative();

        // A floating box always takes the break itself, whatever its position in a row.
        if (this.isFloating()) { // the floating element itself is marked for the break
			Context.PageBreakRef pb = new Context.PageBreakRef(this, above, extent);
            pb.rotatePage = rotate;
            pb.resetPageFormatChanges = reset;
            pb.requestedSpace = requestedSpace;
            pb.newFormat = format;
            pb.newWidth = newWidth;
            return pb;
		}
		// Special case when break after top margin
		if (above && extent <= this.marginTop() && parent != null
				&& this.row != null && !this.isOutOfFlowPositioned()) {
			// A box in the first row of a non-body block passes the break up to that block, above
			// it, with extent parent.verticalOffset() - 1, but never below 0. Otherwise the box
			// takes an above-break itself.
			if (parent instanceof BlockRenderer && !parent.isBody()
					&& ((BlockRenderer) parent).isTheFirstRow(this.row)) {
				return parent.createAssignedPageBreak(true, Math.max(0,
						parent.verticalOffset() - 1), format, rotate, landscape, portrait, newWidth, requestedSpace);
			} else {
				Context.PageBreakRef pb = new Context.PageBreakRef(this, true, extent);
                pb.rotatePage = rotate;
                pb.resetPageFormatChanges = reset;
                pb.requestedSpace = requestedSpace;
                pb.newFormat = format;
                pb.newWidth = newWidth;
                return pb;
            }
		}
		Context.PageBreakRef pb = new Context.PageBreakRef(this, above, extent);
        pb.rotatePage = rotate;
        pb.resetPageFormatChanges = reset;
        pb.requestedSpace = requestedSpace;
        pb.newFormat = format;
        pb.newWidth = newWidth;
        return pb;
	}

	/**
	 * Should return relative position from my own left padding edge to my parent left padding edge.
	 * @return offset
	 */
	protected int horizontalOffset(float base) {
		// Only the left border counts here, because padding and margin are zero in this class.
		return borderLeft(base);
	}

    /**
     * Should return horizontal space between my parent left padding edge and my own right padding edge.
     * @return extent size
     */
    public int horizontalExtent(float base) {
		// Only the two borders count here.
		return borderLeft(base)
				+ borderRight(base);
	}

    /**
     * Should return horizontal space between my own left padding edge and my own right padding edge.
     * @return extent size
     */
    protected int horizontalBoxExtent(float base) {
        return horizontalExtent(base);
    }

	/**
	 * Should return relative Y position from my own top padding edge to my parent top padding edge.
	 * @return offset
	 */
	public int verticalOffset() {
		// Zero here, because this class has no top margin, padding or border in its vertical
		// offset.
		return 0;
	}

	/**
	 * Should return vertical space between my parent top padding edge and my own bottom  padding edge.
     * @return extent size
     */
    protected int verticalExtent(float base) {
		return 0;
	}

	/**
	 * A plain box takes no children: adding returns null and the count is 0.
	 */
	public Renderer addChild(Renderer renderer) {
		return null;
	}

	public int getChildrenNumber() {
		return 0;
	}

	protected BoxRenderer getFirstBlockChild() {
		return null;
	}

	protected BoxRenderer getLastBlockChild() {
		return null;
	}

	/**
	 * Only a direct parent that is a BlockRenderer counts as the containing block. Otherwise the
	 * result is null.
	 */
	public BoxRenderer containingBlock(){
		return (parent instanceof BlockRenderer) ? (BlockRenderer)parent : null;
	}
	
	public Style style() {
		return element.style();
	}

	/**
	 * True for a percentage or calculated width, and for flex items also for such a flex-basis.
	 * getWidthObj must not return null.
	 */
	public boolean hasPercentualWidth() {
		Length wo = getWidthObj();
		if (wo.isPercentOrCalculated()) {
            return true;
        }
        if (isFlexibleItem()) {
            Length fb = style().flexBasis();
            if (fb.isPercentOrCalculated()) {
                return true;
            }
        }
		return false;
	}

	/**
	 * False only when there is no background colour and the image is absent or none.
	 */
	public boolean hasBackground() {
		CSSValue bgImage = element.style().getAttribute("background-image");
		if (element.style().getColorAttributeValue("background-color",
				null) == null
				&& (bgImage == null || bgImage == CSSName.NONE)) {
			return false;
		}
		return true;
	}

	/**
	 * The element must be an EmptyBlockElement, or the cast fails.
	 */
	public boolean hasPadding() {
		return ((EmptyBlockElement)element).hasPaddings();
	}

	public boolean hasBorder() {
		return element.hasBorders();
	}

	/**
	 * The base argument is not used. Each border length is computed with 0 as its reference.
	 */
	protected int borderLeft(float base) {
		Length l = element.getBorders().left;
		return l.computeIntValue(0, element);
	}

	protected int borderRight(float base) {
		Length l = element.getBorders().right;
		return l.computeIntValue(0, element);
	}

	/**
	 * A missing element gives zero top and bottom borders.
	 */
	protected int borderTop(float base) {
		if (element == null)
			return 0;
		Length l = element.getBorders().top;
		return l.computeIntValue(0, element);
	}

	protected int borderBottom(float base) {
		if (element == null)
			return 0;
		Length l = element.getBorders().bottom;
		return l.computeIntValue(0, element);
	}

	/**
	 * Padding and margin accessors all return zero in this class.
	 */
	protected int paddingLeft(float base) {
		return 0;
	}

	protected int paddingRight(float base) {
		return 0;
	}

	protected int paddingTop(float base) {
		return 0;
	}

	protected int paddingBottom(float base) {
		return 0;
	}

	protected int marginLeft(float base) {
		return 0;
	}

	protected int marginRight(float base) {
		return 0;
	}
	protected int marginTop(float base) {
		return 0;
	}
	protected int marginBottom(float base) {
		return 0;
	}

	/**
	 * These convenience accessors pass availableWidth for horizontal sides and availableHeight for
	 * vertical ones.
	 */
	public int borderLeft() {
		return borderLeft(this.availableWidth);
	}

	public int borderRight() {
		return borderRight(this.availableWidth);
	}

	public int borderTop() {
		return borderTop(this.availableHeight);
	}

	public int borderBottom() {
		return borderBottom(this.availableHeight);
	}
	public int marginLeft(){
		return marginLeft(this.availableWidth);
	}

	public int marginRight(){
		return marginRight(this.availableWidth);
	}

	public int marginTop(){
		return marginTop(this.availableHeight);
	}

	public int marginBottom(){
		return marginBottom(this.availableHeight);
	}

	public int paddingLeft(){
		return paddingLeft(this.availableWidth);
	}

	public int paddingRight(){
		return paddingRight(this.availableWidth);
	}

	public int paddingTop(){
		return paddingTop(this.availableHeight);
	}

	public int paddingBottom(){
		return paddingBottom(this.availableHeight);
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * False here. drawBorders and adjustColorToStyle switch to collapsed-border rules when this is
	 * true.
	 */
	public boolean collapseBorders() {
		return false;
	}

	public float getWidth() {
		return contentWidth;
	}

	public float getContentWidth() throws ForcedTerminationException {
		return contentWidth; // description see in the Renderer class
	}

    /**
     * Content width plus both borders. Padding is zero in this class.
     */
    public float getOuterWidth() {
        return contentWidth + borderLeft(availableWidth) + borderRight(availableWidth);
    }

    /**
     * Inverse of getOuterWidth. Example: outer 100 with 2 + 2 borders leaves 96.
     */
    public void setOuterWidth(int width) {
        contentWidth = width - horizontalExtent(availableWidth);
    }

    /**
     * Maximum and minimum widths both equal the truncated content width.
     */
    @Override
    public int getMaxWidth(float base) throws ForcedTerminationException {
		return (int) getWidth();
	}
    @Override
	public int getMinWidth(float base) throws ForcedTerminationException {
		return (int) getWidth();
	}

	/**
	 * Outer height equals the content height here.
	 */
	public int getOuterHeight() {
		return getHeight();
	}

}
