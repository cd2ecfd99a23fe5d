/*
 * Lays out one line box of a block: inline items are appended by addItem, which grows the row's
 * baseline and height, consumes availableSpace, and returns a non-OK RStatus when an item or text
 * portion does not fit, so the caller opens a new row. finalizeRow then settles single-item rows,
 * reorders bidi content and recomputes x offsets. Later passes use the row's pos through the
 * TargetRenderContext container stack: findAutoPageBreaks proposes page breaks,
 * alignContentToPageBreaks moves the row below a break, and render applies text alignment or
 * justification while drawing children. Each enterContainer on a path is paired with an
 * exitContainer before returning.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.bidi.BidiText;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.LayoutRect;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RowRenderer extends BoxBaseRenderer {

	/**
	 * Row origin inside the parent; entered as a container by the page-break, render and print
	 * checks.
	 */
	public final LayoutRect pos;
	protected ArrayList<InlineItem> items;

	/**
	 * Shrinks by each accepted item's outer width and by shrink(); the fit tests in addItem
	 * compare against it.
	 */
	public int availableSpace; // not a width of box but a rest of allowed width
	/**
	 * Width the row was created with; noStretch clamps contentWidth to it, and render aligns
	 * against it when the parent is neither floating nor has a display type.
	 */
	public int givenSpace;
	/**
	 * Largest item baseline seen so far; height is kept as this plus the largest descent.
	 */
	public int baseline;

	protected boolean noStretch;
	protected boolean clearFloats;
	
	protected boolean rowFinalized;
	protected boolean endsWithLinebreak;

	/**
	 * A clearFloats value above zero makes isBlank always false for this row.
	 */
	public RowRenderer(BoxRenderer parent, LayoutRect rect, boolean noStretch, int clearFloats) {
		// The parent is set through setParent after construction, not through the super
		// constructor.
		super(null);
		setParent(parent);

		pos = rect;
		this.noStretch = noStretch;
		contentWidth = 0;
		baseline = 0;

		givenSpace = (int) rect.width();
		availableSpace = (int) rect.width();
		availableWidth = availableSpace;
		this.clearFloats = clearFloats > 0;

		items = new ArrayList<InlineItem>();
	}
	
	/**
	 * A row has no layout pass of its own; x positions and height are set by addItem and
	 * finalizeRow.
	 */
	@Override
	public RStatus layout(Renderer.ReflowPhase phase) {
		return RStatus.OK;
	}

	@Override
	public void getDestinationRenderers(Map<String, Renderer> results) {
		if (items != null) {
			for (@SuppressWarnings("unchecked")
			Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
				Renderer child = (Renderer) ii.next();
				testForDestinations(results, child);
				child.getDestinationRenderers(results);
			}
		}
	}

	/**
	 * Accepts an item only if it fits, unless white-space is pre or nowrap. Example:
	 * availableWidth 300, availableSpace 50, item 80 wide gives 80 < 300 and 80 > 50, so
	 * RStatus(80) is returned and nothing is added. An item wider than availableWidth is refused
	 * if noStretch is false, or if the row already has content; a noStretch row that is still
	 * empty accepts it.
	 */
	public RStatus addItem(Renderer renderer, Context context) {

		if (renderer instanceof InlineItem) {

			InlineItem item = (InlineItem) renderer;

			Style.WhiteSpace whitespace = getParent() == null ? null : getParent().getElement().whiteSpace();
			boolean nowrap = false;
			if (whitespace == Style.WhiteSpace.Pre || whitespace == Style.WhiteSpace.Nowrap)
				nowrap = true;
			float outerWidth = item.getOuterWidth();
			
			// A DOTS element is never wrapped and is widened to fill exactly the rest of the row.
			if(renderer.element != null && renderer.element.getTag() == HtmlConstants.DOTS) {
				nowrap = true;
				outerWidth = availableSpace;
				((BoxRenderer) renderer).setOuterWidth((int) outerWidth);
			}

			if (!nowrap) {
				if (outerWidth > availableWidth && !noStretch)
					return new RStatus(outerWidth);
				else if (outerWidth < availableWidth && outerWidth > availableSpace
						|| outerWidth >= availableWidth && contentWidth > 0)
					return new RStatus(outerWidth);
			}

			// Runs before the new item is appended, so it acts on the items already in the row.
			suppressTrailingShy();

			if (item instanceof TableRenderer)
				((TableRenderer) item).row = this;

			// Page-number items are recorded on the context so their row can be found again; one
			// with a destination also turns on anchor lookup.
			if (item instanceof PageNumberRenderer) {
				((PageNumberRenderer) item).row = this;
				context.addPageNumberRendererRow(this);
				if (((PageNumberRenderer) item).getDestination() != null)
					context.setNeedsAnchorsLookup(true);
			}

			int outerHeight = item.getOuterHeight();
			int bl = item.getBaseline(context);

			// Merges the item into the row's vertical metrics. Example: row baseline 12, height 16
			// (descent 4); item height 30, baseline 24 (descent 6) gives baseline 24 and height 24
			// + 6 = 30.
			float currentDescent = height - baseline;
			float itemDescent = outerHeight - bl;

			if (bl > baseline || outerHeight > height || itemDescent > currentDescent) {
				baseline = Math.max(baseline, bl);
				if (currentDescent > itemDescent)
					height = baseline + (int) currentDescent;
				else
					height = baseline + (int) itemDescent;
			}

			// The item is placed at the current right edge of the content, before the width is
			// advanced.
			item.setX(contentWidth);
			availableSpace -= outerWidth;
			contentWidth += outerWidth;
			
			// With noStretch the reported width never exceeds the given width, even if the item
			// overflows.
			if (noStretch && contentWidth > givenSpace)
				contentWidth = givenSpace;

			item.assignToRow(this);

			items.add(item);
			
			return RStatus.OK;

		} else if (renderer instanceof ContentRenderer)
			return addItem(renderer, 0/* fromPos */, context);

		return RStatus.OK;
	}

	/**
	 * Walks back from the last item over TokenRenderers; the first other item, if it is a
	 * StringRenderer, gets suppressShy. Any other item type ends the walk without a call.
	 */
	public void suppressTrailingShy() {
		int i = items.size() - 1;
		while (i >= 0) {
			InlineItem ix = items.get(i);
			if (ix instanceof TokenRenderer) {
				i--;
				continue;
			} else if (ix instanceof StringRenderer)
				((StringRenderer) ix).suppressShy();
			break;
		}
	}

	/**
	 * InlineItems go to the fit check above; ContentRenderers are cut with getPortion using the
	 * remaining space and whether the row is still empty. A refused portion or one that is not the
	 * last token marks endsWithLinebreak. The second case returns continueFrom so the caller can
	 * carry on with the same content in the next row.
	 */
	public RStatus addItem(Renderer item, int fromPos, Context context) {

		if (item instanceof InlineItem)
			return addItem(item, context);

		else if (item instanceof ContentRenderer) {

			ContentRenderer content = (ContentRenderer) item;

			StringRenderer substring = content.getPortion(this, fromPos, availableSpace, items.isEmpty(), context);
			RStatus status = addItem(substring, context);
			if (status != RStatus.OK) {
				endsWithLinebreak = true;
				return status;
			} else if (substring.lastToken)
				return RStatus.OK;
			else {
				endsWithLinebreak = true;
				return new RStatus(substring.continueFrom, true);
			}
		}

		return RStatus.OK;
	}

	/**
	 * Idempotent through rowFinalized; later calls return at once even if items changed.
	 */
	public void finalizeRow(Renderer following) {

		if (rowFinalized)
			return;
		else
			rowFinalized = true;

		if (items == null || items.size() == 0)
			return;

		// A row holding only a DOTS block is emptied and given zero height.
		if (items.size() == 1 && items.get(0) instanceof BlockRenderer
				&& ((BoxBaseRenderer) items.get(0)).getElement().getTag() == HtmlConstants.DOTS) {
			items.remove(0);
			setHeight(0);
			return;
		}

		// A lone token row takes the line height of the following element, or the token's own line
		// height when no following element is known.
		if (items.size() == 1 && items.get(0) instanceof TokenRenderer) {
			if (following != null && following.getElement() != null)
				setHeight((int) following.getElement().getLineHeight());
			else {
				setHeight(((TokenRenderer) (items.get(0))).getLineHeight());
				((TokenRenderer) (items.get(0))).useLineHeight();
			}
			return;
		}

		// Bidi reordering replaces the items list with the reordered chunks when the block has RTL
		// content or is RTL.
		if (getParent().getElement().getBlock().hasRtlContent() || 
				getParent().getElement().getBlock().isRTL()) {			
			BidiText bidi = new BidiText(items, getParent().getElement().getBlock().isRTL());
			items = bidi.reorderChunks();
		}
		
		/* in RTL blocks a leading placeholder or line-break token is moved to the end of the row */ 
		if (getParent().getElement().getBlock().isRTL()) {
			InlineItem item = items.get(0);
			if (item instanceof PlaceholderRenderer || item instanceof TokenRenderer) {
				items.remove(0);
				items.add(item);
			} 
		}

		// Recomputes x offsets from zero in the final order; unlike updatePositions, contentWidth
		// is left unchanged.
		float offset = 0;
		for (@SuppressWarnings("unchecked")
		Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
			InlineItem item = ii.next();
			item.setX(offset);
			offset += item.getOuterWidth();
		}
	}

	@Override
	public int getAbsVerticalPosition() {
		int pp = 0;
		if (pos != null)
			pp = (int) pos.y();
		if (getParent() != null)
			return pp + getParent().getAbsVerticalPosition();
		else
			return pp;
	}

	@Override
	public int getAbsHorizontalPosition() {
		int pp = 0;
		if (pos != null)
			pp = (int) pos.x();
		if (getParent() != null)
			return pp + getParent().getAbsHorizontalPosition();
		else
			return pp;
	}

	@Override
	public Renderer addChild(Renderer renderer) {
		return renderer;
	}

	@Override
	public int getChildrenNumber() {
		return items.size();
	}

	public float getBaseline() {
		return baseline;
	}

	/**
	 * Returns the largest baseline of string and block children, or 0 when there are none; the
	 * stored baseline is used only when items is null.
	 */
	public float getTextBaseline(Context context) {
		if (items != null) {
			int bl = 0;
			for (@SuppressWarnings("unchecked")
			Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
				Renderer child = (Renderer) ii.next();
				if (child instanceof StringRenderer)
					bl = Math.max(bl, ((StringRenderer) child).getBaseline(context));
				else if (child instanceof BlockRenderer)
					bl = Math.max(bl, (int) ((BoxRenderer) child).getTextBaseline(context));
			}
			return bl;
		} else
			return baseline;
	}

	/**
	 * Consumes dx from the remaining space only if enough is left. Example: availableSpace 40 and
	 * dx 50 returns false and leaves 40.
	 */
	public boolean shrink(float dx) {
		if (availableSpace < dx)
			return false;
		else
			availableSpace -= dx;
		return true;
	}

	/**
	 * Returns -1 unless the row holds exactly one box item.
	 */
	public float getBottomMarginOfBlock(float base) {
		if (items.size() == 1 && items.get(0) instanceof BoxBaseRenderer) {
			return ((BoxBaseRenderer) items.get(0)).marginBottom(base);
		}
		return -1;
	}

	/**
	 * Skips rows that end at or above top or start below top + pheight; each return exits the
	 * container it entered.
	 */
	public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top, int pheight) throws IOException {

		RStatus status = RStatus.OK;
		final TargetRenderContext context = (TargetRenderContext) getContext();
		context.enterContainer(pos.location());

		float y = context.getAbsYOffset();
		
		if (y + getHeight() <= top) {
			context.exitContainer();
			return status;
		}
		
		if (y > top + pheight) {
			context.exitContainer();
			return status;
		}

		// A lone token of height 1 counts its line height toward the row's bottom.
		int lineBreak = 0;
		if (items.size() == 1 && items.get(0) instanceof TokenRenderer && items.get(0).getHeight() == 1)
			lineBreak = ((TokenRenderer) items.get(0)).getLineHeight();

		if (items != null) {
			for (@SuppressWarnings("unchecked")
			Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
				InlineItem child = ii.next();
				// Only leaf-like items are tested here; other items are asked to find their own
				// breaks recursively.
				if (child instanceof SelectRenderer || child instanceof InputRenderer 
						|| child instanceof TextareaRenderer || child instanceof StringRenderer
						|| child instanceof PlaceholderRenderer || child instanceof TokenRenderer
						|| child instanceof HrRenderer) {
					int yy = (int) y;
					// A relatively positioned row inside a parent that is not relatively
					// positioned is offset by its top attribute.
					if (isRelPositioned() && !element.getParent().isRelPositioned())
						yy += element.style().getIntAttributeValue("top", 0);

					int parentPadding = 0;
					// On the last row, bottom space of ancestors is added to the row's bottom.
					// Ancestors that are last children without background or border add padding,
					// border and margin, and the first ancestor with background or border adds its
					// padding and border. Example: bottom 990 plus 15 of padding exceeds a page
					// bottom of 1000.
					if (isLastRow()) {
						int trailingspace = 0;
						BoxRenderer parentBox = getParent();
						while (parentBox != null && parentBox.isLastChild() 
								&& !parentBox.hasBackground() && !parentBox.hasBorder()) {
							trailingspace += parentBox.paddingBottom() + parentBox.borderBottom() + parentBox.marginBottom();
							parentBox = parentBox.getParent();
						}
						if (parentBox != null && (parentBox.hasBackground() || parentBox.hasBorder()))
							parentPadding = parentBox.paddingBottom() + parentBox.borderBottom() + trailingspace;
					}
					
					if (yy + baseline - child.getBaseline(context) + child.getOuterHeight()
								+ lineBreak + parentPadding > top + pheight) {
						int maxpage = top + pheight;
						
						// The first row breaks before its parent block, other rows before the
						// overflowing child.
						BoxBaseRenderer originator 
								= isFirstRow() ? (BoxBaseRenderer) getParent() : (BoxBaseRenderer) child;
								
						Context.PageBreakRef pb;
						// An originator taller than a page cannot move whole, so the break is
						// placed at the page bottom relative to yy instead of at its top margin.
						if (originator.getOuterHeight() > pheight) {
							pb = originator.createAssignedPageBreak(true, maxpage - yy + originator.marginTop());
						} else {
							pb = originator.createAssignedPageBreak(true, originator.marginTop());
						}
						
						// Only breaks the context does not already hold are added, and status
						// reports that a break was found.
						if (!context.alreadyHasPagebreak(pb)) {
							pbreaks.add(pb);
							status = new RStatus(1, context);
						}
					}
				} else {
					RStatus res = ((Renderer) child).findAutoPageBreaks(pbreaks, top, pheight);
					if (res != RStatus.OK)
						status = res;
				}
			}
		}
		
		context.exitContainer();

		return status;
	}

	@Override
	public int getMinWidth(float base) throws ForcedTerminationException {
		Style.WhiteSpace whitespace = getParent().element.whiteSpace();

		if (whitespace == Style.WhiteSpace.Pre || whitespace == Style.WhiteSpace.PreWrap)
			return (int) contentWidth;

		else {
			float w = 0;
			if (items != null) {
				for (@SuppressWarnings("unchecked")
				Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
					InlineItem child = ii.next();
					w = Math.max(w, ((Renderer) child).getMinWidth(base));
				}
			}
			return (int) w;
		}
	}

	@Override
	public int alignContentToPageBreaks(Context.PageBreakRef pbreak) throws IOException {

		TargetRenderContext context = (TargetRenderContext) getContext();
		if (items != null) {

			context.enterContainer(pos.location());

			float yy = context.getAbsYOffset();
			
			// The break offset is recalculated before use; if one of this row's children caused
			// the break, the search for a cut line is skipped.
			pbreak.recalcOffset();
			int pBreak = pbreak.getOffset();
			float delta = 0;
			boolean pageBroken = pbreak.originatedByChildOf(this);

			for (@SuppressWarnings({ "unchecked", "rawtypes" })
			Iterator<InlineItem> ii = items.iterator(); !pageBroken && ii.hasNext();) {
				InlineItem child = ii.next();
				if (child instanceof SelectRenderer || child instanceof InputRenderer 
						|| child instanceof TextareaRenderer || child instanceof StringRenderer
						|| child instanceof PlaceholderRenderer || child instanceof TokenRenderer
						|| child instanceof HrRenderer) {
					// Finds the first leaf item whose allocated span contains the break. Example:
					// yy 980, break 1000, span 30: 1000 lies in (980, 1010), so delta is 20.
					if (pBreak > yy && pBreak < yy + computeAllocatedVSpace(child, context)) {
						delta = pBreak - yy;
						break;
					}
				}
			}
			// A row shorter than a page is moved below the break as a whole, and page offsets are
			// recalculated before the count is returned.
			if (delta > 0 && height < context.getPageHeight()) {
				pos.shiftY(delta);
				context.exitContainer();
				context.forcePageOffsetRecalc();
				return context.pageBreaksCount();
			}

			// Otherwise baseline and height are rebuilt from the children, and box children align
			// their own content first.
			int maxHeight = height;

			for (@SuppressWarnings({ "unchecked", "rawtypes" })
			Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
				InlineItem child = ii.next();
				int bl = child.getBaseline(context);
				if (bl > baseline)
					baseline = bl;
				if (child instanceof SelectRenderer || child instanceof InputRenderer 
						|| child instanceof TextareaRenderer || child instanceof StringRenderer
						|| child instanceof PlaceholderRenderer || child instanceof TokenRenderer
						|| child instanceof HrRenderer)
					maxHeight = Math.max(maxHeight, computeAllocatedVSpace(child, context));
				else {
					((BoxRenderer) child).alignContentToPageBreaks(pbreak);
					int allocatedVSpace = computeAllocatedVSpace(child, context);
					maxHeight = Math.max(maxHeight, allocatedVSpace);
				}
			}

			int newHeight = maxHeight;

			height = newHeight;

			context.exitContainer();

		}
		return context.pageBreaksCount();
	}

	/**
	 * Raises the row baseline as a side effect and returns it plus the item's descent. Example:
	 * baseline 12, item baseline 20, height 26 gives baseline 20 and a result of 26.
	 */
	protected int computeAllocatedVSpace(InlineItem item, Context context) {

		int itemHeight = item.getOuterHeight();
		int itemBaseline = item.getBaseline(context);
		float itemDescent = itemHeight - itemBaseline;

		float currentDescent = height - baseline;
		if (itemBaseline > baseline)
			baseline = itemBaseline;
		return baseline + (int) itemDescent;
	}

	@Override
	public RStatus render() throws IOException {
		RStatus status = RStatus.OK;
		final TargetRenderContext context = (TargetRenderContext) getContext();
		context.enterContainer(this.pos.location());
		
		LayoutPoint pos = context.getOffsetOnPage();
		// A row starting at or below the page height is not drawn outside by-page markup;
		// RStatus(context) is returned instead.
		if (!context.isByPageMarkup() && pos.y() >= context.getPageHeight()) {
			RStatus stx = new RStatus(context);
			context.exitContainer();
			return stx;
		}

		// Rows lying wholly above the page are skipped unless the parent writes top-to-bottom,
		// right-to-left.
		if (pos.y() + height < 0 && !getParent().isTBRL()) {
			context.exitContainer();
			return RStatus.OK;
		}

		boolean rtl = getParent().getElement().isRTL();

		if (items != null) {

			Style.TextAlign a = getParent().element.textAlign();
			// Justification is dropped for the last row, rows ending a line or the last token, and
			// pre or pre-wrap text.
			if (a == Style.TextAlign.Justify) {
				InlineItem last = getLastItem();
				if (last instanceof StringRenderer && (((StringRenderer) last).lineBreak
						|| ((StringRenderer) last).lastToken))
					a = Style.TextAlign.Left;
				else if (isLastRow())
					a = Style.TextAlign.Left;
				else {
					Style.WhiteSpace whitespace = getParent().element.whiteSpace();
					if (whitespace == Style.WhiteSpace.Pre || whitespace == Style.WhiteSpace.PreWrap)
						a = Style.TextAlign.Left;
				}
			}

			if (a != Style.TextAlign.Justify) {

				// The alignment width is the parent's content width, or its height for TBRL, when
				// the parent floats or has a display type; otherwise it is givenSpace.
				int base = (parent != null && (parent.getDisplayType() != null || parent.isFloating()))
						? parent.isTBRL() ? parent.height : (int) parent.contentWidth
						: givenSpace;

				// Example: base 300 and contentWidth 200 shift the row right by 50.
				if (a == Style.TextAlign.Center) { // center
					final float shift = (base - contentWidth) / 2f;
					final LayoutPoint shiftInRow = new LayoutPoint(shift, 0);
					context.enterContainer(shiftInRow);
				} else if (a == Style.TextAlign.Right || rtl) { // right
					// In RTL rows the parent's left padding is also taken off the shift, which
					// never goes below 0.
					final float extra = rtl ? parent.paddingLeft(base) : 0;
					final float shift = base > (contentWidth + extra) ? base - contentWidth - extra : 0;
					final LayoutPoint shiftInRow = new LayoutPoint(shift, 0);
					context.enterContainer(shiftInRow);
				}

				for (@SuppressWarnings("unchecked")
				Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
					InlineItem child = ii.next();

					// Items with no element are skipped entirely and are not rendered.
					if (((Renderer) child).element == null)
						continue;
					CSSValue anchor = ((Renderer) child).element.style().getAttribute("melvatro-anchor-name");
					if (anchor != null) {
						// Anchor names and ids become destinations at the row's page y less its
						// top padding; anchor names may also add a bookmark labelled with the
						// element's text.
						context.addDestination(pos.y() - paddingTop(availableWidth), anchor.toString());

						if (context.generateBookmarksFromAnchors()) {
							String label = ((Renderer) child).element.getContent();
							if (label.trim().length() == 0)
								label = anchor.toString();
							context.addBookmark(1, label, "#" + anchor.toString(), this);
						}
					}
					anchor = ((Renderer) child).element.style().getAttribute("id");
					if (anchor != null) 
						context.addDestination(pos.y() - paddingTop(availableWidth), anchor.toString());

					// The first non-OK status stops rendering this row's remaining items.
					RStatus res = ((Renderer) child).render();
					if (res != RStatus.OK) {
						status = res;
						break;
					}
				}

				// Exits the alignment container entered above, under the same conditions.
				if (a == Style.TextAlign.Right || a == Style.TextAlign.Center || rtl)
					context.exitContainer();

			} else { // justified

				// Counts stretchable spaces; the last string is flagged so its trailing space can
				// be handled differently. Anchors of non-string items are registered here.
				int spaces = 0;
				for (@SuppressWarnings("unchecked")
				Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
					InlineItem child = ii.next();
					if (child instanceof StringRenderer)
						spaces += ((StringRenderer) child).spacesNum(!ii.hasNext());
					else if (((Renderer) child).element != null) {
						CSSValue anchor = ((Renderer) child).element.style().getAttribute("melvatro-anchor-name");
						if (anchor != null) {
							context.addDestination(pos.y() - paddingTop(availableWidth), anchor.toString());

							if (context.generateBookmarksFromAnchors()) {
								String label = ((Renderer) child).element.getContent();
								if (label.trim().length() == 0)
									label = anchor.toString();
								context.addBookmark(1, label, "#" + anchor.toString(), this);
							}
						}
						anchor = ((Renderer) child).element.style().getAttribute("id");
						if (anchor != null) 
							context.addDestination(pos.y() - paddingTop(availableWidth), anchor.toString());
					}
				}

				// Spare width is shared per space. Example: availableWidth 300, contentWidth 270
				// and 6 spaces give 5 each; Math.max avoids dividing by zero.
				float quota = (availableWidth - contentWidth) / Math.max(1, spaces);

				int i = 0;
				for (@SuppressWarnings("unchecked")
				Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
					InlineItem child = ii.next();
					// Each item is shifted by the extra width of all spaces in the strings before
					// it.
					float shift = i * quota;
					final LayoutPoint shiftInRow = new LayoutPoint(shift, 0);
					context.enterContainer(shiftInRow);

					RStatus res;
					if (child instanceof StringRenderer)
						res = ((StringRenderer) child).render(context, quota, !ii.hasNext());
					else
						res = ((Renderer) child).render();
					context.exitContainer();
					if (res != RStatus.OK) {
						status = res;
						// On failure both the shift container and the row container are exited
						// before returning.
						context.exitContainer();
						return status;
					}
					if (child instanceof StringRenderer)
						i += ((StringRenderer) child).spacesNum(!ii.hasNext());
				}
			}
		}

		context.exitContainer();
		return status;
	}
	
	@Override
	public boolean doesNotPrintToPage() throws IOException {
		boolean status = true;
		final TargetRenderContext context = (TargetRenderContext) getContext();
		context.enterContainer(this.pos.location());
		LayoutPoint pos = context.getOffsetOnPage();
		if (!context.isByPageMarkup() 
				&& pos.y() >= context.getPageHeight()) {
			context.exitContainer();
			return true;
		}

		if (pos.y() + height <= 0) {
			context.exitContainer();
			return true;
		}

		boolean rtl = getParent().getElement().isRTL();

		if (items != null) {

			Style.TextAlign a = getParent().element.textAlign();
			// Unlike render, justification is kept on the last row here.
			if (a == Style.TextAlign.Justify) {
				InlineItem last = getLastItem();
				if (last instanceof StringRenderer && (((StringRenderer) last).lineBreak
						|| ((StringRenderer) last).lastToken))
					a = Style.TextAlign.Left;
				else {
					Style.WhiteSpace whitespace = getParent().element.whiteSpace();
					if (whitespace == Style.WhiteSpace.Pre || whitespace == Style.WhiteSpace.PreWrap)
						a = Style.TextAlign.Left;
				}
			}

			if (a != Style.TextAlign.Justify) {

				int base = (parent != null && (parent.getDisplayType() != null || parent.isFloating()))
						? (int) parent.contentWidth
						: givenSpace;

				if (a == Style.TextAlign.Center) { // center
					float shift = (base - contentWidth) / 2f;
					LayoutPoint shiftInRow = new LayoutPoint(shift, 0);
					context.enterContainer(shiftInRow);
				} else if (a == Style.TextAlign.Right || rtl) { // right
					float extra = rtl ? parent.paddingLeft(base) : 0;
					final float shift = base > (contentWidth + extra) ? base - contentWidth - extra : 0;
					LayoutPoint shiftInRow = new LayoutPoint(shift, 0);
					context.enterContainer(shiftInRow);
				}

				for (@SuppressWarnings("unchecked")
				Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
					InlineItem child = ii.next();

					if (((Renderer) child).element != null && !((Renderer) child).doesNotPrintToPage()) {
						status = false;
						break;
					}
				}

				if (a == Style.TextAlign.Right || a == Style.TextAlign.Center || rtl)
					context.exitContainer();

			} else { // justified

				int spaces = 0;

				// Quota stays 0, so justified items are tested without any shift.
				float quota = 0;

				int i = 0;
				for (@SuppressWarnings("unchecked")
				Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
					InlineItem child = ii.next();
					float shift = i * quota;
					LayoutPoint shiftInRow = new LayoutPoint(shift, 0);
					context.enterContainer(shiftInRow);

					boolean res;
					if (child instanceof StringRenderer)
						res = ((StringRenderer) child).doesNotPrintToPage();
					else
						res = ((Renderer) child).doesNotPrintToPage();
					context.exitContainer();
					if (!res) {
						context.exitContainer();
						return res;
					}
				}
			}
		}

		context.exitContainer();
		return status;
	}

	@Override
	public Context getContext() {
		if (items != null && !items.isEmpty()) {
			for (InlineItem i : items) {
				Context ctx = ((Renderer) i).getContext();
				if (ctx != null)
					return ctx;
			}
		}
		return getParent() == null ? null : getParent().getContext();
	}

	/**
	 * Returns the child's x plus the alignment shift. Example, right aligned: base 300,
	 * contentWidth 250, trailing space 4, x 10 gives 64. Centered with the same numbers: (300 -
	 * 250 + 4) / 2 = 27, plus 10 gives 37.
	 */
	public int getOffsetInRow(Renderer child) {
		
		int res = 0;
		float endSpace = 0;
		
		Style.TextAlign a = getParent().element.textAlign();
		if (a == Style.TextAlign.Right || a == Style.TextAlign.Center
				|| getParent().element.isRTL()) {
			// A trailing space on the last string is measured with the font of that string's
			// parent, using the child's AWT setting.
			InlineItem lastChild = items != null && items.size() > 0 ? items.get(items.size() - 1) : null;
			if (lastChild != null && lastChild instanceof StringRenderer 
					&& ((StringRenderer)lastChild).endsWithASpace()) {
				Renderer parent = ((Renderer) lastChild).getParent();
				if (parent != null)
					endSpace = parent.element.getFontMetrics().getStringWidth(" ", child.isUseAwt());			
			}
		}

		int base = (this.parent != null) ? (int) this.parent.contentWidth : givenSpace;

		if (a == Style.TextAlign.Right || getParent().element.isRTL()) {
			res += (base > contentWidth) ? base - contentWidth + endSpace: 0;
		} else if (a == Style.TextAlign.Center)
			res += (base - contentWidth + endSpace) / 2f;

		res += (int) child.getX();
		return res;
	}

	/**
	 * Both checks assume the parent is a BlockRenderer.
	 */
	protected boolean isFirstRow() {
		return ((BlockRenderer) getParent()).isFirstRow(this);
	}

	protected boolean isLastRow() {
		return ((BlockRenderer) getParent()).isLastRow(this);
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder("[");
		if (items != null) {
			for (@SuppressWarnings("unchecked")
			Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
				InlineItem child = ii.next();
				res.append(child.toString());
			}
		}
		res.append("]");
		return res.toString();
	}

	public StringBuilder dump(int mode, int indent) {
		final StringBuilder indentString = getIndent(indent);
		final StringBuilder res = new StringBuilder(indentString).append("<row>").append(" (").append((int) pos.x())
				.append(", ").append((int) pos.y()).append(")\n");
		if (items != null) {
			for (@SuppressWarnings("unchecked")
			Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
				InlineItem child = ii.next();
				res.append(child.dump(mode, indent + 1));
			}
		}
		return res;
	}

	/**
	 * A row also counts as empty when its first item has no children and no vertical extent,
	 * unless it is a horizontal rule.
	 */
	public boolean noContent() {
		if (items.size() == 0) {
			return true;
		}

		BoxBaseRenderer r = (BoxBaseRenderer) items.get(0);
		if (r.getChildrenNumber() == 0 && r.verticalExtent(0) == 0 && !(r instanceof HrRenderer))
			return true;

		return false;
	}

	public boolean containsOnlyBlock() {
		if (items.size() != 1) {
			return false;
		}

		Renderer r = (Renderer) items.get(0);
		if (!(r instanceof BlockRenderer) && !(r instanceof TableRenderer))
			return false;

		return true;
	}

	public boolean isEmpty() {
		return items.size() == 0;
	}

	public boolean isBlank() {
		// Rows that clear floats are never blank; otherwise every item must be a string that is
		// not a token and prints as empty text.
		if (clearFloats)
			return false;
		if (items.size() == 0)
			return true;
		for (InlineItem li : items) {
			if (!(li instanceof TokenRenderer) && li instanceof StringRenderer && "".equals(li.toString()))
				continue;
			else
				return false;
		}
		return true;
	}

	/**
	 * A single empty token counts as a line break only after a previous row that is not a
	 * non-blank BlockRowRenderer.
	 */
	public boolean isLinebreak(RowRenderer prevRow) {
		if (items.size() == 0)
			return false;
		if (items.size() == 1) {
			InlineItem li = getLastItem();
			if (prevRow != null && !(prevRow instanceof BlockRowRenderer && !prevRow.isBlank()) 
					&& li instanceof TokenRenderer && "".equals(li.toString())) {
				return true;
			}
		}
		return false;
	}

	public InlineItem getLastItem() {
		if (items == null || items.size() == 0)
			return null;
		return items.get(items.size() - 1);
	}

	/**
	 * Returns null when the renderer is the first item; if it is not found, the last item is
	 * returned.
	 */
	public InlineItem getPrevItem(Renderer renderer) {
		if (items == null || items.size() == 0)
			return null;

		Iterator<InlineItem> ii = items.iterator();
		InlineItem e = ii.next();
		if (e == renderer)
			return null;

		while (ii.hasNext()) {
			InlineItem i = ii.next();
			if (i == renderer)
				return e;
			else
				e = i;
		}
		return e;
	}

	/**
	 * Derives the width a percentage-sized item implies. Example: an item 150 wide at 50% gives
	 * 150 / 0.5 = 300, and the larger of this and contentWidth is used. Flex rows use contentWidth
	 * alone.
	 */
	public float computePercentualBase() {
		if (items == null || items.size() == 0)
			return 0;
		
		if (this instanceof FlexRowRenderer)
			return contentWidth;

		Iterator<InlineItem> ii = items.iterator();
		float width = contentWidth;
		while (ii.hasNext()) {
			InlineItem i = ii.next();
			Length wo = ((Renderer) i).getWidthObj();
			if (wo.isPercent() && !wo.isZero())
				width = Math.max(width, i.getWidth() / wo.computeValue(1f, element));
		}
		return width;
	}

	public ArrayList<PageNumberRenderer> getPageNumberRenderers() {
		ArrayList<PageNumberRenderer> res = new ArrayList<PageNumberRenderer>();
		if (items != null) {
			for (@SuppressWarnings("unchecked")
			Iterator<InlineItem> ii = items.iterator(); ii.hasNext();) {
				InlineItem child = ii.next();
				if (child instanceof PageNumberRenderer)
					res.add((PageNumberRenderer) child);
			}
		}
		return res;
	}
	
	/**
	 * Lays the items out left to right from zero and sets contentWidth to their total outer width.
	 */
	public void updatePositions() {
		if (items != null) {
			Iterator<InlineItem> ii = items.iterator();
			float pos = 0;
			while (ii.hasNext()) {
				InlineItem child = ii.next();
				child.setX(pos);
				pos += child.getOuterWidth();
			}
			contentWidth = pos;
		}
	}

	public BoxRenderer getItem() {
		return null;
	}

	public boolean hasAbs() {
		return false;
	}

	/**
	 * For a row, the preferred minimum is its outer width.
	 */
	public float getMinPrefWidth() {
		return getOuterWidth();
	}
}
