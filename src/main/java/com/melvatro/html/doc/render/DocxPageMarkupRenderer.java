package com.melvatro.html.doc.render;

import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.RStatus;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.parser.HtmlConstants;

import java.io.IOException;
import java.util.List;

/*
 * Renderer for page markup blocks. It takes no space in the regular flow and lays out using the whole page width.
 */

public class DocxPageMarkupRenderer extends DocxBlockRenderer implements PageMarkupRenderer {

    public String refID;

    public DocxPageMarkupRenderer(final Element element) {
        super(element);
    }

    /*
     * Replaces page number placeholders with the current page and page count field markers.
     */
    public void setPageInfo(final int pageNum, final int pagesCount) {
        // Both arguments are unused: the same markers are put in whatever page is passed.
        element.substitutePlaceholders("PD4MLCURPAGESMERGEFORMAT", "PD4MLNUMPAGESMERGEFORMAT");
    }

    /**
     * Zero height, outer height and baseline keep this block from taking space in the regular
     * flow.
     */
    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getOuterHeight() {
        return 0;
    }

    @Override
    public int getBaseline(final Context context) {
        return 0;
    }

    /*
     * Returns the real outer height, as getOuterHeight() reports 0.
     */
    public int getMarkupHeight() {
        return super.getOuterHeight();
    }

    /*
     * Temporary set desired width to the whole page width, then call super method, then restore desired width.
     */
    @Override
    public RStatus layout(final ReflowPhase phase) throws IOException {
        final Context context = getContext();
        // The width is set to the full page width for layout only, and reset afterwards.
        context.setNewContainerWidth(context.getPageWidth());
        RStatus status = super.layout(phase);
        context.resetNewContainerWidth();
        return status;
    }

    /*
     * Renders only while page markup is being output; a page background first fills the whole page with its color.
     */
    public RStatus render() throws IOException {
        TargetRenderContext context = (TargetRenderContext) getContext();
        // Outside page markup output nothing is drawn, and OK is still reported.
        if (context.isByPageMarkup()) {
            if (element.getTag() == HtmlConstants.PAGE_BACKGROUND) {
                Color color = element.style().getOwnColorAttributeValue("background-color", null);
                if (color != null) {
                    // The current color is saved and restored, so later drawing is unaffected.
                    Color save = context.getColor();
                    context.setColor(color);
                    // Page size divided by scale gives the page in unscaled units.
                    context.fillRect(0, 0, (int)(context.pageSize.width/context.scale),
                            (int)(context.pageSize.height/context.scale));
                    context.setColor(save);
                }
            }
            return super.superRender();
        } else {
            return RStatus.OK;
        }
    }

    @Override
    protected void fillBackground(final TargetRenderContext context) {
        // we'll fill it for the whole page if appropriate
    }

    @Override
    public RStatus findAutoPageBreaks(final List<Context.PageBreakRef> pbreaks, final int top, final int pheight) {
        // No automatic page breaks are looked for inside page markup.
        return RStatus.OK;
    }

    @Override
    public int alignContentToPageBreaks(final Context.PageBreakRef myPageBreak) {
        // Returns the context's page break count unchanged.
        return getContext().pageBreaksCount();
    }

    /**
     * do nothing
     *
     * @param pageNum the page the markup gets assigned to
     */
    public void assignToPage(final int pageNum) {}

    /**
     * @return always 0
     */
    public int getPageAssignment() {
        return 0;
    }
}
