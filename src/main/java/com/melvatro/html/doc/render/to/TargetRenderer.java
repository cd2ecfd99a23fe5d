/*
 * Base class for output targets: it builds the renderer tree from the document's elements and
 * answers per-page layout questions for a subclass's render implementation. buildRenderTree turns
 * elements into renderers through a RendererFactory, attaches them under box renderers, and
 * collects page markup (watermarks, backgrounds, headers, footers, footnotes, endnotes and the two
 * captions) into the fields. The page queries read those fields: format and margins by scope,
 * which header or footer applies at a position, and how much width or height is left after markup
 * and footnotes. They stop at the first break whose offset passes the position, so they treat
 * pageBreaks as sorted by offset. Footnote page assignments are stored on the renderers between
 * calls until resetFootnotePageAssignments clears them.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.elements.BranchElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.FootnoteElement;
import com.melvatro.html.doc.render.BlockRenderer;
import com.melvatro.html.doc.render.BoxRenderer;
import com.melvatro.html.doc.render.ContentRenderer;
import com.melvatro.html.doc.render.PageMarkupRenderer;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.doc.render.TableCaptionRenderer;
import com.melvatro.html.doc.render.TableCellRenderer;
import com.melvatro.html.doc.render.TableRenderer;
import com.melvatro.html.doc.render.TableRowRenderer;
import com.melvatro.html.doc.render.TableSectionRenderer;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.util.Commons;
import com.melvatro.util.ProgressMeter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

abstract public class TargetRenderer {
    protected BoxRenderer rootRenderer;
    protected TableRenderer tocRenderer;
    protected int width;
    protected int type;
    protected String scope;
    /**
     * Page break positions in layout coordinates; null means no known breaks, and the lookups then
     * fall back to one page height.
     */
    public ArrayList<Context.PageBreakRef> pageBreaks;
    protected String authorName;
    protected String documentTitle;
    protected int initialPageNumber;
    protected HashMap<String, PageSize> pageFormats;    // format (value) for page scope (key)
    protected HashMap<String, PageMargins> pageMargins;    // margins (value) for page scope (key)
    /**
     * Each markup list is created only when buildRenderTree meets the first element of its kind,
     * so it stays null when the document has none, and it keeps document order.
     */
    protected ArrayList<PageMarkupRenderer> watermarks;
    protected ArrayList<PageMarkupRenderer> backgrounds;
    protected ArrayList<PageMarkupRenderer> headers;
    protected ArrayList<PageMarkupRenderer> footers;
    protected ArrayList<PageMarkupRenderer> footnotes;
    protected ArrayList<PageMarkupRenderer> endnotes;
    /**
     * Caption renderers are single slots; if several caption elements exist, the last one built
     * wins.
     */
    protected PageMarkupRenderer footnoteCaption;
    protected PageMarkupRenderer endnoteCaption;
    protected HashMap<String, String> userMetadata;
    protected Vector<StatusMessage> statusMessages;

    public ProgressMeter progressMeter;

    public int actualNumberOfPages;

    abstract public RStatus render(Document doc, MELVATRO melvatro, int htmlWidth, OutputStream os) throws IOException;

    public BoxRenderer getRootRenderer() {
        return rootRenderer;
    }

    public void setAuthorName(String n) {
        authorName = n;
    }

    public void setDocumentTitle(String t) {
        documentTitle = t;
    }

    public void setCustomMetadataRecords(HashMap<String, String> cm) {
        userMetadata = cm;
    }

    /**
     * Returns the renderer built for el, or null when the factory builds none; the caller then
     * retries the element under another parent.
     */
    protected Renderer buildRenderTree(Element el, boolean nl, Renderer parent, Renderer boxGhost, RendererFactory rf,
                                       TargetRenderContext ctx, Document doc) throws ForcedTerminationException {
        Renderer r = rf.forElement(el, parent);
        if (r == null) return null;
        Renderer oldParent = null;
        // Endnotes and their caption are not attached where they occur; they are appended to the
        // body renderer further down.
        if (parent != null && parent instanceof BoxRenderer && r.getElement().getTag() != HtmlConstants.ENDNOTE
                && r.getElement().getTag() != HtmlConstants.ENDNOTECAPTION) {
            Renderer r1 = ((BoxRenderer) parent).addChild(r);
            // addChild may return a different renderer than the one passed in, and that one is
            // what gets registered, recursed into and returned.
            if (r1 != null) {
                r = r1; // supplies correct parameters to return
            } else {
                // table parts that could not be attached are replaced by plain block/content renderers
                if (r instanceof TableCellRenderer)
                    r = new BlockRenderer(el).setUseAwt(r.isUseAwt());
                else if (r instanceof TableRowRenderer || r instanceof TableSectionRenderer || r instanceof TableCaptionRenderer)
                    r = new ContentRenderer(el, r.isUseAwt());
                // The parent is a table part that refused the child, so the replacement is placed
                // under the table's own parent, outside the table; oldParent remembers the table
                // part.
                if (parent instanceof TableCellRenderer) {
                    oldParent = parent;
                    parent = ((TableCellRenderer) parent).table().getParent();
                } else if (parent instanceof TableRowRenderer) {
                    oldParent = parent;
                    parent = ((TableRowRenderer) parent).table().getParent();
                } else if (parent instanceof TableSectionRenderer) {
                    oldParent = parent;
                    parent = ((TableSectionRenderer) parent).table().getParent();
                } else if (parent instanceof TableCaptionRenderer) {
                    oldParent = parent;
                    // A caption's parent is the table, so two steps up reach the table's
                    // container.
                    parent = ((TableCaptionRenderer) parent).getParent().getParent();
                } else if (parent instanceof TableRenderer) {
                    oldParent = parent;
                    parent = ((TableRenderer) parent).getParent();
                }
                // If findParentRenderer finds a fitting ancestor, the renderer becomes an ordinary
                // child there, and clearing oldParent skips both the reordering and the child
                // redirection below.
                BoxRenderer px = ((BoxRenderer) parent).findParentRenderer(r);
                if (px != null) {
                    parent = px;
                    oldParent = null;
                }
                r.setParent((BoxRenderer) parent);
                BoxRenderer p = (BoxRenderer) parent;
                Renderer r2 = p.addChild(r);
                // Only a renderer lifted out of a table part gets moveChildUp in its new parent.
                if (oldParent != null) p.moveChildUp(r2);
            }
        }
        // The TOC table element always gets its renderer recorded here; the cast expects the
        // factory to have built a TableRenderer for it.
        if (el == doc.getTocTable()) tocRenderer = (TableRenderer) r;
        // Sorting by tag: the list entries and the captions are set only here, so the page queries
        // below see only what this pass has built.
        if (r instanceof PageMarkupRenderer) {
            if (r.getElement().getTag() == HtmlConstants.WATERMARK) {
                if (watermarks == null) watermarks = new ArrayList<PageMarkupRenderer>();
                watermarks.add((PageMarkupRenderer) r);
            }
            if (r.getElement().getTag() == HtmlConstants.PAGE_BACKGROUND) {
                if (backgrounds == null) backgrounds = new ArrayList<PageMarkupRenderer>();
                backgrounds.add((PageMarkupRenderer) r);
            }
            if (r.getElement().getTag() == HtmlConstants.PAGE_HEADER) {
                if (headers == null) headers = new ArrayList<PageMarkupRenderer>();
                headers.add((PageMarkupRenderer) r);
            }
            if (r.getElement().getTag() == HtmlConstants.PAGE_FOOTER) {
                if (footers == null) footers = new ArrayList<PageMarkupRenderer>();
                footers.add((PageMarkupRenderer) r);
            }
            if (r.getElement().getTag() == HtmlConstants.FOOTNOTE) {
                if (footnotes == null) footnotes = new ArrayList<PageMarkupRenderer>();
                footnotes.add((PageMarkupRenderer) r);
            }
            if (r.getElement().getTag() == HtmlConstants.ENDNOTE) {
                if (endnotes == null) endnotes = new ArrayList<PageMarkupRenderer>();
                endnotes.add((PageMarkupRenderer) r);
            }
            if (r.getElement().getTag() == HtmlConstants.FOOTNOTECAPTION) footnoteCaption = (PageMarkupRenderer) r;
            if (r.getElement().getTag() == HtmlConstants.ENDNOTECAPTION) endnoteCaption = (PageMarkupRenderer) r;
        }
        // If r was lifted out of a table part, its children are still offered to that table part
        // first; a child the factory rejects there is built again with the enclosing parent as its
        // parent.
        if (el instanceof BranchElement) {
            List<Element> children = ((BranchElement) el).getChildrenFlow(null, ctx);
            Iterator<Element> ii = children.iterator();
            while (ii.hasNext()) {
                Element e = ii.next();
                Renderer kid = buildRenderTree(e, nl, oldParent != null ? oldParent : r, parent, rf, ctx, doc);
                if (kid == null) {
                    // fall back to attaching the child to the enclosing parent
                    kid = buildRenderTree(e, nl, parent, parent, rf, ctx, doc);
                }
            }
            // endOfTable runs once all rows and cells of the table have been built.
            if (r != null && r.isTable()) ((TableRenderer) r).endOfTable();
        }
        // When the body returns, its whole subtree has been built, so every endnote met inside it
        // is known; the caption is appended first, then the endnotes in document order, each in
        // both the element tree and the renderer tree.
        if (r != null && r.getElement() != null && r.getElement().getTag() == HtmlConstants.BODY && endnotes != null) {
            if (endnoteCaption != null) {
                r.getElement().addChild(endnoteCaption.getElement());
                endnoteCaption.getElement().setParent((BranchElement) r.getElement());
                ((BoxRenderer) r).addChild((Renderer) endnoteCaption);
            }
            for (PageMarkupRenderer endnote : endnotes) {
                r.getElement().addChild(endnote.getElement());
                endnote.getElement().setParent((BranchElement) r.getElement());
                ((BoxRenderer) r).addChild((Renderer) endnote);
            }
        }
        return r;
    }

    /**
     * Finds the last break at or before curpos that changes the page: it resets format changes,
     * sets a new format, has a new width that computes above zero against a base of 1.0, or
     * rotates the page. Example: breaks at 100 (new format) and 300 (plain) with curpos 350 give
     * the break at 100. Returns null with no breaks or no such break.
     */
    protected Context.PageBreakRef getPreviousFormatChangingPageBreak(int curpos) {
        if (pageBreaks != null) {
            Context.PageBreakRef prev = null;
            for (Context.PageBreakRef aPageBreak : pageBreaks) {
                Context.PageBreakRef pb = aPageBreak;
                int y = pb.getOffset();
                if (y > curpos) break;
                prev = pb.resetPageFormatChanges || pb.newFormat != null || (pb.newWidth != null &&
                        pb.newWidth.computeValue(1.0f, pb.originator == null ? null : pb.originator.getElement()) > 0.0f) || pb.rotatePage ? pb : prev;
            }
            return prev;
        } else return null;
    }


    /**
     * Distance from curpos to the first break strictly after it, capped at firstPageHeight when
     * that is positive. Example: a break at 500, curpos 200, firstPageHeight 250 give 300, capped
     * to 250. If no break lies ahead, or there are no breaks, firstPageHeight is returned.
     */
    protected int getDistanceToKnownPageBreak(int curpos, int pageNum, int firstPageHeight) {
        int breakPos = Short.MIN_VALUE;     // to be out of normal range
        if (pageBreaks != null) {
            for (Context.PageBreakRef pb1 : pageBreaks) {
                int y = pb1.getOffset();
                if (y > curpos) {
                    breakPos = y - curpos;
                    if ((breakPos > firstPageHeight) && firstPageHeight > 0) breakPos = firstPageHeight;
                    break;
                }
            }
            if (breakPos == Short.MIN_VALUE) breakPos = firstPageHeight;
        } else breakPos = firstPageHeight;
        return breakPos;
    }

    /**
     * Usable content width in layout units. Unrotated, it is paper width minus left and right
     * margins, divided by the scale sc and floored after subtracting 0.5. Example: width 595,
     * margins 36 and 36, sc 1.0 give 522.5, truncated to 522. On a rotated page the vertical
     * extent serves as width, so header, footer and footnote heights are taken off the printable
     * height.
     */
    protected int getPageWidth(int pageNum, int maxPageNum, PageSize newPageSize, int pagePos, int initialPagePos,
                               float sc, boolean pageRotated, TargetRenderContext ctx) throws IOException {
        PageSize pf = newPageSize != null ? newPageSize : getPageFormat(pageNum, maxPageNum);
        PageMargins pm = getPageMargins(pageNum, maxPageNum);
        if (!pageRotated)
            return Math.max(0, (int) ((pf.width - pm.left - pm.right) / sc - 0.5f));
        PageMarkupRenderer pmh = getPageHeader(pageNum, maxPageNum, pagePos, initialPagePos);
        PageMarkupRenderer pmf = getPageFooter(pageNum, maxPageNum, pagePos, initialPagePos);
        int maxPageHeight = (int) ((pf.height - pm.top - pm.bottom) / sc - 0.5f);
        int headerHeight = getHeaderHeight(pmh);
        int footerHeight = getFooterHeight(pmf);
        PageMarkupRenderer footnoteCaption = getFootnoteCaption();
        List<PageMarkupRenderer> fms = getFootnotes(pageNum, ctx, footnoteCaption, maxPageHeight, headerHeight, footerHeight);
        if (pmh != null) {
            int h = pmh.getMarkupHeight();
            if (h == 0) {
                pmh.layout(Renderer.ReflowPhase.Special);
                h = pmh.getMarkupHeight();
            }
            maxPageHeight -= h;
        }
        // The footer height is taken off only when its current height is below the space left.
        if (pmf != null && pmf.getMarkupHeight() < maxPageHeight) {
            int h = pmf.getMarkupHeight();
            if (h == 0) {
                pmf.layout(Renderer.ReflowPhase.Special);
                h = pmf.getMarkupHeight();
            }
            maxPageHeight -= h;
        }
        if (fms != null && !fms.isEmpty() && maxPageHeight > 0) {
            maxPageHeight -= getFootnotesHeight(ctx, footnoteCaption, fms);
        }
        return Math.max(0, maxPageHeight);
    }

    /**
     * Usable content height for a page, never negative. In traverse mode it is the scaled
     * printable width, with no markup subtracted. Otherwise the header and footer are chosen at
     * pagePos plus the context's page height, the position where this page ends. Example: height
     * 842, margins 36 and 36, sc 1.0, header 40, footer 30 and no footnotes give 770 - 70 = 700.
     */
    protected int getPageHeight(int pageNum, int maxPageNum, PageSize newPageFormat, int pagePos, int initialPagePos,
                                float sc, boolean traverseMode, boolean separatePages, TargetRenderContext ctx) throws IOException {
        PageSize pf = newPageFormat != null ? newPageFormat : getPageFormat(pageNum, maxPageNum);
        PageMargins pm = getPageMargins(pageNum, maxPageNum);
        if (traverseMode) {
            return Math.max(0, (int) ((pf.width - pm.left - pm.right) / sc));
        }
        PageMarkupRenderer pmh = getPageHeader(pageNum, maxPageNum, pagePos + (int) ctx.getPageHeight(), initialPagePos);
        PageMarkupRenderer pmf = getPageFooter(pageNum, maxPageNum, pagePos + (int) ctx.getPageHeight(), initialPagePos);
        int maxPageHeight = (int) ((pf.height - pm.top - pm.bottom) / sc);
        int headerHeight = getHeaderHeight(pmh);
        int footerHeight = getFooterHeight(pmf);
        PageMarkupRenderer footnoteCaption = getFootnoteCaption();
        List<PageMarkupRenderer> fms = getFootnotes(pageNum, ctx, footnoteCaption, maxPageHeight, headerHeight, footerHeight);
        if (fms != null && !fms.isEmpty() && maxPageHeight > 0) {
            maxPageHeight -= getFootnotesHeight(ctx, footnoteCaption, fms);
        }
        maxPageHeight -= (headerHeight + footerHeight);
        return Math.max(0, maxPageHeight);
    }

    /**
     * Adds the caption height and each footnote height; the caption counts only when there is at
     * least one footnote, and null or empty input gives 0. A zero height is read as not laid out
     * yet, so that renderer is laid out in the Special phase and measured again.
     */
    protected int getFootnotesHeight(Context ctx, PageMarkupRenderer footnoteCaption,
                                   List<PageMarkupRenderer> fms) throws IOException {
        int hfootnotes = 0;
        if (fms != null && !fms.isEmpty()) {
            if (footnoteCaption != null) {
                int h = footnoteCaption.getMarkupHeight();
                if (h == 0) {
                    footnoteCaption.layout(Renderer.ReflowPhase.Special);
                    h = footnoteCaption.getMarkupHeight();
                }
                hfootnotes += h;
            }
            for (PageMarkupRenderer fm : fms) {
                int h = fm.getMarkupHeight();
                if (h == 0) {
                    fm.layout(Renderer.ReflowPhase.Special);
                    h = fm.getMarkupHeight();
                }
                hfootnotes += h;
            }
        }
        return hfootnotes;
    }

    /**
     * Total vertical space the page markup takes: header plus footer plus the footnotes (with
     * caption) that fall on the page.
     */
    protected int getMarkupAreaHeight(TargetRenderContext ctx,
                                      int pageNum, int maxPageNum, int pagePos, int initialPagePos, int maxPageHeight) throws IOException {
        PageMarkupRenderer pmh = getPageHeader(pageNum, maxPageNum, pagePos, initialPagePos);
        PageMarkupRenderer pmf = getPageFooter(pageNum, maxPageNum, pagePos, initialPagePos);
        int result = getHeaderFooterHeight(pmh, pmf);
        PageMarkupRenderer footnoteCaption = getFootnoteCaption();
        int headerHeight = getHeaderHeight(pmh);
        int footerHeight = getFooterHeight(pmf);
        List<PageMarkupRenderer> fms = getFootnotes(pageNum, ctx, footnoteCaption, maxPageHeight, headerHeight, footerHeight);
        if (fms != null && !fms.isEmpty()) {
            result += getFootnotesHeight(ctx, footnoteCaption, fms);
        }
        return result;
    }

    public int getHeaderFooterHeight(PageMarkupRenderer pmh, PageMarkupRenderer pmf) throws IOException {
        return getHeaderHeight(pmh) + getFooterHeight(pmf);
    }

    /**
     * A header whose real height is zero is laid out again on every call, because zero also means
     * not yet measured.
     */
    public int getHeaderHeight(PageMarkupRenderer pmh) throws IOException {
        int result = 0;
        if (pmh != null) {
            int h = pmh.getMarkupHeight();
            if (h == 0) {
                pmh.layout(Renderer.ReflowPhase.Special);
                h = pmh.getMarkupHeight();
            }
            result += h;
        }
        return result;
    }

    public int getFooterHeight(PageMarkupRenderer pmf) throws IOException {
        int result = 0;
        if (pmf != null) {
            int h = pmf.getMarkupHeight();
            if (h == 0) {
                pmf.layout(Renderer.ReflowPhase.Special);
                h = pmf.getMarkupHeight();
            }
            result += h;
        }
        return result;
    }

    /**
     * Measures markup as if the document were a single page at position 0, with maxPageNum 1.
     */
    protected int getPageMarkupHeight(TargetRenderContext ctx, int pageNumber, int traverseModePageHeight) throws IOException {
        return getMarkupAreaHeight(ctx, pageNumber, 1, 0, 0, traverseModePageHeight);
    }

    protected PageSize getPageFormat(int pageNumber, int maxPageNumber) {
        return getPageFormat(pageNumber, maxPageNumber, pageFormats);
    }

    /**
     * Returns the format of the first scope key whose page range contains the page, or A4 when no
     * map is set or nothing matches. When scopes overlap, which one wins follows HashMap iteration
     * order.
     */
    public static PageSize getPageFormat(int pageNumber, int maxPageNumber, HashMap<String, PageSize> pageFormats) {
        if (pageFormats == null) return PageSize.A4;
        for (String scope : pageFormats.keySet())
            if (Commons.pageInRange(pageNumber, maxPageNumber, scope)) return pageFormats.get(scope);
        return PageSize.A4;
    }

    /**
     * Image targets default to zero margins and every other target to the shared default margins;
     * a scope match in pageMargins overrides either default.
     */
    protected PageMargins getPageMargins(int pageNumber, int maxPageNumber) {
        PageMargins defaults = (this instanceof ImageTargetRenderer) ? new PageMargins(0f, 0f, 0f, 0f)
                : PageMargins.DEFAULT_PAGE_MARGINS;
        if (pageMargins == null) return defaults;
        for (String scope : pageMargins.keySet())
            if (Commons.pageInRange(pageNumber, maxPageNumber, scope)) return pageMargins.get(scope);
        return defaults;
    }

    /**
     * Picks one header, footer or background for a page in two passes, with the last match in list
     * order winning. Pass one skips injected markup. Unscoped markup qualifies if it starts above
     * pagePos, or on page 1 if it sits at initialPagePos, or if page 1 is at its start and nothing
     * is found yet. Scoped markup qualifies if the page is in scope and its offset from
     * initialPagePos is at or before pagePos. Example: unscoped headers at 0 and 1200 with pagePos
     * 1500 give the one at 1200.
     */
    private PageMarkupRenderer getPageMarkup(ArrayList<PageMarkupRenderer> list, int page, int maxPage, int pagePos, int initialPagePos) {
        if (list == null) return null;
        PageMarkupRenderer found = null;
        for (PageMarkupRenderer r : list) {
            String injected = r.getElement().style().getAttributeValue("injected", null);
            if (injected != null) continue;
            String scope = r.getElement().style().getAttributeValue("scope", null);
            int py = r.getAbsVerticalPosition();
            if (scope == null) {
                if (py < pagePos || (page == 1 && (py - initialPagePos) == 0) ||
                        (page == 1 && (pagePos - initialPagePos) == 0 && found == null)) found = r;
            } else {
                if (Commons.pageInRange(page, maxPage, scope) && py - initialPagePos <= pagePos) found = r;
            }
        }
        // Pass two: markup carrying an "injected" style attribute is matched by scope alone and
        // overrides anything pass one chose.
        for (PageMarkupRenderer r : list) {
            String injected = r.getElement().style().getAttributeValue("injected", null);
            if (injected == null) continue;
            String scope = r.getElement().style().getAttributeValue("scope", null);
            if (Commons.pageInRange(page, maxPage, scope)) found = r;
        }
        return found;
    }

    /**
     * Collects every markup whose scope covers the page; the result is an empty list, never null.
     */
    private List<PageMarkupRenderer> getPageMarkups(ArrayList<PageMarkupRenderer> list, int page, int pagePos,
                                                    int initialPagePos, int maxPage) {
        ArrayList<PageMarkupRenderer> result = new ArrayList<PageMarkupRenderer>();
        if (list == null) return result;
        for (PageMarkupRenderer r : list) {
            String scope = r.getElement().style().getAttributeValue("scope", null);
            if (Commons.pageInRange(page, maxPage, scope)) result.add(r);
        }
        return result;
    }

    protected PageMarkupRenderer getPageBackground(int page, int maxPage, int pagePos, int initialPagePos) {
        return getPageMarkup(backgrounds, page, maxPage, pagePos, initialPagePos);
    }

    protected PageMarkupRenderer getPageHeader(int page, int maxPage, int pagePos, int initialPagePos) {
        return getPageMarkup(headers, page, maxPage, pagePos, initialPagePos);
    }

    protected PageMarkupRenderer getPageFooter(int page, int maxPage, int pagePos, int initialPagePos) {
        return getPageMarkup(footers, page, maxPage, pagePos, initialPagePos);
    }

    protected List<PageMarkupRenderer> getWatermarks(int page, int maxPage, int pagePos, int initialPagePos) {
        return getPageMarkups(watermarks, page, pagePos, initialPagePos, maxPage);
    }

    /**
     * Selects the footnotes whose references fall on page pageNum, and defers overflowing ones to
     * the next page by storing pageNum + 1 on the renderer. Returns null when the document has no
     * footnotes.
     */
    protected List<PageMarkupRenderer> getFootnotes(final int pageNum, final TargetRenderContext ctx, PageMarkupRenderer footnoteCaption,
                                                    int maxPageHeight, int headerHeight, int footerHeight) throws IOException {
        if (footnotes == null) return null;
        int headerFooterHeight = headerHeight + footerHeight;
        int maxPageHeight1 = ctx.targetPageHeight;
        int from = 0;
        int to = 0;
        // Derives the page's vertical range [from, to) from the breaks. Example: breaks 700 and
        // 1400 give page 2 the range 700 to 1400. With fewer breaks than pageNum, the range starts
        // at the last break and spans targetPageHeight minus header and footer. ctr passes pageNum
        // only when pageNum is below 1.
        if (pageBreaks != null) {
            Iterator<Context.PageBreakRef> ii = pageBreaks.iterator();
            int ctr = 0;
            while (ii.hasNext()) {
                Context.PageBreakRef pb = ii.next();
                from = to;
                to = pb.getOffset();
                ctr++;
                if (ctr == pageNum) break;
            }
            if (ctr < pageNum) {
                from = to;
                to += maxPageHeight1 - headerFooterHeight;
            } else if (ctr > pageNum) {
                to = from + maxPageHeight1 - headerFooterHeight;
            }
        } else
            to = maxPageHeight1 - headerFooterHeight;
        // it's not too accurate - until both header and footers are known, but we can't do better than this
        ArrayList<PageMarkupRenderer> found = new ArrayList<PageMarkupRenderer>();
        try {
            for (PageMarkupRenderer r : footnotes) {
                // Footnotes deferred to this page by an earlier call are taken first, whatever
                // their reference position.
                if (r.getPageAssignment() == pageNum) { // pre-assigned in an earlier pass
                    found.add(r);
                    continue;
                }
                Renderer refRenderer = ((FootnoteElement) r.getElement()).getRefRenderer();
                int fh = getFootnotesHeight(ctx, footnoteCaption, found);
                int ypos = refRenderer.getAbsVerticalPosition();
                // A reference is accepted when it lies in the range (from == 0 lets the first page
                // take any position below to) and above the capacity line: page start plus page
                // height, less header, footer and footnotes already taken.
                if ((from <= ypos || from == 0) && ypos < to && (from + maxPageHeight1 - headerFooterHeight - fh) >= ypos) {
                    found.add(r);
                    int footnotesHeight = getFootnotesHeight(ctx, footnoteCaption, found);
                    // After adding, if the reference line's bottom reaches the capacity line
                    // lowered by the new footnote total, the footnote moves to the next page and
                    // scanning stops, so later footnotes are left for their own pages.
                    if (ypos + r.getElement().getLineHeight() >= from + maxPageHeight1 - headerFooterHeight - footnotesHeight) {
                        found.remove(r);    //does not fit
                        r.assignToPage(pageNum + 1);
                        break;
                    }
                } else if ((from < ypos || from == 0) && (from + maxPageHeight1 - headerFooterHeight - fh) >= ypos) {
                    r.assignToPage(pageNum + 1);
                }
            }
        } catch (IOException ioex) {
            // heights could not be computed; the page layout cannot be determined
            throw ioex;
        }
        return found;
    }

    /**
     * Sets every assignment to 0, which no page from 1 up matches, so the next pass places
     * footnotes again by reference position.
     */
    public void resetFootnotePageAssignments() {
        if (footnotes == null) return;
        for (PageMarkupRenderer r : footnotes) {
            r.assignToPage(0);
        }
    }

    /**
     * Returns a new list holding the same renderers in document order, or null when there are
     * none.
     */
    protected List<PageMarkupRenderer> getEndnotes() {
        if (endnotes == null) return null;

        ArrayList<PageMarkupRenderer> found = new ArrayList<PageMarkupRenderer>();
        for (PageMarkupRenderer r : endnotes) {
            found.add(r);
        }
        return found;
    }

    protected PageMarkupRenderer getFootnoteCaption() {
        return footnoteCaption;
    }

    protected PageMarkupRenderer getEndnoteCaption() {
        return endnoteCaption;
    }

    /**
     * Keys are page scopes matched through Commons.pageInRange; null makes every page A4.
     */
    public void setPageFormats(HashMap<String, PageSize> pageFormats) {
        this.pageFormats = pageFormats;
    }

    /**
     * Keys are page scopes as for formats; null gives every page the default margins.
     */
    public void setPageMargins(HashMap<String, PageMargins> pageMargins) {
        this.pageMargins = pageMargins;
    }

    public void setInitialPageNumber(int n) {
        initialPageNumber = n;
    }

    public void monitorProgressWith(ProgressMeter pm) {
        this.progressMeter = pm;
    }

    /**
     * One plus the number of breaks at or before offset, so an offset exactly on a break belongs
     * to the next page. Example: breaks 700 and 1400 with offset 1400 give page 3.
     */
    protected int getPageNumberByOffset(Context ctx, int offset) {
        int pageNumber = 1;
        for (int i = 0; i < ctx.pageBreaks.size(); i++) {
            Context.PageBreakRef pbObj = ctx.pageBreaks.get(i);
            int breakPos = pbObj.getOffset();
            if (breakPos > offset) break;
            pageNumber++;
        }
        return pageNumber;
    }

    /**
     * Integer.MIN_VALUE marks a destination with no renderer, so callers can tell it apart from a
     * real position.
     */
    protected int getDestinationOffset(Context ctx, HashMap<String, Renderer> destinations, String destination) {
        Renderer r = destinations.get(destination);
        return r == null ? Integer.MIN_VALUE : r.getAbsVerticalPosition();
    }
}
