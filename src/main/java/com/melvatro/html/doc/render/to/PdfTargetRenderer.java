/*
 * Turns a laid-out HTML document into a PDF written to an output stream. render builds a renderer
 * tree from the body and repeats layout until the preferred width settles. It then either finds
 * page breaks down the content or, when vertical fitting is requested, shrinks the scale so
 * everything lands on one page. After filling table-of-contents placeholders, watermarks and
 * page-number rows and trimming trailing blank pages, it walks the page breaks in order, drawing
 * background, content, header, footer, footnotes and watermarks for each page.
 * findLastNonBlankPage repeats that walk without drawing, and sheets and sheetWidth map pages onto
 * multi-column sheets, all through one shared PdfRenderContext and the columns field.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.BoxRenderer;
import com.melvatro.html.doc.render.PageMarkupRenderer;
import com.melvatro.html.doc.render.PageNumberRenderer;
import com.melvatro.html.doc.render.PdfPageMarkupRenderer;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.doc.render.RowRenderer;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.util.Base;
import com.melvatro.util.Commons;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PdfTargetRenderer extends TargetRenderer 
{
    /**
     * Passed to the render context; if permissions were set and this is still null, the fixed
     * password "empty" is used instead.
     */
    private String password;
    /**
     * Only handed to the context when permissionsSet is true, so a default of 0 never reaches it
     * unset.
     */
    private int permissions;
    private boolean permissionsSet;
    /**
     * Compared with "pdfa" and "pdfua" when deciding which watermarks carrying the
     * melvatro-pdfa-watermark marker are applied.
     */
    private String pdfFormat;
    /**
     * Merged page count, added to every total page number passed to markup renderers and
     * page-number cells.
     */
    private int additionalPages;
    /**
     * Maps an action type to its handler; each entry becomes a JavaScript action on the written
     * document.
     */
    private Map<String,String> actionHandlers;
    /**
     * Handed to the context once, while the first page is being started.
     */
    private String diags;
    /**
     * Pages set side by side on one sheet; render forces it to at least 1, so sheets and
     * sheetWidth never divide by or multiply with zero.
     */
    private int columns = 1;

    /**
     * Keeps the container width, page scope, PDF format and the shared list that collects status
     * messages during rendering.
     */
    public PdfTargetRenderer(int containerWidth, String scope, String pdfFormat, Vector<StatusMessage> statusMessages) 
    {
        super();
        width = containerWidth;
        this.scope = scope;
        this.pdfFormat = pdfFormat;
        this.statusMessages = statusMessages;
    }

    /**
     * Only the width is stored; scope, format and status messages keep their defaults.
     */
    public PdfTargetRenderer(int width, int screenWidth) 
    {
        super();
        this.width = width;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Sets the flag as well, so a permissions value of 0 is still passed on.
     */
    public void setPermissions(int permissions)
    {
        this.permissions = permissions;
        this.permissionsSet = true;
    }

    public void addDiagnostics(String diags)
    {
        this.diags = diags;
    }

    /**
     * Runs the whole pipeline and returns RStatus.OK once the document is written, throwing
     * IOException if writing fails.
     */
    public RStatus render(Document doc, MELVATRO melvatro, int htmlWidth, OutputStream os) throws IOException 
    {
        BlockElement body = doc.getBody();
        // Reads the column count here, before sheets or sheetWidth are called further down.
        columns = Math.max(1, melvatro.getColumns());
        // The first page's format and margins set the scale and layout page height used for the
        // whole layout pass.
        PageSize pageSize = getPageFormat(1, 1);
        com.melvatro.PageMargins pageMargin = getPageMargins(1, 1);
        
        int containerWidth = htmlWidth;
        // A positive width overrides htmlWidth; a width of 0 keeps htmlWidth, and a negative width
        // means an automatic width derived from the page.
        containerWidth = width > 0 ? width : containerWidth;
        float scale;
        float pageSpaceWidth = pageSize.width - pageMargin.left - pageMargin.right;
        // With automatic width the container is 1.35 times the printable width and the scale is
        // its reciprocal, so the laid-out width fills the page: 500 points of printable width give
        // (int)(675+0.5) = 675 units, and 675 * 20/27 = 500.
        if (width < 0) {
            containerWidth = (int)(pageSpaceWidth * 1.35f + 0.5f);
            width = containerWidth;
            scale =  0.7407407f; // 20f / 27f
        }
        else 
        {
        	scale = pageSpaceWidth / containerWidth;
        }
        // Printable height in layout units; for example 700 points at scale 0.7407 give (int)945.0
        // = 945.
        int pageHeight = (int) ((pageSize.height - pageMargin.top - pageMargin.bottom) / scale);
        
        PdfRenderContext context = new PdfRenderContext(melvatro, this, pdfFormat, containerWidth, pageHeight, doc.isGenerateForms(), doc.getFontCache(), statusMessages, progressMeter);
        doc.setContext(context);
        context.setInitialScale(scale);
        context.setPassword(password);
        // Permissions only go to the context if setPermissions was called; with no password set,
        // the context gets the fixed string "empty" as its password.
        if (permissionsSet)
        {
            context.setPermissions(permissions);
            if (password == null)
            {
                context.setPassword("empty");
            }
        }
        context.setAuthorName(authorName);
        context.setDocumentTitle(documentTitle);
        context.setInitialPageNumber(initialPageNumber);
        context.monitorProgressWith(progressMeter);
        context.setCustomMetadataRecords(userMetadata);
        context.setHasTocTable(doc.isTocDefined());
        context.setBase(doc.getBase());
        context.setLicense(doc.getLicense());
        if (doc.isGenerateBookmarksFromAnchors())
        {
            context.setGenerateBookmarksFromAnchors(true);
        }
        if (doc.isGenerateBookmarksFromHeadings())
        {
            context.setGenerateBookmarksFromHeadings(true);
        }

        melvatro.testTermination();

        String a_name = null;
        // The document's author meta is used only when no author name was set explicitly.
        if (authorName == null) {
        	a_name = doc.getMeta("author");
        	if (a_name != null) {
        		context.setAuthorName(a_name);
        	}
        }
        else {
        	a_name = authorName;
        }
        
        String s = doc.getMeta("description");
        if (s != null) {
        	context.setDescription(s);
        }
        s = doc.getMeta("subject");
        if (s != null) {
        	context.setSubject(s);
        }
        s = doc.getMeta("keywords");
        if (s != null) {
        	context.setKeywords(s);
        }

        // Builds the renderer tree from the body with the PDF factory; everything after this works
        // through rootRenderer.
        rootRenderer = (BoxRenderer)buildRenderTree(body, false, null, null, new PdfRendererFactory(), context, doc);

        if (progressMeter != null)
            progressMeter.update(15, null);

        // The root's vertical offset is treated as the top margin, and the page height is
        // recomputed with it before layout.
        int marginTop = rootRenderer.verticalOffset();
        pageHeight = getPageHeight(1, 1, null, 0, marginTop, scale, false, false, context);
        context.setPageHeight(pageHeight);

        context.setHorizontalExtent(pageMargin.left + pageMargin.right);

        melvatro.testTermination();

        // A non-OK status carries the width the content needs, so layout is reset and repeated at
        // that width with stretching disabled until it reports OK.
        RStatus status = rootRenderer.layout(Renderer.ReflowPhase.PreferredWidth);
        int iteration=0, prevWidth = (int)status.requiredWidth;
        while (status != RStatus.OK)
        {
            if (progressMeter != null)
                progressMeter.update(20, null);
            rootRenderer.resetLayout();
            containerWidth = (int)status.requiredWidth;
            context.cannotStretch = true;
            context.setNewContainerWidth(containerWidth);
            status = rootRenderer.layout(Renderer.ReflowPhase.PreferredWidth);
            if (status != RStatus.OK) 
            {
            	// The guard counts consecutive passes that report the same required width; a
            	// change of width resets the count, and after more than 1000 unchanged passes a
            	// warning is logged and the loop is left.
            	if ((int)status.requiredWidth == prevWidth) 
            	{
            		iteration++;
            	}
            	else
            	{
                	prevWidth = (int)status.requiredWidth;
            		iteration = 0;
            	}
            }
            if (iteration > 1000)
            {
                doc.getDataCache().log(Base.LOG_WARN, "panic loop exit PDF1");
                break;
            }
        }
        // Temporary font data is cleared once the preferred width is settled.
        doc.getFontCache().clearTempCache();

        melvatro.testTermination();

        // The root takes the width the layout loop ended with.
        rootRenderer.setOuterWidth(containerWidth);

        if (progressMeter != null)
            progressMeter.update(25, null);

        int pageNum = 0;
        int lastPageHeight = 0;
        int currentY = 0;
        int lastPageMarkupAreaHeight = 0;

        // Content bottom is the larger of the root's outer height and the lowest absolutely
        // positioned box.
        int maxY = Math.max(rootRenderer.getOuterHeight(), rootRenderer.getAbsPositionedBottomEdge());

        boolean rewName;
        // A zero from getFitPageVertically selects normal pagination; any other value puts all
        // content on one page by reducing the scale.
        rewName = (melvatro.getFitPageVertically() == 0);
        if (rewName)
        {
            // Breaks already known are sorted, and content is aligned to each in order, which can
            // move content and the breaks after it; pageTopY follows each break.
            context.sortPageBreaks(true);
            for (Context.PageBreakRef pbObj : context.pageBreaks)
            {
                pbObj.recalcOffset();
                rootRenderer.alignContentToPageBreaks(pbObj);
                context.pageOffset = null;
                context.pageTopY = pbObj.getOffset();
            }

            pageBreaks = context.pageBreaks;

            maxY = Math.max(rootRenderer.getOuterHeight(), rootRenderer.getAbsPositionedBottomEdge());
            iteration = 0;
            int lastCurrentY = currentY;
            // Each pass builds one page starting at currentY and adds at most one break; the loop
            // ends when currentY passes the content bottom or after more than 1000 passes without
            // currentY moving.
            while (true)
            {
                melvatro.testTermination();
                maxY = Math.max(rootRenderer.getOuterHeight(), rootRenderer.getAbsPositionedBottomEdge());
                if (currentY > maxY)
                    break;

                // Counts passes that end at the same currentY, which feeds the panic exit just
                // below.
                iteration = lastCurrentY == currentY ? iteration + 1 : 0;
                lastCurrentY = currentY;
                if (iteration > 1000)
                {
                    doc.getDataCache().log(Base.LOG_WARN, "panic loop exit PDF2");
                    break;
                }

                pageNum += 1;
                // The last format-changing break before currentY decides whether this page uses
                // the normal page or a changed format, width or rotation.
                Context.PageBreakRef pb = getPreviousFormatChangingPageBreak(currentY);
                float containerMultiplier = 1f;
                int maxPageHeight;

                // Because && binds tighter than ||, the plain branch is taken when there is no
                // such break, when it resets format changes, or when it has no positive new width,
                // no new format and no rotation.
                if (pb == null || pb.resetPageFormatChanges || (pb.newWidth == null || !(pb.newWidth.computeValue(1f, pb.originator == null ? null : pb.originator.getElement()) > 0)) && pb.newFormat == null && !pb.rotatePage)
                {
                    if (pb != null && pb.resetPageFormatChanges)
                    {
                        context.reset();
                        containerMultiplier = 1f;
                    }

                    // In this branch containerMultiplier stays 1, so the container is the plain
                    // page width for this page.
                    int newContainerWidth = (int)(containerMultiplier * getPageWidth(pageNum, 0, pb != null ? pb.newFormat : null, currentY, marginTop, scale, false, context));
                    context.setNewContainerWidth(newContainerWidth);
                    maxPageHeight = getPageHeight(pageNum, 0, pb != null ? pb.newFormat : null, currentY, marginTop, scale, false, true, context);

                    lastPageHeight = getDistanceToKnownPageBreak(currentY, pageNum, (int)(containerMultiplier * maxPageHeight));
                    if (lastPageHeight == 0)
                    {
                        maxPageHeight = getPageHeight(pageNum, 0, pb != null ? pb.newFormat : null, currentY, marginTop, scale, false, true, context);
                        lastPageHeight = getDistanceToKnownPageBreak(currentY, pageNum, (int)(containerMultiplier * maxPageHeight));
                    }
                    // A known break closer than a full page ends this page early; currentY jumps
                    // to it and the loop goes on without searching for automatic breaks.
                    if (lastPageHeight < (int)(containerMultiplier * maxPageHeight))
                    {
                        currentY += lastPageHeight;
                        continue;
                    }

                    // Zero height from the same continue position means no progress can be made,
                    // so pagination stops.
                    if (context.continueFrom == currentY && lastPageHeight == 0)
                        break;

                    context.continueFrom = currentY;
                    context.pageHeight = lastPageHeight;
                }
                else
                {
                    // Format-changing branch: the page may be rotated and gets a width multiplier,
                    // for example a requested width of 1200 on an 800-unit page gives 1.5, scaling
                    // container width and page height alike.
                    int newContainerWidth = 0;
                    newContainerWidth = getPageWidth(pageNum, 0, pb.newFormat, currentY, marginTop, scale, pb.rotatePage, context);
                    if (pb.rotatePage)
                    {
                        context.rotate();
                    }
                    if (newContainerWidth > 0 && pb.newWidth!= null && pb.newWidth.computeValue(1f, pb.originator == null ? null : pb.originator.getElement()) > 0)
                    {
                        containerMultiplier = (pb.newWidth.computeValue(1f, pb.originator == null ? null : pb.originator.getElement())) / newContainerWidth;
                    }
                    context.setNewContainerWidth(containerMultiplier * newContainerWidth);
                    maxPageHeight = getPageHeight(pageNum, 0, pb.newFormat, currentY, marginTop, scale, pb.rotatePage, true, context);
                    // Clamped to at least 1 so currentY always advances, even when a break sits at
                    // currentY.
                    lastPageHeight = Math.max(1, getDistanceToKnownPageBreak(currentY, pageNum, (int)(containerMultiplier * maxPageHeight)));
                    // Stored for the check near the end of pagination that drops a break
                    // coinciding with the final one.
                    lastPageMarkupAreaHeight = getMarkupAreaHeight(context, pageNum, 0, currentY, marginTop, lastPageHeight);

                    if (lastPageHeight < (int)(containerMultiplier * maxPageHeight))
                    {
                        currentY += lastPageHeight;
                        context.continueFrom = currentY;
                        context.pageHeight = lastPageHeight;
                        continue;
                    }

                    if (context.continueFrom == currentY && lastPageHeight == 0)
                        break;

                    context.continueFrom = currentY;
                    context.pageHeight = lastPageHeight;
                }

                // Paint offsets are reset before the break search so it starts from clean context
                // state.
                context.cleanAndResetOffset();

                melvatro.testTermination();

                ArrayList<Context.PageBreakRef> pbreaks = new ArrayList<Context.PageBreakRef>();

                // Collects candidate break points between currentY and currentY plus the scaled
                // page height; any status other than OK means the content does not fit and
                // candidates were found.
                status = rootRenderer.findAutoPageBreaks(pbreaks, currentY, (int)(containerMultiplier * maxPageHeight));
                if (RStatus.OK != status)
                {
                    // Candidates are ordered with the context's comparator and only the first is
                    // kept as this page's break.
                    Collections.sort(pbreaks, context.comparator);
                    Context.PageBreakRef pbreak = pbreaks.get(0);
                    context.pageBreaks.add(pbreak);
                    context.clean();

                    melvatro.testTermination();

                    pbreak.recalcOffset();
                    rootRenderer.alignContentToPageBreaks(pbreak);
                    context.pageTopY = pbreak.getOffset();

                    // If the chosen break sits at currentY the page would be empty, so a forced
                    // break is added a full page below; otherwise the page is shortened to end at
                    // the break.
                    if (pbreak.getOffset() == currentY)
                    {
                        pbreak = new Context.PageBreakRef(rootRenderer, true, currentY + lastPageHeight);
                        context.pageBreaks.add(pbreak);
                    }
                    else
                    {
                        lastPageHeight = pbreak.getOffset() - currentY;
                    }
                }
                else
                {
                    // Content fits: if more content remains below, a forced break is placed at
                    // full page height; otherwise this was the last page and the loop ends.
                    if (maxY > currentY + lastPageHeight)
                    {
                        Context.PageBreakRef pbreak = new Context.PageBreakRef(rootRenderer, true, currentY + lastPageHeight);
                        context.pageBreaks.add(pbreak);
                        rootRenderer.alignContentToPageBreaks(pbreak);
                        context.pageTopY = pbreak.getOffset();
                    }
                    else
                    {
                        break;
                    }
                }

                // Breaks are re-sorted after each addition so the lookups on the next pass see
                // them in offset order.
                currentY += lastPageHeight;
                context.sortPageBreaks(true);
                Collections.sort(pbreaks, context.comparator);
            }
        }
        else
        {
            // Fit-to-page mode: the page height is the document height plus page markup height,
            // and the scale only ever shrinks; for example printable 700 and page height 1400 give
            // 0.5, which replaces a scale of 0.74.
            pageHeight = melvatro.getHeight(htmlWidth) + getPageMarkupHeight(context, 1, melvatro.getHeight(htmlWidth));

            int height = (int)(pageSize.height - pageMargin.top - pageMargin.bottom);
            if (height / (float)pageHeight < scale)
                scale = height / (float)pageHeight;

            // Pagination breaks are dropped here, leaving only the terminating break added below,
            // which puts everything on one page.
            if (context.pageBreaks != null)
                context.pageBreaks.clear();

            pageBreaks = context.pageBreaks;
            pageNum += 1;
        }

        context.clean();
        // Terminating break at the end of the root content, so the last page has an end offset
        // like every other page.
        Context.PageBreakRef pb = new Context.PageBreakRef(rootRenderer, false);

        // A last break that lies exactly where the terminating break goes, once the last markup
        // area height is allowed for, is removed so the two do not repeat the same offset.
        if (pageBreaks != null && pageBreaks.size() > 0 && pb.getOffset() == currentY + lastPageMarkupAreaHeight)
            pageBreaks.remove(pageBreaks.size() - 1);

        context.addPageBreak(pb);
        context.sortPageBreaks(true);

        // From here on, context.pageBreaks holds the final sorted page ends, one per page, with
        // the terminating break last.
        context.normalizePageBreaks();
        pageBreaks = context.pageBreaks;

        if (progressMeter != null)
            progressMeter.update(30, null);

        melvatro.testTermination();

        pageNum  = 1;
        // Highest page number the scope allows; the page loops below stop once they pass it.
        int maxPageNum  = Commons.maxPageNumInRange(scope);

        maxY = Math.max(rootRenderer.getOuterHeight(), rootRenderer.getAbsPositionedBottomEdge());

        // Table-of-contents cells get real page numbers from a destination-to-page map, then only
        // the TOC renderer is laid out again at its parent's content width.
        if (doc.isTocDefined())
        {
            context.clean();
            HashMap<String,String> pageMap = new HashMap<String,String>();
            context.buildDestinationPageMap(pageMap);

            TableElement tocTable = doc.getTocTable();
            tocTable.substituteTocPlaceholders(context, pageMap);

            context.setNewContainerWidth(tocRenderer.getParent().getContentWidth());
            tocRenderer.layout(Renderer.ReflowPhase.Special);
            context.resetNewContainerWidth();
            context.clean();

            if (progressMeter != null)
                progressMeter.update(35, null);
        }

        // Each watermark is laid out and drawn once into its own output object whose reference is
        // kept in refID; pages apply it later by that reference.
        if (watermarks != null)
        {
            context.cleanAndResetOffset();
            float contentHeight = (pageSize.height - pageMargin.top - pageMargin.bottom) / scale;
            // Laid out at sheet width, as the header is.
            context.setNewContainerWidth(sheetWidth(melvatro, context.getPageWidth(), scale));
            Iterator<PageMarkupRenderer> it = watermarks.iterator();
            while (it.hasNext())
            {
                PageMarkupRenderer r = it.next();
                ((PdfPageMarkupRenderer)r).setPageInfo(initialPageNumber, initialPageNumber + sheets(context.pageBreaks.size()) - 1 + additionalPages);
                ((PdfPageMarkupRenderer)r).layout(Renderer.ReflowPhase.PreferredWidth);
                // Position, angle, scale, opacity and media come from the watermark's style; media
                // containing "print" or "screen" sets the matching flags.
                int x = r.getElement().style().getIntAttributeValue("left", 0);
                int y = r.getElement().style().getIntAttributeValue("top", 0);
                float angle = r.getElement().style().getFloatAttributeValue("angle", 0);
                float scaleAdjust = r.getElement().style().getFloatAttributeValue("scale", 1.0f);
                float opacity = r.getElement().style().getFloatAttributeValue("opacity", 1.0f);
                String media = r.getElement().style().getAttributeValue("media", "").toLowerCase();
                ((PdfPageMarkupRenderer)r).refID = context.startWatermarkOutput(x, y, pageSize, scale, opacity, scaleAdjust, angle, media.indexOf("print") >= 0, media.indexOf("screen") >= 0);
                context.startWatermarkMode(contentHeight);
                ((PdfPageMarkupRenderer)r).render();
                context.endCurrentPaintMode();
                context.endWatermarkOutput();
            }
            context.resetNewContainerWidth();
        }

        // Rows holding page-number cells are updated after pagination, since only then are page
        // numbers known.
        if (context.pageNumberRendererRows != null)
        {
            HashMap<String,Renderer> subtreeDestinationRenderers = new HashMap<String,Renderer>();

            // Anchor renderers are collected only when some cell refers to an anchor.
            if (context.needsAnchorsLookup())
                rootRenderer.getDestinationRenderers(subtreeDestinationRenderers);

            Iterator<RowRenderer> it = context.pageNumberRendererRows.iterator();
            while (it.hasNext())
            {
                RowRenderer r = it.next();
                ArrayList<PageNumberRenderer> pnrs = r.getPageNumberRenderers();
                Iterator<PageNumberRenderer> it2 = pnrs.iterator();
                while (it2.hasNext())
                {
                    PageNumberRenderer pnr = it2.next();
                    String destination = pnr.getDestination();
                    // A cell without a destination shows the total page count; one with a
                    // destination shows the sheet holding that destination's offset, and a
                    // negative offset leaves the cell unchanged.
                    if (destination == null)
                    {
                        pnr.updateContent(context, initialPageNumber + sheets(context.pageBreaks.size()) - 1 + additionalPages);
                    }
                    else
                    {
                        int offset = getDestinationOffset(context, subtreeDestinationRenderers, destination);
                        if (offset >= 0)
                        {
                            int destinationPage = initialPageNumber + sheets(getPageNumberByOffset(context, offset)) - 1;
                            pnr.updateContent(context, destinationPage);
                        }
                    }
                }
                // Positions in the row are recomputed once, after all its cells have their new
                // content.
                r.updatePositions();
            }
        }

        currentY = 0;
        pageNum  = 1;
        maxPageNum  = Commons.maxPageNumInRange(scope);
        // Progress sub-steps are the smaller of the scope's last page and the number of pages.
        if (progressMeter != null)
            progressMeter.setSubSteps(Math.min(maxPageNum, context.pageBreaks.size()));

        int lastPageWithContent = Integer.MAX_VALUE;
        // Trailing blank pages are dropped unless the runtime property
        // melvatro.keep.trailing.blank.pages is "true".
        if (!"true".equalsIgnoreCase(doc.getRuntimeProperty("melvatro.keep.trailing.blank.pages")))
            lastPageWithContent = findLastNonBlankPage(melvatro, scale, context, marginTop, pageNum, currentY, maxPageNum);

        // Page count is cut at the last page with content; with the runtime property set,
        // lastPageWithContent stays at Integer.MAX_VALUE and no page is cut.
        actualNumberOfPages = Math.min(context.pageBreaks.size(), lastPageWithContent);

        if (footnotes != null)
        {
            // The last footnote renderer's page assignment can raise the page count above the
            // pages that hold content.
            PageMarkupRenderer r = footnotes.get(footnotes.size()-1);
            actualNumberOfPages = Math.max(actualNumberOfPages, r.getPageAssignment());
        }

        boolean tagged = doc.isTagged();
        pageNum = 1;
        currentY = 0;
        // These three variables carry format changes from one page's break to the following pages,
        // matching findLastNonBlankPage.
        float containerMultiplier = 1f;
        boolean isRotated = false;
        boolean diagsAdded = false;
        PageSize newPageFormat = null;
        // pageC is the 0-based page index and pageNum the 1-based page number; both advance
        // together.
        for (int pageC = 0; pageC < actualNumberOfPages && pageC < context.pageBreaks.size(); pageC++)
        {
            Context.PageBreakRef pbObj = context.pageBreaks.get(pageC);
            int offsetNext = pbObj.getOffset();
            // A new format from an earlier break stays in effect until a break resets format
            // changes.
            pageSize = newPageFormat != null ? newPageFormat : getPageFormat(pageNum, actualNumberOfPages);
            pageMargin = getPageMargins(pageNum, actualNumberOfPages);

            PageMarkupRenderer background = getPageBackground(pageNum, actualNumberOfPages, offsetNext, marginTop);
            PageMarkupRenderer header = getPageHeader(pageNum, actualNumberOfPages, offsetNext, marginTop);
            PageMarkupRenderer footer = getPageFooter(pageNum, actualNumberOfPages, offsetNext, marginTop);
            PageMarkupRenderer fnCaption = getFootnoteCaption();

            // Each page's content runs from currentY down to its own break's offset.
            int versionalPageContentHeight = offsetNext - currentY;
            int headerHeight = getHeaderHeight(header);
            int footerHeight = getFooterHeight(footer);
            // Only its value matters at the end of the pass, where a height below 2 stops page
            // output.
            int footnotesMaxHeight = getPageHeight(pageNum, actualNumberOfPages, pageSize, currentY, marginTop, scale, isRotated, false, context);
            List<PageMarkupRenderer> footnotesRenderers = getFootnotes(pageNum, context, fnCaption, versionalPageContentHeight, headerHeight, footerHeight);
            int footnotesHeight = getFootnotesHeight(context, fnCaption, footnotesRenderers);

            int pageWidth = getPageWidth(pageNum, actualNumberOfPages, pageSize, currentY, marginTop, scale, isRotated, context);
            context.setNewContainerWidth(containerMultiplier * pageWidth);
            // Dividing the scale by the multiplier fits a widened container onto the page; header,
            // footer and footnote heights are passed as 0 on rotated pages.
            context.startNewPage(pageC + 1, pageSize, this, scale / containerMultiplier, currentY, versionalPageContentHeight, 
            	isRotated ? 0 : (header == null ? 0 : header.getMarkupHeight() * containerMultiplier), 
            	isRotated ? 0 : (footer == null ? 0 : footer.getMarkupHeight() * containerMultiplier), 
            	isRotated ? 0 : footnotesHeight);

            if (!diagsAdded)
            {
                context.addDiagnostics(diags);
                diagsAdded = true;
            }

            context.setLang(rootRenderer.getLang());
            
            // PDF only
            float orig = context.getPageHeight();
            context.setPageHeight(pageSize.height / scale + 1);
            float contentHeight = (pageSize.height - pageMargin.top - pageMargin.bottom) / scale;
            // With columns, a sheet's later columns draw no background, header, footer or watermark.
            boolean sheetStart = (pageNum - 1) % columns == 0;
            if (background != null && sheetStart)
            {
                // In tagged output the background is marked as an artifact covering the whole
                // sheet.
                if (tagged)
                    context.startArtifact(null, (pageSize.width / scale + 1), contentHeight, null, "page background");
                context.enterContainer(new LayoutPoint(0, currentY));
                // The background is laid out and drawn at sheet width in its own paint mode.
                context.setNewContainerWidth(pageSize.width / scale + 1);
                context.startPageBackgroundMode();
                ((PdfPageMarkupRenderer)background).setPageInfo(initialPageNumber + sheets(pageNum) - 1, initialPageNumber + sheets(actualNumberOfPages) - 1 + additionalPages);
                ((PdfPageMarkupRenderer)background).layout(Renderer.ReflowPhase.Special);
                ((PdfPageMarkupRenderer)background).render();
                context.endCurrentPaintMode();
                context.resetNewContainerWidth();
                context.exitContainer();
                if (tagged)
                    context.endArtifact();
            }
            context.setPageHeight(orig);
            // end of PDF only
            
            // PDF only
            context.adjustPageScaleParams();
            if (isRotated)
            {
                // On a rotated page the content is shifted by the footer and footnote heights,
                // since those were passed to startNewPage as zero.
                context.enterContainer(new LayoutPoint(containerMultiplier * ((footer == null ? 0 : footer.getMarkupHeight()) + footnotesHeight), 0));
            }

            melvatro.testTermination();

            // Draws the root tree; the page's offset and height from startNewPage decide which
            // part of it shows on this page.
            rootRenderer.render();

            melvatro.testTermination();

            if (isRotated)
            {
                context.exitContainer();
            }
            context.endCurrentPaintMode();
            // end of PDF Only

            context.resetNewContainerWidth();
            // Header, footer and footnotes are laid out at sheet width, so with columns they span
            // the whole sheet.
            context.setNewContainerWidth(sheetWidth(melvatro, pageWidth, scale));
            
            // PDF only
            float orig_scale = scale;
            // Page markup is drawn at the initial scale, not the per-page scale, and the scale is
            // restored after the footnotes.
            scale = context.getInitialScale();
            context.setScale(scale);
            context.startPageMarkupMode(contentHeight);
            // end of PDF Only

            // PDF only
            float pageHeightSave = context.getPageHeight();
            if (header != null && sheetStart)
            {
                if (tagged)
                    context.startArtifact(null, (pageSize.width / scale), header.getMarkupHeight(), null, "page header");
                context.enterContainer(new LayoutPoint(0, currentY));
                ((PdfPageMarkupRenderer)header).setPageInfo(initialPageNumber + sheets(pageNum) - 1, initialPageNumber + sheets(actualNumberOfPages) - 1 + additionalPages);
                ((PdfPageMarkupRenderer)header).layout(Renderer.ReflowPhase.Special);
                ((PdfPageMarkupRenderer)header).render();
                context.exitContainer();
                if (tagged)
                    context.endArtifact();
            }
            // end of PDF only
            float footer_height = footer == null ? 0 : footer.getMarkupHeight();
            if (footer != null && sheetStart)
            {
            	// PDF only
                if (tagged)
                    context.startArtifact(null, (pageSize.width / scale), footer_height, null, "page footer");
                // The footer is placed so it ends at the bottom of the content area, contentHeight
                // below the page's top.
                context.enterContainer(new LayoutPoint(0, currentY + contentHeight - footer_height + 1));
                ((PdfPageMarkupRenderer)footer).setPageInfo(initialPageNumber + sheets(pageNum) - 1, initialPageNumber + sheets(actualNumberOfPages) - 1 + additionalPages);
                ((PdfPageMarkupRenderer)footer).layout(Renderer.ReflowPhase.Special);
                ((PdfPageMarkupRenderer)footer).render();
                context.exitContainer();
                if (tagged)
                    context.endArtifact();
                // end of PDF only
            }
            // PDF only
            context.setPageHeight(pageHeightSave);

            if (footnotesRenderers != null && !footnotesRenderers.isEmpty())
            {
                // Footnotes stack upward from the footer, last first; with footer 40, footnotes of
                // 30 and 20 and content height 900, the 20-unit one starts at 840 and the 30-unit
                // one at 810, relative to currentY.
                for (int idx = footnotesRenderers.size() - 1; idx >= 0; idx--)
                {
                    PdfPageMarkupRenderer r = (PdfPageMarkupRenderer)footnotesRenderers.get(idx);
                    footer_height += r.getMarkupHeight();
                    context.enterContainer(new LayoutPoint(rootRenderer.offset.x(), currentY + contentHeight - footer_height));
                    r.render();
                    context.exitContainer();
                }

                if (fnCaption != null)
                {
                    // The caption goes directly above the topmost footnote and is drawn only when
                    // there is at least one footnote.
                    footer_height += fnCaption.getMarkupHeight();
                    context.enterContainer(new LayoutPoint(rootRenderer.offset.x(), currentY + contentHeight - footer_height));
                    ((PdfPageMarkupRenderer)fnCaption).render();
                    context.exitContainer();
                }
            }
            // end of PDF only

            scale = orig_scale;
            context.setScale(scale);
            context.resetNewContainerWidth();

            // Only pages that start a sheet get watermarks; other columns get an empty list.
            List<PageMarkupRenderer> horizontalRenderers = sheetStart ? getWatermarks(pageNum, actualNumberOfPages, offsetNext, marginTop) : new ArrayList<PageMarkupRenderer>();

            // PDF Only
            // now follows fragment to watermarks
            boolean demoAndWarningAdded = false;
            Iterator<PageMarkupRenderer> hri = horizontalRenderers.iterator();
            while (hri.hasNext())
            {
                PageMarkupRenderer r = hri.next();
                boolean shouldDraw = false;
                // Watermarks whose first child carries melvatro-pdfa-watermark are applied only for
                // the pdfa or pdfua formats when the license lacks the matching permission. All
                // other watermarks are always applied.
                boolean demoPdfA1 = (r.getElement().getChildCount() > 0 && r.getElement().getChildAt(0).style().getAttribute("melvatro-pdfa-watermark") != null);
                String content = r.getElement().getContent();
                if ("pdfa".equals(pdfFormat) && (doc.getLicense() == null || !doc.getLicense().allowsPdfA1b()) && demoPdfA1)
                {
                    context.applyWatermarkToCurrentPage(((PdfPageMarkupRenderer)r).refID, isRotated, content);
                    shouldDraw = true;
                }
                if ("pdfua".equals(pdfFormat) && (doc.getLicense() == null || !doc.getLicense().allowsPdfA1a()) && demoPdfA1)
                {
                    context.applyWatermarkToCurrentPage(((PdfPageMarkupRenderer)r).refID, isRotated, content);
                    shouldDraw = true;
                }
                if (!shouldDraw && !demoPdfA1)
                {
                    context.applyWatermarkToCurrentPage(((PdfPageMarkupRenderer)r).refID, isRotated, content);
                }
                // Tracks whether any applied watermark's text has both "MELVATRO" and either
                // "DEMO" or "EVALUATION", which decides the message below.
                boolean rc = content.contains("DEMO");
                rc |= content.contains("EVALUATION");
                demoAndWarningAdded |= (rc && content.contains("MELVATRO"));
            }
            // An error is printed when no watermark contains both "MELVATRO" and "DEMO" or
            // "EVALUATION" while the license is missing or invalid.
            if (sheetStart && !demoAndWarningAdded && (doc.getLicense() == null || doc.getLicense().invalid))
                System.err.println("ERROR: Corrupted MELVATRO library in use!");
            context.endCurrentPaintMode();

            // The next page starts where this page's break ends.
            currentY = offsetNext;
            pageNum++;
            if (progressMeter != null)
                progressMeter.update(40, ""+(pageC+1)+" of "+context.pageBreaks.size());

            // Page output stops once the page index passes the last page of the scope.
            if (pageC+ 1 > maxPageNum)
                break;

            // Format changes on a page's break take effect from the next page: a reset clears
            // rotation, format and multiplier; otherwise rotation, a new format and a new width
            // ratio are picked up.
            if (pbObj != null)
            {
                if (pbObj.resetPageFormatChanges)
                {
                    context.reset();
                    isRotated = false;
                    newPageFormat = null;
                    containerMultiplier = 1f;
                }
                else
                {
                    if (pbObj.rotatePage)
                    {
                        isRotated = true;
                        context.rotate();
                    }

                    if (pbObj.newFormat != null)
                    {
                        newPageFormat = pbObj.newFormat;
                    }

                    if (pbObj.newWidth != null && pbObj.newWidth.computeValue(1, pbObj.originator == null ? null : pbObj.originator.getElement()) > 0)
                    {
                        // The multiplier is the requested width over the new page width at the
                        // initial scale; a non-positive page width leaves the old multiplier.
                        int newContainerWidth = getPageWidth(pageNum, actualNumberOfPages,  pbObj.newFormat, currentY, marginTop, context.getInitialScale(), isRotated, context);
                        if (newContainerWidth > 0)
                        {
                            containerMultiplier = (pbObj.newWidth.computeValue(1, pbObj.originator == null ? null : pbObj.originator.getElement())) / newContainerWidth;
                        }
                    }
                }
            }

            if (footnotesMaxHeight < 2)
                break;
        }
        // The PDF holds sheets, not columns.
        actualNumberOfPages = sheets(actualNumberOfPages);
        // Removes the terminating break from the list kept in pageBreaks, so it no longer counts
        // as a page break.
        if (pageBreaks.size() > 0)
            pageBreaks.remove(pageBreaks.size() - 1);

        if (actionHandlers != null)
        {
            for (String type : actionHandlers.keySet())
            {
                String handler = actionHandlers.get(type);
                context.addJavaScriptAction(type, handler);
            }
        }

        if (progressMeter != null)
            progressMeter.update(45, null);

        // Everything drawn into the context is written to the stream in one step at the end.
        context.writeDocument(os);

        if (progressMeter != null)
            progressMeter.update(50, null);

        return RStatus.OK;
    }

    /**
     * Repeats the page loop of render without drawing, noting for each page whether the root
     * content, footnotes and caption print nothing. Returns the 1-based number of the last page
     * that prints, or 1 when every page is blank.
     */
    public int findLastNonBlankPage(MELVATRO melvatro, float scale, PdfRenderContext context, int marginTop, int pageNum, int currentY, int maxPageNum) throws IOException, ForcedTerminationException
    {
        ArrayList<Boolean> pageBlankFlags = new ArrayList<Boolean>();

        float containerMultiplier = 1f;
        boolean isRotated = false;
        PageSize newPageFormat = null;
        // The loop follows the same break order and format-change handling as the output loop, so
        // both agree on each page's offsets and sizes.
        for (int pageC = 0; pageC < context.pageBreaks.size(); pageC++)
        {
            Context.PageBreakRef pbObj = context.pageBreaks.get(pageC);
            int offsetNext = pbObj.getOffset();
            // The total page count is not known yet, so the current page number is passed as the
            // total.
            PageSize pageSize = newPageFormat != null ? newPageFormat : getPageFormat(pageNum, pageNum);
            com.melvatro.PageMargins pageMargin = getPageMargins(pageNum, pageNum);

            PageMarkupRenderer header = getPageHeader(pageNum, pageNum, offsetNext, marginTop);
            PageMarkupRenderer footer = getPageFooter(pageNum, pageNum, offsetNext, marginTop);
            PageMarkupRenderer fnCaption = getFootnoteCaption();

            int versionalPageContentHeight = offsetNext - currentY;
            int headerHeight = getHeaderHeight(header);
            int footerHeight = getFooterHeight(footer);
            List<PageMarkupRenderer> footnotesRenderers = getFootnotes(pageNum, context, fnCaption, versionalPageContentHeight, headerHeight, footerHeight);
            int footnotesHeight = getFootnotesHeight(context, fnCaption, footnotesRenderers);

            int containerWidth = getPageWidth(pageNum, pageNum, pageSize, currentY, marginTop, scale, isRotated, context);
            context.setNewContainerWidth(containerMultiplier * containerWidth);
            // Sets up the same per-page state as startNewPage without producing output.
            context.simulateNewPage(pageC + 1, pageSize, this, scale / containerMultiplier, currentY, versionalPageContentHeight,
                    isRotated ? 0 : (header == null ? 0 : header.getMarkupHeight() * containerMultiplier), 
                    isRotated ? 0 : (footer == null ? 0 : footer.getMarkupHeight() * containerMultiplier),
                    isRotated ? 0 : footnotesHeight);

          //PDF only
            float orig = context.getPageHeight();
            context.setPageHeight((pageSize.height - pageMargin.top - pageMargin.bottom) / scale);
            // Full printable height in layout units; footnote positions below use it as the
            // content bottom.
            float contentHeight = (pageSize.height - pageMargin.top - pageMargin.bottom) / scale;
            context.setPageHeight(orig);
            //End PDF only

            if (isRotated)
            {
                context.enterContainer(new LayoutPoint(containerMultiplier * ((footer == null ? 0 : footer.getMarkupHeight()) + footnotesHeight), 0));
            }

            melvatro.testTermination();

            // The root decides whether anything of it falls on this page; footnotes and caption
            // must also print nothing for the page to count as blank.
            boolean isBlankPage = rootRenderer.doesNotPrintToPage();

            melvatro.testTermination();

            if (isRotated)
            {
                context.exitContainer();
            }

            context.resetNewContainerWidth();
            context.setNewContainerWidth(containerWidth);
            
            // PDF only
            float orig_scale = scale;
            scale = context.getInitialScale();
            context.setScale(scale);
  
            if (footnotesRenderers != null && !footnotesRenderers.isEmpty())
            {
                for (int idx = footnotesRenderers.size() - 1; idx >= 0; idx--)
                {
                    PdfPageMarkupRenderer r = (PdfPageMarkupRenderer)footnotesRenderers.get(idx);
                    context.enterContainer(new LayoutPoint(rootRenderer.offset.x(), currentY + contentHeight));
                    isBlankPage &= r.doesNotPrintToPage();
                    context.exitContainer();
                }

                if (fnCaption != null)
                {
                    context.enterContainer(new LayoutPoint(rootRenderer.offset.x(), currentY + contentHeight));
                    isBlankPage &= ((PdfPageMarkupRenderer)fnCaption).doesNotPrintToPage();
                    context.exitContainer();
                }
            }
            // restore scale
            scale = orig_scale;
            context.setScale(scale);
            context.resetNewContainerWidth();

            context.endCurrentPaintMode();

            // One flag per simulated page, in page order.
            pageBlankFlags.add(Boolean.valueOf(isBlankPage));

            currentY = offsetNext;
            pageNum++;

            // The simulation stops after the scope's last page, as the output loop does.
            if (pageC + 1 > maxPageNum)
                break;

            if (pbObj != null)
            {
                if (pbObj.resetPageFormatChanges)
                {
                    context.reset();
                    isRotated = false;
                    newPageFormat = null;
                    containerMultiplier = 1f;
                }
                else
                {
                    if (pbObj.rotatePage)
                    {
                        isRotated = true;
                        context.rotate();
                    }

                    if (pbObj.newFormat != null)
                    {
                        newPageFormat = pbObj.newFormat;
                    }

                    if (pbObj.newWidth != null && pbObj.newWidth.computeValue(1, pbObj.originator == null ? null : pbObj.originator.getElement()) > 0)
                    {
                        int newContainerWidth = getPageWidth(pageNum, actualNumberOfPages,  pbObj.newFormat, currentY, marginTop, context.getInitialScale(), isRotated, context);
                        if (newContainerWidth > 0)
                        {
                            containerMultiplier = (pbObj.newWidth.computeValue(1, pbObj.originator == null ? null : pbObj.originator.getElement())) / newContainerWidth;
                        }
                    }
                }
            }
        }

        // Context state left by the simulation is cleared before real output begins.
        context.clean();

        // Scans from the end: flags blank, non-blank, blank, blank give 2, since index 1 is the
        // last page that prints.
        for (int idx = pageBlankFlags.size() - 1; idx >= 0; idx--)
        {
            if (!pageBlankFlags.get(idx).booleanValue())
                return idx + 1;
        }

        return 1;
    }

    /**
     * The stored count is added to every total page number given to markup renderers and
     * page-number cells.
     */
    public void setMergedPagesNo(int additionalPages)
    {
        this.additionalPages = additionalPages;
    }

    /**
     * Sheets the given number of pages fill, with MELVATRO.generateMulticolumn setting that many
     * pages side by side on a sheet; also the sheet that page number is on.
     */
    private int sheets(int pages)
    {
        // Rounds up: 7 pages in 3 columns fill (7+2)/3 = 3 sheets, and page 4 is on sheet (4+2)/3
        // = 2.
        return (pages + columns - 1) / columns;
    }

    /**
     * Width of a sheet that sets pages of the given width side by side, with the column gaps.
     */
    private float sheetWidth(MELVATRO melvatro, float pageWidth, float scale)
    {
        // The column gap is divided by the scale to turn it into layout units; a page width of
        // 500, 2 columns, a gap of 20 and a scale of 0.5 give 500 + (500 + 40) = 1040.
        return pageWidth + (columns - 1) * (pageWidth + melvatro.getColumnGap() / scale);
    }

    /**
     * The map is kept as given; render turns each entry into a JavaScript action just before
     * writing.
     */
    public void setActionHandlers(Map<String,String> actionHandlers)
    {
        this.actionHandlers = actionHandlers;
    }
}
