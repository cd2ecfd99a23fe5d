/*
 * A render context that produces RTF by passing layout and text calls to an RtfDocument instead of
 * painting. Shape, fill, line, form, bookmark, annotation and watermark calls write nothing.
 * Colour, clip, font, direction, grouping, text and image calls are forwarded unless the idle flag
 * was set at construction. Structure calls, such as headers, footers, tables, rows, cells,
 * paragraphs, lists, hyperlinks and breaks, skip that check and are always forwarded. The
 * constructor builds the RtfDocument, pass(no) sends author and title before each pass, and
 * writeDocument ends with rtf.dispose().
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.doc.util.BBox;
import com.melvatro.rtf.RtfDocument;
import com.melvatro.rtf.TableCellDescription;
import com.melvatro.util.GOST;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Vector;

public class RtfRenderContext extends TargetRenderContext {
    public String type;
    /**
     * When true, the drawing, colour, clip, font and text methods return before touching rtf. The
     * structure methods further down ignore it.
     */
    private boolean idle;
    private float patternWidth;
    private boolean dashed;
    private boolean dotted;
    private RtfDocument rtf;
    /**
     * Lets only the first rtlMode call decide the document-wide rtf.rtl direction.
     */
    private boolean rtlInit;
    /**
     * Holds the last non-null colour passed to setColor; getColor falls back to black while it is
     * null.
     */
    private Color currentColor;

    public RtfRenderContext(MELVATRO melvatro, TargetRenderer targetRenderer, OutputStream os, float w, float h, PageSize format,
                            PageMargins margins, String type, boolean isIdle, Vector<StatusMessage> statusMessages,
                            GOST.Auth gostAuth, boolean needMetafileOrChecksum, FileCache layoutCache) {
        super(melvatro, targetRenderer, w, h, statusMessages);

        this.type = type;
        this.idle = isIdle;
        // The first page starts at y 0 and its break sits at the full page height h.
        pageTopY = 0;
        pageBreakPosition = h;
        pageHeight = h;
        currentPageNum++;

        boolean hasTitlePage = false;
        pageSize = format;
        pageMargin = margins;
        // Usable height in layout units is the page height minus the top and bottom margins,
        // divided by scale, less 50. For example, height 842, margins 72 and 72, and scale 1 give
        // 648.
        fullHeight = (pageSize.height - pageMargin.top - pageMargin.bottom) / scale - 50;

        // Document width is the first containerWidths entry truncated to int. The sixth argument
        // is true when gostAuth is null or its allowsRtf() returns false.
        if (rtf == null) rtf = new RtfDocument(os, containerWidths.get(0).intValue(), pageSize, pageMargin,
                hasTitlePage, gostAuth == null || !gostAuth.allowsRtf(),
                needMetafileOrChecksum, layoutCache);
        else rtf.pageBreak();
    }

    /**
     * Writes straight into the document's titlePage field, overriding the false passed at
     * construction.
     */
    public void setHasTitlePage(boolean hasTitlePage) {
        rtf.titlePage = hasTitlePage;
    }

    /**
     * Page changes are not tracked here; explicit breaks reach rtf through pageBreak().
     */
    public void startNewPage(int pageNum, PageSize newFormat, TargetRenderer targetRenderer, float scale, int topY,
            int bottomY, float headerHeight, float footerHeight, float footnoteFullHeight) {
    }

    /**
     * Header and footer calls go to rtf without the idle check, so their structure is written in
     * idle mode too.
     */
    @Override
    public void startHeader(boolean firstPage) {
        rtf.startHeader(firstPage);
    }

    @Override
    public void endHeader() {
        rtf.endHeader();
    }

    @Override
    public void startFooter(boolean firstPage) {
        rtf.startFooter(firstPage);
    }

    @Override
    public void endFooter() {
        rtf.endFooter();
    }

    public boolean isRtf() {
        return true;
    }

    public void adjustPageScaleParams() {
    }

    public void startPageBackgroundMode() {
    }

    /**
     * Watermark mode reuses page-markup mode, which produces no output.
     */
    public void startWatermarkMode(float availableHeight) {
        startPageMarkupMode(availableHeight);
    }

    public void startPageMarkupMode(float availableHeight) {
    }

    public void endCurrentPaintMode() {
    }

    public boolean generateForms() {
        return false;
    }

    public void fillRect(Gradient g, int x, int y, int width, int height) {
        if (idle) return;
    }

    public void fillRect(CachedImage image, int x, int y, int width, int height, int shiftX, int shiftY, int id) {
        if (idle) return;
    }

    /**
     * Returns a new black Color when idle or when no colour has been set, so callers never get
     * null. In idle mode a colour set earlier is not returned.
     */
    public Color getColor() {
        if (idle || currentColor == null) return new Color(0, 0, 0);
        return currentColor;
    }

    public void setColor(Color color) {
        // A null colour is ignored and the previous one stays current. Storing and forwarding in
        // one expression keeps currentColor and the document in step.
        if (idle || color == null) return;
        rtf.setColor(currentColor = color);
    }

    public void setClip(int x, int y, int width, int height) {
        if (idle) return;
        rtf.setClip(x, y, width, height);
    }

    public void setClip(Shape clip) {
        if (idle || clip == null) return;
        // Only the bounding rectangle of the shape is sent, so a non-rectangular clip becomes its
        // box.
        Rectangle r = clip.getBounds();
        rtf.setClip(r.x, r.y, r.width, r.height);
    }

    public void resetClip() {
        if (idle) return;
        // An all-zero rectangle is the value this class sends to clear the clip.
        rtf.setClip(0, 0, 0, 0);
    }

    public Object getRenderingHint(RenderingHints.Key key) {
        if (idle) return null;
        return null;
    }

    public void setRenderingHint(RenderingHints.Key key, Object value) {
        if (idle) return;
    }

    public void setPaint(Color color) {
        if (idle) return;
    }

    public void setStroke(Stroke stroke) {
        if (idle) return;
        // Only a BasicStroke updates strokeWidth; any other Stroke keeps the previous width.
        if (stroke instanceof BasicStroke) strokeWidth = ((BasicStroke) stroke).getLineWidth();
    }

    public void setOpacity(float opacity) {
        if (idle) return;
    }

    public void resetOpacity() {
        if (idle) return;
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        if (idle) return;
    }

    public void draw(Shape shape) {
        if (idle) return;
    }

    public void drawRect(int x, int y, int width, int height) {
        if (idle) return;
        x += strokeWidth / 2;
        y += strokeWidth / 2;
    }

    public void drawOval(float x, float y, float w, float h) {
        if (idle) return;
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int num) {
        if (idle) return;
    }

    public void drawCustomRect(int x, int y, int width, int height, int[] radiusX, int[] radiusY, boolean doubleBorder) {
        if (idle) return;
    }

    public void clipCustomRec(int x, int y, int width, int height, int[] radiusX, int[] radiusY) {
    }

    public void fillCustomRec(int x, int y, int width, int height, int[] radiusX, int[] radiusY) {
        if (idle) return;
    }

    public void drawCurvedLine(int x, int y, int width, int height, int side, int correctionX, int correctionY, int[] radiusX, int[] radiusY,
                               int borderTop, int borderBottom, boolean doubleBorder) {
        if (idle) return;
    }

    public void fillRect(int x, int y, int width, int height) {
        if (idle) return;
    }

    public void fillOval(float x, float y, float w, float h) {
        if (idle) return;
    }

    public void setFont(CachedFontMetrics font) {
        if (idle) return;
        rtf.setFont(font);
    }

    /**
     * Writes the RTF character-direction word (\rtlch or \ltrch). The paragraph-direction word
     * (\rtlpar or \ltrpar) is added only when rtlBlock is set. For example, rtlMode(true, false)
     * writes only \rtlch, then applyFont re-emits the current font after the direction change.
     */
    public void rtlMode(boolean isRtl, boolean rtlBlock) {
        if (idle) return;
        if (!rtlInit) {
            rtlInit = true;
            rtf.rtl = isRtl;
        }
        if (isRtl) {
            rtf.writeCmd("\\rtlch");
            if (rtlBlock) rtf.writeCmd("\\rtlpar");
        } else {
            rtf.writeCmd("\\ltrch");
            if (rtlBlock) rtf.writeCmd("\\ltrpar");
        }
        rtf.applyFont();
    }

    /**
     * Writes a raw RTF group opener; every startGroup must be matched by endGroup or the output
     * has unbalanced braces.
     */
    public void startGroup() {
        if (idle) return;
        rtf.writeCmd("{");
    }

    public void endGroup() {
        if (idle) return;
        rtf.writeCmd("}");
    }

    public void drawString(String string, int x, int y) {
        if (idle) return;
        rtf.drawString(string, x, y);
    }

    public void drawString(String string, float x, float y) {
        if (idle) return;
        // Coordinates are truncated toward zero, so 12.9 becomes 12.
        rtf.drawString(string, (int) x, (int) y);
    }

    public void drawImage(CachedImage image, int x, int y, int width, int height, int id, String title,
                          String alt, String lang, String extras, boolean taggedOutput) {
        if (idle) return;
        try {
            // The WMF flag is passed only when extras is exactly "wmf". A
            // ForcedTerminationException from the image is ignored, and this method returns
            // normally.
            rtf.drawImage(image, x, y, width, height, "wmf".equals(extras));
        } catch (ForcedTerminationException ignore) {
        }
    }

    public void addBookmark(int level, String title, String href, Renderer host) {
    }

    /**
     * Destinations reach rtf only through startDestination and endDestination.
     */
    public void addDestination(float pageYpos, String name) {
    }

    public void addAnnotation(BBox position, String htmlTitleAttr) {
    }

    public void addHyperlink(BBox position, String href, URL base, String label) {

    }

    public void addJavaScriptAction(String type, String script) {
    }

    public void embedAttachment(BBox position, CachedItem embeddedFile, String name, String description) {
    }

    /**
     * No state is saved, so popGContext does not restore an earlier clip. It always clears the
     * clip, even when no clip was set after the push.
     */
    public void pushGContext() {
    }

    public void popGContext() {
        if (idle) return;
        rtf.setClip(0, 0, 0, 0);
    }

    /**
     * No form fields are written, which matches generateForms() returning false.
     */
    public void addFormElement(Element elm, int type, BBox frame, String value, String name, boolean checked, List<Option> options,
            boolean multiselect, boolean readOnly, int size, int align, String formFont, float fontSize, String formFontCharRange,
            String title, String lang, String extras) {
    }

    public void applyWatermarkToCurrentPage(String watermarkID, boolean rotated, String alt) {
    }

    public String startWatermarkOutput(float x, float y, PageSize paperSize, float scale, float opacity,
            float wmscale, float angle, boolean print, boolean screen) {
        // Callers get no watermark id back.
        return null;
    }

    public void endWatermarkOutput() {
    }

    public void setDottedDashed(boolean dotted, boolean dashed) {
        if (!idle && (dotted != this.dotted || dashed != this.dashed || strokeWidth != patternWidth)) return;
    }

    //RTF
    public void setHtmlPageMargins(int left, int top, int right, int bottom) {
        // This and the structure methods below forward to rtf without checking idle.
        rtf.setHtmlPageMargins(left, top, right, bottom);
    }

    public void startTable(Color bgColor, boolean noLeadingBreak, float width, float height, int leftMargin, int topMargin,
                           int rightMargin, int bottomMargin, String title, String lang, String extras) {
        // Width is truncated to int; height, title, lang and extras are not passed on.
        rtf.startTable(bgColor, noLeadingBreak, (int) width, leftMargin, topMargin, rightMargin, bottomMargin);
    }

    @Override
    public void startRow(TableCellDescription[] cells, Color bgColor, boolean keepTableTogether, boolean keepRowTogether,
                         boolean headerRow, String title, float width, float height, String lang, String extras) {
        rtf.startRow(cells, bgColor, keepTableTogether, keepRowTogether, headerRow);
    }

    @Override
    public void startCell(Context.StructTag tag, boolean skip, float lineHeight, String title, float width, float height,
                          String lang, String extras) {
        // Right-to-left is detected by the substring "rtl" anywhere in extras, so "x-rtl y"
        // counts. Null extras means left-to-right.
        rtf.startCell(skip, lineHeight, extras != null && extras.contains("rtl"));
    }

    @Override
    public void endCell(boolean skip) {
        rtf.endCell(skip);
    }

    public void endRow() {
        rtf.endRow();
    }

    public void endTable() {
        rtf.endTable();
    }

    public void startParagraph(boolean nomargin, int leftMargin, int topMargin, int rightMargin, int bottomMargin,
                               float lineHeight, Color bgColor, String title, float width, float height, String lang,
                               String extras, boolean span) {
        // Uses the same substring test on extras as startCell; title, width, height and lang are
        // dropped.
        rtf.startParagraph(nomargin, leftMargin, topMargin, rightMargin, bottomMargin, lineHeight, bgColor,
                extras != null && extras.contains("rtl"), span);
    }

    public void endParagraph() {
        rtf.endParagraph();
    }

    public void suspendParagraph() {
        rtf.suspendParagraph();
    }

    public void fakeParagraph(boolean nested) {
        rtf.fakeParagraph(nested);
    }

    public void endBlock() {
        rtf.endBlock();
    }

    public void startFloat(boolean isLeft, String title, float width, float height, String lang, String extras) {
        rtf.startFloat(isLeft);
    }

    public void endFloat() {
        rtf.endFloat();
    }

    public void startPre() {
        rtf.startPre();
    }

    public void startList(boolean numbered, int type, int hash, String title, float width, float height, String lang, String extras) {
        rtf.startList(numbered, type, hash);
    }

    public void startListItem(int level, boolean numbered, String num, int hash, String title, float width, float height,
                              String lang, String extras) {
        // Unlike cells and paragraphs, extras must equal "rtl" exactly, so "rtl x" gives
        // left-to-right.
        rtf.startListItem(level, numbered, num, hash, "rtl".equals(extras));
    }

    public void endListItem(Style.TextAlign align, boolean endsNestedList) {
        rtf.endListItem(align, endsNestedList);
    }

    public void startHyperlink(String href, boolean decorated, String title, float width, float height, int id, String lang, String extras) {
        // The id, title, size and lang are not passed to rtf, and endHyperlink drops its id as
        // well.
        rtf.startHyperlink(href, decorated);
    }

    public void endHyperlink(boolean decorated, int id) {
        rtf.endHyperlink(decorated);
    }

    public void startDestination(String destination) {
        rtf.startDestination(destination);
    }

    public void endDestination(String destination) {
        rtf.endDestination(destination);
    }

    public void startDecoration(int decoration) {
        rtf.startDecoration(decoration);
    }

    public void endDecoration(int decoration) {
        rtf.endDecoration(decoration);
    }

    public void setHAlignment(Style.TextAlign textAlign) {
        rtf.setHAlignment(textAlign);
    }

    public void setVAlignment(String align) {
        rtf.setVAlignment(align);
    }

    public void pageBreak() {
        rtf.pageBreak();
    }

    public void lineBreak() {
        rtf.lineBreak();
    }

    /**
     * The idle flag is fixed at construction, while enable and disable switch state inside rtf at
     * any time.
     */
    public void enable() {
        rtf.enable();
    }

    public void disable() {
        rtf.disable();
    }

    public void setBackground(Color background) {
        rtf.setBackground(background);
    }

    @Override
    public Color getBackground() {
        // Background is read back from rtf rather than from a local field, unlike the colour in
        // getColor.
        return rtf.getBackground();
    }

    @Override
    public void setCellBackground(Color background) {
        rtf.setCellBackground(background);
    }

    @Override
    public void pass(int no) {
        // Author and title are taken as the target renderer has set them after construction.
        rtf.setAuthor(authorName);
        rtf.setTitle(documentTitle);
        rtf.pass(no);
    }

    @Override
    public void drawHorizontalRule(int height, int width, Style.TextAlign align) {
        rtf.drawHorizontalRule(height, width, align);
    }

    public void writeDocument(OutputStream os) {
        // The os argument is not used here; rtf was built on the constructor's stream, and this
        // method only calls rtf.dispose().
        rtf.dispose();
    }
}
