/*
 * Serves as a layout context that tracks where content sits on a page but produces no drawing,
 * structure or metadata output of its own: the drawing, table, list, paragraph, link and form
 * hooks have empty bodies or return null or false. Its working state is the cached page offset,
 * summed from `containerPositions` and rebased on `pageTopY`, which `startNewPage`,
 * `simulateNewPage` and `forcePageOffsetRecalc` clear so the next `recalcAndGetAbsYOffset`
 * rebuilds it. `rotate`/`reset` and `setNewWidth`/`resetWidth` are save-and-restore pairs over the
 * page dimensions. Link names collected by `registerLink` feed `destinationReferenced`, and the
 * blank-page setting is read from the document once and cached.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.doc.util.BBox;
import com.melvatro.html.doc.util.LayoutPoint;
import com.melvatro.html.doc.util.LayoutRect;
import com.melvatro.rtf.TableCellDescription;
import com.melvatro.util.ProgressMeter;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class TargetRenderContext extends Context {
    /**
     * Type codes passed as the `type` argument of `addFormElement`; the numbering skips 11 and 13.
     */
    public static final int TEXT_TYPE = 0;
    public static final int BUTTON_TYPE = 1;
    public static final int HIDDEN_TYPE = 2;
    public static final int RADIO_TYPE = 3;
    public static final int CHECKBOX_TYPE = 4;
    public static final int PASSWORD_TYPE = 5;
    public static final int SPACER_TYPE = 6;
    public static final int TEXTAREA_TYPE = 7;
    public static final int SELECT_TYPE = 8;
    public static final int LISTBOX_TYPE = 9;
    public static final int RADIO_OPTION_TYPE = 10;
    public static final int RESET_TYPE = 12;
    public static final int SIGNATURE_TYPE = 14;

    /**
     * Not read or written by any method in this class.
     */
    public HashSet<Float> borders;
    /**
     * Left at 0 by the first constructor and set to -1 by the page-number constructor.
     */
    public float borderToPrint;
    public String keywords;
    public String subject;
    public String authorName;
    public String documentTitle;
    public String description;
    /**
     * Holds the exact map given to `setCustomMetadataRecords`, so later changes to that map show
     * up here.
     */
    protected HashMap<String, String> userMetadata;
    protected int initialPageNumber;
    protected boolean generateForms;
    protected boolean adjustPositionToLineWidth;
    public PageSize pageSize;
    public PageMargins pageMargin;
    /**
     * Returned by `getStrokeWidth`; no method in this class assigns it, and `setStroke` has an
     * empty body.
     */
    protected float strokeWidth;

    /**
     * Snapshot of clip, transform and paint, the element type of the `gStates` stack.
     */
    public static class GraphicsState {
        Shape clip;
        AffineTransform transform;
        Paint paint;

        public GraphicsState(Shape clip, AffineTransform transform, Paint paint) {
            this.clip = clip;
            this.transform = transform;
            this.paint = paint;
        }

        /**
         * Restores only the parts that were captured; a null field leaves the matching setting of
         * `g` as it currently is.
         */
        public void apply(Graphics2D g) {
            if (transform != null) {
                g.setTransform(transform);
            }
            if (clip != null) {
                g.setClip(clip);
            }
            if (paint != null) {
                g.setPaint(paint);
            }
        }
    }

    /**
     * One entry of a select or list box, passed in the `options` list of `addFormElement`.
     */
    public static class Option {
        private String text;
        private String value;
        private boolean selected;
        private boolean noValue;

        /**
         * A null text becomes "", and a null value marks the option as value-less. The value is
         * then copied from the `text` argument, not from the defaulted field, so `Option(null,
         * null, false)` ends with text "" and value null until `appendText` runs.
         */
        public Option(String text, String value, boolean selected) {
            this.text = text;
            this.value = value;
            this.selected = selected;
            if (text == null) {
                this.text = "";
            }
            if (value == null) {
                noValue = true;
                this.value = text;
            }
        }

        /**
         * Joins lines with one space, and a value-less option keeps its value equal to the text.
         * For example, `Option("Red", null, false)` followed by `appendText("wine")` gives text
         * and value "Red wine". The null branch is reachable only after `setText(null)`.
         */
        public void appendText(String line) {
            if (text == null) {
                text = line;
            } else {
                text += " " + line;
            }
            if (noValue) {
                value = text;
            }
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isSelected() {
            return selected;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Tri-state cache for `suppressBlankPages(Document)`: -1 undecided, 1 suppress, 0 keep.
     */
    protected int suppressBlankPages = -1;

    /**
     * Container height truncated to an int when either constructor runs.
     */
    public int targetPageHeight;

    protected Stack<GraphicsState> gStates = new Stack<GraphicsState>();

    public Vector<StatusMessage> statusMessages;

    private URL base;

    /**
     * Stays null until the first non-empty name reaches `registerLink`.
     */
    protected HashSet<String> hrefs;

    /**
     * This constructor leaves `pageTopY` and `borderToPrint` at their defaults.
     */
    public TargetRenderContext(MELVATRO melvatro, TargetRenderer targetRenderer,
                               float containerWidth, float containerHeight, Vector<StatusMessage> statusMessages) {
        super(melvatro, targetRenderer, containerWidth, containerHeight);
        this.statusMessages = statusMessages;
        adjustPositionToLineWidth = true;
        targetPageHeight = (int) containerHeight;
    }

    public TargetRenderContext(MELVATRO melvatro, TargetRenderer targetRenderer,
                               float containerWidth, float containerHeight,
                               int pageNum, int pageOffsetY, Vector<StatusMessage> statusMessages) {
        super(melvatro, targetRenderer, containerWidth, containerHeight, pageNum);
        // The page offset starts from this Y, so `getOffsetOnPage` reports -pageOffsetY before any
        // recalculation.
        pageTopY = pageOffsetY;
        this.statusMessages = statusMessages;
        borderToPrint = -1;
        adjustPositionToLineWidth = true;
        targetPageHeight = (int) containerHeight;
    }

    public boolean isInUnitTestMode() {
        return false;
    }

    public void monitorProgressWith(ProgressMeter listener) {
        progressMeter = listener;
    }

    /**
     * Ignores `pageNum` and advances `currentPageNum` by one instead. Both `pageBreakPosition` and
     * `pageHeight` become `bottomY`. Clearing `pageOffset` makes the next `recalcAndGetAbsYOffset`
     * recompute against the new `pageTopY`. The format, renderer, scale and the three heights are
     * not used.
     */
    public void startNewPage(int pageNum, PageSize newFormat, TargetRenderer renderer,
                             float scale, int topY, int bottomY, float headerHeight, float footerHeight, float footnotesHeight) {
        pageTopY = topY;
        pageBreakPosition = bottomY;
        pageHeight = bottomY;
        pageOffset = null;
        currentPageNum++;
    }

    /**
     * Same body as `startNewPage`, so a simulated break moves the page state exactly as a real one
     * does.
     */
    public void simulateNewPage(int pageNum, PageSize newFormat, TargetRenderer renderer, float scale, int topY, int bottomY, float headerHeight, float footerHeight, float footnotesHeight) {
        pageTopY = topY;
        pageBreakPosition = bottomY;
        pageHeight = bottomY;
        pageOffset = null;
        currentPageNum++;
    }

    /**
     * Header, footer, page-scale and paint-mode hooks have empty bodies here.
     */
    public void startHeader(boolean firstPage) {
    }

    public void endHeader() {
    }

    public void startFooter(boolean firstPage) {
    }

    public void endFooter() {
    }

    public void adjustPageScaleParams() {
    }

    public void startPageBackgroundMode() {
    }

    public void startWatermarkMode(float availableHeight) {
    }

    public void startPageMarkupMode(float availableHeight) {
    }

    public void endCurrentPaintMode() {
    }

    /**
     * A negative Y offset means the content began above this page's top edge.
     */
    public boolean startsOnPreviousPage() {
        return getYOffsetOnPage() < 0;
    }

    /**
     * The cached offset starts at -pageTopY and adds each container's Y, so adding `pageTopY` back
     * gives the sum of container Ys. With `pageTopY` 800 and containers at Y 100 and 950, the
     * offset Y is 250 and the result is 1050.
     */
    public float recalcAndGetAbsYOffset() {
        if (pageOffset == null) {
            pageOffset = recalcPageOffset();
        }
        return pageOffset.y() + pageTopY;
    }

    /**
     * Returns the 1-based index of the first break whose offset lies below `posY`, and the last
     * page when none does. With breaks at 1000 and 2000, Y 1500 gives 2 and Y 2500 also gives 2.
     * With no break list it returns 1.
     */
    public int getCurrentPageNumber() {
        if (pageBreaks == null) {
            return 1;
        }
        float posY = getAbsYOffset();
        for (int i = 0; i < pageBreaks.size(); i++) {
            PageBreakRef pbObj = pageBreaks.get(i);
            int breakPos = pbObj.getOffset();
            if (posY < breakPos) {
                return i + 1;
            }
        }
        return pageBreaks.size();
    }

    @Override
    public LayoutPoint getOffsetOnPage() {
        // Before a recalculation this returns a fresh point that holds only -pageTopY and is not
        // cached, so container positions are not included.
        return pageOffset == null ? new LayoutPoint(0, -pageTopY) : pageOffset;
    }

    @Override
    public void forcePageOffsetRecalc() {
        // Left untouched in page-markup mode, where the offset is not rebuilt from container
        // positions.
        if (!isByPageMarkup()) {
            pageOffset = null;
            recalcAndGetAbsYOffset();
        }
    }

    /**
     * Shifts a start point of (0, -pageTopY) by every entry of `containerPositions` in list order.
     */
    private LayoutPoint recalcPageOffset() {
        LayoutPoint res = new LayoutPoint(0, -pageTopY);
        for (int i = 0; i < containerPositions.size(); i++) {
            LayoutPoint offset = containerPositions.get(i);
            res.shift(offset);
        }
        return res;
    }

    @Override
    public String toString() {
        return super.toString() + ", (" + getOffsetOnPage() + ")";
    }

    @Override
    public boolean generateForms() {
        return generateForms;
    }

    public final void setGenerateForms(boolean generateForms) {
        this.generateForms = generateForms;
    }

    public boolean isAdjustPositionToLineWidth() {
        return adjustPositionToLineWidth;
    }

    public void setAdjustPositionToLineWidth(boolean adjustPositionToLineWidth) {
        this.adjustPositionToLineWidth = adjustPositionToLineWidth;
    }

    /**
     * From here on, the color, clip, transform, stroke, hint, shape, text, image, bookmark,
     * annotation and attachment calls have empty bodies or return null, so rendering through this
     * context draws nothing.
     */
    public Color getColor() {
        return null;
    }

    public void setColor(Color color) {
    }

    public void setClip(int x, int y, int width, int height) {
    }

    public void setClip(Shape shape) {
    }

    public void resetClip() {
    }

    @Override
    public AffineTransform getCurrentTransform() {
        return null;
    }

    public void setPaint(Color color) {
    }

    public void setStroke(Stroke stroke) {
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setDottedDashed(boolean dotted, boolean dashed) {
    }

    public Object getRenderingHint(RenderingHints.Key key) {
        return null;
    }

    public void setRenderingHint(RenderingHints.Key key, Object value) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void draw(Shape path) {
    }

    public void drawRect(int x, int y, int width, int height) {
    }

    public void drawOval(float x, float y, float width, float height) {
    }

    public void drawCustomRect(int x, int y, int width, int height, int[] radiusX, int[] radiusY, boolean doubleBorder) {
    }

    public void drawCurvedLine(int x, int y, int width, int height, int side, int correctionX, int correctionY, int[] radiusX, int[] radiusY, int borderTop, int borderBottom, boolean doubleBorder) {
    }

    public void fillRect(int x, int y, int w, int h) {
    }

    public void fillRect(Gradient gradient, int x, int y, int w, int h) {
    }

    public void fillRect(CachedImage tile, int x, int y, int w, int h, int shiftX, int shiftY, int id) {
    }

    public void fillPolygon(int[] xpoints, int[] ypoints, int nPoints) {
    }

    public void fillCustomRec(int x, int y, int width, int height, int[] radiusX, int[] radiusY) {
    }

    public void clipCustomRec(int x, int y, int width, int height, int[] radiusX, int[] radiusY) {
    }

    public void fillOval(float x, float y, float w, float h) {
    }

    public void setFont(CachedFontMetrics font) {
    }

    public void drawString(String str, int x, int y) {
    }

    public void rtlMode(boolean enable, boolean paragraph) {
    }

    public void drawString(String str, float x, float y) {
    }

    public void addDiagnostics(String text) {
    }

    public void drawImage(CachedImage img, int x, int y, int scaledWidth, int scaledHeight, int id, String title, String alt, String lang, String extras, boolean taggedOutput) {
    }

    public void addBookmark(int level, String label, String destinationID, Renderer originator) {
    }

    public void addDestination(float y, String destinationID) {
    }

    public void addAnnotation(BBox position, String description) {
    }

    public void addHyperlink(BBox position, String href, URL base, String label) {
    }

    public void addJavaScriptAction(String type, String code) {
    }

    public void embedAttachment(BBox position, CachedItem item, String name, String description) throws ForcedTerminationException {
    }

    /**
     * Returns a null watermark ID, which is what callers then hand to
     * `applyWatermarkToCurrentPage`.
     */
    public String startWatermarkOutput(float x, float y, PageSize pageSize, float scale, float opacity, float wmscale, float angle, boolean print, boolean screen) {
        return null;
    }

    public void endWatermarkOutput() {
    }

    public void applyWatermarkToCurrentPage(String watermarkID, boolean rotated, String alt) {
    }

    /**
     * Ignores its arguments; the `*_TYPE` constants and `Option` lists arrive here.
     */
    public void addFormElement(Element element, int type, BBox position, String value, String name, boolean checked, List<Option> options, boolean multiselect, boolean readOnly, int size, int align, String formFont, float fontSize, String formFontCharRange, String title, String lang, String extras) {
    }

    public void setOpacity(float opacity) {
    }

    public void resetOpacity() {
    }

    /**
     * Null and empty names are dropped. One leading '#' is stripped, so "#top" and "top" are
     * stored as the same entry, and the set collapses duplicates.
     */
    public void registerLink(String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        if (hrefs == null) {
            hrefs = new HashSet<String>();
        }
        if (name.startsWith("#")) {
            name = name.substring(1);
        }
        hrefs.add(name);
    }

    public boolean linkHasLocalDestination(String name) {
        // Reports true for any name, without consulting `hrefs`.
        return true;
    }

    public void registerDestination(String name) {
    }

    public boolean destinationReferenced(String name) {
        // False until some link is registered and for blank names. The name is compared untrimmed
        // and with any '#' kept, so "#top" does not match a stored "top". A null name throws
        // `NullPointerException` once `hrefs` exists.
        return hrefs != null && !"".equals(name.trim()) && hrefs.contains(name);
    }

    public boolean generateBookmarksFromHeadings() {
        return false;
    }

    public boolean generateBookmarksFromAnchors() {
        return false;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCustomMetadataRecords(HashMap<String, String> metadata) {
        this.userMetadata = metadata;
    }

    public void setInitialPageNumber(int initialPageNumber) {
        this.initialPageNumber = initialPageNumber;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Sets the inherited `pageMarkupMode` flag.
     */
    public void setPageMarkupMode(boolean pageMarkupMode) {
        this.pageMarkupMode = pageMarkupMode;
    }

    /**
     * Switches this context to rotated mode, swapping the page width and height
     * (minus the markup area height) and remembering the original dimensions.
     */
    @Override
    public void rotate() throws IOException {
        // The flags change on every call, but the dimensions are saved and swapped only while
        // nothing is saved, so repeated calls keep the first originals.
        rotated = true;
        reset = false;
        if (notRotatedPageWidth == 0 && notRotatedPageHeight == 0) {
            int maxPage = getMaxPageNum();
            notRotatedPageWidth = pageWidth;
            notRotatedPageHeight = pageHeight;
            // Current absolute Y, truncated, used to pick the page whose markup area height
            // applies.
            int currentYPos = (int) (getOffsetOnPage().y() + getYOffsetOnPage());
            int mah = targetRenderer == null ? 0 : targetRenderer.getMarkupAreaHeight(this, estimatePageNumber(currentYPos), maxPage, currentYPos, 0, (int) pageHeight);
            // The new width is the old height less the markup area, and the new height is the old
            // width less `horizontalExtent`. A 600x800 page with a markup height of 50 and an
            // extent of 20 becomes 750 wide and 580 high. Without a renderer the markup height is
            // 0.
            setPageWidth(pageHeight - mah);
            pageHeight = notRotatedPageWidth - horizontalExtent;
        }
    }

    @Override
    public void reset() {
        // Sets the flags even when nothing was saved. Clearing the saved dimensions lets a later
        // `rotate` save again.
        rotated = false;
        reset = true;
        if (notRotatedPageWidth > 0 && notRotatedPageHeight > 0) {
            setPageWidth(notRotatedPageWidth);
            pageHeight = notRotatedPageHeight;
            notRotatedPageWidth = 0;
            notRotatedPageHeight = 0;
        }
    }

    @Override
    public void setNewWidth(int newWidth) throws IOException {
        // Acts only while no override is saved, so it cannot be stacked; `resetWidth` must run
        // before a new width takes effect. Width 800 with `newWidth` 400 gives a zoom of 2, so a
        // height of 1000 becomes 500 less `horizontalExtent`, and the width becomes 400 less the
        // markup area height.
        if (notOverriddenPageWidth == 0 && notOverriddenPageHeight == 0) {
            int maxPage = getMaxPageNum();
            float zoom = pageWidth / newWidth;
            notOverriddenPageWidth = pageWidth;
            notOverriddenPageHeight = pageHeight;
            int currentYPos = (int) (getOffsetOnPage().y() + getYOffsetOnPage());
            int mah = targetRenderer == null ? 0 : targetRenderer.getMarkupAreaHeight(this, estimatePageNumber(currentYPos), maxPage, currentYPos, 0, (int) pageHeight);
            setPageWidth(newWidth - mah);
            pageHeight = pageHeight / zoom - horizontalExtent;
        }
    }

    @Override
    public void resetWidth() {
        // Restores the dimensions saved by `setNewWidth` and clears them for the next override.
        if (notOverriddenPageWidth > 0 && notOverriddenPageHeight > 0) {
            setPageWidth(notOverriddenPageWidth);
            pageHeight = notOverriddenPageHeight;
            notOverriddenPageWidth = 0;
            notOverriddenPageHeight = 0;
        }
    }

    /**
     * Artifact, table, paragraph, list, text, hyperlink, alignment and break hooks have empty
     * bodies here; `startImage` returns false.
     */
    public void startArtifact(String title, float width, float height, String lang, String extras) {
    }

    public void endArtifact() {
    }

    public void setHtmlPageMargins(int l, int t, int r, int b) {
    }

    public void startTable(Color background, boolean firstChild, float width, float height, int leftMargin, int topMargin, int rightMargin, int bottomMargin, String title, String lang, String extras) {
    }

    public void startTableSection(StructTag type, String title, float width, float height, String lang, String extras) {
    }

    public void startRow(TableCellDescription[] cells, Color background, boolean keepTableTogether, boolean keepRowTogether, boolean headerRow, String title, float width, float height, String lang, String extras) {
    }

    public void startCell(StructTag type, boolean skip, float lineHeight, String title, float width, float height, String lang, String extras) {
    }

    public void endCell(boolean skip) {
    }

    public void endRow() {
    }

    public void endTableSection() {
    }

    public void endTable() {
    }

    public void startParagraph(TableCellDescription cellDescs, CachedFontMetrics font, boolean rtl) {
    }

    public void startParagraph(boolean nomargin, int leftMargin, int topMargin, int rightMargin, int bottomMargin, float lineHeight, Color bgColor, String title, float width, float height, String lang, String extras, boolean span) {
    }

    public void startGroup() {
    }

    public boolean startImage(String title, float width, float height, String lang, String extras) {
        return false;
    }

    public void endImage(boolean nodeCreated) {
    }

    public void endGroup() {
    }

    public void endParagraph() {
    }

    public void suspendParagraph() {
    }

    public void fakeParagraph(boolean nested) {
    }

    public void endBlock() {
    }

    public void startFloat(boolean left, String title, float width, float height, String lang, String extras) {
    }

    public void endFloat() {
    }

    public void startPre() {
    }

    public void startList(boolean ordered, int type, int hash, int start, String title, float width, float height, String lang, String extras) {
    }

    public void startList(boolean ordered, int type, int hash, String title, float width, float height, String lang, String extras) {
    }

    public void startListItem(int level, boolean ordered, String num, int hash, String title, float width, float height, String lang, String extras) {
    }

    public void endListItem(Style.TextAlign align, boolean endsNestedList) {
    }

    public void endList() {
    }

    public void startText(String title, float width, float height, int id, String lang, String extras) {
    }

    public void endText(int id) {
    }

    public void startHyperlink(String url, boolean decorated, String title, float width, float height, int id, String lang, String extras) {
    }

    public void endHyperlink(boolean decorated, int id) {
    }

    public void startDestination(String name) {
    }

    public void endDestination(String name) {
    }

    public void startDecoration(int style) {
    }

    public void endDecoration(int style) {
    }

    public void setHAlignment(Style.TextAlign align) {
    }

    public void setVAlignment(String align) {
    }

    public void pageBreak() {
    }

    public void lineBreak() {
    }

    public void enable() {
    }

    public void disable() {
    }

    public void setBodyBackground(Color c) {
    }

    public void setBackground(Color c) {
    }

    public Color getBackground() {
        return null;
    }

    public void setCellBackground(Color c) {
    }

    public void pass(int no) {
    }

    public void drawHorizontalRule(int height, int width, Style.TextAlign align) {
    }

    public void drawHorizontalRule(int percentWidth, int width, int height, Style.TextAlign align, Color c, Color bg) {
    }

    /**
     * The base URL that `isInternalLink` matches document parts against.
     */
    public URL getBase() {
        return base;
    }

    public void setBase(URL base) {
        this.base = base;
    }

    public void runHandler(LayoutRect pos, CustomTag handler, float width, float height) {
    }

    /**
     * True for a bare fragment, and for a "part#fragment" link whose part ends the base URL's
     * text, ignoring case. With a base ending in "/docs/A.html", "a.html#sec" is internal and
     * "b.html#sec" is not. A link without '#' is never internal. A link with a part before '#'
     * needs `base` to be set.
     */
    public boolean isInternalLink(String href) {
        int del = href.indexOf('#');
        if (del == 0) {
            return true; // plain fragment reference, like '#head0'
        }
        if (del > 0) {
            // a link with a document part before the fragment is internal
            // if it matches the end of the base URL
            String parts [] = href.split("#", 2);
            if (base.toString().toLowerCase().endsWith(parts[0].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public boolean suppressBlankPages(Document doc) {
        // Resolved once from the first document passed; later calls return the cached answer
        // whatever document they get.
        if (suppressBlankPages < 0) {
            // Any value other than "true" (case-insensitive), including an absent property,
            // selects suppression.
            if (! "true".equalsIgnoreCase(doc.getRuntimeProperty("melvatro.keep.trailing.blank.pages"))) {
                suppressBlankPages = 1;
            } else {
                suppressBlankPages = 0;
            }
        }
        return suppressBlankPages > 0;
    }

    /**
     * Table info and dot leaders produce nothing here.
     */
    public void applyTableInfo(TableCellDescription[] cellDescs) {
    }

    public void writeDots() {
    }

}
