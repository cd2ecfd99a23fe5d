/*
 * Renders an internal HTML document tree into raster page images. The images are kept in memory in
 * the images vector, or written as PNG files into a target directory. render builds a box renderer
 * tree and re-lays it out until the required width settles. It then walks down the document fixing
 * page breaks from existing breaks, an automatic-break search, or the target page height.
 * Page-number references and the table of contents are filled in next, trailing blank pages are
 * trimmed through findLastNonBlankPage, and each page's background, body, header, footer,
 * footnotes and watermarks are painted through one shared ImageRenderContext that holds the break
 * list and current image.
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

/**
 * The ImageTargetRenderer class is meant to transform an internal
 * HTML document representation (represented as a DOM hierarchy)
 * into an image (or set of images).
 */
public class ImageTargetRenderer extends TargetRenderer {

    /**
     * Created only when the first constructor gets a null targetDir, or when the second
     * constructor is not idle; otherwise it stays null. render adds finished pages here only when
     * targetDir is null.
     */
    public Vector<BufferedImage> images;

    /**
     * When true, render stops after layout and pagination setup, records docHeight and paints
     * nothing; the context is also told not to use AWT.
     */
    boolean idle = false;

    /**
     * When non-null, pages are written here as PNG files, and any existing .png files whose names
     * start with targetFilePrefix are deleted first.
     */
    private File targetDir;
    private String targetFilePrefix;
    /**
     * Set only by render in idle mode, to the root renderer's outer height after layout.
     */
    public int docHeight;
    /**
     * Passed unchanged to the ImageRenderContext.
     */
    private Map renderingHints;


    /**
     * A null targetDir selects in-memory output, which is why the images vector is created only in
     * that case.
     */
    public ImageTargetRenderer(int type, int screenWidth, String scope, File targetDir, String targetFilePrefix, Map renderingHints, Vector<StatusMessage> statusMessages) {
        this.width = screenWidth;
        this.type = type;
        this.scope = scope;
        this.targetDir = targetDir;
        this.targetFilePrefix = targetFilePrefix;
        if (targetDir == null) {
            images = new Vector<BufferedImage>();
        }
        this.statusMessages = statusMessages;
        this.renderingHints = renderingHints;
    }

    /**
     * Leaves targetDir, targetFilePrefix, renderingHints and statusMessages unset, so a non-idle
     * render collects pages in the images vector.
     */
    public ImageTargetRenderer(int type, int screenWidth, boolean idle) {
        this.width = screenWidth;
        this.type = type;
        this.idle = idle;
        if (!idle) {
            images = new Vector<BufferedImage>();
        }
    }

    public RStatus render(Document doc, MELVATRO melvatro, int screenWidth, OutputStream out) throws IOException {
        BlockElement body = doc.getBody();

        // Page 1's format drives the initial geometry. The default-margins check is an identity
        // comparison, so only the shared DEFAULT_PAGE_MARGINS instance is swapped for zero
        // margins; an equal but distinct object is kept.
        PageSize pageSize = this.getPageFormat(1, 1);
        PageMargins pageMargin = this.getPageMargins(1, 1);
        if(pageMargin == PageMargins.DEFAULT_PAGE_MARGINS){
            pageMargin = new PageMargins(0.0F, 0.0F, 0.0F, 0.0F);
        }

        float pageSpaceWidth = (pageSize.width - pageMargin.left - pageMargin.right);
        float pageSpaceHeight = (pageSize.height - pageMargin.top - pageMargin.bottom);

        melvatro.testTermination();

        int height;
        float scale = 1;
        // With no screen width, the image width is the usable page width times 1.35 and scale
        // stays 1, e.g. 500 gives (int)675.5 = 675 pixels. Otherwise scale maps that width onto
        // the requested one: 1350 over 500 gives scale 1350/675 = 2. The usable width becomes
        // 1000, and the height follows the full page's height-to-width ratio.
        if (screenWidth <= 0) {
            screenWidth = (int) (1.35f * pageSpaceWidth + 0.5f);
            height = (int) (1.35f * pageSpaceHeight + 0.5f);
        } else {
            scale = screenWidth / (1.35f * pageSpaceWidth);
            pageSpaceWidth = screenWidth / 1.35f;
            pageSpaceHeight = pageSize.height / pageSize.width * pageSpaceWidth;
            height = (int) (1.35f * pageSpaceHeight + 0.5f);
        }

        // This context is shared by every renderer in the tree, so it must be attached to the
        // document before the tree is built.
        ImageRenderContext context = new ImageRenderContext(melvatro, this, screenWidth, height, this.type, this.renderingHints, this.idle, this.statusMessages);
        doc.setContext(context);
        context.setInitialPageNumber(this.initialPageNumber);
        context.setAuthorName(this.authorName);
        context.setDocumentTitle(this.documentTitle);
        context.setInitialPageNumber(this.initialPageNumber);
        context.monitorProgressWith(this.progressMeter);
        context.setCustomMetadataRecords(this.userMetadata);
        context.setHasTocTable(doc.isTocDefined());
        context.useAwt = !idle;
        context.setBase(doc.getBase());

        // The factory is told whether AWT is in use; the root renderer must be a BoxRenderer or
        // the cast fails.
        this.rootRenderer = (BoxRenderer) this.buildRenderTree(body, false, null, null, new ImageRendererFactory(context.usesAwt()), context, doc);
        melvatro.testTermination();
        if (this.progressMeter != null) {
            this.progressMeter.update(15, null);
        }

        int topMargin = this.rootRenderer.verticalOffset();

        // The inverse of scale * 1.35 is passed so page height is derived in image pixels; e.g.
        // scale 2 passes 1/2.7.
        height = this.getPageHeight(1, 1, null, 0, topMargin, 1 / (scale * 1.35f), false, false, context);
        context.setPageHeight(height);
        RStatus status = this.rootRenderer.layout(Renderer.ReflowPhase.PreferredWidth);

        // Each non-OK status carries a requiredWidth, and the tree is reset and laid out again at
        // that width with stretching disabled. loopCount counts consecutive passes that report the
        // same width. After more than 1000 it logs a warning and keeps the last layout.
        int loopCount = 0;
        int lastReqWidth = (int) status.requiredWidth;
        while (status != RStatus.OK) {
            melvatro.testTermination();
            if (this.progressMeter != null) {
                this.progressMeter.update(20, null);
            }
            this.rootRenderer.resetLayout();
            screenWidth = (int) status.requiredWidth;
            context.cannotStretch = true;
            context.setNewContainerWidth(screenWidth);
            status = this.rootRenderer.layout(Renderer.ReflowPhase.PreferredWidth);
            if (status != RStatus.OK) {
                if ((int)status.requiredWidth == lastReqWidth) {
                    loopCount++;
                } else {
                    lastReqWidth = (int) status.requiredWidth;
                    loopCount = 0;
                }
            }
            if (loopCount > 1000) {
                doc.getDataCache().log(Base.LOG_WARN, "panic loop exit IMG1");
                break;
            }
        }
        // Each existing break is aligned in sorted order, and pageTopY is set from it for the next
        // one. Offsets are recalculated first because earlier alignments can shift content.
        context.sortPageBreaks(true);
        doc.getFontCache().clearTempCache();

        if (this.progressMeter != null) {
            this.progressMeter.update(25, null);
        }

        Iterator<Context.PageBreakRef> ii = context.pageBreaks.iterator();
        while (ii.hasNext()) {
            Context.PageBreakRef pbObj = ii.next();
            context.clean();
            melvatro.testTermination();
            pbObj.recalcOffset();
            this.rootRenderer.alignContentToPageBreaks(pbObj);
            context.pageTopY = pbObj.getOffset();
        }
        // This is a reference to the context's list, not a copy, so breaks added to
        // context.pageBreaks later, and the removals below, act on the same list.
        this.pageBreaks = context.pageBreaks;

        // dh is the aligned document height; the pagination loop below runs until pageStartY
        // passes it.
        int dh = this.rootRenderer.getOuterHeight();

        if (this.idle) {
            this.docHeight = dh;
            return RStatus.OK;
        } else {
            // Footnote page assignments are cleared so the pagination below can reassign them.
            this.resetFootnotePageAssignments();
        }

        int pageNum = 0;
        int pageStartY = 0;
        int markupAreaHeight = 0;

        // loopCount now counts iterations starting at the same pageStartY; over 1000 without
        // progress, the loop ends with a warning.
        loopCount = 0;
        int lastPageStart = pageStartY;
        while (pageStartY <= dh) {
            if (lastPageStart == pageStartY) {
                loopCount++;
            } else {
                loopCount = 0;
                lastPageStart = pageStartY;
            }
            if (loopCount > 1000) {
                doc.getDataCache().log(Base.LOG_WARN, "panic loop exit IMG2");
                break;
            }

            melvatro.testTermination();
            int breakPos;
            // The break for this page is the next known break if one exists, otherwise the target
            // page height past the page start.
            if (pageNum >= context.pageBreaks.size()) {
                breakPos = context.targetPageHeight + pageStartY;
            } else {
                breakPos = context.pageBreaks.get(pageNum).getOffset();
            }

            pageNum++;
            pageSize = this.getPageFormat(pageNum, 0);
            pageMargin = this.getPageMargins(pageNum, 0);
            context.pageSize = pageSize;
            context.pageMargin = pageMargin;

            // Usable width in pixels, e.g. 500 points of usable width at scale 2 gives (int)(500 *
            // 2.7) = 1350.
            int pageWidth = (int) ((pageSize.width - pageMargin.left - pageMargin.right) * scale * 1.35f);
            context.setNewContainerWidth(pageWidth);

            // determine header, footer and footnotes
            PdfPageMarkupRenderer pageHeader = (PdfPageMarkupRenderer) this.getPageHeader(pageNum, actualNumberOfPages, breakPos, topMargin);
            PdfPageMarkupRenderer pageFooter = (PdfPageMarkupRenderer) this.getPageFooter(pageNum, actualNumberOfPages, breakPos, topMargin);
            PdfPageMarkupRenderer footnoteCaption = (PdfPageMarkupRenderer) this.getFootnoteCaption();
            int pHeight = breakPos - pageStartY;
            int headerHeight = this.getHeaderHeight(pageHeader);
            int footerHeight = this.getFooterHeight(pageFooter);

            List<PageMarkupRenderer> footnotes = this.getFootnotes(pageNum, context, footnoteCaption, pHeight, headerHeight, footerHeight);
            int footnotesHeight = this.getFootnotesHeight(context, footnoteCaption, footnotes);

            // fullHeight is what remains for body content after the header, footer and footnotes.
            int fullHeight = context.targetPageHeight - headerHeight - footerHeight - footnotesHeight;

            context.setNewContainerWidth(pageWidth);

            // A page shorter than fullHeight is skipped over without an automatic-break search or
            // a new break entry.
            int pageHeight = this.getDistanceToKnownPageBreak(pageStartY, pageNum, fullHeight);

            // Only the value from the last iteration is used, after the loop, to decide whether
            // the final recorded break duplicates the document end.
            markupAreaHeight = this.getMarkupAreaHeight(context, pageNum, 0, pageStartY, topMargin, pageHeight);

            // check for standard offset in case there were no physical breaks on the page
            if (pageHeight < fullHeight) {
                pageStartY += pageHeight;
                continue;
            }

            // These settings bound the automatic-break search to the window from pageStartY to
            // pageStartY + pageHeight.
            context.continueFrom = pageStartY;
            context.pageHeight = pageHeight;
            context.cleanAndResetOffset();

            java.util.ArrayList<Context.PageBreakRef> pbreaks = new java.util.ArrayList<Context.PageBreakRef>();
            status = this.rootRenderer.findAutoPageBreaks(pbreaks, pageStartY, pageHeight);

            Context.PageBreakRef pbreak;
            // A non-OK status means candidate breaks were collected; they are sorted with the
            // context's comparator and the first is used. A candidate exactly at the page start
            // would give a zero-height page, so a forced break at full page height is added
            // instead. Otherwise the page is shortened, e.g. start 1000, break at 1500 gives
            // pageHeight 500.
            if (RStatus.OK != status) {
                Collections.sort(pbreaks, context.comparator);
                pbreak = pbreaks.get(0);
                context.pageBreaks.add(pbreak);
                context.clean();
                melvatro.testTermination();
                pbreak.recalcOffset();
                this.rootRenderer.alignContentToPageBreaks(pbreak);
                context.pageTopY = pbreak.getOffset();
                if (pbreak.getOffset() == pageStartY) {
                    pbreak = new Context.PageBreakRef(this.rootRenderer, true, pageStartY + pageHeight);
                    context.pageBreaks.add(pbreak);
                } else {
                    pageHeight = pbreak.getOffset() - pageStartY;
                }
            } else {
                // No break fits inside the window: if content continues past it, a forced break is
                // placed at full page height; otherwise the rest fits on this page and pagination
                // ends.
                if (dh > pageStartY + pageHeight) {
                    pbreak = new Context.PageBreakRef(this.rootRenderer, true, pageStartY + pageHeight);
                    context.pageBreaks.add(pbreak);
                    this.rootRenderer.alignContentToPageBreaks(pbreak);
                    context.pageTopY = pbreak.getOffset();
                } else {
                    break;
                }
            }
            pageStartY += pageHeight;
        }


        // A final break is added at the document end. When the last recorded break already sits at
        // pageStartY + markupAreaHeight and equals that end offset, it is removed first so the
        // same position is not listed twice.
        context.clean();
        Context.PageBreakRef pb = new Context.PageBreakRef(this.rootRenderer, false);
        if (this.pageBreaks != null && this.pageBreaks.size() > 0 && pb.getOffset() == pageStartY + markupAreaHeight) {
            this.pageBreaks.remove(this.pageBreaks.size() - 1);
        }
        context.addPageBreak(pb);
        context.sortPageBreaks(true);
        context.normalizePageBreaks();
        if (this.progressMeter != null) {
            this.progressMeter.update(30, null);
        }

        int maxPageNum = Commons.maxPageNumInRange(this.scope);
        pageStartY = 0;
        // bottomEdge also covers absolutely positioned content, and is used as the height only
        // when the computed page height is 0.
        int bottomEdge = Math.max(this.rootRenderer.getOuterHeight(), this.rootRenderer.getAbsPositionedBottomEdge());
        if (height == 0) {
            height = bottomEdge;
        }

        // Page numbers are only known once breaks are fixed. A destination-to-page map is built,
        // the TOC placeholders are substituted, and only the TOC renderer is laid out again at its
        // parent's content width.
        if (doc.isTocDefined()) {
            melvatro.testTermination();
            context.clean();
            HashMap<String, String> map = new HashMap();
            context.buildDestinationPageMap(map);
            TableElement te = doc.getTocTable();
            te.substituteTocPlaceholders(context, map);
            context.setNewContainerWidth(this.tocRenderer.getParent().getContentWidth());
            this.tocRenderer.layout(Renderer.ReflowPhase.Special);
            context.resetNewContainerWidth();
            context.clean();
            if (this.progressMeter != null) {
                this.progressMeter.update(35, null);
            }
        }

        // Watermarks are laid out once here and painted per page further down.
        if (this.watermarks != null) {
            for (PageMarkupRenderer r : this.watermarks) {
                ((PdfPageMarkupRenderer) r).layout(Renderer.ReflowPhase.PreferredWidth);
            }
        }


        // The match is by prefix, so with prefix "doc" a file "doc2.png" is deleted too;
        // directories are skipped.
        if (this.targetDir != null) {
            for (File f : this.targetDir.listFiles()) {
                if (f.getName().startsWith(this.targetFilePrefix) && f.getName().endsWith(".png") && !f.isDirectory()) {
                    f.delete();
                }
            }
        }


        // A page-number renderer without a destination shows the last page number, e.g. initial
        // page 1 with 5 breaks gives 5. With a destination, the anchor's offset is mapped to its
        // page; a negative offset leaves the content unchanged. Each row is repositioned after its
        // numbers change width.
        if (context.pageNumberRendererRows != null) {
            HashMap<String, Renderer> destinations = new HashMap<String, Renderer>();
            // The destination map is filled only when the context needs an anchor lookup;
            // otherwise it stays empty.
            if (context.needsAnchorsLookup()) {
                this.rootRenderer.getDestinationRenderers(destinations);
            }
            for (RowRenderer row : context.pageNumberRendererRows) {
                ArrayList<PageNumberRenderer> pnrs = row.getPageNumberRenderers();
                for (PageNumberRenderer pnr : pnrs) {
                    String destination = pnr.getDestination();
                    if (destination == null) {
                        pnr.updateContent(context, this.initialPageNumber + context.pageBreaks.size() - 1);
                    } else {
                        // we got a candidate for substitution
                        int offset = this.getDestinationOffset(context, destinations, destination);
                        if (offset >= 0) {
                            int pageNumber = this.initialPageNumber + this.getPageNumberByOffset(context, offset) - 1;
                            pnr.updateContent(context, pageNumber);
                        }
                    }
                }
                row.updatePositions();
            }
        }


        maxPageNum = Commons.maxPageNumInRange(this.scope);
        int lastTrailingNonBlankPage = Integer.MAX_VALUE;
        // Trailing blank pages are dropped unless the runtime property
        // melvatro.keep.trailing.blank.pages is "true" in any letter case. E.g. 6 breaks with the
        // last non-blank page at 4 gives 4 pages.
        if (!"true".equalsIgnoreCase(doc.getRuntimeProperty("melvatro.keep.trailing.blank.pages"))) {
            lastTrailingNonBlankPage = this.findLastNonBlankPage(doc, melvatro, scale, context, topMargin, context.pageBreaks.size());
        }
        this.actualNumberOfPages = Math.min(context.pageBreaks.size(), lastTrailingNonBlankPage);

        // The last footnote's page assignment can raise the count, e.g. 4 pages and a final
        // footnote assigned to page 5 gives 5 pages.
        if (this.footnotes != null) {
            PageMarkupRenderer r = this.footnotes.get(this.footnotes.size() - 1);
            this.actualNumberOfPages = Math.max(this.actualNumberOfPages, r.getPageAssignment());
        }

        pageNum = 1;
        pageStartY = 0;
        for (int i = 0; i < this.actualNumberOfPages; i++) {
            melvatro.testTermination();
            int breakPos;
            // Pages past the known breaks fall back to the target page height.
            if (context.pageBreaks.size() < i + 1) {
                breakPos = pageStartY + context.targetPageHeight;
            } else {
                Context.PageBreakRef pbObj = context.pageBreaks.get(i);
                breakPos = pbObj.getOffset();
            }

            pageSize = this.getPageFormat(pageNum, this.actualNumberOfPages);
            pageMargin = this.getPageMargins(pageNum, this.actualNumberOfPages);
            context.pageSize = pageSize;
            context.pageMargin = pageMargin;

            // determine page background, header, footer and footnotes
            PdfPageMarkupRenderer pageBackground = (PdfPageMarkupRenderer) this.getPageBackground(pageNum, this.actualNumberOfPages, breakPos, topMargin);
            PdfPageMarkupRenderer pageHeader = (PdfPageMarkupRenderer) this.getPageHeader(pageNum, this.actualNumberOfPages, breakPos, topMargin);
            PdfPageMarkupRenderer pageFooter = (PdfPageMarkupRenderer) this.getPageFooter(pageNum, this.actualNumberOfPages, breakPos, topMargin);
            PdfPageMarkupRenderer footnoteCaption = (PdfPageMarkupRenderer) this.getFootnoteCaption();
            int pHeight = breakPos - pageStartY;
            int headerHeight = this.getHeaderHeight(pageHeader);
            int footerHeight = this.getFooterHeight(pageFooter);

            List<PageMarkupRenderer> footnotes = this.getFootnotes(pageNum, context, footnoteCaption, pHeight, headerHeight, footerHeight);
            int footnotesHeight = this.getFootnotesHeight(context, footnoteCaption, footnotes);

            // The usable height is rounded to pixels before header, footer and footnotes are
            // subtracted. pHeight is then capped to it so the body slice never exceeds the space
            // left.
            int fullHeight = (int) ((pageSize.height - pageMargin.top - pageMargin.bottom) * scale * 1.35f + 0.5f) - headerHeight - footerHeight - footnotesHeight;

            int pageWidth = (int) ((pageSize.width - pageMargin.left - pageMargin.right) * scale * 1.35f);
            context.setNewContainerWidth(pageWidth);

            pHeight = Math.min(fullHeight, pHeight);

            context.startNewPage(i + 1, null, this, scale, pageStartY, pHeight,
                    pageHeader == null ? 0 : pageHeader.getMarkupHeight(),
                    pageFooter == null ? 0 : pageFooter.getMarkupHeight(),
                    footnotesHeight
            );

            // While the background is painted, the page height is temporarily the full page height
            // rather than the usable area; it is restored before the body is rendered.
            float phSav = context.getPageHeight();
            context.setPageHeight(pageSize.height * scale * 1.35f);
            float pageVSpace = (pageSize.height - pageMargin.top - pageMargin.bottom) * scale * 1.35f;

            // The background is placed at x 0 from the page start and spans the full page width,
            // margins included.
            if (pageBackground != null) {
                context.enterContainer(new LayoutPoint(0.0F, pageStartY));
                context.setNewContainerWidth(pageSize.width * scale * 1.35f);
                context.startPageMarkupMode(pageVSpace);
                pageBackground.setPageInfo(this.initialPageNumber + pageNum - 1, this.initialPageNumber + this.actualNumberOfPages - 1);
                pageBackground.layout(Renderer.ReflowPhase.Special);
                pageBackground.render();
                context.endCurrentPaintMode();
                context.resetNewContainerWidth();
                context.exitContainer();
            }
            context.setPageHeight(phSav);

            // Painting order sets layering: background first, then body, then header, footer,
            // footnotes and watermarks.
            this.rootRenderer.render();


            context.startPageMarkupMode(pageVSpace);
            if (pageHeader != null) {
                context.enterContainer(new LayoutPoint(0.0F, pageStartY));
                pageHeader.setPageInfo(this.initialPageNumber + pageNum - 1, this.initialPageNumber + this.actualNumberOfPages - 1);
                pageHeader.layout(Renderer.ReflowPhase.Special);
                pageHeader.render();
                context.exitContainer();
            }

            // The footer sits at the bottom of the usable height and footnotes stack upward above
            // it, last first, with the caption on top. E.g. pageVSpace 1000, footer 50 and
            // footnotes of 30 and 20 give y offsets of 950, 930, 900, then the caption.
            float pageFooterHeight = 0;
            if (pageFooter != null) {
                pageFooterHeight = (float) pageFooter.getMarkupHeight();
                context.enterContainer(new LayoutPoint(0.0F, pageStartY + pageVSpace - pageFooterHeight));
                pageFooter.setPageInfo(this.initialPageNumber + pageNum - 1, this.initialPageNumber + this.actualNumberOfPages - 1);
                pageFooter.layout(Renderer.ReflowPhase.Special);
                pageFooter.render();
                context.exitContainer();
            }

            // draw footnotes
            if (footnotes != null && !footnotes.isEmpty()) {
                for (int j = footnotes.size() - 1; j >= 0; j--) {
                    PdfPageMarkupRenderer r = (PdfPageMarkupRenderer) footnotes.get(j);
                    pageFooterHeight += (float) r.getMarkupHeight();
                    context.enterContainer(new LayoutPoint(this.rootRenderer.offset.x(), pageStartY + pageVSpace - pageFooterHeight));
                    r.render();
                    context.exitContainer();
                }
                if (footnoteCaption != null) {
                    pageFooterHeight += (float) footnoteCaption.getMarkupHeight();
                    context.enterContainer(new LayoutPoint(this.rootRenderer.offset.x(), pageStartY + pageVSpace - pageFooterHeight));
                    footnoteCaption.render();
                    context.exitContainer();
                }
            }


            context.endCurrentPaintMode();

            List<PageMarkupRenderer> watermarks = getWatermarks(pageNum, this.actualNumberOfPages, breakPos, topMargin);


            boolean hasMarks = false;

            // left and top are scaled by scale * 1.35, like the page geometry. A media value
            // containing "print" or "screen" sets the matching output flag.
            for (PageMarkupRenderer watermark : watermarks) {
                // Watermarks whose first child carries melvatro-pdfa-watermark are not painted here.
                if (watermark.getElement().getChildCount() == 0
                        || watermark.getElement().getChildAt(0).style().getAttribute("melvatro-pdfa-watermark") == null) {
                    int x = watermark.getElement().style().getIntAttributeValue("left", 0);
                    int y = watermark.getElement().style().getIntAttributeValue("top", 0);
                    float angle = watermark.getElement().style().getFloatAttributeValue("angle", 0);
                    float scl = watermark.getElement().style().getFloatAttributeValue("scale", 1);
                    float opacity = watermark.getElement().style().getFloatAttributeValue("opacity", 1f);
                    String media = watermark.getElement().style().getAttributeValue("media", "").toLowerCase();

                    context.setNewContainerWidth(pageSize.width * scale * 1.35f);
                    context.startPageMarkupMode(pageVSpace);
                    LayoutPoint lp = context.getOffsetOnPage();
                    // The context is entered at the negated current offset, so watermark
                    // coordinates are measured from the page origin rather than from the current
                    // content position.
                    context.enterContainer(new LayoutPoint(-lp.x(), -lp.y()));
                    context.startWatermarkOutput(x * scale * 1.35f, y * scale * 1.35f, pageSize, scl * scale * 1.35f, opacity, scl * scale * 1.35f, angle,
                            media.indexOf("print") >= 0, media.indexOf("screen") >= 0
                    );
                    ((PdfPageMarkupRenderer) watermark).render();
                    context.exitContainer();
                    context.endWatermarkOutput();
                    context.endCurrentPaintMode();
                    context.resetNewContainerWidth();
                }
                // hasMarks becomes true when any watermark's content contains MELVATRO together
                // with DEMO or EVALUATION; the message below is printed only when none does and
                // the license is missing or flagged invalid.
                boolean marks = watermark.getElement().getContent().contains("DEMO");
                marks |= watermark.getElement().getContent().contains("EVALUATION");
                hasMarks |= (marks && watermark.getElement().getContent().contains("MELVATRO"));
            }

            if (!hasMarks && (doc.getLicense() == null || doc.getLicense().invalid)) {
                System.err.println("ERROR: Corrupted MELVATRO library in use!");
            }

            // The next page starts at this page's break.
            pageStartY = breakPos;


            // The page's graphics are disposed only after all painting for the page is done.
            if (context.g != null) {
                context.g.dispose();
            }
            melvatro.testTermination();

            // pageNum is incremented here whether or not the page is in scope. File names use the
            // loop index: the first page is prefix.png, the third prefix_2.png.
            if (Commons.pageInRange(pageNum++, this.actualNumberOfPages, this.scope)) {
                if (this.targetDir == null) {
                    this.images.add(context.image);
                } else {
                    // encode the page image as PNG
                    Iterator<ImageWriter> iter = ImageIO.getImageWritersBySuffix("png");
                    ImageWriter writer = iter.next();
                    ImageWriteParam iwp = writer.getDefaultWriteParam();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    writer.setOutput(ImageIO.createImageOutputStream(baos));
                    IIOImage image = new IIOImage(context.image, null, null);
                    writer.write(null, image, iwp);
                    writer.dispose();
                    FileOutputStream fos = new FileOutputStream(new File(this.targetDir, this.targetFilePrefix + (i > 0 ? "_" + i : "") + ".png"));
                    try {
                        fos.write(baos.toByteArray());
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }
            }
            if (this.progressMeter != null) {
                this.progressMeter.update(40, "" + (i + 1));
            }
            // Painting stops once the page index exceeds the highest page named in the scope.
            if (i + 1 > maxPageNum) {
                break;
            }
        }


        // clean-up: drop the trailing page break
        this.pageBreaks.remove(this.pageBreaks.size() - 1);

        if (this.progressMeter != null) {
            this.progressMeter.update(50, null);
        }
        return RStatus.OK;
    }

    /**
     * Simulates each page without painting and records whether the body and the page's footnotes
     * print nothing; headers and footers are not checked. It returns the 1-based index of the last
     * page with content, e.g. blank flags false, false, true, true give 2, or 1 if every page is
     * blank.
     */
    public int findLastNonBlankPage(Document doc, MELVATRO melvatro, float scale, ImageRenderContext context, int topMargin, int maxPageNum) throws ForcedTerminationException, IOException, FileNotFoundException {
        ArrayList<Boolean> result = new ArrayList<Boolean>();
        int pageNum = 1;
        int pageStartY = 0;
        for (int i = 0; i < context.pageBreaks.size(); i++) {
            melvatro.testTermination();
            Context.PageBreakRef pbObj = context.pageBreaks.get(i);
            int breakPos = pbObj.getOffset();
            PageSize pageSize = this.getPageFormat(pageNum, actualNumberOfPages);
            PageMargins pageMargin = this.getPageMargins(pageNum, actualNumberOfPages);

            // determine header, footer and footnotes
            PdfPageMarkupRenderer pageHeader = (PdfPageMarkupRenderer) this.getPageHeader(pageNum, actualNumberOfPages, breakPos, topMargin);
            PdfPageMarkupRenderer pageFooter = (PdfPageMarkupRenderer) this.getPageFooter(pageNum, actualNumberOfPages, breakPos, topMargin);
            PdfPageMarkupRenderer footnoteCaption = (PdfPageMarkupRenderer) this.getFootnoteCaption();
            int pHeight = breakPos - pageStartY;
            int headerHeight = this.getHeaderHeight(pageHeader);
            int footerHeight = this.getFooterHeight(pageFooter);
            // pageMaxHeight only serves as a stop condition: a usable height under 2 pixels ends
            // the scan.
            int pageMaxHeight = (int) ((pageSize.height - pageMargin.top - pageMargin.bottom) * scale * 1.35f);
           

            List<PageMarkupRenderer> footnotes = this.getFootnotes(pageNum, context, footnoteCaption, pHeight, headerHeight, footerHeight);
            int footnotesHeight = this.getFootnotesHeight(context, footnoteCaption, footnotes);

            int pageWidth = (int) ((pageSize.width - pageMargin.left - pageMargin.right) * scale * 1.35f);
            context.setNewContainerWidth(pageWidth);

            // simulateNewPage is used instead of startNewPage so page state is set up for the
            // checks below without painting.
            context.simulateNewPage(i + 1, null, this, scale, pageStartY, pHeight,
                    pageHeader == null ? 0 : pageHeader.getMarkupHeight(),
                    pageFooter == null ? 0 : pageFooter.getMarkupHeight(),
                    footnotesHeight
            );

            context.setPageHeight(pageSize.height * scale * 1.35f);
            float pageVSpace = (pageSize.height - pageMargin.top - pageMargin.bottom) * scale * 1.35f;


            // A page counts as blank only if the body and every footnote and caption on it report
            // that they print nothing.
            boolean blankPage = this.rootRenderer.doesNotPrintToPage();

            context.setPageMarkupMode(true);
            float pageFooterHeight = 0;

            if (footnotes != null && !footnotes.isEmpty()) {
                for (int j = footnotes.size() - 1; j >= 0; j--) {
                    PdfPageMarkupRenderer r = (PdfPageMarkupRenderer) footnotes.get(j);
                    pageFooterHeight += (float) r.getMarkupHeight();
                    // The containers are entered at the same positions used when painting, so each
                    // check sees the footnote where it would be drawn.
                    context.enterContainer(new LayoutPoint(this.rootRenderer.offset.x(), pageStartY + pageVSpace - pageFooterHeight));
                    blankPage &= r.doesNotPrintToPage();
                    context.exitContainer();
                }
                if (footnoteCaption != null) {
                    pageFooterHeight += (float) footnoteCaption.getMarkupHeight();
                    context.enterContainer(new LayoutPoint(this.rootRenderer.offset.x(), pageStartY + pageVSpace - pageFooterHeight));
                    blankPage &= footnoteCaption.doesNotPrintToPage();
                    context.exitContainer();
                }
            }

            context.setPageMarkupMode(false);
            result.add(new Boolean(blankPage));

            pageStartY = breakPos;
            melvatro.testTermination();
            if (i + 1 > maxPageNum || pageMaxHeight < 2) {
                break;
            }
        }
        // The context is cleaned so the simulated page state does not carry into the real paint
        // pass.
        context.clean();

        // The scan runs backward so the first page found with content is the last one in the
        // document.
        for (int i1 = result.size() - 1; i1 >= 0; i1--) {
            if (!result.get(i1).booleanValue()) {
                return i1 + 1;
            }
        }
        return 1;
    }
}
