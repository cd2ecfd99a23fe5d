/*
 * Lays out a block box's child renderers into rows, placing left and right floats beside them and
 * handing absolutely positioned boxes to the nearest positioned ancestor, then fits the result to
 * page breaks and paints it. addChild fills the child list. layout walks that list in order,
 * opening each row where getNextRowPosition finds room between floats, and returns an RStatus with
 * a required width when its caller must retry wider. alignContentToPageBreaks, findAutoPageBreaks,
 * doesNotPrintToPage and render then traverse the rows, floats and absolute children that layout
 * built. All of them work through container offsets and widths pushed onto the shared Context.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.css.CssConstants;
import com.melvatro.html.doc.elements.BranchElement;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.ComputedMarginValues;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.LayoutRect;
import com.melvatro.html.doc.util.LayoutTuple;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.util.Base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lays out the children of a block element into rows, handling floats and
 * absolutely positioned children, and renders the resulting rows.
 */

public class BlockRenderer extends BoxRenderer implements InlineItem {

    /**
     * Smallest size, in layout units, that rows work with. It is the floor for the inner width
     * when stretching is forbidden, the lower bound of the row-height step in getNextRowPosition,
     * and the width request used when a new row only needs to exist.
     */
    public static final float MIN_ROW_WIDTH = 1;
    /**
     * Child renderers in document order, filled by addChild and null until the first child is
     * accepted. Absolutely positioned boxes are not stored here; their wrappers go to abs, but any
     * position anchors created for them are stored here.
     */
    protected ArrayList<Renderer> children;
    protected RowRenderer currentRow;
    /**
     * Rows built by the last layout pass, top to bottom, or reversed for reverse flex layouts. The
     * list is cleared and refilled by every pass that is not skipped.
     */
    protected ArrayList<RowRenderer> rows;
    /**
     * Wrappers for children floated left, in the order they were met. Each wrapper holds the
     * float's offset and size inside this box's content area, and the list is cleared at the start
     * of every layout pass.
     */
    protected ArrayList<FloatingElementRenderer> leftFloats;
    /**
     * Right-float counterpart of leftFloats. Offsets are measured from the content's left edge, so
     * they are moved when contentWidth shrinks at the end of layout.
     */
    protected ArrayList<FloatingElementRenderer> rightFloats;
    /**
     * Absolutely positioned wrappers whose containing block is this renderer. Only the body,
     * absolutely or relatively positioned boxes and page markup renderers accept entries. After
     * layout the list is sorted by ascending z-index, and render paints in that order.
     */
    protected ArrayList<AbsolutePositionedRenderer> abs;
    /**
     * Fixed at 20 here. getNextRowPosition uses it as the number of one-unit steps when it walks
     * back to a higher row position, and startTag passes it to table cells.
     */
    private float lineHeight = 20f;
    /**
     * Bottom edge of the laid-out rows and floats, plus absolute children for the body. layout
     * compares it with height to decide on overflow growth and vertical alignment.
     */
    protected float contentHeight;
    protected float x;//offset in parent's row
    /**
     * Vertical shift of the rows inside the box for middle or bottom alignment. It is entered as
     * an extra container before rows are painted, checked or page-aligned.
     */
    protected int valignOffset;
    /**
     * Cached minimum content width; a negative value means nothing is cached. resetMinWidth sets
     * it to -1 so that getMinWidth computes it again.
     */
    protected int minWidth = -32768;
    /**
     * Cached result of getMaxWidth. It is reused whenever it is positive, whatever base is passed
     * later.
     */
    protected int maxWidth = -32768;
    /**
     * Container width of the last completed layout pass. During a pass it holds a sentinel value,
     * so a pass that returns early leaves no matching record and the next call does the work
     * again.
     */
    private float lastRelayoutBase = -(32768 * 5);
    /**
     * Parent's inner height as seen by the last pass. A different parent height forces a new
     * layout even at the same width.
     */
    private float lastRelayoutHeightBase = -(32768 * 5);
    /**
     * Phase of the last completed pass; it is null while a pass is running.
     */
    private ReflowPhase lastPhase;
    /**
     * Passed into every temporary Context built for measuring in getMaxWidth and reLayout. That
     * context's usesAwt value then drives text width measurement.
     */
    protected boolean useAwt;
    /**
     * Cache for getAbsPositionedBottomEdge, where -32768 means not yet computed. A local variable
     * with the same name hides this field inside layout.
     */
    private int bottomEdge = -32768;

    public BlockRenderer(Element element) {
        super(element);
    }

    public boolean isUseAwt() {
        return useAwt;
    }

    /**
     * Returns this renderer so that calls can be chained.
     */
    public Renderer setUseAwt(boolean useAwt) {
        this.useAwt = useAwt;
        return this;
    }

    protected int getNumberInParentList() {
        return 0;
    }

    /**
     * Returns null when there are no children or when the index is past the end of the list.
     */
    public Renderer getChildAt(int i) {
        if (children != null && children.size() > i) {
            return children.get(i);
        }
        return null;
    }

    /**
     * Attaches a child renderer and returns it, or returns null when nothing was stored. Renderers
     * of display:none elements and the table part renderers are refused. An absolutely positioned
     * box is returned as if attached, although only its wrapper, and an anchor when needed, are
     * stored.
     */
    public Renderer addChild(Renderer renderer) {
        if (renderer != null && (renderer.element == null || renderer.element.getDisplayType() != CSSName.NONE)) {
            // Column, colgroup, cell, row, section and caption renderers are laid out by their
            // table, so a block does not place them in its rows.
            if (renderer instanceof TableColumnRenderer || renderer instanceof TableColgroupRenderer) {
                return null;//these are only for the layout
            } else if (renderer instanceof TableCellRenderer || renderer instanceof TableRowRenderer
                    || renderer instanceof TableSectionRenderer || renderer instanceof TableCaptionRenderer) {
                return null;//these are only for the layout
            }
            // An absolutely positioned box is wrapped, and the render context records the
            // box-to-wrapper pair. addAbsChild then hands the wrapper to the nearest ancestor that
            // accepts it. The box itself takes no room in this block's rows.
            if (renderer.element.isAbsPositioned() && renderer instanceof BoxRenderer && !(renderer instanceof AnchorRenderer)) {
                AbsolutePositionedRenderer absRend = new AbsolutePositionedRenderer((BoxRenderer) renderer, this);
                TargetRenderContext context = (TargetRenderContext) getContext();
                context.addAbsWrapper((BoxRenderer) renderer, absRend);
                addAbsChild(absRend);
                // When the element lacks one of its coordinates, an AnchorRenderer for it is added
                // as a normal child at this point. The anchor is given the box and registered on
                // the wrapper. The loops over abs in render and in the page-break code skip
                // entries whose positionAnchor is set.
                if (!renderer.element.hasBothCoordinates()) {
                    AnchorRenderer positionAnchor = new AnchorRenderer(renderer.element);
                    positionAnchor.setAbsRenderer((BoxRenderer) renderer);
                    addChild(positionAnchor);
                    absRend.addPositionAnchor(positionAnchor);
                }
                return renderer;
            } else if (renderer instanceof PageMarkupRenderer) {
                // A page markup renderer is preceded in children by an anchor for its element,
                // which is registered on the markup renderer. The markup renderer itself is added
                // just below.
                AnchorRenderer positionAnchor = new AnchorRenderer(renderer.element);
                addChild(positionAnchor);
                ((PageMarkupRenderer) renderer).addPositionAnchor(positionAnchor);
            }
            // The children list is created lazily when the first child is accepted.
            if (children == null) {
                children = new ArrayList<Renderer>();
            }
            children.add(renderer);
            renderer.setParent(this);
            return renderer;
        }
        return null;
    }

    /**
     * Swaps the last child with the one before it, and only when the given renderer is that last
     * child; otherwise nothing changes. Example: children [a, b, c] and moveChildUp(c) give [a, c,
     * b].
     */
    public void moveChildUp(Renderer renderer) {
        if (renderer == null) {
            return;
        }
        if (children != null && children.size() > 1) {
            Renderer lastOne = children.get(children.size() - 1);
            if (lastOne == renderer) {
                children.remove(children.size() - 1);
                children.add(children.size() - 1, renderer);
            }
        }
    }

    /**
     * Depth-first search for the box renderer whose element is the DOM parent of the given
     * renderer's element. It returns this box if it owns that element, otherwise the first match
     * found among child boxes in child order, or null if none matches.
     */
    public BoxRenderer findParentRenderer(Renderer renderer) {
        if (renderer == null || renderer.element == null) {
            return null;
        }
        if (renderer.element.getParent() == element) {
            return this;
        }
        if (children != null && !children.isEmpty()) {
            for (Renderer r : children) {
                if (r instanceof BoxRenderer) {
                    BoxRenderer p = ((BoxRenderer) r).findParentRenderer(renderer);
                    if (p != null) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stores the wrapper here when this renderer can act as a containing block: the body, an
     * absolutely or relatively positioned box, or page markup. Otherwise it asks the parent, so
     * the call climbs the tree until some renderer accepts. Returns the accepting block, or null
     * when the chain ends without one.
     */
    public BlockRenderer addAbsChild(AbsolutePositionedRenderer child) {
        if (isBody() || isAbsPositioned() || isRelPositioned() || this instanceof PageMarkupRenderer) {
            if (abs == null) {
                abs = new ArrayList<AbsolutePositionedRenderer>();
            }
            abs.add(child);
            return this;
        } else if (getParent() != null) {
            return getParent().addAbsChild(child);
        } else {
            return null;
        }
    }

    public int getChildrenNumber() {
        if (children == null) {
            return 0;
        }
        return children.size();
    }

    /**
     * True only when the renderer is the first child after any leading blank text, and that child
     * is a box.
     */
    protected boolean isTheFirstChild(Renderer renderer) {
        return renderer == getFirstBlockChild();
    }

    /**
     * Skips leading blank content renderers, and the first other child decides. A box is returned;
     * anything else, such as non-blank text, ends the search with null.
     */
    protected BoxRenderer getFirstBlockChild() {
        for (int i = 0; i < getChildrenNumber(); i++) {
            Renderer r = children.get(i);
            if (r instanceof ContentRenderer && ((ContentRenderer) r).isBlank()) {
                continue;
            } else if (r instanceof BoxRenderer) {
                return (BoxRenderer) r;
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * Looks only at the child directly after current, without skipping blank text, and returns it
     * if it is a box. Returns null when current is absent or last, or when the next child is not a
     * box.
     */
    protected BoxRenderer getNextBlockChild(BoxBaseRenderer current) {
        if (children == null) {
            return null;
        }
        int curind = children.indexOf(current);
        if (curind < 0 || curind == (getChildrenNumber() - 1)) {
            return null;
        } else {
            Renderer r = children.get(curind + 1);
            if (r instanceof BoxRenderer) {
                return (BoxRenderer) r;
            } else {
                return null;
            }
        }
    }

    /**
     * Mirror of getNextBlockChild for the child directly before current.
     */
    protected BoxRenderer getPrevBlockChild(BoxBaseRenderer current) {
        if (children == null) {
            return null;
        }
        int curind = children.indexOf(current);
        if (curind <= 0) {
            return null;
        } else {
            Renderer r = children.get(curind - 1);
            if (r instanceof BoxRenderer) {
                return (BoxRenderer) r;
            } else {
                return null;
            }
        }
    }

    /**
     * Same scan as getFirstBlockChild, run from the end of the list.
     */
    protected BoxRenderer getLastBlockChild() {
        for (int i = getChildrenNumber() - 1; i >= 0; i--) {
            Renderer r = children.get(i);
            if (r instanceof ContentRenderer && ((ContentRenderer) r).isBlank()) {
                continue;
            } else if (r instanceof BoxRenderer) {
                return (BoxRenderer) r;
            } else {
                break;
            }
        }
        return null;
    }

    protected boolean isTheLastChild(Renderer renderer) {
        return renderer == getLastBlockChild();
    }

    /**
     * Identity check against the first row of the last layout; false when there are no rows.
     */
    public boolean isTheFirstRow(RowRenderer rr) {
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        return rows.get(0) == rr;
    }

    /*
     * Lays this renderer out in a separate context with the given base
     * to determine its max. width; the result is cached.
     */
    public int getMaxWidth(float base) {
        // Measures by laying out in the MaxWidth phase, which starts the box compact, inside a
        // temporary Context whose container width is base. The document's context is swapped out
        // and restored afterwards. An IOException ends the pass silently, and the width reached so
        // far is used. The result is the content width rounded up, cached once it is positive.
        if (maxWidth > 0) {//already calculated
            return maxWidth;
        }
        float heightBase = element.getDocument().getUserSpaceHeight();
        Context savedContext = getContext();
        Context ctx = new Context(null, null, base, heightBase, useAwt);
        getElement().getDocument().setContext(ctx);
        ReflowPhase phase = ReflowPhase.MaxWidth;
        try {
            layout(phase);
        } catch (IOException ex) {
        }
        // Page breaks recorded while measuring are copied into the saved context before it is put
        // back.
        copyPageBreaks(savedContext, ctx);
        getElement().getDocument().setContext(savedContext);
        maxWidth = (int) Math.ceil(getWidth());
        return maxWidth;
    }

    /**
     * Final layout at the given width in the ApplyComputed phase. The temporary Context starts
     * with a Short.MAX_VALUE container width, and base is pushed on top of it as the current
     * container width. The finally block pops that width, copies page breaks back and restores the
     * saved context even when layout throws. An IOException just ends the call.
     */
    public void reLayout(float base) throws ForcedTerminationException {//we are going to do a final layout
        float heightBase = element.getDocument().getUserSpaceHeight();
        Context savedContext = getContext();
        Context ctx = new Context(null, null, Short.MAX_VALUE, heightBase, useAwt);
        getElement().getDocument().setContext(ctx);
        ctx.setNewContainerWidth(base);
        ReflowPhase phase = ReflowPhase.ApplyComputed;
        try {
            layout(phase);
        } catch (IOException ex) {
            return;
        } finally {
            ctx.resetNewContainerWidth();
            copyPageBreaks(savedContext, ctx);
            getElement().getDocument().setContext(savedContext);
        }
    }

    /**
     * Minimum content width plus the horizontal margins, borders and padding resolved against
     * base.
     */
    @Override
    public int getOuterMinWidth(float base) throws ForcedTerminationException {
        return getMinWidth(base) + horizontalExtent(base);
    }

    /**
     * Without rows, this falls back to the inherited value. With rows, it takes the widest of
     * several measures. For each block row item (page markup rows skipped) it uses the item's
     * outer width and its content width plus horizontal extent. For every other row it uses that
     * row's minimum width.
     */
    public float getContentWidth() throws ForcedTerminationException {
        if (rows == null || rows.isEmpty()) {
            return super.getContentWidth();
        }
        float w = 0;
        for (RowRenderer r : rows) {
            if (r instanceof BlockRowRenderer) {
                InlineItem item = ((BlockRowRenderer) r).item;
                if (item instanceof PageMarkupRenderer) {
                    continue;
                }
                if (item != null) {
                    w = Math.max(w, ((BlockRowRenderer) r).item.getOuterWidth());
                    if (((BlockRowRenderer) r).item instanceof BoxRenderer) {
                        w = Math.max(w, ((BoxRenderer) ((BlockRowRenderer) r).item).getContentWidth() +
                                ((BoxRenderer) ((BlockRowRenderer) r).item).horizontalExtent(availableWidth));
                    }
                }
            } else {
                w = Math.max(w, r.getMinWidth(availableWidth));
            }
        }
        return w;
    }

    /**
     * Clears the cached widths on this box and, recursively, on child boxes. The value -1 fails
     * the minWidth >= 0 cache test, so the next getMinWidth computes again.
     */
    public void resetMinWidth() {
        minWidth = -1;
        contentWidth = -1;
        outerWidth = -1;
        if (children != null) {
            for (Renderer r : children) {
                if (r instanceof BoxRenderer) {
                    ((BoxRenderer) r).resetMinWidth();
                }
            }
        }
    }

    protected boolean isPercentFlexBasis() {
        return false;
    }

    /**
     * Minimum content width for the given container width. A fixed width, flex basis or min-width
     * decides it directly; otherwise the children's outer minimum widths do. The result is cached
     * only when no auto, percentage or flex-dependent size took part, since those change with
     * base.
     */
    public int getMinWidth(float base) throws ForcedTerminationException {
        if (minWidth >= 0) {
            return minWidth;
        }
        // For isTBRL boxes the minimum is one line height, cached at once.
        if (isTBRL()) {
            minWidth = (int) style().getLineHeight();
            return minWidth;
        }
        boolean doNotCache = false;
        float computedWidth = 0;
        // With box sizing, width values include border and padding, so that horizontal part is
        // subtracted from them below.
        int hBoxExtent = isBoxSized() ? horizontalBoxExtent(base) : 0;
        base = Math.max(0, base);
        boolean hasWidth = false;
        if (!isTableCell()) {//for table cells we have TableRow reposnsible, so keep width attributes virgin here
            Length wo = getWidthObj();
            if (wo.isAuto() || wo.isPercentOrCalculated()) {
                doNotCache = true;
            }
            // For flex items, a positive flex-shrink drops width entirely. Otherwise a non-auto
            // flex-basis replaces width, and a zero basis becomes 0.001 so it counts as a given
            // width and the children are not consulted. An auto basis combined with a percentage
            // width is dropped when the container does not wrap.
            if (isFlexibleItem()) {
                Length fb = style().flexBasis();
                if (style().flexShrink().computeValue(1, element) > 0) {
                    doNotCache = true;
                    wo = Length.UNDEFINED;
                } else if (!fb.isAuto()) {//flex basis will define our size at flex contex
                    if (fb.isZero()) {
                        fb = getLengthFactory().instance(0.001f);
                        doNotCache = true;
                    }
                    if (fb.isPercentOrCalculated()) {
                        doNotCache = true;
                    }
                    wo = fb;
                } else if (wo.isPercentOrCalculated()) {
                    //auto basis and percentual width. Use 'width' measure - auto if no-wrap
                    if (noFlexWrap()) {
                        doNotCache = true;
                        wo = Length.UNDEFINED;
                    }
                }
            }
            // A fixed width gives the answer directly, and hasWidth stops the children scan.
            // Example: width 200 with box sizing and 11 of padding plus border on each side gives
            // 200 - 22 = 178.
            if (!wo.isUndefined() && !wo.isPercentOrCalculated()) {
                hasWidth = !wo.isPercentOrCalculated();
                computedWidth = wo.computeValue(base, element) - hBoxExtent;
            } else if (isBody()) {
                computedWidth = (int) base - horizontalExtent(base);
            } else if (!wo.isPercentOrCalculated() && !wo.isUndefined() && !keepCompact() && !getParent().isTableCell()) {
                computedWidth = (int) base - horizontalExtent(base);
            }
            // A positive or percentage min-width raises the result to at least base, or to the
            // resolved min-width minus the box extent when that is larger.
            wo = getMinWidthObj();
            if (!wo.isAuto() && (wo.value() > 0 || wo.isPercentOrCalculated())) {
                hasWidth = !wo.isPercentOrCalculated();
                if (isFlexibleItem() && wo.isPercentOrCalculated() && noFlexWrap()) {
                    doNotCache = true;
                }
                computedWidth = (int) Math.max(base, wo.computeValue(base, element) - hBoxExtent);
            }
            // A positive result becomes the base that children are measured against.
            if (computedWidth > 0) {
                base = computedWidth;
            }
        }//if (!tableCell)
        // Children are consulted for table cells, or when no fixed width was found. Example:
        // starting from 0, child minimums of 50, 80 and 30 give 160 in a non-wrapping flex box,
        // where all children share one line, and 80 anywhere else.
        if (children != null && (isTableCell() || !hasWidth)) {
            Iterator<Renderer> ii = children.iterator();
            // if flex is nowrap, all items will be in one row
            // so we need to sum up children widths
            if (isFlexibleBox() && style().flexWrap() == Style.EFlexWrap.FlexNoWrap) {
                float cmin = 0;
                while (ii.hasNext()) {
                    Renderer child = ii.next();
                    cmin += child.getOuterMinWidth(isTableCell() ? base : computedWidth);
                }
                computedWidth = Math.max(computedWidth, cmin);
            } else {
                // cw freezes the starting width, so every child is measured against the same base
                // while computedWidth grows.
                float cw = computedWidth;
                while (ii.hasNext()) {
                    Renderer child = ii.next();
                    computedWidth = Math.max(computedWidth, child.getOuterMinWidth(isTableCell() ? base : cw));
                }
            }
        }
        // Negative results are clamped to 0, and the value is truncated to an int before it is
        // cached.
        computedWidth = Math.max(0, computedWidth);
        if (!doNotCache) {
            minWidth = (int) computedWidth;
        }
        return (int) computedWidth;
    }

    /**
     * Collects renderers that carry named destinations. Floats come first, then rows; each is
     * checked itself with testForDestinations and then asked to search its own content.
     */
    public void getDestinationRenderers(Map<String, Renderer> results) {
        if (leftFloats != null) {
            for (Iterator<FloatingElementRenderer> ii = leftFloats.iterator(); ii.hasNext(); ) {
                FloatingElementRenderer renderer = ii.next();
                testForDestinations(results, renderer);
                renderer.getDestinationRenderers(results);
            }
        }
        if (rightFloats != null) {
            for (Iterator<FloatingElementRenderer> ii = rightFloats.iterator(); ii.hasNext(); ) {
                FloatingElementRenderer renderer = ii.next();
                testForDestinations(results, renderer);
                renderer.getDestinationRenderers(results);
            }
        }
        if (rows != null) {
            for (Iterator<RowRenderer> ii = rows.iterator(); ii.hasNext(); ) {
                RowRenderer row = ii.next();
                testForDestinations(results, row);
                row.getDestinationRenderers(results);
            }
        }
    }

    /**
     * Finds where the next row can start. It returns a rectangle with the row's x, y and usable
     * width (height 0) such that at least widthRequest fits between the floats at that y. A
     * clearing request asks for the full width, which moves the row below every float beside it.
     */
    private LayoutRect getNextRowPosition(float widthRequest, RowRenderer currentRow,
                                          int clearFloats) {
        // Usable width is the smaller of contentWidth and the available width minus this box's
        // horizontal extent.
        float available = Math.min(contentWidth, availableWidth - horizontalExtent(availableWidth));
        // With no rows and no floats, the first row starts at the origin and spans the whole
        // usable width.
        if ((rows == null || rows.isEmpty()) && (leftFloats == null || leftFloats.isEmpty()) && (rightFloats == null ||
                rightFloats.isEmpty())) {
            return new LayoutRect(0, 0, available, 0);
        } else {
            if (clearFloats > 0) {
                widthRequest = available;
            }
            // The search steps by one line height, and by at least MIN_ROW_WIDTH, so the stepping
            // loop below always moves down.
            float heightRequest = Math.max(MIN_ROW_WIDTH, element.getLineHeight());
            // The search starts at the bottom of the current row, or at 0 when there is none.
            float pos = currentRow == null ? 0 : currentRow.pos.y() + currentRow.height;
            // A float still attached to the current row keeps the new row from starting above that
            // float's top. Only the last float on each side is checked.
            if (leftFloats != null && !leftFloats.isEmpty()) {
                FloatingElementRenderer lastFloat = leftFloats.get(leftFloats.size() - 1);
                if (lastFloat.attachTo == currentRow) {
                    pos = Math.max(pos, lastFloat.offset.y());
                }
            }
            if (rightFloats != null && !rightFloats.isEmpty()) {
                FloatingElementRenderer lastFloat = rightFloats.get(rightFloats.size() - 1);
                if (lastFloat.attachTo == currentRow) {
                    pos = Math.max(pos, lastFloat.offset.y());
                }
            }
            // Negative requests become 1, and requests wider than the usable width are capped.
            // Below every float the full usable width is free, so the stepping loop ends once the
            // floats are passed.
            if (widthRequest < 0) {//no ajustment needed, need some minimal row heigt
                widthRequest = 1;
            }
            if (widthRequest > available) {
                widthRequest = available;
            }
            LayoutTuple tp = getAvailableHorizontalSpace(pos);
            float xx = tp.val1;
            float space = Math.max(0, tp.val2 - xx);
            float w = space;
            float rx = xx;
            float rw = w;
            // When space is too narrow, the search steps down one line height at a time until
            // enough space appears. It then walks back up in single-unit steps, at most lineHeight
            // of them, to the highest y that still fits. Example: line height 20 and a left float
            // covering y 0 to 45 with too little room beside it. Probes at 20 and 40 fail and 60
            // fits; walking back fits down to 46 and fails at 45, so the row starts at 46.
            if (space < widthRequest) {
                do {
                    pos += heightRequest;
                    tp = getAvailableHorizontalSpace(pos);
                    xx = tp.val1;
                    space = Math.max(0, tp.val2 - xx);
                } while (space < widthRequest);
                //oh, we have got it, but maybe there is a smaller height row that can still hold it
                //so let's redo it again, but piecewize now
                w = space;
                rx = xx;
                rw = w;
                for (float i = lineHeight - 1; i >= 0; i--) {
                    tp = getAvailableHorizontalSpace(pos - heightRequest + i);
                    xx = tp.val1;
                    space = tp.val2 - xx;
                    if (space < widthRequest) {
                        pos = (pos - heightRequest + i) + 1;//the previous one was the largest possible
                        break;
                    } else {
                        w = space;
                        rx = xx;
                        rw = w;
                    }
                }
            }
            return new LayoutRect(rx, pos, rw, 0);
        }
    }

    /**
     * Returns the horizontal band free of floats at height y, as (left, right). Left is the
     * furthest right edge among left floats whose vertical span includes y. Right is the smallest
     * x among right floats covering y, starting from the usable width. Spans include both ends.
     * Example: a left float at x 0 with outer width 100 and a right float at x 400 in a 500-wide
     * box give (100, 400).
     */
    private LayoutTuple getAvailableHorizontalSpace(float y) {
        float maxLeft = 0;
        float minRight = Math.min(contentWidth, availableWidth - horizontalExtent(availableWidth));
        if (leftFloats != null) {
            for (Iterator<FloatingElementRenderer> ii = leftFloats.iterator(); ii.hasNext(); ) {
                FloatingElementRenderer renderer = ii.next();
                if (y >= renderer.offset.y() && y <= renderer.offset.y() + renderer.size.height()) {
                    maxLeft = Math.max(maxLeft, renderer.offset.x() + renderer.getOuterWidth());
                }
            }
        }
        if (rightFloats != null) {
            for (Iterator<FloatingElementRenderer> ii = rightFloats.iterator(); ii.hasNext(); ) {
                FloatingElementRenderer renderer = ii.next();
                if (y >= renderer.offset.y() && y <= renderer.offset.y() + renderer.size.height()) {
                    minRight = Math.min(minRight, renderer.offset.x());
                }
            }
        }
        return new LayoutTuple(Math.max(0, maxLeft), minRight);
    }

    /**
     * Drops the rows and float wrappers after resetting each row and each floated renderer, so the
     * next layout starts from an empty structure. Children and abs are kept.
     */
    public void resetLayout() {
        if (rows != null) {
            for (Iterator<RowRenderer> ii = rows.iterator(); ii.hasNext(); ) {
                ii.next().resetLayout();
            }
            rows.clear();
        }
        if (leftFloats != null) {
            for (Iterator<FloatingElementRenderer> ii = leftFloats.iterator(); ii.hasNext(); ) {
                ii.next().renderer.resetLayout();
            }
            leftFloats.clear();
        }
        if (rightFloats != null) {
            for (Iterator<FloatingElementRenderer> ii = rightFloats.iterator(); ii.hasNext(); ) {
                ii.next().renderer.resetLayout();
            }
            rightFloats.clear();
        }
    }

    /**
     * Sets the outer width directly and derives the content width by subtracting the horizontal
     * extent resolved against availableWidth.
     */
    public void setOuterWidth(int width) {
        if (width != getOuterWidth()) {
        }
        outerWidth = width;
        contentWidth = width - horizontalExtent(availableWidth);
    }

    /**
     * Main layout pass. It first settles this box's content width from width, flex-basis,
     * max-width, min-width and the children's minimum widths. It then places every child into
     * rows, floats or nested layouts, and finally derives widths, margins, height and vertical
     * alignment. When something needs more width than it was given and stretching is allowed, it
     * returns an RStatus whose required width includes this box's extent, so the caller can retry
     * wider.
     */
    public RStatus layout(ReflowPhase phase) throws IOException {
        Context context = getContext();
        context.testTermination();
        // isTBRL boxes do nothing in the ApplyComputed phase.
        if (isTBRL() && phase == ReflowPhase.ApplyComputed) {
            return RStatus.OK;
        }
        float base = context.getContainerWidth();
        // Parent's inner height, or the page height for a root renderer; it is part of the skip
        // test below.
        int parentHeight = parent == null ? (int) context.getPageHeight() :
                parent.height - (parent.verticalBoxExtent(base));
        // The same container width, phase and parent height as the last completed pass mean the
        // current rows are still valid. The Special phase is never skipped.
        if (base == lastRelayoutBase && lastPhase == phase &&
                lastRelayoutHeightBase == parentHeight && phase != ReflowPhase.Special) {
            return RStatus.OK;
        }
        // The width and phase records are invalidated for the length of the pass and written back
        // only at its very end. Any early return therefore leaves the next call free to redo the
        // work.
        lastRelayoutBase = -5 * 32768;
        lastRelayoutHeightBase = parentHeight;
        lastPhase = null;
        availableWidth = (int) base;
        // height should be initialized for correct % height on absPositioned layout
        height = 0;
        if (phase != ReflowPhase.AlignPercentual) {
            //Don't overwrite the height of completely layed out elements whose length
            //is defined in percents.
            availableHeight = (int) context.getPageHeight();
            updateRelativeHeightCalculationBase(context);
            contentHeight = height;
            // keep content height for FlexBox. Later it will be compared to the height in case
            // of align-items/content stretch
        }

        // Percentage heights resolve against availableHeight, or against the page height when that
        // is not positive.
        float vbase = availableHeight > 0? availableHeight : (int) context.getPageHeight();
        offset = new LayoutPoint(horizontalOffset(base), verticalOffset(vbase));
        // A relatively positioned box shifts itself and all its content by its left and top
        // values. The shift is pushed as its own container before the box offset, and both are
        // popped in reverse order after the rows.
        if (!isTableCell() && isRelPositioned()) {
            Length l = element.style().getLengthAttributeValue("left");
            int left = l.computeIntValue(base, element);
            l = element.style().getLengthAttributeValue("top");
            int top = l.computeIntValue(vbase, element);
            LayoutPoint relShift = new LayoutPoint(left, top);
            context.enterContainer(relShift);
        }
        context.enterContainer(offset);
        // The final pass discards the computed horizontal margins, so they are computed again from
        // the final width near the end.
        if (phase == ReflowPhase.ApplyComputed) {
            computedLeftMargin = -32768;
            computedRightMargin = -32768;
        }
        int hExtent = horizontalExtent(base);
        boolean boxSized = isBoxSized();
        // With box sizing, the content height excludes vertical border and padding, and it is
        // never below 0.
        if (boxSized) {
            int vBoxExtent = verticalBoxExtent(vbase);
            contentHeight = Math.max(0, contentHeight - vBoxExtent);
        }

        // When cannotStretch is false, this box may ask its caller for more width by returning a
        // non-OK status. When it is true, the box must fit or overflow.
        boolean noStretch = context.cannotStretch;
        boolean noWidthGiven = true;
        float contentW = Math.max(0, availableWidth - hExtent);
        // With less than one unit of inner width, the box either asks for one unit plus its extent
        // or, when stretching is forbidden, carries on with one unit. Table cells are exempt.
        if (contentW < MIN_ROW_WIDTH && !isTableCell()) {
            //had to stretch the parent but still not enough
            if (!noStretch) {
                return new RStatus(MIN_ROW_WIDTH + hExtent);
            }
            contentW = MIN_ROW_WIDTH;
        }

        // A non-negative logicalWidth marks a width that is fixed for this pass; only the body
        // starts with one.
        float logicalWidth = isBody() ? contentW : -1;
        float maxWidth = -1;
        boolean stretchToMax = false;
        Length wo = getWidthObj();
        // Compact boxes shrink to their content, and the MaxWidth phase used by getMaxWidth starts
        // every box compact.
        boolean keepCompact = keepCompact() || phase == ReflowPhase.MaxWidth;
        if (!wo.isAuto() || isBody()) {
            noWidthGiven = false;
        }
        if (phase == ReflowPhase.MinWidth || isFlexibleItem() || isAbsPositioned() || isTableCell()) {
            //width settings are not adjusted here
        } else {
            // A percentage width whose parent gives no width to resolve against is treated like
            // auto. The box is kept compact, and noWidthGiven stays set only for floats.
            if (wo.isPercentOrCalculated() && parentDefinesNoWidth()) {
                //skip the width in this case
                keepCompact = true;
                noWidthGiven = isFloating();//we are floated
            }
            // An undefined width stretches to the full width unless the box is compact.
            if (wo.isUndefined()) {
                stretchToMax = !keepCompact;//exists to stretch boxes occupying the whole page
                wo = Length.UNDEFINED;
            }
        }

        // A non-auto flex-basis takes over the width and turns stretching off. A zero basis
        // becomes 0.001 so that it resolves to a tiny width, while the box is still treated as
        // having no given width.
        if (isFlexibleItem()) {
            Length fb = style().flexBasis();
            if (!fb.isAuto()) {//flex-basis is responsible for item width
                noWidthGiven = false;
                if (fb.isZero()) {
                    fb = getLengthFactory().instance(0.001f);
                    noWidthGiven = true;
                }
                wo = fb;
                stretchToMax = false;
            }
        }

        // Java binds && tighter than ||, so stretchToMax alone is enough; otherwise every other
        // condition must hold. The stretched width is the available width minus the margins under
        // box sizing, or minus margins, borders and padding otherwise. Example: available width
        // 600 and margins of 10 and 10 with box sizing give a fixed width of 580.
        if (stretchToMax || (!keepCompact && !isTableCell()) && this instanceof BlockRenderer &&
                wo.isUndefined() && (!isFlexibleItem() || getParent().style().isColumnFlexDirection()) &&
                !isInline() && !isAbsPositioned()) {
            float extent = (!boxSized ? hExtent : (marginLeft() + marginRight()));
            wo = getLengthFactory().instance(Length.Type.Fixed, availableWidth - extent);
        }

        float minWidthSetting = 0;
        // Measuring passes, and compact boxes other than table cells in any phase, settle the
        // width here. Final passes of non-compact boxes take the else branch.
        if (phase != ReflowPhase.ApplyComputed && phase != ReflowPhase.AlignPercentual ||
                // it may be applied when stretched to table or size later
                keepCompact && !isTableCell()) {
            boolean percentual = noWidthGiven;
            // A percentage width is not resolved when the available width exceeds 16383; the box
            // is then treated as having no width.
            if (availableWidth > 16383 && wo.isPercentOrCalculated()) {
                noWidthGiven = true;
            } else if (!isTableCell() && !wo.isAuto()) {
                // A fill-available width on an inline-level box takes what is left of the parent's
                // current row minus its own extent. With nothing left, it falls back to the inner
                // width.
                if (wo == Length.FILL_AVAILABLE_INLINE && isInlineElement(getDisplayType())) {
                    logicalWidth = context.getRemainingSpaceInRow() - hExtent;
                    if (logicalWidth > 0) {
                        contentW = logicalWidth;
                        maxWidth = logicalWidth;
                    } else {
                        logicalWidth = contentW;
                    }
                } else {
                    // Under box sizing the given width includes border and padding, which are
                    // taken off. Example: width 300 with 24 of horizontal border and padding gives
                    // 276.
                    float extent = boxSized ? horizontalBorderAndPaddingExtent(availableWidth) : 0;
                    if (isFlexibleItem() && wo.isPercentOrCalculated() || isBody() && wo.isPercentOrCalculated()) {
                        // widths in flex containers and body are calculated with border-box,
                        // so we need calculate with the full 'horizontal extent' and can't use extent
                        // determined by box model for width attribute
                        extent = hExtent;
                    }
                    // A percentage width is never smaller than the box's minimum content width.
                    float w = Math.max(wo.isPercentOrCalculated() ? getMinWidth(base) : 0,
                            wo.computeValue(base, element) - extent);
                    logicalWidth = w;
                    // A width larger than the inner space either asks the caller for w plus the
                    // extent or, when stretching is forbidden, overflows. In the overflow case,
                    // only fixed widths also raise availableWidth.
                    if (w > contentW) {
                        if (!noStretch) {
                            return new RStatus(w + hExtent);
                        } else {
                            contentW = w;
                            if (w > 0 && !wo.isPercentOrCalculated()) {
                                availableWidth = Math.max(availableWidth, (int) w);
                            }
                        }
                    } else {
                        // A smaller fixed, non-relative width narrows the content. availableWidth
                        // is only ever raised here, never lowered.
                        if (w > 0 && !wo.isPercentOrCalculated() && !wo.isRelative()) {
                            contentW = w;
                            availableWidth = Math.max(availableWidth, (int) w);
                        }
                    }
                }
                // percentual marks a size that depends on the container; the table cell marking
                // below uses it.
                percentual |= wo.isPercentOrCalculated();
            }
            // A max-width caps the content width, with border and padding removed under box
            // sizing. Once it caps, noStretch is set, so this pass no longer asks the caller for
            // more room.
            wo = getMaxWidthObj();
            if (!isTableCell()) {
                if (!wo.isAuto()) {
                    maxWidth = wo.computeValue(base, element);
                    if (maxWidth > 0) {
                        maxWidth -= isBoxSized() ? horizontalBorderAndPaddingExtent(base) : 0;
                    }
                    if (maxWidth > 0 && contentW > maxWidth) {
                        contentW = maxWidth;                                                       //in css maxWidth is a limit
                        noStretch = true;
                    }
                    contentWidth = contentW;
                    percentual |= wo.isPercentOrCalculated();
                }
            }
            // A positive min-width can force a request for more width, or widen the content when
            // stretching is forbidden. It also overrides a smaller max-width. Example: min-width
            // 300 and max-width 200 leave maxWidth at 300.
            wo = getMinWidthObj();
            if (!wo.isUndefined()) {
                minWidthSetting = wo.computeValue(base, element);
                if (minWidthSetting > 0) {
                    minWidthSetting -= isBoxSized() ? horizontalBorderAndPaddingExtent(base) : 0;
                }
                if (minWidthSetting > 0) {
                    if (minWidthSetting > contentW) {
                        if (!noStretch) {
                            return new RStatus(minWidthSetting + hExtent);
                        } else {
                            //stretch only if allowed by CSS
                            contentW = minWidthSetting;
                        }
                    }
                    if (maxWidth > 0 && minWidthSetting > maxWidth) {
                        //minWidth wins
                        maxWidth = minWidthSetting;
                    }
                }
                percentual |= wo.isPercentOrCalculated();
            }
            //mark the enclosing table cells as having height dependent children
            if (percentual && !isTableCell()) {
                // Marks each enclosing table cell up to the first one already marked. The walk
                // also stops at a renderer without an element.
                Renderer parent = getParent();
                while (parent != null && parent.element != null) {
                    if (parent instanceof TableCellRenderer) {
                        if (((TableCellRenderer) parent).hasHeightDependentChildren) {
                            break;
                        } else {
                            ((TableCellRenderer) parent).hasHeightDependentChildren = true;
                        }
                    }
                    parent = parent.getParent();
                }
            }
            // A fieldset also needs at least its minimum content width; it asks for that width or
            // takes it.
            if (this instanceof FieldsetRenderer) {
                float mw = getMinWidth(base);
                if (mw > contentW) {
                    if (!noStretch) {
                        return new RStatus(mw + hExtent);
                    } else {
                        contentW = mw;
                    }
                }
            }
            // Chooses contentWidth. A fixed logical width wins. Footnote and endnote destinations
            // take their minimum content width. Otherwise the settled inner width is used, except
            // that a compact child of a table cell keeps its current width in the final pass.
            if (logicalWidth >= 0 && !isTableCell()) {
                contentWidth = logicalWidth;
            } else if (element.getTag() == HtmlConstants.FOOTNOTEDEST || element.getTag() == HtmlConstants.ENDNOTEDEST) {
                contentWidth = getMinWidth(base);
            } else if (!(getParent() instanceof TableCellRenderer) || phase != ReflowPhase.ApplyComputed ||
                    !keepCompact) {
                contentWidth = contentW;
            }
        } else {
            // Final passes for non-compact boxes resolve the width again against the current base
            // and derive the inner width from it. A percentage is taken of contentW. A fixed width
            // loses border and padding under box sizing, and he becomes 0 because the resolved
            // width already excludes the extent. Example: base 500, contentW 480, 50% and an
            // extent of 20 give w 240, base 240 and an inner width of 220.
            int he = hExtent;
            if (!wo.isUndefined() && phase != ReflowPhase.AlignPercentual && !isTableCell()) {
                if (wo.isPercentOrCalculated() && !isFlexibleItem()) {//flex items are width-independent at layout
                    float w = Math.max(0, wo.computeValue(contentW, element));//pecentual to the parent
                    base = Math.min(w, base);
                } else if (!wo.isPercentOrCalculated() && wo != Length.FILL_AVAILABLE_INLINE) {
                    float extent = boxSized ? horizontalBorderAndPaddingExtent(availableWidth) : 0;
                    float w = Math.max(0, wo.computeValue(base, element) - extent);
                    base = Math.min(w, base);
                    he = 0;//it is already excluded
                }
            }
            noWidthGiven = true;
            maxWidth = base - he;
            contentW = base - he;
            contentWidth = contentW;
            // In the final pass, children with percentage widths anywhere beneath them are laid
            // out again against the settled content width.
            if (phase == ReflowPhase.ApplyComputed && childrenHavePercentualWidth()) {
                for (Renderer r : children) {
                    r.reLayout(contentWidth);
                }
            }
        }
        // A max-width caps the content width and pulls availableWidth down to match.
        if (maxWidth > 0) {
            contentWidth = Math.min(maxWidth, contentWidth);
            availableWidth = (int) contentWidth + hExtent;
        }
        outerWidth = (int) contentWidth + hExtent;
        // Floats and rows from an earlier pass are discarded; the rows list itself is reused.
        if (leftFloats != null) {
            leftFloats.clear();
        }
        if (rightFloats != null) {
            rightFloats.clear();
        }
        if (rows != null) {
            rows.clear();
        } else {
            rows = new ArrayList<RowRenderer>();
        }
        Iterator<Renderer> ii = children == null ? null : children.iterator();
        float computedMinWidth = 0;
        float computedMaxWidth = 0;//maxWidth is interpreted as preferred width here
        RowRenderer cRow = null;

        // When the width is not fixed (and always for fieldsets), every child's minimum width is
        // checked first. If the widest child does not fit, the box asks for that width plus its
        // extent, unless stretching is forbidden or the box is the body; the child is cleaned up
        // first. Example: content width 300, extent 20, available width 320 and a child minimum of
        // 350 return a request for 370.
        if (logicalWidth < 0 || this instanceof FieldsetRenderer) {
            while (ii != null && ii.hasNext()) {
                Renderer renderer = ii.next();
                computedMinWidth = Math.max(computedMinWidth, renderer.getMinWidth(base));
                if (computedMinWidth > contentWidth) {
                    if (computedMinWidth + hExtent > availableWidth && !noStretch && !isBody()) {
                        renderer.cleanup();
                        return new RStatus((computedMinWidth + hExtent) );
                    } else {
                        if (maxWidth > 0 && computedMinWidth > maxWidth) {
                            contentWidth = maxWidth;
                        } else if (this instanceof FieldsetRenderer) {
                            contentWidth = computedMinWidth;
                        }
                    }
                }
            }
        }
        CSSName displayProperty;
        Style.Floating floatProperty;
        CSSName clearProperty;

        Style.TextAlign align = element.textAlign();
        // Bottom margin of the previous block child, used for margin collapsing; -32768 means
        // there is none. A box without border or padding, other than the body, starts with its own
        // top margin so the first child's margin collapses with it.
        float prevBottomMargin = (isBody() || verticalBorderAndPaddingExtent(vbase) != 0) ? -32768 : marginTop(vbase);
        ii = children == null ? null : children.iterator();
        while (ii != null && ii.hasNext()) {
            context.testTermination();
            Renderer renderer = ii.next();
            // A percentage or relative width of this box is resolved against base and used as the
            // base for measuring each child's minimum width.
            float calculatedBase = base;
            wo = getWidthObj();
            if (wo.isPercentOrCalculated() || wo.isRelative()) {
                calculatedBase = wo.computeValue(base, getElement());
            }
            float widthRequest = renderer.getMinWidth(calculatedBase);
            floatProperty = renderer.getFloat();
            displayProperty = renderer.getDisplayType();
            clearProperty = renderer.getClear();
            // Bit mask of the child's clear property: 1 for left, 2 for right, 3 for both.
            // getNextRowPosition treats any nonzero value as a full-width request.
            int clearFloats = 0;
            clearFloats |= clearProperty == CSSName.LEFT ? 0x01 : 0;
            clearFloats |= clearProperty == CSSName.RIGHT ? 0x02 : 0;
            clearFloats |= clearProperty == CSSName.BOTH ? 0x03 : 0;

            // This local bottomEdge hides the field of the same name. It starts at the bottom of
            // the current row and of the floats.
            int bottomEdge = computeBottomEdge(cRow);
            int be = bottomEdge;
            boolean clear = false;
            // A clearing child pushes bottomEdge down to the bottom of every float on the cleared
            // side. clear is set as soon as one such float exists.
            if (leftFloats != null && (clearProperty == CSSName.LEFT || clearProperty == CSSName.BOTH)) {
                for (Iterator<FloatingElementRenderer> jj = leftFloats.iterator(); jj.hasNext(); ) {
                    FloatingElementRenderer r = jj.next();
                    bottomEdge = Math.max(bottomEdge, (int) r.offset.y() + (int) r.size.height());
                    clear = true;
                }
            }
            if (rightFloats != null && (clearProperty == CSSName.RIGHT || clearProperty == CSSName.BOTH)) {
                for (Iterator<FloatingElementRenderer> jj = rightFloats.iterator(); jj.hasNext(); ) {
                    FloatingElementRenderer r = jj.next();
                    bottomEdge = Math.max(bottomEdge, (int) r.offset.y() + (int) r.size.height());
                    clear = true;
                }
            }
            // When the floats reach below the current content, a full-width row is opened at their
            // bottom.
            if (clear && bottomEdge > be) {
                if (cRow != null) {
                    cRow.finalizeRow(renderer);
                }
                cRow = newRowRenderer(this, new LayoutRect(0, bottomEdge, contentWidth, -1), noStretch, clearFloats);
                rows.add(cRow);
                computedMaxWidth = computeMaxWidth(computedMaxWidth, cRow);
                propagateCurrentRowChanges(cRow);
            }
            // A clearing child then gets a further new row from getNextRowPosition, whose
            // full-width request keeps it below the floats.
            if (clear && cRow != null) {
                cRow.finalizeRow(renderer);
                computedMaxWidth = computeMaxWidth(computedMaxWidth, cRow);
                LayoutRect r = getNextRowPosition(MIN_ROW_WIDTH, cRow, clearFloats);
                cRow = newRowRenderer(this, r, noStretch, clearFloats);
                rows.add(cRow);
            }
            // The box's first row is created lazily for the first child.
            if (cRow == null) {
                cRow = newRowRenderer(this, new LayoutRect(0, 0, contentWidth, -1), noStretch, clearFloats);
                rows.add(cRow);
                //Add content before first row element layout
                //Text-indent property affects the first paragraph content
                if (!(this instanceof ListItemRenderer)) {
                    // A positive text-indent is reserved as a placeholder at the start of the
                    // first row, except in list items.
                    int ind = getElement().style().getIntAttributeValue("text-indent", 0);
                    if (ind > 0) {
                        cRow.addItem(new PlaceholderRenderer(cRow, ind, (int) getFontSize()), context);
                    }
                }
                //Prepend "index/bullet" as a token with the renderer to the row container
                //and move the text with some offset to the right
                if (this instanceof ListItemRenderer && rows.size() == 1) {
                    // With list-style-position inside, the first row reserves room for the marker.
                    // An image marker is scaled down to the font size, keeping its aspect ratio,
                    // plus a quarter of the font size. A UL bullet gets one font size of room, and
                    // an OL index gets its text plus a space, measured with the element's font.
                    // Example: a 32x16 image with font size 12 gives ratio 0.5, height 12 and
                    // width 24, so the placeholder is 24 + 3 = 27.
                    ListItemRenderer listItem = (ListItemRenderer) this;
                    CSSValue position =
                            (element == null ? null : element.style().getAttribute("list-style-position"));
                    if (position == CSSName.INSIDE) {
                        if (listItem.image != null) {
                            try {
                                int w = listItem.image.getWidth();
                                int h = listItem.image.getHeight();
                                float ratio = 1.f;
                                if (w > 0) {
                                    ratio = (float) h / w;
                                }
                                if (h > element.getFontSize()) {
                                    h = (int) element.getFontSize();
                                    w = (int) (h / ratio);
                                }
                                cRow.addItem(new PlaceholderRenderer(cRow, w + getFontSize() / 4, (int) getFontSize()), context);
                            } catch (ImageFileFormatException ex) {
                            }
                        } else if (element != null && element.getParent() != null) {
                            if (element.getParent().getTag() == CssConstants.UL) {
                                //LI{list-style-position: inside} in case of ul leave one character place to add a bullet later
                                cRow.addItem(new PlaceholderRenderer(cRow, getFontSize(), (int) getFontSize()), context);
                            } else {
                                String index = listItem.index;
                                if (index != null) {
                                    int indexWidth = (int) element.getFontMetrics().getStringWidth(index + " ", context.usesAwt());
                                    cRow.addItem(new TokenRenderer(element, this, cRow, index, indexWidth), context);
                                }
                            }
                        }
                    }
                }
            }
            // White-space is taken from the parent's element; pre and nowrap keep adding children
            // to a full row.
            Style.WhiteSpace whitespace = getParent() == null ? null : getParent().getElement().whiteSpace();
            boolean nowrap = false;
            if (whitespace == Style.WhiteSpace.Pre || whitespace == Style.WhiteSpace.Nowrap) {
                nowrap = true;
            }
            // A row with no space left is closed before the next child, unless wrapping is off or
            // the box is a non-wrapping flex container. A line break that meets the newly opened
            // row is consumed by it.
            if (!nowrap && cRow.availableSpace <= 0 && !(isFlexibleBox() && style().flexWrap() == Style.EFlexWrap.FlexNoWrap)) {
                cRow.finalizeRow(renderer);
                computedMaxWidth = computeMaxWidth(computedMaxWidth, cRow);
                LayoutRect r = getNextRowPosition(MIN_ROW_WIDTH, cRow, clearFloats);
                cRow = newRowRenderer(this, r, noStretch, clearFloats);
                rows.add(cRow);
                if (renderer instanceof LineBreakRenderer) {
                    continue;
                }
            }
            // A line break ends the current row and stops margin collapsing. A blank current row,
            // when it is not the only row, is dropped first so the break does not add an extra
            // empty line. The previous row is then closed and a new one opened.
            if (renderer instanceof LineBreakRenderer) {
                prevBottomMargin = -32768;
                if (cRow.isBlank() && rows.size() > 1) {//fix for first row
                    rows.remove(rows.size() - 1);
                    cRow = rows.get(rows.size() - 1);
                }
                cRow.suppressTrailingShy();
                cRow.finalizeRow(renderer);
                LayoutRect r = getNextRowPosition(0, cRow, clearFloats);
                cRow = newRowRenderer(this, r, noStretch, clearFloats);
                rows.add(cRow);
                //A cheat to let printed content know it belongs to the row and can't be layed on a
                //PdfPage Markup element
                cRow.addItem(new TokenRenderer(renderer.getElement(), this, cRow, "", 0), context);
                computedMaxWidth = computeMaxWidth(computedMaxWidth, cRow);
                propagateCurrentRowChanges(cRow);
            } else if (renderer instanceof ContentRenderer) {
                // Text that follows a blank first row and a line-break row starts on a fresh row.
                if (rows.size() == 2 && rows.get(0).isBlank() && rows.get(1).isLinebreak(rows.get(0))) {
                    cRow.finalizeRow(renderer);
                    LayoutRect r = getNextRowPosition(MIN_ROW_WIDTH, cRow, clearFloats);
                    computedMaxWidth = computeMaxWidth(computedMaxWidth, cRow);
                    InlineItem last = cRow.getLastItem();
                    if (align == Style.TextAlign.Justify && last instanceof StringRenderer) {
                        ((StringRenderer) last).lastToken = false;
                    }
                    cRow = newRowRenderer(this, r, noStretch, clearFloats);
                    rows.add(cRow);
                }
                prevBottomMargin = -32768;
                // addItem places as much of the text as fits. A non-OK status carries
                // continueFrom, the token where the rest of the text starts.
                RStatus status = cRow.addItem(renderer, context);
                computedMaxWidth = computeMaxWidth(computedMaxWidth, cRow);
                propagateCurrentRowChanges(cRow);
                // ctr and ptr guard against endless retries. ctr grows by two per retry, so after
                // about 250 retries stuck at the same token new rows stop stretching. After about
                // 500 retries in total the loop logs a warning and gives up.
                int ctr = 0, ptr = -1;
                while (status != RStatus.OK) {
                    context.testTermination();
                    if (status.needNewRow || status.requiredWidth != 0) {//not a re-layout instruction
                        if (ctr++ > 500 && ptr == status.continueFrom) {
                            if (getElement() != null) {
                                getElement().getDocument().getDataCache().log(Base.LOG_WARN, "panic loop exit LAYOUT1");
                            }
                            noStretch = true;
                        }
                        if (ctr++ > 1000) {
                            if (getElement() != null) {
                                getElement().getDocument().getDataCache().log(Base.LOG_WARN, "panic loop exit LAYOUT2");
                            }
                            break;//panic exit
                        }
                        // When the split point moves, the next row must hold at least the width of
                        // the token at continueFrom.
                        if (status.continueFrom != ptr) {
                            ptr = status.continueFrom;
                            widthRequest = ((ContentRenderer) renderer).getTokenWidth(status.continueFrom, context.usesAwt());
                        }
                        // In justified text, the last string item of a row that the text continues
                        // past has lastToken cleared, because the row does not end the text.
                        InlineItem last = cRow.getLastItem();
                        if (align == Style.TextAlign.Justify && last instanceof StringRenderer) {
                            ((StringRenderer) last).lastToken = false;
                        }
                        // Each retry closes the row, finds a position wide enough for that token,
                        // opens a row there and adds the rest of the text from continueFrom.
                        cRow.finalizeRow(renderer);
                        LayoutRect r = getNextRowPosition(widthRequest, cRow, clearFloats);
                        cRow = newRowRenderer(this, r, noStretch, clearFloats);
                        rows.add(cRow);
                        status = cRow.addItem(renderer, status.continueFrom, context);
                        computedMaxWidth = computeMaxWidth(computedMaxWidth, cRow);
                        propagateCurrentRowChanges(cRow);
                    }
                }
            } else if (!isFlexibleBox() && floatProperty == Style.Floating.Left) {
                // A left float is wrapped and laid out across the full content width with
                // stretching forbidden, then placed. If it fits in the row's remaining space, or
                // the row is the box's first row and still empty, it sits at the row's current x
                // and y. The row's x then moves right past it, and the float is detached.
                // Otherwise it goes to the next position with room, is laid out again at that
                // width, and stays attached so propagateCurrentRowChanges can move it down.
                if (leftFloats == null) {
                    leftFloats = new ArrayList<FloatingElementRenderer>();
                }
                FloatingElementRenderer fer = new FloatingElementRenderer(renderer, cRow);
                fer.setWidth(cRow.availableWidth);
                leftFloats.add(fer);
                context.cannotStretch = true;
                context.setNewContainerWidth(contentWidth);
                renderer.layout(phase);
                context.resetNewContainerWidth();
                float floatWidth = fer.getOuterWidth();
                if ((cRow.availableSpace >= floatWidth) || (rows.get(0) == cRow && cRow.availableSpace == cRow.availableWidth)) {
                    // Example: a row with 400 of space and a float of outer width 150 is left with
                    // 250, and the row's content now starts 150 further right.
                    cRow.availableSpace -= fer.getOuterWidth();
                    fer.attachTo = null;
                    fer.offset.setX(cRow.pos.x());
                    fer.offset.setY(cRow.pos.y());
                    cRow.pos.shiftX(Math.max(0, fer.getOuterWidth()));
                    computedMaxWidth = Math.max(computedMaxWidth, cRow.pos.x());
                } else {
                    //we had to apply a new row
                    LayoutRect r = getNextRowPosition(floatWidth, cRow, clearFloats);
                    context.setNewContainerWidth(r.width());
                    renderer.layout(phase);
                    context.resetNewContainerWidth();
                    cRow.availableSpace -= fer.getOuterWidth();
                    fer.offset.setX(r.x());
                    fer.offset.setY(r.y());
                    computedMaxWidth = Math.max(computedMaxWidth, ((BoxRenderer) renderer).getOuterWidth());
                }
                // Restores the stretching flag that float layout turned off.
                context.cannotStretch = noStretch;
                // A float without a width whose children have percentage widths is laid out again
                // at the width those children imply. It uses the MinWidth phase unless percentages
                // are being aligned.
                if (renderer.getWidthObj().isUndefined() && renderer instanceof BlockRenderer) {
                    float pw = ((BlockRenderer) renderer).childrenDependentWidth();
                    if (pw > 0) {
                        context.setNewContainerWidth(Math.max(pw, ((BlockRenderer) renderer).getWidth()));
                        renderer.layout(phase == ReflowPhase.AlignPercentual ? phase : ReflowPhase.MinWidth);
                        context.resetNewContainerWidth();
                    }
                }
                // The float's recorded size is its height including vertical margins, borders and
                // padding, and its width is its content width.
                fer.size.setHeight(((BoxRenderer) renderer).height + ((BoxRenderer) renderer).verticalExtent(vbase));
                fer.size.setWidth(fer.getContentWidth());
            } else if (!isFlexibleBox() && floatProperty == Style.Floating.Right) {
                // A right float goes through the same steps as a left float, mirrored.
                if (rightFloats == null) {
                    rightFloats = new ArrayList<FloatingElementRenderer>();
                }
                FloatingElementRenderer fer = new FloatingElementRenderer(renderer, cRow);
                fer.setWidth(cRow.availableWidth);
                rightFloats.add(fer);
                context.cannotStretch = true;
                context.setNewContainerWidth(contentWidth);
                renderer.layout(phase);
                context.resetNewContainerWidth();
                float floatWidth = fer.getOuterWidth();
                if ((cRow.availableSpace >= floatWidth) || (rows.get(0) == cRow && cRow.availableSpace == cRow.availableWidth)) {
                    cRow.availableSpace -= Math.max(0, fer.getOuterWidth());
                    fer.attachTo = null;
                    // The float is placed at the right end of the row, at the row's x plus its
                    // items plus the space left after reserving the float. Example: row x 0, 100
                    // of items, width 500 and a 150-wide float leave 250 of space, so x is 350 and
                    // the float ends at 500.
                    fer.offset.setX(cRow.pos.x() + cRow.contentWidth + cRow.availableSpace);
                    fer.offset.setY(cRow.pos.y());
                    computedMaxWidth = Math.max(computedMaxWidth, cRow.availableWidth - cRow.availableSpace);
                } else {
                    //we had to apply a new row
                    LayoutRect r = getNextRowPosition(floatWidth, cRow, clearFloats);
                    context.setNewContainerWidth(r.width());
                    renderer.layout(phase);
                    context.resetNewContainerWidth();
                    cRow.availableSpace -= fer.getOuterWidth();
                    // On a new row, the float is right-aligned to that row's right edge.
                    fer.offset.setX(r.x() + r.width() - ((BoxRenderer) renderer).getOuterWidth());
                    fer.offset.setY(r.y());
                    computedMaxWidth = Math.max(computedMaxWidth, ((BoxRenderer) renderer).getOuterWidth());
                }
                context.cannotStretch = noStretch;
                if (renderer.getWidthObj().isUndefined() && renderer instanceof BlockRenderer) {
                    float pw = ((BlockRenderer) renderer).childrenDependentWidth();
                    if (pw > 0) {
                        context.setNewContainerWidth(Math.max(pw, ((BlockRenderer) renderer).getWidth()));
                        renderer.layout(phase == ReflowPhase.AlignPercentual ? phase : ReflowPhase.MinWidth);
                        context.resetNewContainerWidth();
                    }
                }
                fer.size.setHeight(((BoxRenderer) renderer).height + ((BoxRenderer) renderer).verticalExtent(vbase));
                fer.size.setWidth(fer.getContentWidth());
            } else if (isFlexibleBox() ||
                    isInlineElement(displayProperty) && !(renderer instanceof PageBreakRenderer) || renderer instanceof AnchorRenderer) {
                // This branch covers inline-level children, anchors and every child of a flex
                // container. Content that follows a blank first row and a line-break row moves to
                // a fresh row first.
                if (rows.size() == 2 && rows.get(0).isBlank() && rows.get(1).isLinebreak(rows.get(0))) {
                    computedMaxWidth = computeMaxWidth(computedMaxWidth, cRow);
                    InlineItem last = cRow.getLastItem();
                    if (align == Style.TextAlign.Justify && last instanceof StringRenderer) {
                        ((StringRenderer) last).lastToken = false;
                    }
                    cRow.finalizeRow(renderer);
                    LayoutRect r = getNextRowPosition(MIN_ROW_WIDTH, cRow, clearFloats);
                    cRow = newRowRenderer(this, r, noStretch, clearFloats);
                    rows.add(cRow);
                }
                // Tells the child how much of the row is left; fill-available widths read this
                // value.
                context.setRemainingSpaceInRow(cRow.availableSpace);

                // A max-content width gives the child a very large base, Short.MAX_VALUE / 3 =
                // 10922, instead of the content width.
                float hBase = contentWidth;
                if (wo == Length.MAX_CONTENT) {
                    hBase = Short.MAX_VALUE / 3;
                }
                RStatus status = RStatus.OK;
                // The child is laid out here unless it is an item of a flex row that already has a
                // width and no percentage width. Flex items, floats and final passes get the full
                // content width; other children get this box's inner space.
                if ((!(cRow instanceof FlexRowRenderer) || ((BoxRenderer) renderer).availableWidth == 0
                        || ((BoxRenderer) renderer).hasPercentualWidth())) {
                    if (isFlexibleBox() || isFloating() || phase == ReflowPhase.ApplyComputed) {
                        context.setNewContainerWidth(hBase);
                    } else {
                        //we allow for stretch potentially if the parent allows for it
                        //otherwise layout it at contentW
                        float space = Math.min(contentWidth, availableWidth) - horizontalExtent(availableWidth);
                        context.setNewContainerWidth(space);
                    }
                    // The row's position is entered so the child's coordinates are relative to its
                    // row.
                    context.enterContainer(cRow.pos.location());
                    status = renderer.layout(phase);
                    context.exitContainer();
                    context.resetNewContainerWidth();
                }
                // A child wider than the row's remaining space needs a new row when wrapping is
                // allowed. The last block item before any trailing blank strings is widened to
                // absorb the leftover space and those blanks, and non-flex rows are marked full.
                if (renderer.getOuterMinWidth(base) > cRow.availableSpace &&
                        style().flexWrap() != Style.EFlexWrap.FlexNoWrap) {
                    status = new RStatus((float) renderer.getOuterMinWidth(base));//available width too small
                    InlineItem inl = cRow.getLastItem();
                    int blankWidth = 0;
                    while (inl instanceof StringRenderer && "".equals((inl.toString()).trim())) {
                        blankWidth += inl.getWidth();
                        inl = cRow.getPrevItem((Renderer) inl);
                    }
                    if (inl instanceof BlockRenderer && !isFlexibleBox()) {
                        ((BoxRenderer) inl).setWidth((int) (((BlockRenderer) inl).getWidth() + cRow.availableSpace + blankWidth));
                    }
                    if (!isFlexibleBox()) {
                        cRow.availableSpace = 0;
                    }
                }
                int loopCount = 0;
                int lastReqWidth = (int) status.requiredWidth;
                // Retries a child that did not fit. A request larger than this box's width goes to
                // the caller when stretching is allowed. Otherwise a request the row cannot hold
                // closes the row, removes it if empty or blank, opens a new row where the width
                // fits, and lays the child out at that width. loopCount counts retries with an
                // unchanged request; above 1000 the loop logs a warning and stops.
                while (status != RStatus.OK) {
                    context.testTermination();
                    if (status.requiredWidth > availableWidth && !context.cannotStretch) {
                        return new RStatus(status.requiredWidth + hExtent);
                    }
                    if (status.requiredWidth >= cRow.availableSpace) {
                        cRow.finalizeRow(renderer);
                        LayoutRect r = getNextRowPosition(status.requiredWidth, cRow, clearFloats);
                        InlineItem last = cRow.getLastItem();
                        if (align == Style.TextAlign.Justify && last instanceof StringRenderer) {
                            ((StringRenderer) last).lastToken = false;
                        }
                        // remove the empty row if it was just created
                        if (cRow.isEmpty() || cRow.isBlank()) {
                            rows.remove(cRow);
                            if (!rows.isEmpty()) cRow = rows.get(rows.size() - 1);
                            else cRow = null;
                        }
                        cRow = newRowRenderer(this, r, noStretch, clearFloats);
                        rows.add(cRow);
                        // Stretching is forbidden for the retry when the request exceeds maxWidth,
                        // so with maxWidth at -1 any positive request forbids it.
                        context.cannotStretch = status.requiredWidth > maxWidth;
                        context.setNewContainerWidth(status.requiredWidth);
                        context.enterContainer(cRow.pos.location());
                        status = renderer.layout(phase);
                        context.exitContainer();
                        context.resetNewContainerWidth();
                        context.cannotStretch = noStretch;
                    }
                    if (status != RStatus.OK) {
                        if ((int) status.requiredWidth == lastReqWidth) {
                            loopCount++;
                        } else {
                            lastReqWidth = (int) status.requiredWidth;
                            loopCount = 0;
                        }
                    }
                    if (loopCount > 1000) {
                        if (getElement() != null) {
                            getElement().getDocument().getDataCache().log(Base.LOG_WARN, "panic loop exit LAYOUT3");
                        }
                        break;//panic exit
                    }
                }
                prevBottomMargin = -32768;
                // Adds the child to the row. A split inline box continues on the following rows
                // from continueFrom, and those rows do not stretch.
                status = cRow.addItem(renderer, context);
                computedMaxWidth = computeMaxWidth(computedMaxWidth, cRow);
                propagateCurrentRowChanges(cRow);
                loopCount = 0;
                lastReqWidth = (int) status.requiredWidth;
                while (status != RStatus.OK) {
                    if (status.needNewRow || status.requiredWidth != 0) {//not a re-layout instruction
                        // The next row must hold the child's minimum width from the split point
                        // onward.
                        widthRequest = renderer.getMinWidthFrom(status.continueFrom, base);
                        cRow.finalizeRow(renderer);
                        LayoutRect r = getNextRowPosition(widthRequest, cRow, clearFloats);
                        computedMaxWidth = computeMaxWidth(computedMaxWidth, cRow);
                        InlineItem last = cRow.getLastItem();
                        if (align == Style.TextAlign.Justify && last instanceof StringRenderer) {
                            ((StringRenderer) last).lastToken = false;
                        }
                        cRow = newRowRenderer(this, r, true, clearFloats);
                        rows.add(cRow);
                    }
                    status = cRow.addItem(renderer, status.continueFrom, context);
                    propagateCurrentRowChanges(cRow);
                    if (status != RStatus.OK) {
                        if ((int) status.requiredWidth == lastReqWidth) {
                            loopCount++;
                        } else {
                            lastReqWidth = (int) status.requiredWidth;
                            loopCount = 0;
                        }
                    }
                    if (loopCount > 1000) {
                        if (getElement() != null) {
                            getElement().getDocument().getDataCache().log(Base.LOG_WARN, "panic loop exit LAYOUT4");
                        }
                        break;//panic exit
                    }
                }
            } else if (floatProperty != Style.Floating.None && !(renderer instanceof PageBreakRenderer)) {
                //floated renderers not handled above are skipped
            } else {
                // Page markup is laid out at the first width in the context's width list, or at
                // the current container width when the list is empty, minus this box's extent.
                if (renderer instanceof PdfPageMarkupRenderer) {//we must use the paper widths here to layout the contents
                    context.setNewContainerWidth((context.containerWidths.isEmpty() ? context.getContainerWidth() :
                            context.containerWidths.get(0)) - hExtent);
                    renderer.layout(phase);
                    context.resetNewContainerWidth();
                } else {
                    // A block-level child gets a row of its own, below the content so far and
                    // clear of the floats.
                    boolean preserveFirstRow = false;
                    Element prevChild;
                    // Inside an OL or UL, a nested list or table that follows a childless sibling
                    // forces the current row to one line height and keeps that row.
                    if ((element.getTag() == HtmlConstants.OL || element.getTag() == HtmlConstants.UL) &&
                            rows.size() > 1 && (prevChild = element.getPrevChild(renderer.element)) != null
                            && prevChild.getChildCount() == 0) {
                        if (renderer.element.getTag() == HtmlConstants.OL || renderer.element.getTag() == HtmlConstants.UL || renderer.isTable()) {
                            //"force" the height of a row
                            cRow.setHeight((int) element.getLineHeight());
                            preserveFirstRow = true;
                        }
                    }
                    //just to make the listItem in first row not vanish
                    if (this instanceof ListItemRenderer && rows.size() == 1) {
                        // The row is also kept when the block's first flowing child is not text.
                        List<Element> flow = ((BranchElement) renderer.element).getChildrenFlow(null, null);
                        if (!flow.isEmpty() && !(flow.get(0) instanceof ContentElement)) {
                            cRow.setHeight((int) element.getLineHeight());
                            preserveFirstRow = true;
                        }
                    }
                    // A blank first row followed by a line-break row is kept as well.
                    if (rows.size() == 2 && rows.get(0).isBlank() && rows.get(1).isLinebreak(rows.get(0))) {
                        preserveFirstRow = true;
                    }
                    // An untouched current row that is empty, blank or only a line break is
                    // removed, so the block starts right after the previous content.
                    if (!preserveFirstRow && cRow.availableSpace == cRow.availableWidth) {
                        //this may be the results of three "\n" in the source html - just to skip the second one
                        RowRenderer prevRow = rows.size() < 2 ? null : rows.get(rows.size() - 2);
                        if (cRow.isEmpty() || cRow.isBlank() || cRow.isLinebreak(prevRow)) {
                            rows.remove(cRow);
                            if (!rows.isEmpty())
                                cRow = rows.get(rows.size() - 1);
                            else
                                cRow = null;
                        }
                    }
                    // block element, goes to next line
                    computedMaxWidth = clear ? contentWidth : computeMaxWidth(0, cRow);
                    if (cRow != null) {
                        cRow.suppressTrailingShy();
                        cRow.finalizeRow(renderer);
                    }

                    // When nothing has been measured and the child has content, the child's
                    // minimum width is requested instead.
                    if (computedMaxWidth == 0 && base > 0 && renderer.getElement().getNestedContentLength() > 0 &&
                            !renderer.isTableCell()) {
                        computedMaxWidth = renderer.getMinWidth(base);
                    }
                    // still needed to ensure divs are starting on new line
                    LayoutRect r = getNextRowPosition(computedMaxWidth, cRow, clearFloats);
                    cRow = new BlockRowRenderer(this, r, noStretch, clearFloats);
                    rows.add(cRow);
                    if (renderer instanceof PageBreakRenderer) {
                        ((InlineItem) renderer).assignToRow(cRow);
                    }
                    float savedWidth = context.getContainerWidth();
                    boolean extended = false;
                    // Container width for the block. A floated parent without a given width offers
                    // at least its measured minimum or the child's max width. A table gets the
                    // full inner width and may ask for more below. Any other block gets its row's
                    // width.
                    if (isFloating() && noWidthGiven && computedMinWidth > 0) {
                        context.setNewContainerWidth(Math.max(computedMinWidth, renderer.getMaxWidth(availableWidth)));
                    } else if (renderer.isTable() && !clear) {
                        context.setNewContainerWidth(Math.min(contentWidth, availableWidth - horizontalExtent(availableWidth)));
                        extended = true;
                    } else {
                        context.setNewContainerWidth(r.width());
                    }
                    context.enterContainer(r.location());
                    ((BoxRenderer) renderer).row = cRow;
                    RStatus status = renderer.layout(phase);
                    context.exitContainer();
                    context.resetNewContainerWidth();
                    // When a page break changed the container width, the page width minus this
                    // box's extent is pushed for the following children.
                    if (renderer instanceof PageBreakRenderer && savedWidth != context.getContainerWidth()) {
                        context.setNewContainerWidth(context.getPageWidth() - hExtent);
                    }
                    // A table that came out wider than its row is treated as a width request.
                    if (extended && ((BoxRenderer) renderer).getOuterWidth() > r.width()) {
                        status = new RStatus(((BoxRenderer) renderer).getOuterWidth());
                    }
                    int loopCount = 0;
                    int lastReqWidth = (int) status.requiredWidth;
                    // Handles a block that needs more width. The request goes to the caller when
                    // stretching is allowed. Otherwise the loop looks for a lower position,
                    // raising the clear value so the full width is requested, and stops if the
                    // position found has the same y. It uses the same 1000-retry limit as above.
                    while (status != RStatus.OK) {
                        context.testTermination();
                        if (!context.cannotStretch) {
                            return new RStatus(status.requiredWidth + hExtent);
                        }
                        cRow.finalizeRow(renderer);
                        r = getNextRowPosition(status.requiredWidth, cRow, clearFloats + 1);
                        if (r.y() == cRow.pos.y()) {
                            break;
                        }
                        cRow = new BlockRowRenderer(this, r, noStretch, clearFloats);
                        rows.add(cRow);
                        context.cannotStretch = status.requiredWidth > maxWidth;
                        r.setWidth(status.requiredWidth);
                        context.setNewContainerWidth(r.width());
                        context.enterContainer(r.location());
                        status = renderer.layout(phase);
                        context.exitContainer();
                        context.resetNewContainerWidth();
                        context.cannotStretch = noStretch;
                        if (status != RStatus.OK) {
                            if ((int) status.requiredWidth == lastReqWidth) {
                                loopCount++;
                            } else {
                                lastReqWidth = (int) status.requiredWidth;
                                loopCount = 0;
                            }
                        }
                        if (loopCount > 1000) {
                            if (getElement() != null) {
                                getElement().getDocument().getDataCache().log(Base.LOG_WARN, "panic loop exit LAYOUT5");
                            }
                            break;//panic exit
                        }
                    }
                    //re-layout a block without width with the width its children depend on
                    if (renderer.getWidthObj().isUndefined() && renderer instanceof BlockRenderer && !isBody()) {
                        // A block without a width is laid out again at the width its percentage
                        // children imply. With an auto left or right margin, its outer width is
                        // used instead and its margins are computed again; the PreferredWidth
                        // phase is used when that width fills the inner width. The width is capped
                        // to this box's inner width, and final passes keep their phase.
                        BlockRenderer br = (BlockRenderer) renderer;
                        float pw = br.childrenDependentWidth();
                        ReflowPhase nphase = ReflowPhase.MinWidth;
                        if (br.style().hasAutoLeftOrRightMargin() && phase != ReflowPhase.MinWidth && !br.isTable() &&
                                !br.isFlexibleItem() && !br.isFlexibleBox() && !br.isInline()) {
                            pw = br.getOuterWidth();
                            br.computedLeftMargin = -32768;
                            br.computedRightMargin = -32768;
                            if (pw >= availableWidth - hExtent) {
                                nphase = ReflowPhase.PreferredWidth;
                            }
                        }
                        if (pw > 0) {
                            pw = Math.min(pw, availableWidth - hExtent);
                            context.setNewContainerWidth(pw);
                            context.enterContainer(r.location());
                            status = renderer.layout(phase != ReflowPhase.AlignPercentual &&
                                    phase != ReflowPhase.ApplyComputed ? nphase : phase);
                            context.exitContainer();
                            context.resetNewContainerWidth();
                        }
                    }
                    // Vertical margins of adjacent blocks collapse: the row moves up by the
                    // smaller of the two positive margins, leaving the larger as the gap. Example:
                    // a previous bottom margin of 20 and a top margin of 30 move the row up by 20,
                    // so the gap is 30.
                    float topMargin = ((BoxRenderer) renderer).marginTop(vbase);
                    float marginOverlap = 0;
                    if (prevBottomMargin > 0 && topMargin > 0) {
                        if (prevBottomMargin > topMargin) {
                            marginOverlap = topMargin;
                        } else if (prevBottomMargin < topMargin) {
                            marginOverlap = prevBottomMargin;
                        } else {
                            marginOverlap = topMargin;
                        }
                        if (marginOverlap != 0) {
                            cRow.pos.shiftY(-marginOverlap);
                            context.forcePageOffsetRecalc();
                        }
                    }
                    // When the row cannot take the block, the row is removed and the request is
                    // passed up, widened by this box's extent.
                    status = cRow.addItem(renderer, context);
                    if (status != RStatus.OK) {
                        rows.remove(cRow);
                        if (status.requiredWidth > 0) {
                            status.requiredWidth = status.requiredWidth + hExtent;
                        }
                        return status;
                    }
                    if (!(renderer instanceof PageBreakRenderer) ||
                            !((PageBreakRenderer) renderer).isConditional())//conditional page breaks keep the previous bottom margin
                        prevBottomMargin = cRow.getBottomMarginOfBlock(vbase);
                    computedMaxWidth = computeMaxWidth(computedMaxWidth, cRow);
                    // After a page break in a rotated or reset context, this box takes on the new
                    // container width.
                    if (renderer instanceof PageBreakRenderer && (context.rotated || context.reset)) {
                        contentWidth = context.getContainerWidth();
                        computedMaxWidth = contentWidth;
                        availableWidth = (int) contentWidth;
                    }
                    // The block's row is closed, and a new row is opened below it for the content
                    // that follows.
                    cRow.finalizeRow(renderer);
                    r = getNextRowPosition(widthRequest, cRow, clearFloats);
                    cRow = newRowRenderer(this, r, noStretch, clearFloats);
                    rows.add(cRow);
                    // Set max width to the widest child
                    if (((BoxRenderer) renderer).contentWidth < 16383) {
                        // Content widths of 16383 or more are not counted toward the widest child.
                        computedMaxWidth = Math.max(computedMaxWidth, ((BoxRenderer) renderer).contentWidth);
                    }
                }
            }
        }//while iterator
        // The last row is closed with no following renderer.
        if (cRow != null) {
            cRow.suppressTrailingShy();
            cRow.finalizeRow(null);
        }
        // get max width once more
        for (RowRenderer rr : rows) {
            // Rows may have grown after they were first measured, so every row is measured again.
            computedMaxWidth = computeMaxWidth(computedMaxWidth, rr);
        }
        // Pops the box offset and, for relatively positioned boxes, the shift pushed before it.
        context.exitContainer();
        if (!isTableCell() && isRelPositioned()) {
            context.exitContainer();
        }

        RowRenderer prevRow = rows.size() < 2 ? null : rows.get(rows.size() - 2);

        // A trailing blank or line-break-only row is removed when the row before it has content.
        if (cRow != null && (cRow.isBlank() || cRow.isLinebreak(prevRow)) &&
                prevRow != null && !prevRow.isBlank()) {
            //remove the last row which is empty
            rows.remove(rows.size() - 1);
            cRow = prevRow;
        }

        // With a reverse flex direction or reverse wrap, the rows are reversed and stacked again
        // from 0 by outer height, and cRow becomes the bottom row.
        if (isFlexibleBox()) {
            // now reverse rows if needed
            Style.EFlexDirection fd = style().flexDirection();
            Style.EFlexWrap fw = style().flexWrap();
            if (fd == Style.EFlexDirection.FlowColumnReverse || fw == Style.EFlexWrap.FlexWrapReverse) {
                ArrayList<RowRenderer> newRows = new ArrayList<RowRenderer>();
                for (RowRenderer rr : rows) {
                    newRows.add(0, rr);
                }
                rows = newRows;
                // now fix the rows coordinates
                float ptr = 0;
                for (RowRenderer rr : rows) {
                    rr.pos.setY(ptr);
                    ptr += rr.getOuterHeight();
                    cRow = rr;
                }
            }
        }
        // if row is overflown with explicit linebreak case shouldn't be kept compact
        if (isInline() && hasLongLineBreaks()) {
            // An inline box that spans several rows with a row ending in a line break is not
            // shrunk to its content.
            keepCompact = false;
        }
        // Measuring passes settle the final width here. Max-content boxes and table cells count as
        // having no width, and a compact box's available width becomes its widest row plus its
        // extent.
        if (phase != ReflowPhase.ApplyComputed) {
            boolean maxContent = false;
            wo = getWidthObj();
            if (wo == Length.MAX_CONTENT || isTableCell()) {
                wo = Length.UNDEFINED;
                noWidthGiven = true;
                maxContent = true;
            }
            if (keepCompact) {
                availableWidth = (int) computedMaxWidth + hExtent;
            }
            if (noWidthGiven) {
                float cwSav = contentWidth;
                computedMaxWidth = Math.max(computedMaxWidth, minWidthSetting);

                // Without a given width, the box shrinks to its widest row in three cases: the
                // available width is 16383 or more, the box is compact outside the MinWidth phase,
                // or it is max-content. Each row's space is then capped to that width. Otherwise,
                // outside the MinWidth phase, the box fills the available width.
                if (availableWidth >= 16383 && computedMaxWidth > 0 || keepCompact && phase != ReflowPhase.MinWidth
                        || maxContent) {
                    contentWidth = computedMaxWidth;
                    for (int i = 0; i < rows.size(); i++) {
                        RowRenderer rr = rows.get(i);
                        rr.availableSpace = Math.min((int) contentWidth, rr.availableWidth);
                    }
                } else {
                    if (phase != ReflowPhase.MinWidth) {
                        contentWidth = (float) availableWidth - hExtent;
                    } else if (keepCompact && (isFloating() || isAbsPositioned())) {
                        contentWidth = computedMaxWidth;
                    }
                }
                if (maxWidth > 0) {
                    contentWidth = Math.min(maxWidth, contentWidth);
                }
                // Right floats were placed against the old width, so they move left by the amount
                // the width shrank. Example: 500 down to 300 moves them by -200.
                if (cwSav > contentWidth) {
                    //we decrease positions of floated right elements
                    if (rightFloats != null) {
                        for (Iterator<FloatingElementRenderer> jj = rightFloats.iterator(); jj.hasNext(); ) {
                            FloatingElementRenderer child = jj.next();
                            child.offset.shiftX(contentWidth - cwSav);
                        }
                    }
                }
            }
            // Max-width is applied before min-width, so min-width wins when the two conflict.
            if (maxWidth > 0) {
                contentWidth = Math.min(maxWidth, contentWidth);
            }
            if (minWidthSetting > 0) {
                contentWidth = Math.max(minWidthSetting, contentWidth);
            }
        }
        outerWidth = (int) contentWidth + hExtent;

        // Horizontal margins, including auto ones, are computed again from the containing block
        // for the final width. If the outer width grows, every row's givenSpace grows by the same
        // amount.
        if (!isTableCell() && contentWidth > 0 && phase != ReflowPhase.MaxWidth) {
            float before = getOuterWidth();
            setMarginStart(-32768);
            setMarginEnd(-32768);
            ComputedMarginValues marginValues = computeHorizontalMargins(containingBlock(), base, getWidth());
            setMarginStart(marginValues.start);
            setMarginEnd(marginValues.end);
            hExtent = horizontalExtent(base);
            outerWidth = (int) contentWidth + hExtent;
            if (outerWidth > before) {
                for (int i = 0; i < rows.size(); i++) {
                    RowRenderer rr = rows.get(i);
                    rr.givenSpace += (outerWidth - before);
                }
            }
        }
        // The offset is computed again with the new margins.
        offset = new LayoutPoint(horizontalOffset(base), verticalOffset(vbase));

        // Content height is the bottom of the last row or of the floats, plus absolute children
        // for the body.
        contentHeight = computeBottomEdge(cRow);
        Length ho = getHeightObj();
        // A positive explicit height is resolved against availableHeight. Under box sizing,
        // vertical border and padding are removed, except for percentage heights that are not
        // relative.
        if (!ho.isAuto() && ho.isPositive()) {
            height = (int) ho.computeValue(availableHeight, getElement());
            if (!ho.isPercentOrCalculated() || ho.isRelative()) {
                if (boxSized) {
                    int vBoxExtent = verticalBoxExtent(vbase);
                    height = Math.max(0, height - vBoxExtent);
                }
            }
        }

        // Table cells report their outer height from the explicit height.
        if (isTableCell()) {
            setOuterHeight(height);
        }

        // Content taller than the box makes it grow, unless an explicit height is set together
        // with overflow hidden. Table cells grow in any case.
        if (height < contentHeight) {
            String overflow = element.style().getAttributeValue("overflow", "visible");
            if (ho.isAuto() || !"hidden".equals(overflow) || isTableCell()) {
                height = (int) contentHeight;//overflow
            }
            valignOffset = 0;
        } else if (height > contentHeight) {
            if (isFlexibleBox()) {
                updateRowSpacing();
            }
            if (!isTBRL()) {
                if (alignedMiddle()) {
                    valignOffset = (int) (height - contentHeight) / 2;
                } else if (alignedBottom()) {
                    valignOffset = (int) (height - contentHeight);
                } else if (cRow != null && isFlexibleBox() && (style().boxAlign() == Style.EBoxAlignment.BSTRETCH ||
                        style().alignItems() == Style.ItemPosition.ItemPositionStretch) && rows.size() == 1) {
                    if (cRow.updateHeights(height)) {
                        contentHeight = height;
                    }
                }
            }
        } else {
            valignOffset = 0;
        }
        // A single row is asked to take the whole height, and contentHeight follows when the row
        // accepts.
        if (!isTBRL() && rows.size() == 1 && cRow != null && cRow.updateHeights(height)) {
            contentHeight = height;
        }
        // Outside a flex parent, and without border or padding, the last child's bottom margin
        // collapses with this box's own. The height shrinks by the smaller of the two positive
        // margins.
        if ((getParent() == null || !getParent().isFlexibleBox()) && prevBottomMargin > -32768 && verticalBorderAndPaddingExtent(vbase) == 0) {
            //have to collapse margins once more
            float marginOverlap = 0;
            float bottomMargin = marginBottom(vbase);
            if (prevBottomMargin > 0 && bottomMargin > 0) {
                if (prevBottomMargin > bottomMargin) {
                    marginOverlap = bottomMargin;
                } else if (prevBottomMargin < bottomMargin) {
                    marginOverlap = prevBottomMargin;
                } else {
                    marginOverlap = bottomMargin;
                }
                height -= marginOverlap;
            }
        }
        // Absolutely positioned children are laid out against the page width when this box has no
        // given width. Otherwise they use the outer width of the box returned by getParentForAbs.
        // They are then ordered by z-index.
        if (abs != null) {
            if (noWidthGiven) {
                context.setNewContainerWidth(context.getPageWidth());
            } else {
                context.setNewContainerWidth(getParentForAbs().getOuterWidth());
            }
            for (AbsolutePositionedRenderer r : abs) {
                r.layout(phase);
            }
            context.resetNewContainerWidth();
            //sort out the elements by zindex property
            Collections.sort(abs, new Comparator<AbsolutePositionedRenderer>() {
                // Ascending z-index. Collections.sort is stable, so entries with equal values keep
                // their insertion order.
                public int compare(AbsolutePositionedRenderer b1, AbsolutePositionedRenderer b2) {
                    return b1.zindex - b2.zindex;
                }
            });
        }
        // isTBRL boxes swap width and height, and a positive maxWidth is used as the new height.
        if (isTBRL()) {
            float w = maxWidth > 0 ? maxWidth : contentWidth;
            setWidth(height);
            setHeight((int) w);
        }
        checkForPageBreaks(context);
        // When a TOC table exists, a box that carries a destination name registers it.
        if (context.hasTocTable()) {
            String anchor = element.style().getAttributeValue("melvatro-destination-name", null);
            if (anchor != null) {
                context.registerTocDestination(this, anchor);
            }
        }
        // Marks the pass as complete for the skip test at the start of layout.
        lastRelayoutBase = context.getContainerWidth();
        lastPhase = phase;
        return RStatus.OK;
    }

    /**
     * True when there are at least two rows and some row ends with a line break.
     */
    private boolean hasLongLineBreaks() {
        if (rows.size() < 2) {
            return false;
        }
        for (RowRenderer rr : rows) {
            if (rr.endsWithLinebreak) {
                return true;
            }
        }
        return false;
    }

    /**
     * Widest container width implied by children with positive percentage widths, skipping images
     * and flex items. For each such child it divides the content width by the percentage fraction
     * and adds the child's extent. Example: a content width of 150 at 50% implies 300 plus extent.
     * Returns 0 when no such child exists.
     */
    private float childrenDependentWidth() {
        float width = 0;
        if (children != null) {
            for (Renderer r : children) {
                Length wo = r.getWidthObj();
                if (wo.isPercentOrCalculated() && wo.isPositive() && !(r instanceof ImageRenderer) &&
                        r instanceof BoxRenderer && !((BoxRenderer) r).isFlexibleItem()) {
                    float w = ((BoxRenderer) r).contentWidth / wo.computeValue(1, element);
                    if (w <= 0) {
                        continue;
                    }
                    //recalculate percents to exclusive value the element should be stetched in relation to the contaner
                    width = Math.max(width, w + ((BoxRenderer) r).horizontalExtent(((BoxRenderer) r).availableWidth));
                }
            }
        }
        return width;
    }

    /**
     * True when any child has a percentage or calculated width, searching nested blocks
     * depth-first.
     */
    public boolean childrenHavePercentualWidth() {
        if (children != null) {
            for (Renderer r : children) {
                Length wo = r.getWidthObj();
                if (wo.isPercentOrCalculated()) {
                    return true;
                } else if (r instanceof BlockRenderer) {
                    boolean has = ((BlockRenderer) r).childrenHavePercentualWidth();
                    if (has) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Spreads extra height among flex rows according to align-content, falling back to align-items
     * when align-content is normal. Integer division applies: with 100 free and 3 rows,
     * space-around gives spaces of 33 and a first offset of 16.5.
     */
    private void updateRowSpacing() {
        int availableSpace = (int) (height - contentHeight);
        if ((availableSpace <= 0) && (rows == null) || rows.size() == 0) return;
        float offset = 0;
        float spaces = 0;
        Style.ItemPosition position = style().alignContent();
        if (position == Style.ItemPosition.ItemPositionNormal) {
            position = style().alignItems();
        }
        // Space-around gives each row an equal share, with half a share before the first row.
        // Center moves all rows down by half the free height. Space-between puts equal gaps
        // between rows when there are at least two. Stretch scales every row height by height /
        // contentHeight, stacks the rows again and returns without the loop below. Other values
        // stack the rows from 0 unchanged.
        switch (position) {
            case ItemPositionSpaceAround:
                spaces = availableSpace / rows.size();
                offset = spaces / 2;
                contentHeight = height;
                break;
            case ItemPositionCenter:
                offset = availableSpace / 2;
                contentHeight = height;
                break;
            case ItemPositionSpaceBetween:
                if (rows.size() > 1) {
                    spaces = availableSpace / (rows.size() - 1);
                    contentHeight = height;
                }
                break;
            case ItemPositionStretch:
                float quote = height / contentHeight;
                for (RowRenderer rr : rows) {
                    int newHeight = (int) (rr.getHeight() * quote);
                    rr.updateHeights(newHeight);
                    rr.pos.setY(offset);
                    offset += newHeight;
                }
                offset = availableSpace / 2;
                return;
        }
        // Rows are stacked from offset, and each is followed by the spacing.
        for (RowRenderer rr : rows) {
            rr.pos.setY(offset);
            offset += rr.getOuterHeight() + spaces;
        }
    }

    /**
     * Flex containers get FlexRowRenderer rows; other blocks get plain RowRenderer rows.
     */
    private RowRenderer newRowRenderer(BoxRenderer blockRenderer, LayoutRect r, boolean noStretch, int clearFloats) {
        if (isFlexibleBox()) {
            return new FlexRowRenderer(blockRenderer, r, noStretch, clearFloats);
        }
        return new RowRenderer(blockRenderer, r, noStretch, clearFloats);
    }

    public float getX() {
        return x;
    }

    /**
     * Adds valignOffset. A root renderer uses its own offset or, before layout, its computed
     * vertical offset.
     */
    public int getAbsVerticalPosition() {
        if (getParent() != null) {
            return super.getAbsVerticalPosition() + valignOffset;
        } else {
            if (offset == null) {
                return verticalOffset(availableHeight) + valignOffset;
            }
            return (int) offset.y() + valignOffset;
        }
    }

    /**
     * Adds x, this box's offset in the parent's row. A root renderer uses the x of its own offset.
     */
    public int getAbsHorizontalPosition() {
        if (getParent() != null) {
            return super.getAbsHorizontalPosition() + (int) x;
        } else {
            return (int) offset.x();
        }
    }

    /**
     * Moves content below a page break once the break is placed. It enters the same containers as
     * render and realigns floats and absolute children without anchors. It then walks the rows:
     * once a row is cut by the break, that row and each later row move down by the growth gathered
     * so far. Returns the number of page breaks in the context.
     */
    public int alignContentToPageBreaks(Context.PageBreakRef pbObj) throws IOException {
        TargetRenderContext context = (TargetRenderContext) getContext();
        context.testTermination();
        // With no break to align to, nothing moves.
        if (pbObj == null) {
            return context.pageBreaksCount();
        }
        // The renderer that created a break it did not shift only refreshes the break's offset.
        if (pbObj.originator == this && pbObj.shift == 0) {
            pbObj.recalcOffset();
            return context.pageBreaksCount();
        }
        LayoutPoint shiftInRow = new LayoutPoint(x, getOffsetInRow());
        context.enterContainer(shiftInRow);

        if (!isTableCell() && isRelPositioned()) {
            Length l = element.style().getLengthAttributeValue("left");
            int left = l.computeIntValue(availableWidth, element);
            l = element.style().getLengthAttributeValue("top");
            int top = l.computeIntValue(availableHeight, element);
            LayoutPoint relShift = new LayoutPoint(left, top);
            context.enterContainer(relShift);
        }
        float boxY = context.getAbsYOffset() + verticalOffset();
        context.enterContainer(offset);
        RowRenderer lastRow = null;
        LayoutPoint lp = new LayoutPoint(0, valignOffset);
        context.enterContainer(lp);
        int extraOffset = 0;
        // Break position in absolute coordinates.
        int pBreak = pbObj.getOffset() + extraOffset;
        int floatsHeight = 0;
        if (leftFloats != null) {
            for (Iterator<FloatingElementRenderer> jj = leftFloats.iterator(); jj.hasNext(); ) {
                context.testTermination();
                FloatingElementRenderer child = jj.next();
                child.alignContentToPageBreaks(pbObj);
                child.setHeight(child.renderer.getOuterHeight());
                floatsHeight = Math.max(floatsHeight, (int) child.offset.y() + child.getHeight());
            }
        }
        if (rightFloats != null) {
            for (Iterator<FloatingElementRenderer> jj = rightFloats.iterator(); jj.hasNext(); ) {
                context.testTermination();
                FloatingElementRenderer child = jj.next();
                child.alignContentToPageBreaks(pbObj);
                child.setHeight(child.renderer.getOuterHeight());
                floatsHeight = Math.max(floatsHeight, (int) child.offset.y() + child.getHeight());
            }
        }
        if (abs != null) {
            for (AbsolutePositionedRenderer r : abs) {
                context.testTermination();
                if (r.positionAnchor != null) {
                    continue;
                }
                r.alignContentToPageBreaks(pbObj);
            }
        }
        if (rows != null) {
            int shift = 0;
            for (Iterator<RowRenderer> jj = rows.iterator(); jj.hasNext(); ) {
                context.testTermination();
                RowRenderer child = jj.next();
                lastRow = child;
                // A conditional page break row with requested space aligns its item inside the
                // row's own position.
                if (pbObj.requestedSpace > 0 && child.getItem() instanceof PageBreakRenderer) {
                    //means it is the page conditional break
                    context.enterContainer(((BlockRowRenderer) child).pos.location());
                    ((BlockRowRenderer) child).getItem().alignContentToPageBreaks(pbObj);
                    context.exitContainer();
                }
                float yy = context.recalcAndGetAbsYOffset() + child.pos.y();
                // A row is cut when the break lies at or below its top and either above its last
                // unit or the row has absolute children.
                boolean brokenInside = pBreak >= yy && (pBreak < (yy + child.getHeight() - 1) || child.hasAbs());
                if (shift > 0 || brokenInside) {
                    // Block rows that are not page breaks are shifted and realigned inside, adding
                    // their height change to shift; other rows that are cut do the same. Rows
                    // after a cut are otherwise only shifted. A cut page break row with nothing
                    // shifted yet sets shift to the distance to the break. Example: a break at
                    // 1000 and a row at 980 give a shift of 20.
                    if (child instanceof BlockRowRenderer && !((BlockRowRenderer) child).isPageBreak()) {
                        child.pos.shiftY(shift);
                        int prevHeight = (int) child.pos.y() + child.getHeight();
                        ((BlockRowRenderer) child).alignContentToPageBreaks(pbObj);
                        int diff = (int) child.pos.y() + child.getHeight() - prevHeight;
                        shift += diff;
                    } else if (child instanceof RowRenderer && brokenInside) {
                        child.pos.shiftY(shift);
                        int prevHeight = (int) child.pos.y() + child.getHeight();
                        child.alignContentToPageBreaks(pbObj);
                        int diff = (int) child.pos.y() + child.getHeight() - prevHeight;
                        shift += diff;
                    } else {
                        shift = (shift == 0 ? pBreak - (int) yy : shift);
                        child.pos.shiftY(shift);
                    }
                }
            }
        }
        // A break between this box's top and bottom marks the box as page-broken.
        if (pBreak > boxY && pBreak < boxY + getOuterHeight()) {
            setPageBroken(true);
        }
        if (lp != null) {
            context.exitContainer();
        }
        if (!isTableCell() && isRelPositioned()) {
            context.exitContainer();
        }
        context.exitContainer();
        context.exitContainer();
        // The height grows to cover the moved rows and floats plus valignOffset.
        if (!isTBRL()) {
            int contentHeight = Math.max(computeBottomEdge(lastRow), floatsHeight) + valignOffset;
            if (height < contentHeight) {
                setHeight(contentHeight);
            }
        }
        return context.pageBreaksCount();
    }

    /**
     * Proposes page breaks for the page window that starts at top and spans pheight. A box wholly
     * outside the window is skipped. A box that avoids page breaks, crosses the window's bottom
     * and fits on one page (counting the table header height for cells) asks for a break before
     * itself, unless the context already has that break. Otherwise absolute children, rows, left
     * floats and right floats are searched in that order.
     */
    public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top, int pheight) throws IOException {
        Context context = getContext();
        context.testTermination();
        LayoutPoint shiftInRow = new LayoutPoint(x, getOffsetInRow());
        context.enterContainer(shiftInRow);
        float y = context.getAbsYOffset();
        context.testTermination();
        if (y + getOuterHeight() <= top || y > (top + pheight)) {
            context.exitContainer();
            return RStatus.OK;
        }
        RStatus status = RStatus.OK;
        int headingExtra = 0;
        if (isTableCell()) {
            headingExtra = ((TableCellRenderer) this).table().getHeaderHeight(false);
        }
        if (isAvoidPageBreak() && y + getOuterHeight() > (top + pheight) &&
                getOuterHeight() + headingExtra < context.getPageHeight()) {
            Context.PageBreakRef pb = createAssignedPageBreak(true, getExtraBottomOffset());
            if (!context.alreadyHasPagebreak(pb)) {
                pbreaks.add(pb);
                status = new RStatus(1, context);// we only want to negotiate first page-break
            }
            context.exitContainer();
            return status;
        }
        if (!isTableCell() && isRelPositioned()) {
            Length l = element.style().getLengthAttributeValue("left");
            int leftOffset = l.computeIntValue(availableWidth, element);
            l = element.style().getLengthAttributeValue("top");
            int topOffset = l.computeIntValue(availableHeight, element);
            LayoutPoint relShift = new LayoutPoint(leftOffset, topOffset);
            context.enterContainer(relShift);
        }
        context.enterContainer(offset);
        if (abs != null) {
            for (AbsolutePositionedRenderer r : abs) {
                context.testTermination();
                if (r.positionAnchor != null) {
                    continue;
                }
                RStatus res = r.findAutoPageBreaks(pbreaks, top, pheight);
                if (res != RStatus.OK) {
                    status = res;
                }
            }
        }
        LayoutPoint lp = new LayoutPoint(0, valignOffset);
        context.enterContainer(lp);
        // Each list stops at its first non-OK result, and a later list's result replaces an
        // earlier one.
        if (rows != null) {
            for (Iterator<RowRenderer> jj = rows.iterator(); jj.hasNext(); ) {
                context.testTermination();
                RowRenderer child = jj.next();
                RStatus res = child.findAutoPageBreaks(pbreaks, top, pheight);
                if (res != RStatus.OK) {
                    status = res;
                    break;
                }
            }
        }
        if (leftFloats != null) {
            for (Iterator<FloatingElementRenderer> jj = leftFloats.iterator(); jj.hasNext(); ) {
                context.testTermination();
                FloatingElementRenderer child = jj.next();
                RStatus res = child.findAutoPageBreaks(pbreaks, top, pheight);
                if (res != RStatus.OK) {
                    status = res;
                    break;
                }
            }
        }
        if (rightFloats != null) {
            for (Iterator<FloatingElementRenderer> jj = rightFloats.iterator(); jj.hasNext(); ) {
                context.testTermination();
                FloatingElementRenderer child = jj.next();
                RStatus res = child.findAutoPageBreaks(pbreaks, top, pheight);
                if (res != RStatus.OK) {
                    status = res;
                    break;
                }
            }
        }
        if (lp != null) {
            context.exitContainer();
        }
        if (!isTableCell() && isRelPositioned()) {
            context.exitContainer();
        }
        context.exitContainer();
        context.exitContainer();
        return status;
    }

    /**
     * Returns the widest width seen so far, updated with the row's content width. A box without a
     * width, other than the body, also counts the row's computePercentualBase. Rows with a content
     * width of 16383 or more are ignored.
     */
    private float computeMaxWidth(float computedMaxWidth, RowRenderer currentRow) {
        if (currentRow != null && currentRow.contentWidth < 16383) {
            Length wo = getWidthObj();
            if (wo.isUndefined() && !isBody()) {
                computedMaxWidth = Math.max(computedMaxWidth, currentRow.computePercentualBase());
            }
            computedMaxWidth = Math.max(computedMaxWidth, currentRow.contentWidth);
        }
        return computedMaxWidth;
    }

    // Moves the floats attached to the given row below its bottom edge.
    private void propagateCurrentRowChanges(RowRenderer currentRow) {
        // A float's y becomes the distance by which the row's bottom lies past the float's
        // recorded attachToBottomEdge, when that distance is positive. Example: a row bottom of 60
        // and an attachToBottomEdge of 40 set y to 20.
        float currentBottomEdge = currentRow.pos.y() + currentRow.getHeight();
        if (leftFloats != null) {
            for (Iterator<FloatingElementRenderer> ii = leftFloats.iterator(); ii.hasNext(); ) {
                FloatingElementRenderer renderer = ii.next();
                if (renderer.attachTo == currentRow) {
                    float shift = currentBottomEdge - renderer.attachToBottomEdge;
                    if (shift > 0) {
                        renderer.offset.setY(shift);
                    }
                }
            }
        }
        if (rightFloats != null) {
            for (Iterator<FloatingElementRenderer> ii = rightFloats.iterator(); ii.hasNext(); ) {
                FloatingElementRenderer renderer = ii.next();
                if (renderer.attachTo == currentRow) {
                    float shift = currentBottomEdge - renderer.attachToBottomEdge;
                    if (shift > 0) {
                        renderer.offset.setY(shift);
                    }
                }
            }
        }
    }

    /**
     * Lowest bottom edge of absolutely positioned content. It takes each wrapper's absolute
     * vertical position plus its box's outer height, the wrappers' own nested edges and the edges
     * of every child. The value is never below 0 and is cached after the first computation.
     */
    public int getAbsPositionedBottomEdge() {
        if (bottomEdge == -32768) {
            if (abs != null) {
                for (Iterator<AbsolutePositionedRenderer> ii = abs.iterator(); ii.hasNext(); ) {
                    AbsolutePositionedRenderer renderer = ii.next();
                    bottomEdge = Math.max(bottomEdge, renderer.getAbsVerticalPosition() + renderer.renderer.getOuterHeight());
                    bottomEdge = Math.max(bottomEdge, renderer.renderer.getAbsPositionedBottomEdge());
                }
            }
            // check the children too, they may have absolutely positioned children
            if (children != null) {
                for (Iterator<Renderer> ii = children.iterator(); ii.hasNext(); ) {
                    Renderer r = ii.next();
                    bottomEdge = Math.max(bottomEdge, r.getAbsPositionedBottomEdge());
                }
            }
            bottomEdge = Math.max(bottomEdge, 0);
        }
        return bottomEdge;
    }

    /*
     * Returns the bottom edge of the given row and of the floats
     * (and of the absolutely positioned children for the body).
     */
    private int computeBottomEdge(RowRenderer currentRow) {
        // Example: a row at y 100 with height 30 and a left float ending at 150 give 150.
        int bottomEdge = currentRow == null ? 0 : (int) currentRow.pos.y() + currentRow.getHeight();
        if (leftFloats != null) {
            for (Iterator<FloatingElementRenderer> ii = leftFloats.iterator(); ii.hasNext(); ) {
                FloatingElementRenderer renderer = ii.next();
                bottomEdge = Math.max(bottomEdge, (int) renderer.offset.y() + (int) renderer.size.height());
            }
        }
        if (rightFloats != null) {
            for (Iterator<FloatingElementRenderer> ii = rightFloats.iterator(); ii.hasNext(); ) {
                FloatingElementRenderer renderer = ii.next();
                bottomEdge = Math.max(bottomEdge, (int) renderer.offset.y() + (int) renderer.size.height());
            }
        }
        if (isBody()) {
            bottomEdge = Math.max(bottomEdge, getAbsPositionedBottomEdge());
        }
        return bottomEdge;
    }

    /**
     * Decides, without drawing, whether this box puts nothing on the current page. It enters the
     * same containers as render and returns false as soon as it finds visible output. Visible
     * output means a border on the page, a background colour with alpha, a background image, or an
     * absolute child, row or float that prints.
     */
    public boolean doesNotPrintToPage() throws IOException {
        Context context = getContext();
        context.testTermination();
        boolean doesNotPrint = true;
        if (contentWidth < 1 && height < 1 && abs == null) {
            return true;//zero size empty divs do not print
        }
        String visibility = element.style().getOwnAttributeValue("visibility", "visible");
        if ("hidden".equals(visibility)) {
            return true;
        }
        LayoutPoint shiftInRow = new LayoutPoint(x, getOffsetInRow());
        context.enterContainer(shiftInRow);

        // A strict test comes first: a box that starts past the page or ends above it prints
        // nothing, unless the context reports page markup.
        boolean startsBelowTheCurrentPage = context.getYOffsetOnPage() + 1 > context.getPageHeight();//1 is tolerance
        boolean endsAboveTheCurrentPage = context.getYOffsetOnPage() + Math.max(getOuterHeight(), getAbsPositionedBottomEdge()) < 0;
        if (!context.isByPageMarkup() && (startsBelowTheCurrentPage || endsAboveTheCurrentPage)) {
            context.exitContainer();
            return true;
        }

        // An inclusive test follows: a bordered box that touches the page prints.
        startsBelowTheCurrentPage = context.getYOffsetOnPage() + 1 >= context.getPageHeight();//1 is tolerance
        endsAboveTheCurrentPage = context.getYOffsetOnPage() + Math.max(getOuterHeight(), getAbsPositionedBottomEdge()) <= 0;
        if (!startsBelowTheCurrentPage && !endsAboveTheCurrentPage && hasBorder()) {
            context.exitContainer();
            return false;
        }


        boolean relshifted = false;
        if (!isTableCell() && isRelPositioned()) {
            Length l = element.style().getLengthAttributeValue("left");
            int left = l.computeIntValue(availableWidth, element);
            l = element.style().getLengthAttributeValue("top");
            int top = l.computeIntValue(availableHeight, element);
            LayoutPoint relShift = new LayoutPoint(left, top);
            context.enterContainer(relShift);
            relshifted = true;
        }
        context.enterContainer(offset);
        boolean transformApplied = applyTransform(context);

        //weak check - for interactive backgrounds
        Color c = element.style().getOwnColorAttributeValue("background-color", null);
        // A background colour with any alpha, or a background image, counts as output.
        if (c != null && c.alpha > 0) {
            if (relshifted) {
                context.exitContainer();
            }
            context.exitContainer();
            context.exitContainer();
            return false;
        }
        if (element.style().getAttribute("background-image") != null) {
            if (relshifted) {
                context.exitContainer();
            }
            context.exitContainer();
            context.exitContainer();
            return false;
        }
        if (abs != null) {
            // Absolute children are checked with the left padding taken back, as in render.
            LayoutPoint lp = new LayoutPoint(-paddingLeft(contentWidth), 0);
            context.enterContainer(lp);
            for (AbsolutePositionedRenderer r : abs) {
                context.testTermination();
                // no break here: all absolutely positioned children are checked
                if (!r.doesNotPrintToPage()) {
                    doesNotPrint = false;
                }
            }
            context.exitContainer();//abs
        }
        LayoutPoint lp = new LayoutPoint(0, valignOffset);
        context.enterContainer(lp);
        // Rows are checked until one prints. On the last page, the body's endnote block is moved
        // down to end at the page's free bottom edge when it fits, as render does.
        if (doesNotPrint && rows != null) {
            float endnoteShift = 0;// -1==> render is not invoked, > 0 ==> rendered
            boolean onLastPage = context.onLastPage();
            for (Iterator<RowRenderer> jj = rows.iterator(); jj.hasNext(); ) {
                context.testTermination();
                RowRenderer child = jj.next();
                if (endnoteShift == -1) {
                    continue;
                }
                if (endnoteShift == 0 && isBody() && child instanceof BlockRowRenderer &&
                        ((BlockRowRenderer) child).item instanceof EndnoteRenderer) {
                    RowRenderer lastRow = rows.get(rows.size() - 1);
                    float endnoteTopEdge = context.getAbsYOffset() + ((BlockRowRenderer) child).pos.y();
                    float endnoteBottomEdge = context.getAbsYOffset() + (lastRow.pos.y() + lastRow.getHeight());
                    // freeSpace is the absolute y where the page's usable area ends: the page top
                    // plus the full page height minus this box's vertical extent, or 0 when this
                    // is not the last page. Example: page top 0, height 1000 and extent 40 give
                    // 960, so endnotes from 700 to 850 move down by 110.
                    float freeSpace = !onLastPage ? 0 : (int) (context.getAbsYOffsetOfPageTop()
                            + context.getFullPageHeight() - verticalExtent(availableHeight));
                    boolean fitsPage = endnoteBottomEdge - endnoteTopEdge < context.getFullPageHeight();
                    // Endnotes that fit are moved down. Endnotes that fit a page but not the space
                    // left are skipped here (-1), to be rendered on the next page. Endnotes taller
                    // than a full page get -2 and stay in place.
                    if (endnoteBottomEdge - endnoteTopEdge < freeSpace && fitsPage) {
                        float ch = freeSpace;
                        endnoteShift = ch - endnoteBottomEdge;
                    } else if (endnoteBottomEdge - endnoteTopEdge > freeSpace && fitsPage) {
                        endnoteShift = -1;//not positioned on this page, should be rendered on the next page
                        continue;
                    } else {
                        if (endnoteBottomEdge - endnoteTopEdge > context.getFullPageHeight()) {
                            endnoteShift = -2;// do not fit a whole page
                        }
                    }
                }
                if (endnoteShift > 0) {
                    LayoutPoint ensh = new LayoutPoint(0, endnoteShift);
                    context.enterContainer(ensh);
                }
                if (!child.doesNotPrintToPage()) {
                    doesNotPrint = false;
                    if (endnoteShift > 0) {
                        context.exitContainer();
                    }
                    break;
                }
                if (endnoteShift > 0) {//neg. values don't need exiting
                    context.exitContainer();
                }
            }

        }
        if (doesNotPrint && leftFloats != null) {
            for (Iterator<FloatingElementRenderer> jj = leftFloats.iterator(); jj.hasNext(); ) {
                context.testTermination();
                FloatingElementRenderer child = jj.next();
                if (!child.doesNotPrintToPage()) {
                    doesNotPrint = false;
                    break;
                }
            }
        }
        if (doesNotPrint && rightFloats != null) {
            for (Iterator<FloatingElementRenderer> jj = rightFloats.iterator(); jj.hasNext(); ) {
                context.testTermination();
                FloatingElementRenderer child = jj.next();
                if (!child.doesNotPrintToPage()) {
                    doesNotPrint = false;
                    break;
                }
            }
        }

        if (transformApplied) {
            resetTransform(context);
        }
        context.exitContainer();
        // Absolute children with non-negative z-index are checked again after the rows, with both
        // the left and top padding taken back.
        if (doesNotPrint && abs != null) {
            lp = new LayoutPoint(-paddingLeft(contentWidth), -paddingTop(contentHeight));
            context.enterContainer(lp);
            for (AbsolutePositionedRenderer r : abs) {
                if (r.zindex < 0) {
                    continue;
                }
                context.testTermination();
                if (!r.doesNotPrintToPage()) {
                    doesNotPrint = false;
                    break;
                }
            }
            context.exitContainer();//abs
        }
        // Pops the offset, the relative shift and the row shift in reverse order.
        context.exitContainer();
        if (relshifted) {
            context.exitContainer();
        }
        context.exitContainer();
        return doesNotPrint;
    }

    /**
     * Paints the box: background, borders, absolute children with negative z-index, rows, floats,
     * then absolute children with non-negative z-index. Structure tags are opened around the rows
     * and floats, and heading bookmarks are registered. Container entries are popped in reverse
     * order before the method returns.
     */
    public RStatus render() throws IOException {
        TargetRenderContext context = (TargetRenderContext) getContext();
        context.testTermination();
        RStatus status = RStatus.OK;
        // In DOCX output, a footnote or endnote reference carrying a noref attribute still starts
        // a text run marked with the matching reference type.
        if (contentWidth < 1 && height < 1 && abs == null) {
            //zero size empty divs do not print
            if (context.isDocx() && element != null && (element.getTag() == HtmlConstants.FOOTNOTEREF || element.getTag() == HtmlConstants.ENDNOTEREF)) {
                if (style().getAttributeValue("noref", null) != null) {
                    String extras = getElement().getTag() == HtmlConstants.ENDNOTEREF ? "endnoteRef" : "footnoteRef";
                    context.startText(null, getOuterWidth(), getOuterHeight(), -1, getLang(), extras);
                }
            }
            return status;
        }
        String visibility = element.style().getAttributeValue("visibility", "visible");
        if ("hidden".equals(visibility)) {
            return status;
        }
        LayoutPoint shiftInRow = new LayoutPoint(x, getOffsetInRow());
        context.enterContainer(shiftInRow);
        // Boxes that start past the page bottom or end above its top are skipped, unless the
        // context reports page markup.
        if (!context.isByPageMarkup() &&
                (context.getYOffsetOnPage() + 1 > context.getPageHeight()
                        //1 is tolerance
                        || context.getYOffsetOnPage() + Math.max(getOuterHeight(), getAbsPositionedBottomEdge()) < 0)) {
            context.exitContainer();
            return status;
        }
        boolean relshifted = false;
        // During the table border pass, cells draw only their borders and pop both containers at
        // once.
        if (isTableCell() && context.borderToPrint > 1) {
            //a cell is going to draw its border above it's children from TablerRow
            context.enterContainer(offset);
            drawBorders(context);
            context.exitContainer();
            context.exitContainer();// from new pos
            return RStatus.OK;
        }
        if (!isTableCell() && isRelPositioned()) {
            Length l = element.style().getLengthAttributeValue("left");
            int left = l.computeIntValue(availableWidth, element);
            l = element.style().getLengthAttributeValue("top");
            int top = l.computeIntValue(availableHeight, element);
            LayoutPoint relShift = new LayoutPoint(left, top);
            context.enterContainer(relShift);
            relshifted = true;
        }
        context.enterContainer(offset);
        boolean transformApplied = applyTransform(context);
        // A nonzero result from shiftSubSup means it entered a container. That container is popped
        // right after the borders, so the shift affects only the background and borders.
        float valigned = shiftSubSup(context);
        // An opacity below 1 is set on the context and reset after painting.
        float opacity = element.style().getFloatAttributeValue("opacity", 1f);
        if (opacity < 1) {
            context.setOpacity(opacity);
        }
        fillBackground(context);
        // btp keeps the incoming border mode. Boxes other than table cells draw their own borders
        // with the mode at -1, and btp is restored before the content is painted.
        float btp = context.borderToPrint;
        if (!isTableCell()) {
            context.borderToPrint = -1;//disable col/row and cell borders printing from TableBox
        }
        if (context.borderToPrint <= 1) {
            drawBorders(context);
        }
        if (valigned != 0) {
            context.exitContainer();
        }
        if (abs != null) {
            LayoutPoint lp = new LayoutPoint(-paddingLeft(contentWidth), 0);
            context.enterContainer(lp);
            for (Iterator<AbsolutePositionedRenderer> jj = abs.iterator(); jj.hasNext(); ) {
                AbsolutePositionedRenderer r = jj.next();
                if (r.zindex >= 0 || r.positionAnchor != null) {
                    //only negative z-index is printed here, before the content
                    continue;
                }
                context.testTermination();
                RStatus res = r.render();
                if (res != RStatus.OK) {
                    status = res;
                }
            }
            context.exitContainer();//abs
        }

        // apply vertical or right-left alignment
        boolean textDirApplied = applyTextDirection(context);

        // valignOffset is entered for the content, so rows start lower in middle- or
        // bottom-aligned boxes.
        LayoutPoint lp = new LayoutPoint(0, valignOffset);
        context.enterContainer(lp);
        context.borderToPrint = btp;
        String overflow = element.style().getAttributeValue("overflow", "visible");
        // With overflow hidden, painting is clipped to the box size at its page offset inside a
        // pushed graphics context. A textarea loses its scroll bar width from the clip, taken on
        // the left side when the text runs right to left.
        if ("hidden".equals(overflow)) {
            LayoutPoint pos = context.getOffsetOnPage();
            context.pushGContext();
            int reduce = 0;
            if (this instanceof TextareaRenderer) {
                reduce = ((TextareaRenderer) this).scrollbarWidth;
            }
            context.setClip((int) pos.x() + (element.isRTL() ? reduce : 0), (int) pos.y(), (int) getWidth() - reduce, getHeight());
        }
        startTag(context, btp);

        // Rows are painted in order until one fails. Body endnotes are moved as in
        // doesNotPrintToPage, and page markup mode is switched on when they are.
        if (status == RStatus.OK && rows != null && !rows.isEmpty()) {
            float endnoteShift = 0;// -1==> render is not invoked, > 0 ==> rendered
            boolean onLastPage = context.onLastPage();
            for (Iterator<RowRenderer> jj = rows.iterator(); jj.hasNext(); ) {
                context.testTermination();
                RowRenderer child = jj.next();
                if (endnoteShift == -1) {
                    continue;
                }
                if (endnoteShift == 0 && isBody() && child instanceof BlockRowRenderer && ((BlockRowRenderer) child).item instanceof EndnoteRenderer) {
                    RowRenderer lastRow = rows.get(rows.size() - 1);
                    float endnoteTopEdge = context.getAbsYOffset() + ((BlockRowRenderer) child).pos.y();
                    float endnoteBottomEdge = context.getAbsYOffset() + (lastRow.pos.y() + lastRow.getHeight());
                    float freeSpace = !onLastPage ? 0 : (int) (context.getAbsYOffsetOfPageTop()
                            + context.getFullPageHeight() - verticalExtent(availableHeight));
                    boolean fitsPage = endnoteBottomEdge - endnoteTopEdge < context.getFullPageHeight();
                    if (endnoteBottomEdge - endnoteTopEdge < freeSpace && fitsPage) {
                        float ch = freeSpace;
                        endnoteShift = ch - endnoteBottomEdge;
                        context.setPageMarkupMode(true);
                    } else if (endnoteBottomEdge - endnoteTopEdge > freeSpace && fitsPage) {
                        endnoteShift = -1;//not positioned on this page, should be rendered on the next page
                        continue;
                    } else {
                        if (endnoteBottomEdge - endnoteTopEdge > context.getFullPageHeight()) {
                            endnoteShift = -2;// do not fit a whole page
                        }
                    }
                }
                if (endnoteShift > 0) {
                    LayoutPoint ensh = new LayoutPoint(0, endnoteShift);
                    context.enterContainer(ensh);
                }
                RStatus res = child.render();
                if (res != RStatus.OK) {
                    status = res;
                    if (endnoteShift > 0) {
                        context.exitContainer();
                    }
                    break;
                }
                if (endnoteShift > 0) {
                    context.exitContainer();
                }
            }
        }
        // Floats are painted after the rows, whether or not a row failed.
        if (leftFloats != null) {
            for (Iterator<FloatingElementRenderer> jj = leftFloats.iterator(); jj.hasNext(); ) {
                context.testTermination();
                FloatingElementRenderer child = jj.next();
                child.render();
            }
        }
        if (rightFloats != null) {
            for (Iterator<FloatingElementRenderer> jj = rightFloats.iterator(); jj.hasNext(); ) {
                context.testTermination();
                FloatingElementRenderer child = jj.next();
                child.render();
            }
        }
        endTag(context);
        if (context.generateBookmarksFromHeadings() || context.hasTocTable()) {
            // H1 to H6 give bookmark levels 1 to 6. Unless melvatro-bookmark-visibility is hidden,
            // a bookmark gets a destination named from the tag and the absolute y, labelled with
            // the heading's trimmed text. When a TOC table exists, a destination under
            // melvatro-destination-name is added too.
            int level = -1;//heading not found
            if (element.getTag() == HtmlConstants.H1) {
                level = 1;
            } else if (element.getTag() == HtmlConstants.H2) {
                level = 2;
            } else if (element.getTag() == HtmlConstants.H3) {
                level = 3;
            } else if (element.getTag() == HtmlConstants.H4) {
                level = 4;
            } else if (element.getTag() == HtmlConstants.H5) {
                level = 5;
            } else if (element.getTag() == HtmlConstants.H6) {
                level = 6;
            }
            if (level > 0) {
                LayoutPoint pos = context.getOffsetOnPage();
                if (context.generateBookmarksFromHeadings() && !"hidden".equalsIgnoreCase(
                        element.style().getAttributeValue("melvatro-bookmark-visibility", "show"))) {
                    String destID = element.getTag() + "_" + context.getAbsYOffset();
                    String label = element.getContent().trim();
                    context.registerDestination(destID);
                    context.registerLink(destID);
                    context.addDestination(pos.y(), destID);
                    context.addBookmark(level, label, "#" + destID, this);
                }
                if (context.hasTocTable()) {
                    String anchor = element.style().getAttributeValue("melvatro-destination-name", null);
                    if (anchor != null) {
                        context.registerDestination(anchor);
                        context.addDestination(pos.y(), anchor);
                    }
                }
            }
        }
        if ("hidden".equals(overflow)) {
            context.popGContext();
        }
        if (transformApplied) {
            resetTransform(context);
        }
        //DISPLAY OVERFLOWING ABSOLUTE ELEMENTS AT LAST
        if (abs != null) {
            // Absolute children with non-negative z-index and no anchor are painted last, over the
            // content, in the ascending z-index order set by layout.
            lp = new LayoutPoint(-paddingLeft(contentWidth), -paddingTop(height));
            context.enterContainer(lp);
            for (Iterator<AbsolutePositionedRenderer> jj = abs.iterator(); jj.hasNext(); ) {
                AbsolutePositionedRenderer r = jj.next();
                if (r.zindex >= 0 && r.positionAnchor == null) {
                    context.testTermination();
                    RStatus res = r.render();
                    if (res != RStatus.OK) {
                        status = res;
                    }
                }
            }
            context.exitContainer();//abs
        }
        // Pops the valign container and undoes the text direction transform and the opacity. It
        // then pops the offset, the relative shift and the row shift.
        context.exitContainer();
        if (textDirApplied) resetTransform(context);
        if (opacity < 1) {
            context.resetOpacity();
        }
        context.exitContainer();
        if (relshifted) {
            context.exitContainer();
        }
        context.exitContainer();
        return status;
    }

    public int getContentHeight() {
        return (int) contentHeight;
    }

    /**
     * Opens the structure tag for tagged output, and only while borderToPrint is at most 0. Cells
     * of a TOC table open a paragraph tagged TOC. Other cells open TH or TD with colspan:rowspan
     * extras when either span exceeds 1, for example 2:1. List items, lists with their marker
     * type, and other boxes (a paragraph named after the tag) follow. Childless elements other
     * than cells open nothing.
     */
    protected void startTag(TargetRenderContext ctx, float btp) {
        if (isTaggedOutput(ctx) && ctx.borderToPrint <= 0) {
            if (element != null && element.getChildCount() == 0 && !isTableCell()) {
                return; //we don't create a parent for an abstract empty element
            }
            if (isTableCell()) {
                TableCellRenderer cell = ((TableCellRenderer) this);
                //short TOC feature
                if (cell.table().getElement().getTag() == HtmlConstants.TOC) {
                    ctx.startParagraph(false, 0, 0, 0, 0, btp, null, getTitle(ctx), contentWidth, contentHeight,
                            getLang(), "TOC", false);
                } else {
                    Context.StructTag type = Context.StructTag.TD;
                    if (element != null && "TH".equals(element.getTag().toString())) {
                        type = Context.StructTag.TH;
                    }
                    String extras = null;
                    if (cell.colSpan() > 1 || cell.rowSpan() > 1) {
                        extras = cell.colSpan() + ":" + cell.rowSpan();
                    }
                    ctx.startCell(type, false, lineHeight, getTitle(ctx), contentWidth, contentHeight,
                            getLang(), extras);
                }
            } else if (this instanceof ListItemRenderer) {
                ctx.startListItem(-1, false, null, 0, getTitle(ctx), contentWidth, contentHeight, getLang(), null);
            } else if (element != null && (element.getTag() == HtmlConstants.OL || element.getTag() == HtmlConstants.UL)) {
                // Marker types map to codes 1 to 8, with alpha and roman names matched by exact
                // case and other keywords case-insensitively. none maps to 0 and a missing or
                // unknown type to -1, and the raw keyword is passed along as well.
                CSSValue type = element.style().getAttribute("list-style-type");
                int indexType = -1;
                String t = null;
                if (type != null) {
                    t = type.toString();
                    if (t.equals("a") || t.equals("lower-alpha")) {
                        indexType = 1;
                    } else if (t.equals("A") || t.equals("upper-alpha")) {
                        indexType = 2;
                    } else if (t.equals("i") || t.equals("lower-roman")) {
                        indexType = 3;
                    } else if (t.equals("I") || t.equals("upper-roman")) {
                        indexType = 4;
                    } else if (t.equalsIgnoreCase("disc")) {
                        indexType = 5;
                    } else if (t.equalsIgnoreCase("circle")) {
                        indexType = 6;
                    } else if (t.equalsIgnoreCase("square")) {
                        indexType = 7;
                    } else if (t.equalsIgnoreCase("dash")) {
                        indexType = 8;
                    } else if (t.equalsIgnoreCase("none")) {
                        indexType = 0;
                    }
                }
                ctx.startList(element.getTag() == HtmlConstants.OL, indexType, -1, getTitle(ctx), contentWidth,
                        contentHeight, getLang(), t);
            } else {
                ctx.startParagraph(false, 0, 0, 0, 0, btp, null, getTitle(ctx), contentWidth, contentHeight,
                        getLang(), element != null ? element.getTag().toString() : null, false);
            }
        }
    }

    /**
     * Closes the tag opened by startTag, under the same skip conditions that startTag checks.
     */
    protected void endTag(TargetRenderContext ctx) {
        if (isTaggedOutput(ctx)) {
            if (ctx.borderToPrint > 0) {
                return;
            }
            if (element != null && element.getChildCount() == 0 && !isTableCell()) {
                return; //we don't create a parent for an abstract empty element
            }
            if (isTableCell()) {
                if (((TableCellRenderer) this).table().getElement().getTag() == HtmlConstants.TOC) {
                    ctx.endParagraph();
                } else {
                    ctx.endCell(false);
                }
            } else if (this instanceof ListItemRenderer) {
                ctx.endListItem(null, false);
            } else if (element != null && (element.getTag() == HtmlConstants.OL || element.getTag() == HtmlConstants.UL)) {
                ctx.endList();
            } else {
                ctx.endParagraph();
            }
        }
    }

    /**
     * Vertical offset of this box inside its row.
     *
     * @return offset
     */
    public int getOffsetInRow() {
        // List items and boxes without a row sit at 0. Flex items combine the container's
        // align-items with their own align-self: baseline alignment uses the row baseline minus
        // this box's baseline, and centering uses half the leftover height. For other boxes,
        // floats sit at 0 and the rest align on the row baseline, never going negative. Example: a
        // row baseline of 30 and an own baseline of 12 give 18.
        if (row != null && element.getTag() != HtmlConstants.LI) {
            Style.ItemPosition cp = getParent().style().alignItems();
            Style.ItemPosition as = style().alignSelf();

            if (isFlexibleItem()) {
                if (cp == Style.ItemPosition.ItemPositionBaseline) {
                    if (as == Style.ItemPosition.ItemPositionBaseline) {
                        return row.baseline - getBaseline(getContext());
                    } else if (as == Style.ItemPosition.ItemPositionCenter) {
                        return (row.height - getOuterHeight()) / 2;
                    } else if (as == Style.ItemPosition.ItemPositionFlexStart) {
                        return 0;
                    } else {
                        return row.baseline - getBaseline(getContext());
                    }
                } else if (cp == Style.ItemPosition.ItemPositionCenter) {
                    if (as == Style.ItemPosition.ItemPositionBaseline) {
                        return -getOuterHeight() / 2;
                    } else if (as == Style.ItemPosition.ItemPositionCenter) {
                        return (row.height - getOuterHeight()) / 2;
                    } else if (as == Style.ItemPosition.ItemPositionFlexStart) {
                        return -(row.getParent().getHeight() - getOuterHeight()) / 2;
                    } else if (as == Style.ItemPosition.ItemPositionFlexEnd) {
                        return (row.getParent().getHeight() - getOuterHeight()) / 2;
                    } else {
                        return (row.height - getOuterHeight()) / 2;
                    }
                } else if (cp == Style.ItemPosition.ItemPositionFlexStart) {
                    if (as == Style.ItemPosition.ItemPositionBaseline) {
                        return 0;
                    } else if (as == Style.ItemPosition.ItemPositionCenter) {
                        return (row.getParent().getHeight() - getOuterHeight()) / 2;
                    } else if (as == Style.ItemPosition.ItemPositionFlexStart) {
                        return 0;
                    } else if (as == Style.ItemPosition.ItemPositionFlexEnd) {
                        return row.getParent().getHeight() - getOuterHeight();
                    } else {
                        return 0;
                    }
                } else if (cp == Style.ItemPosition.ItemPositionFlexEnd) {
                    if (as == Style.ItemPosition.ItemPositionBaseline) {
                        return getOuterHeight() - row.getParent().getHeight();
                    } else if (as == Style.ItemPosition.ItemPositionCenter) {
                        return getOuterHeight() - row.getParent().getHeight() + (row.getParent().getHeight() - getOuterHeight()) / 2;
                    } else if (as == Style.ItemPosition.ItemPositionFlexStart) {
                        return getOuterHeight() - row.getParent().getHeight();
                    } else {
                        return row.baseline - getOuterHeight();
                    }
                } else {//default
                    if (as == Style.ItemPosition.ItemPositionBaseline) {
                        return -getOuterHeight() / 2;
                    } else if (as == Style.ItemPosition.ItemPositionCenter) {
                        return (row.height - getOuterHeight()) / 2;
                    } else if (as == Style.ItemPosition.ItemPositionFlexStart) {
                        return 0;
                    }
                }
            }
            // non-flex item
            if (isFloating()) {
                return 0;
            }
            return Math.max(0, row.baseline - getBaseline(getContext()));
        } else {
            return 0;
        }
    }

    /**
     * Same test as isLastRow.
     */
    public boolean isLastContentPortion(RowRenderer row) {
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        return rows.get(rows.size() - 1) == row;
    }

    public boolean isFirstRow(RowRenderer row) {
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        return rows.get(0) == row;
    }

    public boolean isLastRow(RowRenderer row) {
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        return rows.get(rows.size() - 1) == row;
    }

    /**
     * Only the root renderer of a BODY element counts as the body.
     */
    public boolean isBody() {
        return element.getTag() == HtmlConstants.BODY && getParent() == null;
    }

    public boolean isDocumentElementRenderer() {
        return isBody();
    }

    /**
     * Builds debug text. Bit 8 of mode adds position, width, absolute children, rows and floats,
     * and bit 4 recurses into children. Nested dumps receive only the bit that caused them.
     */
    public StringBuilder dump(int mode, int indent) {
        StringBuilder indentString = getIndent(indent);
        StringBuilder res = new StringBuilder(indentString);
        res.append("<").append((element == null ? "anonymous" : element.getTag()));
        if (offset != null && (mode & 8) > 0) {
            res.append("> ").append(offset.x()).append(", ").append(offset.y() + getOffsetInRow()).append(" <-").
                    append((int) contentWidth).append("->\n");
        } else {
            res.append(">\n");
        }
        if ((mode & 8) > 0) {
            if (abs != null) {
                for (Iterator<AbsolutePositionedRenderer> ii = abs.iterator(); ii.hasNext(); ) {
                    AbsolutePositionedRenderer child = ii.next();
                    res.append(child.dump(8, indent + 1));
                }
            }
            if (rows != null) {
                for (Iterator<RowRenderer> ii = rows.iterator(); ii.hasNext(); ) {
                    RowRenderer child = ii.next();
                    res.append(child.dump(8, indent + 1));
                }
            }
            if (leftFloats != null) {
                for (Iterator<FloatingElementRenderer> ii = leftFloats.iterator(); ii.hasNext(); ) {
                    FloatingElementRenderer child = ii.next();
                    res.append(indentString).append("<left> (").append((int) child.offset.x()).
                            append(", ").append((int) child.offset.y()).append(")\n");
                    res.append(child.renderer.dump(8, indent + 2));
                }
            }
            if (rightFloats != null) {
                for (Iterator<FloatingElementRenderer> ii = rightFloats.iterator(); ii.hasNext(); ) {
                    FloatingElementRenderer child = ii.next();
                    res.append(indentString).append("<right> (").append((int) child.offset.x()).
                            append(", ").append((int) child.offset.y()).append(")\n");
                    res.append(child.renderer.dump(8, indent + 2));
                }
            }
        }
        if ((mode & 4) > 0 && children != null) {
            for (Iterator<Renderer> ii = children.iterator(); ii.hasNext(); ) {
                Renderer child = ii.next();
                res.append(child.dump(4, indent + 1));
            }
        }
        return res;
    }

    /**
     * The float suffix replaces the abs suffix when both apply.
     */
    public String toString() {
        String suffix = "";
        if (element != null) {
            if (isAbsPositioned()) {
                suffix = " abs";
            }
            if (isFloating()) {
                suffix = " float " + getFloat();
            }
        }
        return "[" + (element != null ? element.getTag() : "null") + "]" + suffix;
    }

    /**
     * Baseline measured from the box top. List items report 0. Flex containers and buttons use the
     * text baseline of their first non-empty row, and inline boxes that of their last one. Flex
     * items and all other boxes report their outer height, that is, their bottom edge.
     */
    public int getBaseline(Context context) {
        if (element.getTag() == HtmlConstants.LI) {
            return 0;
        }
        boolean forcedBaseline = false;
        if (isFlexibleItem()) {
            Style.ItemPosition cp = getParent().style().alignItems();
            if (cp == Style.ItemPosition.ItemPositionBaseline) {
                forcedBaseline = true;
            }
        } else {
            if (isFlexibleBox() || getElement().getTag() == HtmlConstants.BUTTON || forcedBaseline) {
                RowRenderer r = getFirstNotEmptyRow();
                if (r != null) {
                    return verticalOffset(availableHeight) + (int) r.getTextBaseline(context);
                }
            }
            if (isInline()) {
                RowRenderer r = getLastNotEmptyRow();
                if (r != null) {
                    return verticalOffset(availableHeight) + (int) r.pos.y() + (int) r.getTextBaseline(context);
                }
            }
        }
        return getOuterHeight();
    }

    @Override
    RowRenderer getFirstNotEmptyRow() {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        for (RowRenderer r : rows) {
            if (!r.isEmpty()) {
                return r;
            }
        }
        return null;
    }

    @Override
    RowRenderer getLastNotEmptyRow() {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        for (int i = rows.size() - 1; i >= 0; i--) {
            RowRenderer r = rows.get(i);
            if (!r.isEmpty()) {
                return r;
            }
        }
        return null;
    }

    /**
     * Content width, without margins, borders and padding.
     */
    public float getWidth() {
        return contentWidth;
    }

    public void setX(float x) {
        this.x = x;
    }

    /**
     * True once either float list has been created, even if layout has since cleared it.
     */
    public boolean containsFloats() {
        return leftFloats != null || rightFloats != null;
    }

    public void assignToRow(RowRenderer row) {
        this.row = row;

    }

    /**
     * A block has no anchor of its own as an inline item; this hook and the two below return fixed
     * values.
     */
    public AnchorRenderer getPositionAnchor() {
        return null;
    }

    public void addPositionAnchor(AnchorRenderer positionAnchor) {
    }

    public char getFirstContentChar() {
        return ' ';
    }


}
