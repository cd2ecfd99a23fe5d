/*
 * Renders a block of page markup that takes no vertical space in the flow: outer height and
 * baseline are 0, and the real height is reported by getMarkupHeight. setPageInfo writes the page
 * and total into the element. render paints only when the context is doing by-page markup or the
 * element is an endnote or endnote caption, and tagged output wraps it in an artifact. Its
 * vertical position can follow an attached anchor, and it does no page-break work of its own.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.parser.HtmlConstants;

import java.io.IOException;
import java.util.List;

public class PdfPageMarkupRenderer extends BlockRenderer implements PageMarkupRenderer {

    public String refID;
    /**
     * When set, the vertical position is taken from this anchor instead of the layout tree.
     */
    public AnchorRenderer positionAnchor;

    /**
     * Page number recorded by assignToPage and returned unchanged by getPageAssignment.
     */
    private int pageAssignment;

    public PdfPageMarkupRenderer(Element element) {
        super(element);
    }

    @Override
    public void setPageInfo(int page, int total) {
        // Both numbers are passed as decimal strings, so page 3 of 10 gives "3" and "10".
        element.substitutePlaceholders("" + page, "" + total);
    }

    @Override
    public int getHeight() {
        if (element != null) {
            return super.getHeight();
        }
        return 0;
    }

    @Override
    public int getOuterHeight() {
        return 0;
    }

    @Override
    public int getBaseline(Context context) {
        return 0;
    }

    @Override
    public int getMarkupHeight() {
        return super.getOuterHeight();
    }

    @Override
    public RStatus layout(ReflowPhase phase) throws IOException {
        return super.layout(phase);
    }

    @Override
    public RStatus render() throws IOException {
        RStatus status = RStatus.OK;
        TargetRenderContext context = (TargetRenderContext) getContext();
        // Tags are compared by reference with the HtmlConstants values.
        if (context.isByPageMarkup()
            || element.getTag() == HtmlConstants.ENDNOTE
            || element.getTag() == HtmlConstants.ENDNOTECAPTION) {
            boolean taggedOutput = isTaggedOutput(context);
            if (taggedOutput) {
                // The artifact spans the outer width and markup height, and endArtifact closes it
                // after the block content is drawn.
                context.startArtifact(
                    getTitle(context),
                    getOuterWidth(),
                    getMarkupHeight(),
                    getLang(),
                    null
                );
            }
            status = super.render();
            if (taggedOutput) {
                context.endArtifact();
            }
        }
        return status;
    }

    @Override
    public RStatus findAutoPageBreaks(List<Context.PageBreakRef> pbreaks, int top, int pheight) {
        return RStatus.OK;
    }

    @Override
    public int alignContentToPageBreaks(Context.PageBreakRef pbObj) {
        return getContext().pageBreaksCount();
    }

    @Override
    public int getAbsVerticalPosition() {
        if (getPositionAnchor() != null) {
            return getPositionAnchor().getAbsVerticalPosition();
        }
        if (getParent() == null) {
            if (offset == null) {
                return verticalOffset(availableWidth) + valignOffset;
            } else {
                return (int) offset.y() + valignOffset;
            }
        }
        return (
            (row != null ? (int) row.pos.y() : 0)
                + (offset != null ? (int) offset.y() : 0)
                + getParent().getAbsVerticalPosition()
                + valignOffset
        );
    }

    @Override
    public AnchorRenderer getPositionAnchor() {
        return positionAnchor;
    }

    @Override
    public void addPositionAnchor(AnchorRenderer positionAnchor) {
        this.positionAnchor = positionAnchor;
    }

    @Override
    public void assignToPage(int pageNum) {
        pageAssignment = pageNum;
    }

    @Override
    public int getPageAssignment() {
        return pageAssignment;
    }
}
