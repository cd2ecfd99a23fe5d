/*
 * Models a box that occupies a rectangular area on a page and works out its margins, borders,
 * paddings, width and height from the element's CSS. It also places page breaks around the box and
 * applies CSS transforms and vertical text rotation while it is drawn. Several derived answers are
 * cached in the single `flags` byte and in the `computed*Margin` fields, so they are worked out
 * once per renderer. Layout calls `updateRelativeHeightCalculationBase` and `adjustBoxSizes` to
 * fix the content size. Paging uses `findAutoPageBreaks` and `checkForPageBreaks`, and drawing
 * pairs `applyTransform` or `applyTextDirection` with `resetTransform`. Most child-related methods
 * return empty defaults that container subclasses are expected to override.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CSSFunction;
import com.melvatro.css.CSSName;
import com.melvatro.css.CSSValue;
import com.melvatro.css.CSSValueList;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.css.CssRuntime;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.EmptyBlockElement;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.ComputedMarginValues;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlConstants;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * base class for renderers of objects which occupy a rectangular area on a page
 */
public class BoxRenderer extends BoxBaseRenderer {

    protected final static Color scrollbarArrowColor = new Color(0x696969);
    protected final static Color scrollbarHighlightColor = new Color(0xFAFAFA);

    /**
     * Full horizontal size including border, padding and margins; setWidth and setOuterWidth keep
     * it consistent with contentWidth.
     */
    protected int outerWidth = 0;

    /**
     * -32768 marks "not computed yet"; marginLeft/marginRight fall back to the CSS margin while
     * the value is still at or below this sentinel.
     */
    protected int computedLeftMargin = -32768;
    protected int computedRightMargin = -32768;
    /**
     * Integer.MIN_VALUE marks "not computed yet"; marginTop/marginBottom store the collapsed
     * margin here after their first full computation.
     */
    int computedTopMargin = Integer.MIN_VALUE;
    int computedBottomMargin = Integer.MIN_VALUE;
    public AbsolutePositionedRenderer absWrapper;
    /**
     * Bit cache: 0x01 avoid page break inside, 0x02 page broken, 0x04/0x08 keepCompact
     * computed/result, 0x10/0x20 parentDefinesNoWidth computed/result.
     */
    protected byte flags;

    public BoxRenderer(Element el) {
        super(el);
        // Bit 0x01 records page-break-inside: avoid once, so isAvoidPageBreak does not have to
        // query the style again.
        if ((el != null) && (el.style().getAttribute("page-break-inside") == CSSName.AVOID)) {
            flags |= 0x01;
        } else {
            // The int mask is narrowed back to byte by the compound assignment and clears only bit
            // 0x01.
            flags &= 0xfffffffe;
        }
    }

    public boolean isAvoidPageBreak() {
        return ((flags & 1) > 0);
    }

    /**
     * Walks up the parent chain to the nearest box with a non-auto width that is the body, a
     * positioned box or a table cell. If no ancestor qualifies, the topmost renderer returns
     * itself.
     */
    public com.melvatro.html.doc.render.BoxRenderer getParentForAbs() {
        if (!getWidthObj().isAuto() && (isBody() || isAbsPositioned() || isRelPositioned() || isTableCell())) {
            return this;
        }
        return getParent() != null ? getParent().getParentForAbs() : this;
    }

    public int getOffsetInRow() {
        // Offset that makes the bottom of the outer box sit on the row baseline; for example,
        // baseline 40 and outer height 30 give a top offset of 10.
        return row.baseline - getOuterHeight();

    }

    @Override
    public RStatus layout(ReflowPhase reflowPhase) throws IOException {
        final Context ctx = getContext();
        // The base box does no layout of its own beyond resolving its height against the height of
        // its containing block.
        updateRelativeHeightCalculationBase(ctx);
        return RStatus.OK;
    }

    @Override
    public RStatus findAutoPageBreaks(final List<Context.PageBreakRef> pbreaks, final int top, final int pheight) throws IOException {
        RStatus status = RStatus.OK;
        // Only boxes with page-break-inside: avoid take part; all others report OK without
        // touching the context.
        if (!isAvoidPageBreak()) {
            return status;
        }
        final TargetRenderContext context = (TargetRenderContext) getContext();
        context.testTermination();
        final LayoutPoint shiftInRow = new LayoutPoint(0, row == null ? 0 : getOffsetInRow());
        // The context must be entered with the box's shift within its row, so getAbsYOffset
        // returns the box's absolute top; exitContainer below must always balance it.
        context.enterContainer(shiftInRow);
        float y = context.getAbsYOffset();
        context.testTermination();
        // A break is inserted before the box when it starts inside the page window, runs past the
        // page bottom and is shorter than a page. Example: top 0, pheight 1000, y 950 and outer
        // height 100 give 1050 > 1000, so the box moves to the next page. A box taller than a page
        // is left to split.
        if (y + getOuterHeight() > top && y <= top + pheight && y + getOuterHeight() > top + pheight && getOuterHeight() < context.getPageHeight()) {
            Context.PageBreakRef pb = createAssignedPageBreak(true, getExtraBottomOffset());
            // Duplicate breaks are skipped; the status built from context only signals that a new
            // break was added.
            if (!context.alreadyHasPagebreak(pb)) {
                pbreaks.add(pb);
                status = new RStatus(1, context);
            }
        }
        context.exitContainer();
        return status;
    }

    @Override
    public int alignContentToPageBreaks(final Context.PageBreakRef pbObj) throws IOException {
        return getContext().pageBreaksCount();
    }

    public int getExtraBottomOffset() {
        return 0;
    }

    protected boolean parentDefinesNoWidth() {
        BoxRenderer parent;
        // The result is computed once; bit 0x10 says it is known and bit 0x20 holds the answer,
        // that the parent gives no usable width base.
        if ((flags & 0x10) == 0) {
            parent = getParent();
            if (parent == null) {
                flags |= 0x10;
            } else {
                // A floating wrapper carries no width of its own, so the test looks through it to
                // the real containing box.
                if (parent instanceof FloatingElementRenderer) {
                    parent = parent.getParent();
                }
                // A percent or calc width only helps if the parent itself can resolve it against
                // an ancestor width.
                if (parent.getWidthObj().isPercentOrCalculated()) {
                    flags |= 0x10;
                    if (!parent.hasWidthBase()) {
                        flags |= 0x20;
                    }
                }
                if ((flags & 0x10) == 0) {
                    // A table cell, the body or any explicitly set width counts as a defined width
                    // base.
                    flags |= (parent.isTableCell() || parent.isBody() || !parent.getWidthObj().isUndefined()) ? 0x10 : 0;
                }
            }
            if ((flags & 0x10) == 0) { // parent width is undetermined, treat it as percentual
                flags |= 0x10;
                flags |= 0x20;
            }
        }
        return (flags & 0x20) > 0;
    }

    /**
     * Recursively decides whether a percent width can be resolved: the root, body and table cells
     * end the walk with true. Percent or calc widths defer to the parent, and an undefined width
     * on a shrink-to-fit box yields false.
     */
    public boolean hasWidthBase() {
        BoxRenderer parent = getParent();
        if ((parent == null) || isBody() || isTableCell()) {
            return true;
        }
        final Length w = getWidthObj();
        if (w.isPercentOrCalculated()) {
            return parent.hasWidthBase();
        } else {
            return w.isUndefined() && keepCompact() ? false : true;
        }
    }

    public int getScrollbarWidth() {
        return 0;
    }


    protected boolean keepCompact() {
        // Bit 0x04 marks the cached answer as valid and bit 0x08 holds it, so the recursive parent
        // checks are not repeated.
        if ((flags & 0x04) > 0) {
            return (flags & 0x08) > 0;
        }
        // Boxes without an element and CENTER boxes never shrink to their content.
        if ((element == null) || (element.getTag() == HtmlConstants.CENTER)) {
            flags |= 0x04;
            return false;
        }
        final BoxRenderer parent = getParent();
        boolean isInline = isInline(), isFloating = isFloating(), isAbsPositioned = isAbsPositioned();
        flags |= 0x04;
        // Shrink-to-fit applies to table cells, floats, non-flex absolute boxes, inline non-flex
        // items and legends. It also applies when the parent is compact and gives no width base;
        // that check recurses up the tree.
        if (isTableCell() || isFloating || (isAbsPositioned && !isFlexibleBox()) ||
                (isInline && !isFlexibleItem()) || ((parent != null) && parent.keepCompact() && parentDefinesNoWidth())
                || element.getTag() == HtmlConstants.LEGEND) {
            flags |= 0x08;
            return true;
        }
        return false;
    }

    public void resetMinWidth() {
    }


    protected boolean isPageBroken() {
        return (flags & 0x02) > 0;
    }

    protected void setPageBroken(boolean b) {
        if (b) {
            flags |= 0x02;
        } else {
            // Clears only bit 0x02 and leaves the other cached flags intact.
            flags &= 0xffffffFD;
        }
    }

    protected BoxRenderer getPrevBlockChild(final BoxBaseRenderer boxBaseRenderer) {
        return null;
    }

    protected BoxRenderer getNextBlockChild(final BoxBaseRenderer boxBaseRenderer) {
        return null;
    }

    protected boolean isTheFirstChild(final Renderer renderer) {
        return false;
    }

    protected boolean isTheLastChild(final Renderer renderer) {
        return false;
    }

    public int getMaxWidth(final float base) throws ForcedTerminationException {
        // By default the preferred maximum width equals the minimum outer width from the
        // superclass.
        return getOuterMinWidth(base);
    }

    public int getMinWidth(final float base) throws ForcedTerminationException {
        return 0;
    }

    public float getOuterWidth() {
        return outerWidth;
    }

    public int getOuterHeight() {
        // Outer height is the content height plus borders, paddings and collapsed vertical margins
        // resolved against availableHeight.
        return height + verticalExtent(availableHeight);
    }

    public void expandHeight(int dif) {
        height += dif;
    }

    public void setOuterHeight(int outerHeight) {
        // Inverse of getOuterHeight: the vertical extent is subtracted so that height stays a
        // content height.
        height = outerHeight - verticalExtent(availableHeight);
    }

    public void setWidth(int width) {
        contentWidth = width;
        outerWidth = width + horizontalExtent(availableWidth);
    }

    public void setOuterWidth(int outerWidth) {
        this.outerWidth = outerWidth;
        contentWidth = outerWidth - horizontalExtent(availableWidth);
    }

    protected int marginLeft(float base) {
        // A margin set through setMarginStart overrides the CSS value; otherwise the element's
        // margin is resolved against base.
        if (computedLeftMargin > -32768) {
            return computedLeftMargin;
        }
        final Length length = ((EmptyBlockElement) element).getMargins().left;
        return length.computeIntValue(base, element);
    }

    protected int marginRight(float base) {
        if (computedRightMargin > -32768) {
            return computedRightMargin;
        }
        final Length length = ((EmptyBlockElement) element).getMargins().right;
        return length.computeIntValue(base, element);
    }

    protected int marginTop(float base) {
        if (element == null) {
            return 0;
        }
        final Length length = ((EmptyBlockElement) element).getMargins().top;
        // A negative base signals a raw query from the collapse walk below; it resolves against
        // availableHeight and skips collapsing and caching.
        int margin = length.computeIntValue(base < 0 ? availableHeight : base, element);
        // Page markup, flex boxes, flex items and floats do not collapse margins, so their own
        // margin is returned unchanged.
        if ((base < 0) || (this instanceof PdfPageMarkupRenderer) || isFlexibleBox() ||
                isFlexibleItem() || isFloating()) {
            return margin;
        }
        if (computedTopMargin > Integer.MIN_VALUE) {
            return computedTopMargin;
        }
        BoxRenderer fchild = this;
        // Collapses through nested first children while no top border or padding separates them,
        // keeping the largest margin. Example: own margin 10, first child 20, grandchild 15 gives
        // 20. The walk stops at the body.
        while ((fchild.borderTop(base) == 0) && (fchild.paddingTop(base) == 0) &&
                (!fchild.isBody()) && (fchild = fchild.getFirstBlockChild()) != null) {
            margin = Math.max(margin, fchild.marginTop(-1));
        }
        if (getParent() != null) {
            final BoxRenderer prev = getParent().getPrevBlockChild(this);
            // A forced page break right before this box discards its top margin, so the new page
            // starts flush.
            if ((prev instanceof PageBreakRenderer) && !((PageBreakRenderer) prev).isConditional()) {
                margin = 0;
            }
        }
        // When this box is the first child of a parent with no top border or padding, or of a
        // table cell, the parent already carries the collapsed margin. Returning 0 here keeps it
        // from being counted twice.
        if ((parent != null) && !parent.isFlexibleItem() && parent.isTheFirstChild(this) && (parent.isTableCell() ||
                ((parent.borderTop(base) == 0) && (parent.paddingTop(base) == 0)))) {
            margin = 0; // the first child's margin collapses into the parent
        }
        // Caching keeps later calls from repeating the walk over descendants and siblings.
        computedTopMargin = margin;
        return margin;
    }

    protected int marginBottom(float base) {
        if (element == null) {
            return 0;
        }
        final Length length = ((EmptyBlockElement) element).getMargins().bottom;
        int margin = length.computeIntValue(base < 0 ? availableWidth : base, element);
        if ((base < 0) || isFlexibleBox() || isFlexibleItem()) {
            return margin;
        }
        if (computedBottomMargin > Integer.MIN_VALUE) {
            return computedBottomMargin;
        }
        BoxRenderer fchild = this;
        // Mirrors marginTop for the bottom edge: the largest bottom margin among nested last
        // children is kept while no bottom border or padding separates them. This walk does not
        // stop at the body.
        while ((fchild.borderBottom(base) == 0) && (fchild.paddingBottom(base) == 0) &&
                (fchild = fchild.getLastBlockChild()) != null) {
            margin = Math.max(margin, fchild.marginBottom(-1));
        }
        if (getParent() != null) {
            final BoxRenderer next = getParent().getNextBlockChild(this);
            // A forced page break right after this box discards its bottom margin.
            if ((next instanceof PageBreakRenderer) && !((PageBreakRenderer) next).isConditional()) {
                margin = 0;
            }
        }
        // The last child's bottom margin is zeroed when the parent absorbs it: the parent is a
        // table cell or has no bottom border or padding.
        if ((parent != null) && !parent.isFlexibleItem() && (parent.isTheLastChild(this)) && (parent.isTableCell() ||
                ((parent.borderBottom(base) == 0) && (parent.paddingBottom(base) == 0)))) {
            margin = 0; // the last child's margin collapses into the parent
        }
        computedBottomMargin = margin;
        return margin;
    }

    protected int paddingLeft(float base) {
        // Left and right paddings assume an element of type EmptyBlockElement; unlike top and
        // bottom they have no null-element guard.
        final Length length = ((EmptyBlockElement) element).getPaddings().left;
        return length.computeIntValue(base, element);
    }

    protected int paddingRight(float base) {
        final Length length = ((EmptyBlockElement) element).getPaddings().right;
        return length.computeIntValue(base, element);
    }

    protected int paddingTop(float base) {
        if (element == null) {
            return 0;
        }
        final Length length = ((EmptyBlockElement) element).getPaddings().top;
        return length.computeIntValue(base, element);
    }

    protected int paddingBottom(float base) {
        if (element == null) {
            return 0;
        }
        final Length length = ((EmptyBlockElement) element).getPaddings().bottom;
        return length.computeIntValue(base, element);
    }

    protected int borderSpacingHorizontal(float base) {
        // Spacing comes from a style attribute and is converted with the element's unit-keeping
        // setting before being resolved against base.
        final Length length = getElement().objectToLength(
                element.style().getAttributeObject("border-spacing-horizontal"), element.keepPhysicalUnits());
        return length.computeIntValue(base, element);
    }

    protected int borderSpacingVertical(float base) {
        final Length length = getElement().objectToLength(
                element.style().getAttributeObject("border-spacing-vertical"), element.keepPhysicalUnits());
        return length.computeIntValue(base, element);
    }


    public int horizontalExtent(float base) {
        // Full horizontal space the box uses around its content, margins included; setWidth and
        // setOuterWidth rely on it.
        return borderLeft(base) + borderRight(base) +
                paddingLeft(base) + paddingRight(base) + marginLeft(base) + marginRight(base);
    }

    protected int verticalExtent(float base) {
        return borderTop(base) + borderBottom(base) +
                paddingTop(base) + paddingBottom(base) + marginTop(base) + marginBottom(base);
    }

    /**
     * Border and padding only, without margins; adjustBoxSizes uses this for border-box sizing.
     */
    protected int horizontalBoxExtent(float base) {
        return borderLeft(base) + borderRight(base) +
                paddingLeft(base) + paddingRight(base);
    }

    protected int verticalBoxExtent(float base) {
        return borderTop(base) + borderBottom(base) +
                paddingTop(base) + paddingBottom(base);
    }

    protected int horizontalMargins(float base) {
        return marginLeft(base) + marginRight(base);
    }

    protected int horizontalOffset(float base) {
        final int leftMargin = marginLeft(base);
        // One pixel is removed when the margin is negative. Example: margin -5, border 1, padding
        // 2 give -5 + 1 + 2 - 1 = -3.
        return leftMargin + borderLeft(base) + paddingLeft(base) - (leftMargin < 0 ? 1 : 0);
    }

    protected int verticalOffset(float base) {
        final int topMargin = marginTop(base);
        return topMargin + borderTop(base) + paddingTop(base) - (topMargin < 0 ? 1 : 0);
    }

    public int verticalOffset() {
        return verticalOffset(availableHeight);
    }

    protected int verticalBorderAndPaddingExtent(float base) {
        return borderTop(base) + borderBottom(base) + paddingTop(base) + paddingBottom(base);
    }

    protected int horizontalBorderAndPaddingExtent(float base) {
        if (collapseBorders()) {
            // With collapsed borders each box owns only half of its borders. Example: borders 3
            // and 3 with paddings 4 and 4 give 3 + 8 = 11 instead of 14.
            return (borderLeft(base) + borderRight(base)) / 2 + paddingLeft(base) + paddingRight(base);
        } else {
            return borderLeft(base) + borderRight(base) + paddingLeft(base) + paddingRight(base);
        }
    }

    public Renderer getChildAt(int i) {
        return null;
    }

    public Renderer addChild(Renderer targetElement) {
        return null;
    }

    public int getChildrenNumber() {
        return 0;
    }

    public void moveChildUp(final Renderer renderer) {
    }

    public BoxRenderer findParentRenderer(final Renderer renderer) {
        return null;
    }

    public BlockRenderer addAbsChild(final AbsolutePositionedRenderer absRenderer) {
        // Absolutely positioned children are passed up to the nearest ancestor that overrides
        // this; it needs a non-null parent.
        return getParent().addAbsChild(absRenderer);
    }

    protected boolean alignedBottom() {
        if (isFlexibleBox()) {
            // For flex boxes, bottom alignment comes from align-items or align-content being end
            // or flex-end; other boxes use their own vertical-align.
            return (element.style().alignItems() == Style.ItemPosition.ItemPositionEnd ||
                    element.style().alignItems() == Style.ItemPosition.ItemPositionFlexEnd ||
                    element.style().alignContent() == Style.ItemPosition.ItemPositionEnd ||
                    element.style().alignContent() == Style.ItemPosition.ItemPositionFlexEnd);
        } else {
            return (element.style().getOwnAttribute("vertical-align") == CSSName.BOTTOM);
        }
    }

    protected boolean alignedMiddle() {
        if (isFlexibleBox()) {
            return (element.style().alignItems() == Style.ItemPosition.ItemPositionCenter ||
                    element.style().alignContent() == Style.ItemPosition.ItemPositionCenter);
        } else {
            return (element.style().getOwnAttribute("vertical-align") == CSSName.MIDDLE) ||
                    (element.style().getOwnAttribute("vertical-align") == CSSName.CENTER);
        }
    }

    protected void setMarginEnd(int mw) {
        // The first value replaces the sentinel, and values above 8191 are replaced too. Otherwise
        // the larger margin wins, so repeated calls never shrink an established margin.
        computedRightMargin = ((computedRightMargin == -32768) || (computedRightMargin > 8191)) ? mw : Math.max(computedRightMargin, mw);
    }

    protected void setMarginStart(int mw) {
        computedLeftMargin = ((computedLeftMargin == -32768) || (computedLeftMargin > 8191)) ? mw : Math.max(computedLeftMargin, mw);
    }

    protected int maxPreferredLogicalWidth() throws ForcedTerminationException {
        return getMaxWidth(availableWidth);
    }


    public Length logicalHeight() {
        return element.style().getLengthAttributeValue("height");
    }

    public Length logicalMinHeight() {
        return element.style().getLengthAttributeValue("min-height");
    }

    public Length logicalMaxHeight() {
        return element.style().getLengthAttributeValue("max-height");
    }

    protected void updateRelativeHeightCalculationBase(Context ctx) {
        // The old availableHeight is kept as the base for resolving this box's own vertical extent
        // while availableHeight is recomputed.
        float base = availableHeight;
        BoxRenderer parent;
        if (isBody() || (this instanceof TableCaptionRenderer)) {
            // The body and table captions are sized against the page height minus their own
            // vertical extent.
            availableHeight = (int) ctx.getPageHeight() - verticalExtent(base);
            if (isBody()) {
                height = availableHeight - verticalExtent(base);
            }
        } else {
            // Page backgrounds and watermarks cover the full page height.
            if (this instanceof PageMarkupRenderer && ((element.getTag() == HtmlConstants.PAGE_BACKGROUND ||
                    element.getTag() == HtmlConstants.WATERMARK))) {
                availableHeight = (int) ctx.getPageHeight();
                height = availableHeight - verticalExtent(base);
            } else if (!(this instanceof TableCellRenderer)) {
                parent = getParent();
                // Walks up to the first ancestor whose height can serve as the base for
                // percentages; page markup boxes take the page height directly.
                while ((parent != null) && (parent.element != null)) {
                    if (this instanceof PageMarkupRenderer) {
                        availableHeight = (int) ctx.getPageHeight();
                        break;
                    } else if (!parent.isBody() && !(this instanceof TableCaptionRenderer)) {
                        // Ancestors with no display type are transparent for height resolution and
                        // are skipped.
                        if (parent.element.getDisplayType() == null) {
                            parent = parent.getParent();
                            continue;
                        }

                        if (isFlexibleItem()) {
                            // A flex item or table cell child gets a zero base while its parent
                            // has no positive height yet, so percentages resolve to 0 instead of a
                            // stale value.
                            if (parent.height <= 0) {
                                availableHeight = 0;
                                break;
                            }
                        } else if (parent instanceof TableCellRenderer) {
                            if (parent.height <= 0) {
                                availableHeight = 0;
                                break;
                            }
                        } else if (parent instanceof PageMarkupRenderer) {
                            // Inside page markup the parent's content height is used when known;
                            // otherwise the parent's own available height is used.
                            availableHeight = parent.height > 0 ? parent.height - parent.verticalExtent(base) : parent.availableHeight;
                            break;
                        } else {
                            Length ph = parent.logicalHeight();
                            // Ancestors with an auto or absent height do not define a base, so the
                            // search continues upward.
                            if ((ph == null) || ph.isAuto()) {
                                parent = parent.getParent();
                                continue;
                            }
                        }
                        final Length ph = parent.logicalHeight();
                        final Length th = logicalHeight();
                        // A table with a percent height inside a percent-height parent gets a zero
                        // base, so that height is not resolved at this stage.
                        if (isTable() && (ph != null) && ph.isPercentOrCalculated() && (th != null) && th.isPercentOrCalculated()) {
                            availableHeight = 0;
                            break;
                        }
                        // The base is the parent's content height minus its borders and paddings.
                        availableHeight = parent.height - parent.verticalBoxExtent(base);
                        break;
                    } else {
                        // Directly under the body, or for a caption, the base is the page height
                        // minus the body's vertical extent.
                        availableHeight = (int) ctx.getPageHeight() - parent.verticalExtent(base);
                        break;
                    }
                }
            } else {
                // A table cell that already has a positive height keeps it; otherwise the base is
                // the whole table's height.
                if (height > 0) {
                    return;
                }
                availableHeight = ((TableCellRenderer) this).table().getHeight();
            }
        }
        base = availableHeight;
        boolean percentual = false;
        int computedLogicalHeight = 0;
        Length logicalHeightLength = logicalHeight();
        // Clamping order is height, then max-height, then min-height, so min-height wins on
        // conflict. Example: base 400, height 50% gives 200; max-height 150 lowers it to 150;
        // min-height 180 raises it to 180.
        if (logicalHeightLength.isSpecified() && logicalHeightLength.isPositive()) {
            computedLogicalHeight = logicalHeightLength.computeIntValue(base, element);
        }
        if (logicalHeightLength.isPercent()) {
            percentual = true;
        }
        Length logicalMaxHeightLength = logicalMaxHeight();
        if (logicalMaxHeightLength.isSpecified() && !logicalMaxHeightLength.isNegative()) {
            int computedMaxLogicalHeight = logicalMaxHeightLength.computeIntValue(base, element);
            // With no positive height the value is still 0 here, so max-height has no effect and
            // only min-height can set a height.
            computedLogicalHeight = Math.min(computedLogicalHeight, computedMaxLogicalHeight);
        }
        if (logicalMaxHeightLength.isPercent()) {
            percentual = true;
        }
        Length logicalMinHeightLength = logicalMinHeight();
        if (logicalMinHeightLength.isSpecified() && !logicalMinHeightLength.isNegative()) {
            int computedMinLogicalHeight = logicalMinHeightLength.computeIntValue(base, element);
            computedLogicalHeight = Math.max(computedLogicalHeight, computedMinLogicalHeight);
        }
        if (logicalMinHeightLength.isPercent()) {
            percentual = true;
        }

        // Any percentage among height, min-height or max-height marks the nearest table-cell
        // ancestor, which the cell uses through hasHeightDependentChildren.
        if (percentual) {
            parent = getParent();
            while ((parent != null) && (parent.element != null)) {
                if (parent instanceof TableCellRenderer) {
                    ((TableCellRenderer) parent).hasHeightDependentChildren = true;
                    break;
                }
                parent = parent.getParent();
            }
        }
        // A zero result leaves height untouched, so auto-height boxes keep the height found by
        // layout.
        if (computedLogicalHeight > 0) {
            if (isTableCell()) {
                // Table cells subtract their vertical extent and the vertical border spacing on
                // both sides. Percent or table heights are treated as outer heights; other
                // specified heights are content heights.
                height = computedLogicalHeight - verticalExtent(0) - 2 * borderSpacingVertical(base);
            } else if (percentual || isTable()) {
                setOuterHeight(computedLogicalHeight);
            } else {
                height = computedLogicalHeight;
            }
        }
    }

    protected RStatus adjustBoxSizes(Context ctx, float wbase, float hbase, boolean computeStretched) {
        // Extents are resolved against the available width; the box extents are used only when the
        // box is box-sized and are zeroed otherwise.
        int hExtent = horizontalExtent(availableWidth);
        int hBoxExtent = horizontalBoxExtent(availableWidth);

        int vBoxExtent = verticalBoxExtent(availableHeight);
        boolean boxSized = isBoxSized();
        if (!boxSized) {
            hBoxExtent = 0;
            vBoxExtent = 0;
        }
        // Start from all available width minus the box's horizontal extent; never negative.
        contentWidth = Math.max(0, availableWidth - hExtent);
        float maxWidth = (float) -1;

        Length wo, ho;

        wo = getWidthObj();
        // Percent or calc widths on flex items are left to flex layout; otherwise a non-auto width
        // sets the base.
        if ((!wo.isPercentOrCalculated() || !isFlexibleItem()) && !wo.isAuto()) {
            float widthVal = wo.computeValue(availableWidth, element);
            // When the requested width does not fit and the context may stretch, the required
            // outer width is returned so the caller can retry. Example: available 500, extent 20
            // gives content 480; width 600 needs 620 and returns RStatus(620).
            if (widthVal + hExtent > contentWidth) {
                if (!ctx.cannotStretch) {
                    return new RStatus(widthVal + hExtent);
                }
                // If stretching is not allowed, the overflowing width is kept together with its
                // border and padding.
                wbase = widthVal + horizontalBorderAndPaddingExtent(0);
            } else if (widthVal > 0) {
                // For box-sized boxes the specified width includes border and padding, so they are
                // removed to get the base.
                wbase = widthVal - hBoxExtent;
            }
            if (isFloating()) {
                maxWidth = widthVal - hBoxExtent;
            }
        }

        wo = getMaxWidthObj();
        if (!wo.isAuto()) {
            maxWidth = wo.computeValue(availableWidth, element);
            // max-width only lowers the base, and only when it leaves a positive width after the
            // box extent.
            if ((maxWidth - hBoxExtent > 0) && (wbase > (maxWidth - hBoxExtent))) {
                wbase = maxWidth - hBoxExtent;
            }
        }

        float minWidth = (float) -1;
        wo = getMinWidthObj();
        if (!wo.isAuto()) {
            minWidth = wo.computeValue(availableWidth, element);
            if (minWidth > 0) {
                // A min-width wider than the content area triggers the same stretch request as an
                // overflowing width.
                if (minWidth > contentWidth) {
                    if (!ctx.cannotStretch) {
                        return new RStatus(minWidth + hExtent);
                    }
                    wbase = minWidth + horizontalBorderAndPaddingExtent(0);
                }
                if (wbase < minWidth - hBoxExtent) {
                    wbase = minWidth - hBoxExtent;
                }
                // min-width overrides a conflicting max-width, as in CSS.
                if (maxWidth > 0 && minWidth - hBoxExtent > maxWidth) {
                    maxWidth = minWidth - hBoxExtent;
                }
            }
        }


        float maxHeight = (float) -1;
        ho = getHeightObj();
        // Percent heights are skipped when computing stretched sizes.
        if (!ho.isAuto() && !(computeStretched && ho.isPercentOrCalculated())) {
            float heightVal = ho.computeValue(availableWidth, element);
            if (heightVal > 0) {
                hbase = heightVal - vBoxExtent;
                if (isFloating()) {
                    maxHeight = heightVal - vBoxExtent;
                }
            }
        }

        ho = getMaxHeightObj();
        if (!ho.isAuto()) {
            maxHeight = ho.computeValue(availableWidth, element);
            if ((maxHeight - vBoxExtent > 0) && (hbase > (maxHeight - vBoxExtent))) {
                hbase = maxHeight - vBoxExtent;
            }
        }

        float minHeight = (float) -1;
        ho = getMinHeightObj();
        if (!ho.isAuto()) {
            minHeight = ho.computeValue(availableWidth, element);
            // min-height raises the height base only when it exceeds both the current base and the
            // box extent.
            if ((minHeight - vBoxExtent > 0) && ((minHeight - vBoxExtent) > hbase)) {
                hbase = minHeight - vBoxExtent;
            }
        }

        // Inputs keep the whole width base as content; textareas have their border and padding
        // removed once more.
        contentWidth = wbase - ((this instanceof InputRenderer) ? 0 : horizontalBorderAndPaddingExtent(0));
        if ((this instanceof TextareaRenderer)) {
            contentWidth -= horizontalBorderAndPaddingExtent(0);
        }
        height = Math.max(0, (int) hbase);
        outerWidth = (int) (contentWidth) + horizontalExtent(availableWidth);
        // A final overflow check catches growth from the min-width and padding adjustments above.
        if ((outerWidth > availableWidth) && !ctx.cannotStretch) {
            return new RStatus(outerWidth);
        }
        return RStatus.OK;
    }


    protected RStatus checkForPageBreaks(final Context ctx) {
        Context.PageBreakRef pbreak = null;
        // The body never gets forced breaks. LEFT and RIGHT are treated like ALWAYS, and a
        // page-break-after value replaces a page-break-before one, so at most one break is
        // registered.
        if ((element != null) && !isBody()) {
            CSSValue bkey = element.style().getAttribute("page-break-before");
            if (bkey == CSSName.ALWAYS) {
                pbreak = createAssignedPageBreak(true);
            } else if (bkey == CSSName.LEFT) {
                pbreak = createAssignedPageBreak(true);
            } else if (bkey == CSSName.RIGHT) {
                pbreak = createAssignedPageBreak(true);
            }
            CSSValue akey = element.style().getAttribute("page-break-after");
            if (akey == CSSName.ALWAYS) {
                pbreak = createAssignedPageBreak(false);
            } else if (akey == CSSName.LEFT) {
                pbreak = createAssignedPageBreak(false);
            } else if (akey == CSSName.RIGHT) {
                pbreak = createAssignedPageBreak(false);
            }
            if (pbreak != null) {
                ctx.addPageBreak(pbreak);
            }
            return RStatus.OK;
        }
        return RStatus.OK;
    }

    protected void copyPageBreaks(final Context parentContext, final Context ctx) {
        // Merges page breaks gathered in a child context into the parent context, creating the
        // parent's list on first use.
        if (ctx.pageBreaks != null) {
            if (parentContext.pageBreaks == null) {
                parentContext.pageBreaks = new ArrayList<Context.PageBreakRef>();
            }
            parentContext.pageBreaks.addAll(ctx.pageBreaks);
        }
    }

    protected ComputedMarginValues computeHorizontalMargins(Renderer containingBlock,
                                                            float base, float childWidth) {
        // Computes used left and right margins for a box of width childWidth inside base. Only
        // normal-flow blocks narrower than the base are aligned; floats, inline and absolute boxes
        // keep their plain CSS margins.
        int hExtent = horizontalBorderAndPaddingExtent(base);
        final Style containingBlockStyle = containingBlock == null ? null : containingBlock.element.style();
        final Length marginStartLength = ((EmptyBlockElement) element).getMargins().left;
        final Length marginEndLength = ((EmptyBlockElement) element).getMargins().right;
        if (!isFloating() && !isInline() && !isAbsPositioned()) {
            if (childWidth > 0 && childWidth < base) {
                // Both margins auto in a block container centers the box. Example: base 600, width
                // 400, extent 20 and zero auto margins give (600 - 400 - 20) / 2 = 90 on each
                // side.
                if ((containingBlockStyle != null && containingBlock != null && !containingBlock.isInline()) &&
                        marginStartLength.isAuto() && marginEndLength.isAuto()) {
                    float marginStartWidth = marginStartLength.computeValue(base, element);
                    float marginEndWidth = marginEndLength.computeValue(base, element);
                    float centeredMarginBoxStart = Math.max(0,
                            (base - childWidth - hExtent - marginStartWidth - marginEndWidth) / 2);
                    int marginStart = (int) (centeredMarginBoxStart + marginStartWidth);
                    int marginEnd = (int) (base - childWidth - hExtent - marginStart + marginEndWidth);
                    return new ComputedMarginValues(marginStart, marginEnd);
                } else if (((getParent() != null && !isAbsPositioned() &&
                        (getParent().element.getTag() == HtmlConstants.CENTER ||
                                ((getParent().isTableCell() && getParent().element.style().isCenterAligned())) ||
                                ((getParent().isTableCell() && getParent().element.style().align() == CSSName.CENTER)))
                ) ||
                        (element.style().align() == CSSName.CENTER && !isAbsPositioned()))) {
                    float marginStartWidth = marginStartLength.computeValue(base, element);
                    float marginEndWidth = marginEndLength.computeValue(base, element);
                    float centeredMarginBoxStart = Math.max(0,
                            (base - childWidth - hExtent - marginStartWidth - marginEndWidth) / 2);
                    int marginStart = (int) (centeredMarginBoxStart + marginStartWidth);
                    int marginEnd = (int) (base - childWidth - hExtent - marginStart + marginEndWidth);
                    return new ComputedMarginValues(marginStart, marginEnd);
                } else if (((getParent() != null && !isAbsPositioned() &&
                        getParent().isTableCell() && getParent().element.style().isRightAligned()) ||
                        (element.style().align() == CSSName.RIGHT && !isAbsPositioned()))) {
                    float marginStartWidth = marginStartLength.computeValue(base, element);
                    float marginEndWidth = marginEndLength.computeValue(base, element);
                    float centeredMarginBoxStart = Math.max(0,
                            (base - childWidth - hExtent - marginStartWidth - marginEndWidth));
                    int marginStart = (int) (centeredMarginBoxStart + marginStartWidth);
                    int marginEnd = (int) marginEndWidth;
                    return new ComputedMarginValues(marginStart, marginEnd);
                } else if (marginEndLength.isAuto()) {
                    int marginStart = marginStartLength.computeIntValue(base, element);
                    int marginEnd = (int) (base - childWidth - hExtent - marginStart);
                    return new ComputedMarginValues(marginStart, marginEnd);
                } else {
                    // An auto start margin, or right-to-left direction, gives all remaining space
                    // to the start margin.
                    boolean pushToEndFromTextAlign = isRTL();

                    if (marginStartLength.isAuto() || pushToEndFromTextAlign) {
                        int marginEnd = marginEndLength.computeIntValue(base, element);
                        int marginStart = (int) (base - childWidth - hExtent - marginEnd);
                        return new ComputedMarginValues(marginStart, marginEnd);
                    }
                }
            }
            int marginStart = marginStartLength.computeIntValue(base, element);
            int marginEnd = marginEndLength.computeIntValue(base, element);
            return new ComputedMarginValues(marginStart, marginEnd);
        } else {
            int marginStart = marginStartLength.computeIntValue(base, element);
            int marginEnd = marginEndLength.computeIntValue(base, element);
            return new ComputedMarginValues(marginStart, marginEnd);
        }
    }


    /*
     * CSS transform functions, applied around the center of the box
     */
    protected boolean applyTransform(Context ctx) {
        // Accepts one transform function or a list of them; non-function list items are dropped
        // and the array is shrunk to the functions found.
        CSSValue trx = element.style().getAttribute("transform");
        CSSFunction[] funcs;
        if (trx instanceof CSSValueList) {
            CSSValueList list = (CSSValueList) trx;
            funcs = new CSSFunction[list.length()];
            int count = 0;
            for (int i = 0; i < funcs.length; i++) {
                CSSValue x = list.item(i);
                if (x instanceof CSSFunction) {
                    funcs[count++] = (CSSFunction) x;
                }
            }
            if (count == 0) {
                return false;
            }
            if (count != funcs.length) {
                CSSFunction[] funcs2 = new CSSFunction[count];
                System.arraycopy(funcs, 0, funcs2, 0, count);
                funcs = funcs2;
            }
        } else if (trx instanceof CSSFunction) {
            funcs = new CSSFunction[]{(CSSFunction) trx};
        } else {
            return false;
        }
        float base = availableWidth;
        float scaleFactor = 1;
        AffineTransform result = new AffineTransform();
        LayoutPoint pos = ctx.getOffsetOnPage();
        // Functions are applied around the box center: translate to the center, compose each
        // function in order, then translate back.
        result.translate(pos.x() + contentWidth / 2, pos.y() + getHeight() / 2);
        boolean applied = false;
        for (CSSFunction f : funcs) {
            if ("translate".equals(f.ident)) {
                if (f.params.length > 0) {
                    // Every argument goes through the length conversion with scale factor 1 and is
                    // resolved against the available width. Angles are then read as degrees and
                    // converted to radians.
                    float tx = CssRuntime.toLength(f.params[0], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element);
                    float ty = 0;
                    if (f.params.length > 1) {
                        ty = CssRuntime.toLength(f.params[1], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element);
                    }
                    result.translate(tx, ty);
                    applied = true;
                }
            } else if ("translatex".equals(f.ident)) {
                if (f.params.length == 1) {
                    float tx = CssRuntime.toLength(f.params[0], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element);
                    result.translate(tx, 0);
                    applied = true;
                }
            } else if ("translatey".equals(f.ident)) {
                if (f.params.length == 1) {
                    float ty = CssRuntime.toLength(f.params[0], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element);
                    result.translate(0, ty);
                    applied = true;
                }
            } else if ("skew".equals(f.ident) || "skewx".equals(f.ident)) {
                if (f.params.length == 1) {
                    float angle = CssRuntime.toLength(f.params[0], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element);
                    angle = (float) Math.toRadians(angle);
                    result.shear((float) Math.tan(angle), 0);
                    applied = true;
                }
            } else if ("skewy".equals(f.ident)) {
                if (f.params.length == 1) {
                    float angle = CssRuntime.toLength(f.params[0], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element);
                    angle = (float) Math.toRadians(angle);
                    result.shear(0, (float) Math.tan(angle));
                    applied = true;
                }
            } else if ("scale".equals(f.ident)) {
                if (f.params.length > 0) {
                    float sx = CssRuntime.toLength(f.params[0], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element);
                    float sy = sx;
                    if (f.params.length > 1) {
                        sy = CssRuntime.toLength(f.params[1], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element);
                    }
                    result.scale(sx, sy);
                    applied = true;
                }
            } else if ("scalex".equals(f.ident)) {
                if (f.params.length == 1) {
                    float sx = CssRuntime.toLength(f.params[0], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element);
                    result.scale(sx, 1);
                    applied = true;
                }
            } else if ("scaley".equals(f.ident)) {
                if (f.params.length == 1) {
                    float sy = CssRuntime.toLength(f.params[0], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element);
                    result.scale(1, sy);
                    applied = true;
                }
            } else if ("matrix".equals(f.ident)) {
                // matrix() needs exactly six values, passed to AffineTransform in its flat-matrix
                // order; other counts are ignored.
                if (f.params.length == 6) {
                    float[] ctm = new float[]{
                            CssRuntime.toLength(f.params[0], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element),
                            CssRuntime.toLength(f.params[1], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element),
                            CssRuntime.toLength(f.params[2], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element),
                            CssRuntime.toLength(f.params[3], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element),
                            CssRuntime.toLength(f.params[4], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element),
                            CssRuntime.toLength(f.params[5], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element)};
                    AffineTransform matrix = new AffineTransform(ctm);
                    result.concatenate(matrix);
                    applied = true;
                }
            } else if ("rotate".equals(f.ident) || "rotatez".equals(f.ident)) {
                if (f.params.length == 1) {
                    float angle = CssRuntime.toLength(f.params[0], scaleFactor, element.keepPhysicalUnits()).computeValue(base, element);
                    angle = (float) Math.toRadians(angle);
                    result.rotate(angle);
                    applied = true;
                }
            }
        }
        result.translate(-(pos.x() + contentWidth / 2), -(pos.y() + getHeight() / 2));
        // Nothing is pushed when no function applied, so callers must call resetTransform only
        // after a true result.
        if (!applied) {
            return applied;
        }

        ctx.pushGContext();
        ctx.applyMatrix(result);
        return applied;
    }

    protected boolean applyTextDirection(final TargetRenderContext ctx) {
        // Vertical top-to-bottom text is drawn by rotating -270 degrees about the page offset and
        // then shifting by half the width plus half the height. It pushes a graphics context like
        // applyTransform and needs a matching resetTransform.
        if (isTBRL()) {
            AffineTransform result = new AffineTransform();
            LayoutPoint pos = ctx.getOffsetOnPage();
            result.translate(pos.x(), pos.y());
            float angle = (float) Math.toRadians(-270);
            result.rotate(angle);
            result.translate(-pos.x(), -(pos.y() + contentWidth / 2 + getHeight() / 2));
            ctx.pushGContext();
            ctx.applyMatrix(result);
            return true;
        }
        return false;
    }

    public int getContentHeight() {
        return getHeight();
    }

    protected void resetTransform(Context ctx) {
        ctx.popGContext();
    }

    protected boolean isFlexibleBox() {
        return false;
    }

    protected boolean noFlexWrap() {
        // True only when the parent explicitly sets flex-wrap: nowrap; a root box returns false.
        return (getParent() != null && getParent().style().flexWrap() == Style.EFlexWrap.FlexNoWrap);
    }

    public float verticalMarginExtent() {
        return marginTop() + marginBottom();
    }

    public boolean isLastChild() {
        // A box without a parent counts as the last child.
        return parent == null || this == parent.getLastBlockChild();
    }

    RowRenderer getFirstNotEmptyRow() {
        return null;
    }

    RowRenderer getLastNotEmptyRow() {
        return null;
    }

    public float getTextBaseline(final Context context) {
        // List items report a baseline of 0.
        if (element.getTag() == HtmlConstants.LI) {
            return 0;
        }
        // Inline boxes align on the baseline of their last non-empty row, offset by the box's top
        // margin, border and padding.
        if (isInline()) {
            RowRenderer r = getLastNotEmptyRow();
            if (r != null) {
                return verticalOffset(availableHeight) + (int) r.pos.y() + (int) r.getTextBaseline(context);
            }
        }
        // A flex item in a container not aligned by baseline uses its full outer height as
        // baseline.
        if (isFlexibleItem()) {
            Style.ItemPosition alignment = getParent().style().alignItems();
            if (alignment != Style.ItemPosition.ItemPositionBaseline) {
                return (float) getOuterHeight();
            }
        }
        // Other boxes use their first non-empty row; with no rows, the bottom of the outer box is
        // the baseline.
        RowRenderer r = getFirstNotEmptyRow();
        if (r != null) {
            return verticalOffset(availableHeight) + (int) r.pos.y() + (int) r.getTextBaseline(context);
        }
        return getOuterHeight();
    }

    protected void forceCssPageBreak(TargetRenderContext targetContext, Element rest, boolean before) {
        // Reads the break property from the given element, not from this renderer's element. LEFT
        // and RIGHT force an immediate break just as ALWAYS does.
        CSSValue key = rest.style().getAttribute(before ? "page-break-before" : "page-break-after");
        if (key == CSSName.ALWAYS || key == CSSName.LEFT || key == CSSName.RIGHT) {
            targetContext.pageBreak();
        }
    }
}
