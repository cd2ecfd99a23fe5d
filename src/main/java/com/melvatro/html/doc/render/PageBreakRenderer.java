/*
 * Handles a page-break element as a zero-width inline item with no children that asks the layout
 * context for page breaks and for page format or width changes. The constructor reads the larger
 * of two space thresholds, and a positive one makes the break conditional, held idle. layout
 * registers unconditional breaks at once and applies reset, rotation and width changes. A
 * conditional break waits for findAutoPageBreaks, which adds a break only when less than the
 * requested space remains on the page and then clears idle. render reports a break status unless
 * the break is still idle.
 */
package com.melvatro.html.doc.render;

import com.melvatro.PageSize;
import com.melvatro.css.CSSName;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.List;

public final class PageBreakRenderer extends BoxRenderer implements InlineItem {

    /**
     * Space that must fit below the break on the current page for a conditional break to stay
     * untriggered; 0 makes the break unconditional.
     */
    private int requestedSpace;
    /**
     * True while a conditional break has not yet been triggered by findAutoPageBreaks.
     */
    private boolean idle;

    public PageBreakRenderer(final Element element) {
        super(element);
        final Length requestedSpace1 = element.style().getLengthAttributeValue("if-below-less", 0);
        final Length requestedSpace2 = element.style().getLengthAttributeValue("ifspacebelowlessthan", 0);
        // Both attribute names are read and the larger wins, e.g. 50 and 0 give 50 and an idle
        // break.
        requestedSpace = Math.max(requestedSpace1.computeIntValue(1, element), requestedSpace2.computeIntValue(1, element));
        idle = requestedSpace > 0;
    }

    @Override
    public RStatus layout(final ReflowPhase reflowPhase) throws IOException {
        final Context context = getContext();
        offset = new LayoutPoint(0, 0);
        final String formatStr = element.style().getOwnAttributeValue("pageformat", "").toLowerCase();
        // A reset in pageformat or in htmlwidth registers a break with width -1, resets the
        // context and its width, and skips all format parsing.
        if (formatStr.indexOf(CSSName.RESET.toString()) >= 0 || element.style().getAttribute("htmlwidth") == CSSName.RESET) {
            context.addPageBreak(createAssignedPageBreak(true, 0, null, false, false, false, getLengthFactory().instance(-1f), requestedSpace));
            context.reset();
            context.resetWidth();
            return RStatus.OK;
        }
        final Length newWidth = element.style().getLengthAttributeValue("htmlwidth");
        PageSize format = null;
        final String[] parts = formatStr.split(",");
        // Only the first two comma-separated parts are tried; orientation words are skipped and
        // the first part PageSize accepts becomes the format, so with "landscape" first the size
        // comes from the second part.
        for (int i = 0; i < Math.min(2, parts.length); i++) {
            if (parts[i].indexOf(CSSName.ROTATE.toString()) >= 0
                    || parts[i].indexOf(CSSName.LANDSCAPE.toString()) >= 0
                    || parts[i].indexOf(CSSName.PORTRAIT.toString()) >= 0) {
                continue;
            }
            try {
                format = PageSize.getInstance(parts[i]);
                break;
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
        }

        // Conditional breaks are not registered here; findAutoPageBreaks adds them once triggered.
        // Orientation flags are searched in the whole pageformat string.
        if (!idle) {
            context.addPageBreak(createAssignedPageBreak(
                    true, 0,
                    format,
                    formatStr.indexOf(CSSName.ROTATE.toString()) >= 0,
                    formatStr.indexOf(CSSName.LANDSCAPE.toString()) >= 0,
                    formatStr.indexOf(CSSName.PORTRAIT.toString()) >= 0,
                    newWidth,
                    requestedSpace));
        }
        if (formatStr.indexOf(CSSName.ROTATE.toString()) >= 0) {
            context.rotate();
        }
        // A negative width resets the width, a positive one sets it; a zero or missing width
        // leaves it unchanged.
        if (newWidth != null && !newWidth.isZero()) {
            if (newWidth.isNegative()) {
                context.resetWidth();
            } else {
                context.setNewWidth(newWidth.computeIntValue(1, element));
            }
        }
        return RStatus.OK;
    }

    @Override
    public Renderer addChild(final Renderer renderer) {
        return null;
    }

    @Override
    public int getChildrenNumber() {
        return 0;
    }

    @Override
    public boolean doesNotPrintToPage() throws IOException {
        return true;
    }

    @Override
    public RStatus render() throws IOException {
        final TargetRenderContext context = (TargetRenderContext) getContext();
        if (context.isRtf()) {
            context.pageBreak();
            return RStatus.OK;
        }

        // At the very top of a page, offset 1 or less, nothing is done, not even rotation or
        // reset.
        if (context.getYOffsetOnPage() <= 1) {
            return RStatus.OK;
        }
        final CSSName format = element.style().getOwnAttribute("pageformat");
        if (format == CSSName.ROTATE) {
            context.rotate();
        }
        if (format == CSSName.RESET) {
            context.reset();
        }
        // An untriggered conditional break returns OK; otherwise a status with code 1 is returned,
        // the same code findAutoPageBreaks returns when it adds a break.
        if (idle) {
            return RStatus.OK;
        }
        return new RStatus(1, context);
    }

    @Override
    public int getAbsVerticalPosition() {
        // Needs assignToRow to have been called first.
        return row.getAbsVerticalPosition();
    }

    @Override
    public int alignContentToPageBreaks(final Context.PageBreakRef pbObj) {
        return getContext().pageBreaksCount();
    }

    @Override
    public RStatus findAutoPageBreaks(final List<Context.PageBreakRef> pbreaks, final int top, final int height) {
        RStatus status = RStatus.OK;
        if (idle) {
            final TargetRenderContext context = (TargetRenderContext) getContext();
            context.enterContainer(offset);
            // Triggers when the requested space would cross the page bottom, e.g. page height 800,
            // top 0, offset 760 and 50 requested give 810 > 800. The break goes preferably to the
            // next block sibling with its top margin, else to this item.
            if (context.getYOffsetOnPage() + requestedSpace > top + context.getPageHeight()) {
                Context.PageBreakRef pb = null;
                if (requestedSpace > 0) {
                    if (getParent() != null) {
                        final BoxRenderer next = getParent().getNextBlockChild(this);
                        if (next != null) {
                            pb = next.createAssignedPageBreak(true, next.marginTop());
                        }
                    }
                }
                if (pb == null) {
                    pb = createAssignedPageBreak(true, 0);
                }
                // A break the context already holds is not added again, and idle then stays set.
                if (!context.alreadyHasPagebreak(pb)) {
                    pbreaks.add(pb);
                    status = new RStatus(1, context);
                    idle = false;
                }
            }
            context.exitContainer();
        }
        return status;
    }

    public boolean meetsCondition() {
        // True only for unconditional breaks; isConditional gives the opposite.
        return requestedSpace == 0;
    }

    @Override
    public int getBaseline(final Context context) {
        return 0;
    }

    @Override
    public float getWidth() {
        return 0;
    }

    @Override
    public void setX(final float x) {
    }

    @Override
    public void assignToRow(final RowRenderer row) {
        this.row = row;
    }

    public boolean isConditional() {
        return requestedSpace > 0;
    }

    @Override
    public char getFirstContentChar() {
        return ' ';
    }

}
