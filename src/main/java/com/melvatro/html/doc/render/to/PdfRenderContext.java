/*
 * Adapts the renderer's drawing, tagging and metadata calls onto a PdfDocumentBuilder held in doc,
 * which is created lazily by the first startNewPage or startWatermarkOutput. startNewPage computes
 * page size, margins and usable height, then opens a page in the builder, while simulateNewPage
 * repeats the same arithmetic without creating or touching the builder. Drawing methods forward to
 * doc, usually with adjustPositionToLineWidth. The context keeps its own copies of the transform,
 * color, font, dash state and artifact flag so it can answer queries, pass the transform with
 * hyperlinks and form fields, and restore it on popGContext. Most methods dereference doc without
 * a check, so a page or watermark must be started first, and the start and end structure calls
 * must nest. writeDocument sets metadata, finalizes pages and writes with the stored password and
 * permissions.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.doc.util.BBox;
import com.melvatro.html.doc.util.LayoutRect;
import com.melvatro.pdf.builder.PdfDocumentBuilder;
import com.melvatro.pdf.parser.InvalidPdfFileFormatException;
import com.melvatro.pdf.parser.PdfDoc;
import com.melvatro.rtf.TableCellDescription;
import com.melvatro.svg.parser.TextStroke;
import com.melvatro.util.GOST;
import com.melvatro.util.ProgressMeter;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class PdfRenderContext extends TargetRenderContext {

    /**
     * Builder that receives all output. It is null until the first startNewPage or
     * startWatermarkOutput, and getBuilder exposes it.
     */
    public PdfDocumentBuilder doc;

    /**
     * Last value passed to setColor, including null, which getColor returns.
     */
    private Color currentColor = new Color(0, 0, 0);

    private FontCache fontCache;

    /**
     * Cache for isInUnitTestMode: -1 means not checked yet, 0 means no and 1 means yes.
     */
    private int testMode = -1;

    /**
     * Ids from registerDestination. The set is created on the first valid id, so null means none
     * are registered.
     */
    private HashSet<String> destinations;

    private String password;

    /**
     * Stays -1 unless setPermissions is called. It goes to doc.write together with password.
     */
    private int permissions = -1;

    private boolean generateBookmarksFromHeadings;

    private boolean generateBookmarksFromAnchors;

    /**
     * dotted, dashed and patternWidth hold the dash state last sent to the builder and the stroke
     * width it was sent for, so setDottedDashed can skip repeated calls.
     */
    private boolean dashed;

    private boolean dotted;

    private float patternWidth;

    /**
     * Font from the last setFont. drawString only decodes surrogate text when this is non-null.
     */
    private CachedFontMetrics font;

    /**
     * Mirror of the builder's transform. applyMatrix extends it, pushGContext and popGContext save
     * and restore it, and watermark output replaces it. Hyperlinks and form fields receive it.
     */
    private AffineTransform currentTransform = new AffineTransform();

    private String pdfFormat;

    /**
     * True only when pdfFormat is exactly "pdfa". It turns off form generation and makes
     * setPermissions add a status message.
     */
    private boolean pdfa1b;

    /**
     * Set between startArtifact and endArtifact. It is passed with patterns, images and
     * hyperlinks, and it stops startImage and endImage from reaching the builder.
     */
    boolean inArtifact;

    public GOST.Auth license;

    public PdfRenderContext(
            MELVATRO melvatro,
            TargetRenderer targetRenderer,
            String pdfFormat,
            float width,
            float pageHeight,
            boolean generateForms,
            FontCache fontCache,
            Vector<StatusMessage> statusMessages,
            ProgressMeter meter
    ) {

        super(melvatro, targetRenderer, width, pageHeight, 0, 0, statusMessages);

        setGenerateForms(generateForms);
        this.fontCache = fontCache;
        this.pdfFormat = pdfFormat;
        // Calling equals on the literal means a null pdfFormat gives false rather than throwing.
        pdfa1b = "pdfa".equals(pdfFormat);
        progressMeter = meter;

    }

    public void setPassword(String pwd) {
        password = pwd;
    }


    /**
     * In PDF/A mode a status message is added, but the permissions are still stored.
     */
    public void setPermissions(int pwd) {
        if (pdfa1b) {
            statusMessages.add(StatusMessage.getMessage(0, null));
        }
        permissions = pwd;
        // If permissions are set without a password, doc.write still receives a non-null password,
        // the string "empty".
        if (password == null) {
            password = "empty";
        }
    }

    public boolean generateForms() {
        // Returns false in PDF/A mode even when form generation was requested.
        return generateForms && !pdfa1b;
    }

    /**
     * Runs the same page-geometry steps as startNewPage but never creates the builder or opens a
     * page in it. The scale, page size, margins and fullHeight fields are updated without
     * producing output.
     */
    public void simulateNewPage(
            int pageNumber,
            PageSize format, TargetRenderer renderer, float scale,
            int topY, int suggestedHeight, float headerHeight,
            float footerHeight, float footnoteHeight
    ) {
        // Rotated pages drop header, footer and footnote heights. Both the superclass call and the
        // fullHeight formula therefore see zeros.
        if (rotated) {
            headerHeight = 0;
            footerHeight = 0;
            footnoteHeight = 0;
        }

        resetIdCounter();

        super.startNewPage(pageNumber, format,
                renderer, scale, topY, suggestedHeight, headerHeight, footerHeight,
                footnoteHeight);

        // Assigned after super.startNewPage, so suggestedHeight is the value left in pageHeight.
        pageHeight = suggestedHeight;

        // A null format asks the renderer for this page's size, given the page number and the
        // maximum page number.
        pageSize = format == null ? renderer.getPageFormat(pageNumber, getMaxPageNum()) : format;

        this.scale = scale;
        setScale(this.scale);
        pageMargin = renderer.getPageMargins(pageNumber, getMaxPageNum());

        if (rotated) {
            pageSize = pageSize.rotate();
            pageMargin = pageMargin.rotate();
            // Example: height 842, top and bottom margins 72 each, scale 1 gives 698. Unrotated
            // with header 20 and footer 30 it would be 648.
            fullHeight = (pageSize.height - pageMargin.top - pageMargin.bottom) / this.scale;
        } else {
            fullHeight = (pageSize.height - pageMargin.top - pageMargin.bottom) / this.scale - headerHeight - footerHeight - footnoteHeight;
        }

    }

    public void startNewPage(
            int pageNumber,
            PageSize format,
            TargetRenderer renderer,
            float scale,
            int topY, int suggestedHeight,
            float headerHeight,
            float footerHeight,
            float footnoteHeight
    ) {

        if (rotated) {
            headerHeight = 0;
            footerHeight = 0;
            footnoteHeight = 0;
        }

        resetIdCounter();

        super.startNewPage(pageNumber, format, renderer, scale, topY, suggestedHeight, headerHeight, footerHeight, footnoteHeight);
        pageHeight = suggestedHeight;

        // Only the first page creates the builder. The base URI is copied once, at creation.
        if (this.doc == null) {
            this.doc = new PdfDocumentBuilder("0.0.1", pdfFormat, fontCache, this);
            if (getBase() != null) {
                this.doc.setBaseUri(getBase());
            }
        }

        // The geometry is computed before doc.startNewPage because the builder is given the final,
        // possibly rotated, size and margins.
        pageSize = format == null ? renderer.getPageFormat(pageNumber, getMaxPageNum()) : format;

        this.scale = scale;
        setScale(this.scale);
        pageMargin = renderer.getPageMargins(pageNumber, getMaxPageNum());

        if (rotated) {
            pageSize = pageSize.rotate();
            pageMargin = pageMargin.rotate();
            fullHeight = (pageSize.height - pageMargin.top - pageMargin.bottom) / this.scale;
        } else {
            fullHeight = (pageSize.height - pageMargin.top - pageMargin.bottom) / this.scale - headerHeight - footerHeight - footnoteHeight;
        }

        try {
            this.doc.startNewPage(pageSize, pageMargin, rotated,
                    scale, headerHeight, footerHeight, footnoteHeight);

         } catch (InvalidPdfFileFormatException e) {
            e.printStackTrace();
        }

    }

    public final void applyMatrix(AffineTransform at) {
        // The transform is concatenated into the mirror even when doc is null, so later hyperlinks
        // and form fields still get the full transform.
        currentTransform.concatenate(at);

        double[] matrix = new double[6];
        // getMatrix fills the six affine values in the order m00, m10, m01, m11, m02, m12, which
        // the builder receives as one array.
        at.getMatrix(matrix);

        if (doc == null) {
            return;
        }

        doc.applyMatrix(matrix);
    }

    public void runHandler(LayoutRect bounds, CustomTag handler, float width, float height) {
        // Position adjustment is switched off while the custom tag paints through a PdfGraphics2D
        // over this context. Afterwards it is set back to true, not to its earlier value.
        setAdjustPositionToLineWidth(false);
        PdfGraphics2D g2d = new PdfGraphics2D(this, fontCache, width, height);
        handler.paint(bounds.x(), bounds.y(), width, height, bounds.width(), bounds.height(), g2d);
        setAdjustPositionToLineWidth(true);
    }

    public void adjustPageScaleParams() {
        doc.adjustPageScaleParams();
    }

    @Override
    public void startPageBackgroundMode() {

        // Background and watermark modes pass true as the first flag, page markup passes false.
        // Only the watermark ignores page rotation.
        doc.startPageMarkupMode(true, rotated);
        setPageMarkupMode(true);
    }

    @Override
    public void startWatermarkMode(float pageHeight) {
        this.pageHeight = pageHeight;
        doc.startPageMarkupMode(true, false);
        setPageMarkupMode(true);
    }

    @Override
    public void startPageMarkupMode(float pageHeight) {
        this.pageHeight = pageHeight;
        doc.startPageMarkupMode(false, rotated);
        setPageMarkupMode(true);
    }

    @Override
    public void endCurrentPaintMode() {
        // After any paint mode the builder's line thickness returns to 1 and its line color to
        // color 0. The markup flag is cleared even when doc is null.
        if (doc != null) {
            doc.endCurrentPaintMode();
            doc.setLineThickness(1f);
            doc.setLineColor(Color.getColor(0));
        }
        setPageMarkupMode(false);
    }

    public float getInitialScale() {
        return initialScale;
    }

    public void setInitialScale(float value) {
        // Sets the working scale as well, but does not push it to the builder. setScale does that
        // once doc exists.
        initialScale = value;
        scale = value;
    }

    public void setScale(float value) {
        // Before the builder exists only the field is set. startNewPage later calls this again
        // after creating doc.
        if (doc != null) {
            doc.setScale(value);
        }
        scale= value;
    }

    public float getScale() {
        return this.scale;
    }

    /**
     * The creator name comes from the system property melvatro.creator.application, falling back to
     * the builder's logo. Throwable is caught so a restricted property read still leaves the
     * default. Metadata must be set before finalizePages. With null output, pages are finalized
     * but nothing is written.
     */
    public void writeDocument(OutputStream output) throws IOException {

        // The builder's logo is the default creator name.
        String cLogo = doc.getLogo();

        try {
            cLogo = System.getProperty("melvatro.creator.application", cLogo);
        } catch (Throwable t) {
        }

        doc.setUserMetaData(userMetadata);
        doc.setInfo("Author", authorName);
        doc.setInfo("Title", documentTitle);
        doc.setInfo("Keywords", keywords);
        doc.setInfo("Subject", subject);
        doc.setInfo("Creator", cLogo);
        doc.addMetadataXml(cLogo);


        doc.finalizePages(1.0, null, false);

        if (output != null) {
            doc.write(output, password, permissions);
        }
    }

    public PdfDoc getBuilder() {
        // Before the first page or watermark this returns null.
        return this.doc;
    }

    public Color getColor() {
        return currentColor;
    }

    public void setColor(Color color) {
        currentColor = color;
        // A null color is stored, so getColor returns null, but the builder keeps its previous
        // line color.
        if (color == null) {
            return;
        }
        doc.setLineColor(color);
    }

    public void fillRect(Gradient gradient, int x, int y, int width, int height) {
        doc.fillRectWithGradient(gradient, x, y, width, height);
    }

    public void fillRect(CachedImage image, int x, int y, int w, int h, int shiftX, int shiftY, int id) {
        doc.fillRectWithPattern(image, x, y, w, h, shiftX, shiftY, id, inArtifact);
    }

    public void setClip(int x, int y, int w, int h) {
        doc.setClip(x, y, w, h);
    }

    public void setClip(Shape area) {
        // Passes the shape with the third flag true, which no other drawShape call here does. A
        // null area leaves the current clip unchanged.
        if (area != null) {
            doc.drawShape(area, false, true, adjustPositionToLineWidth);
        }
    }

    public void resetClip() {
        // The null argument selects the builder's setClip overload that takes one parameter.
        doc.setClip(null);
    }

    public void setPaint(Color color) {
        doc.setLineColor(color);
    }

    public void setStroke(Stroke stroke) {
        // A BasicStroke clears any text stroke and sets the line thickness. A dash array switches
        // to dashed mode. Other Stroke types, apart from TextStroke, are ignored.
        if (stroke instanceof BasicStroke) {
            doc.setTextStroke(null);
            strokeWidth = ((BasicStroke) stroke).getLineWidth();
            doc.setLineThickness(strokeWidth);
            if (((BasicStroke) stroke).getDashArray() != null) {
                setDottedDashed(false, true);
            }
        } else if (stroke instanceof TextStroke) {
            doc.setTextStroke((TextStroke) stroke);
        }
    }

    public void setDottedDashed(boolean dotted, boolean dashed) {
        // Because the width is part of the test, a width change alone sends the flags again. For
        // example, dashed set at width 1 and then again at width 2 calls doc twice.
        if (dotted == this.dotted && dashed == this.dashed && strokeWidth == patternWidth) {
            return;
        }
        this.dotted = dotted;
        this.dashed = dashed;
        this.patternWidth = strokeWidth;
        doc.setDottedDashed(dotted, dashed);
    }

    public Object getRenderingHint(RenderingHints.Key key) {
        // No rendering hints are kept, so the getter always returns null and the setter below
        // ignores its input.
        return null;
    }

    public void setRenderingHint(RenderingHints.Key key, Object value) {
    }

    /**
     * Test mode means the runtime property melvatro.document.id is present. It is checked once; later
     * property changes are not seen.
     */
    public boolean isInUnitTestMode() {
        if (testMode >= 0) {
            return testMode != 0;
        }
        // Set to 0 before the lookup, so a missing font cache or property table is cached as "not
        // test mode".
        testMode = 0;

        if (fontCache != null && fontCache.fileCache != null && fontCache.fileCache.runtimeProperties != null) {
            if (fontCache.fileCache.runtimeProperties.getProperty(PD3_DOCUMENT_ID) != null) {
                testMode = 1;
            }
        }

        return testMode != 0;
    }

    private static final String PD3_DOCUMENT_ID = "melvatro.document.id";

    public void addDiagnostics(String text) {
        // In test mode diagnostics are dropped and never reach the builder.
        if (isInUnitTestMode()) {
            return;
        }
        doc.addDiagnostics(text);
    }

    public void setOpacity(float opacity) {
        // Maps 0..1 onto 0..255 with rounding, and a negative value counts as 1. For example, 0.5
        // gives (int)(127.5 + 0.5) = 128 and -1 gives 255.
        doc.setOpacity((int) (255 * (opacity < 0 ? 1 : opacity) + 0.5f));
    }

    public void resetOpacity() {
        doc.resetOpacity();
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        doc.drawLine(x1, y1, x2, y2, adjustPositionToLineWidth);
    }

    public void draw(Shape shape) {
        doc.drawShape(shape, false, false, adjustPositionToLineWidth);
    }

    public void fill(Shape shape) {
        doc.drawShape(shape, true, false, adjustPositionToLineWidth);
    }

    public void drawRect(int x, int y, int w, int h) {
        doc.drawRectangle(x, y, w, h, adjustPositionToLineWidth);
    }

    public void drawOval(float x, float y, float w, float h) {
        doc.drawOval(x, y, w, h, false, adjustPositionToLineWidth);
    }

    public void fillRect(int x, int y, int w, int h) {
        doc.fillRectangle(x, y, w, h, adjustPositionToLineWidth);
    }

    public void drawPolygon(int[] x, int[] y, int points) {
        // The same builder call as drawPolyline and fillPolygon. The two flags differ: false and
        // true here, false and false for a polyline, true and true for a filled polygon.
        doc.drawPolygon(x, y, points, false, true);
    }

    public void drawPolyline(int[] x, int[] y, int points) {
        doc.drawPolygon(x, y, points, false, false);
    }

    public void fillPolygon(int[] x, int[] y, int points) {
        doc.drawPolygon(x, y, points, true, true);
    }


    public void drawCustomRect(
            int x,
            int y,
            int w,
            int h,
            int[] horizontalInsets,
            int[] verticalInsets,
            boolean doubleBorder
    ) {
        // Fixes the edge argument at 5 and the corrections at -1 and -1, with zero top and bottom
        // border widths. fillCustomRec instead passes corrections 0 and 0 with the fill flag set,
        // and clipCustomRec sets the final flag.
        doc.drawCustomRect(
                x,
                y,
                w,
                h,
                5,
                horizontalInsets,
                verticalInsets,
                -1,
                -1,
                false,
                0,
                0,
                doubleBorder,
                false
        );
    }

    public void fillCustomRec(int x, int y, int w, int h, int[] horizontalInsets, int[] verticalInsets) {
        doc.drawCustomRect(x, y, w, h, 5, horizontalInsets, verticalInsets, 0, 0, true, 0, 0, false, false);
    }

    public void clipCustomRec(int x, int y, int w, int h, int[] horizontalInsets, int[] verticalInsets) {
        doc.drawCustomRect(x, y, w, h, 5, horizontalInsets, verticalInsets, 0, 0, false, 0, 0, false, true);
    }

    public void drawCurvedLine(
            int x,
            int y,
            int w,
            int h,
            int edge,
            int correctionX,
            int correctionY,
            int[] horizontalInsets,
            int[] verticalInsets,
            int topBorderWidth,
            int bottomBorderWidth,
            boolean doubleBorder
    ) {
        // Unlike the other three custom-rect wrappers, this passes the caller's edge, corrections
        // and border widths straight through.
        doc.drawCustomRect(
                x,
                y,
                w,
                h,
                edge,
                horizontalInsets,
                verticalInsets,
                correctionX,
                correctionY,
                false,
                topBorderWidth,
                bottomBorderWidth,
                doubleBorder,
                false
        );
    }

    public void fillOval(float x, float y, float w, float h) {
        doc.drawOval(x, y, w, h, true, adjustPositionToLineWidth);
    }

    public void setFont(CachedFontMetrics font) {
        this.font = font;
        doc.setFont(font);
    }

    public void drawString(String str, int x, int y) {
        // Text containing surrogate pairs is converted with the current font's decodeUTF32 before
        // drawing. Without a font, or without surrogates, the string is drawn as given.
        if (font != null && CachedFontMetrics.hasSurrogates(str)) {
            doc.drawText(x, y, font.decodeUTF32(str));
        } else {
            doc.drawText(x, y, str);
        }
    }

    public void drawString(String str, float x, float y) {
        if (font != null && CachedFontMetrics.hasSurrogates(str)) {
            doc.drawText(x, y, font.decodeUTF32(str));
        } else {
            doc.drawText(x, y, str);
        }
    }

    public void drawImage(CachedImage img, int x, int y, int scaledWidth, int scaledHeight, int id, String title, String alt, String lang, String additional, boolean generateTagForImages) {
        doc.drawImage(img, x, y, scaledWidth, scaledHeight, id, title, alt, additional, inArtifact, lang, generateTagForImages);
    }

    public boolean usesAwt() {
        return false;
    }

    public void addBookmark(int level, String text, String href, Renderer renderer) {
        try {
            doc.addBookmark(level, text, href, renderer);
        } catch (InvalidPdfFileFormatException e) {
            e.printStackTrace();
        }
    }

    public void addDestination(float y, String destinationID) {
        doc.addDestination(y, destinationID);
    }

    public void addAnnotation(BBox bbox, String altText) {
        doc.addAnnotation(bbox, altText);
    }

    public void addHyperlink(BBox position, String url, URL base, String alt) {
        if (isByPageMarkup()) {
        }
        // The URL is registered with the context before the builder records the link together with
        // the current transform and the artifact flag.
        registerLink(url);
        doc.addHyperlink(position, url, base, alt, currentTransform, inArtifact);
    }

    public void addJavaScriptAction(String type, String script) {
        doc.addJavaScriptAction(type, script);
    }

    public void embedAttachment(BBox position, CachedItem content, String filename, String description) throws ForcedTerminationException {
        doc.embedAttachment(position, content, filename, description);
    }

    public void pushGContext() {
        // With no builder nothing is pushed, and popGContext also returns early, so the stack
        // stays balanced.
        if (doc == null) {
            return;
        }
        doc.pushContext();
        // A clone is stored so that later applyMatrix calls do not change the saved transform.
        gStates.push(new GraphicsState(null, (AffineTransform) currentTransform.clone(), null));
    }

    public void popGContext() {
        if (doc == null) {
            return;
        }
        if (!gStates.isEmpty()) {
            GraphicsState state = gStates.pop();
            currentTransform = state.transform;
        } else {
            currentTransform = new AffineTransform();
        }
        // The dash state is cleared before the builder pops its context, so the next stroke starts
        // with solid lines.
        setDottedDashed(false, false);
        doc.popContext();
    }

    public AffineTransform getCurrentTransform() {
        // A copy is returned so callers cannot change the mirror, and a null transform yields
        // identity.
        return (AffineTransform) (currentTransform == null ? new AffineTransform() : currentTransform.clone());
    }

    public void addFormElement(
            Element element,
            int type,
            BBox position,
            String value,
            String name,
            boolean checked,
            List<TargetRenderContext.Option> options,
            boolean multiselect,
            boolean readOnly,
            int size,
            int align,
            String formFont,
            float fontSize,
            String formFontCharRange,
            String title,
            String lang,
            String extras
    ) {
        // Field-level switch: the same test as the renderers', so PDF/A output gets no fields.
        if (!generateForms()) {
            return;
        }
        try {
            // The font is looked up with formFont as the only family, and the glyphs for the
            // declared character range are registered first.
            CachedFontMetrics font = fontCache.getFontMetrics(new String[]{formFont}, 0, fontSize, formFontCharRange);
            font.registerChars(formFontCharRange);
            // The value is capped at 8192 characters before its glyphs are registered with
            // the font.
            if (value != null && value.length() > 8192) {
                value = value.substring(0, 8192);
            }
            font.registerChars(value);

            // Only a color set on the element's own style is used. Otherwise null is passed to the
            // builder.
            Color c = element.style().getOwnColorAttributeValue("color", null);

            doc.addFormElement(
                    type,
                    position,
                    value,
                    name,
                    checked,
                    options,
                    multiselect,
                    readOnly,
                    size,
                    c,
                    align,
                    currentTransform,
                    font,
                    title,
                    extras,
                    lang
            );

        } catch (ForcedTerminationException e) {
            throw e;
        }
    }

    public boolean linkHasLocalDestination(String href) {
        if (destinations == null) {
            return false;
        }
        // "#top" and "top" both match a registered id "top".
        if (href.startsWith("#")) {
            return destinations.contains(href.substring(1));
        }
        return destinations.contains(href);
    }

    public void registerDestination(String id) {
        // Null or empty ids are ignored, so they never make a link count as local.
        if (id == null || id.length() == 0) {
            return;
        }
        if (destinations == null) {
            destinations = new HashSet<String>();
        }
        destinations.add(id);
    }

    public boolean generateBookmarksFromHeadings() {
        return generateBookmarksFromHeadings;
    }

    public boolean generateBookmarksFromAnchors() {
        return generateBookmarksFromAnchors;
    }

    public void setGenerateBookmarksFromAnchors(boolean v) {
        generateBookmarksFromAnchors = v;
    }

    public void setGenerateBookmarksFromHeadings(boolean v) {
        generateBookmarksFromHeadings = v;
    }


    public void applyWatermarkToCurrentPage(String id, boolean rotated, String alt) {
        // Rotated pages use the id with an "r" suffix. For example, "wm1" becomes "wm1r".
        doc.applyWatermarkToCurrentPage(id + (rotated ? "r" : ""), alt);
    }


    public String startWatermarkOutput(float x, float y,
                                       PageSize pageSize, float scale,
                                       float opacity, float wmscale,
                                       float angle,
                                       boolean print,
                                       boolean screen) {
        if (doc == null) {
            // When a watermark comes before any page, the builder is created here, without the
            // base URI.
            doc = new PdfDocumentBuilder("0.0.1", pdfFormat, fontCache, this);
        }

        double sin = Math.sin(Math.toRadians(angle));
        double cos = Math.cos(Math.toRadians(angle));

        // The point is scaled by wmscale, rotated, scaled by scale, then
        // translated to x/y. For a 90 degree angle, cos = 0 and sin = 1.
        currentTransform = new AffineTransform();
        currentTransform.translate(x, y);
        currentTransform.scale(scale, scale);

        currentTransform.concatenate(new AffineTransform(cos, sin, -sin, cos, 0, 0));
        currentTransform.scale(wmscale, wmscale);

        // The builder receives the raw parameters as well, and its returned string is passed back
        // to the caller.
        return doc.startWatermark(
                x,
                y,
                pageSize,
                scale,
                opacity,
                wmscale,
                angle,
                print,
                screen);
    }

    public void endWatermarkOutput() {
        // The transform mirror returns to identity, and the opacity set during watermark output is
        // reset.
        currentTransform = new AffineTransform();
        doc.endWatermark();
        doc.resetOpacity();

    }

    public void startTable(
            Color background,
            boolean firstChild,
            float width,
            float height,
            int leftMargin,
            int topMargin,
            int rightMargin,
            int bottomMargin,
            String title,
            String lang,
            String extras
    ) {
        doc.startTable(background, firstChild, width, height, leftMargin, topMargin, rightMargin, bottomMargin, title, lang, extras);
    }

    public void startTableSection(Context.StructTag tag, String title, float width, float height, String lang, String extras) {
        doc.startTableSection(tag, title, width, height, lang, extras);
    }

    public void startRow(
            TableCellDescription[] description,
            Color background,
            boolean keepTableTogether,
            boolean keepRowTogether,
            boolean headerRow,
            String title,
            float width,
            float height,
            String lang,
            String extras
    ) {
        doc.startRow(description, background, keepTableTogether, keepRowTogether, headerRow, title, width, height, lang, extras);
    }

    public void startCell(Context.StructTag tag, boolean skip, float lineHeight, String title, float width, float height, String lang, String extras) {
        doc.startCell(tag, skip, lineHeight, title, width, height, lang, extras);
    }

    public void endCell(boolean skip) {
        doc.endCell(skip);
    }

    public void endRow() {
        doc.endRow();
    }

    public void endTableSection() {
        doc.endTableSection();
    }

    public void endTable() {
        doc.endTable();
    }

    public void startParagraph(
            boolean nomargin,
            int leftMargin,
            int topMargin,
            int rightMargin,
            int bottomMargin,
            float lineHeight,
            Color bgColor,
            String title,
            float width,
            float height,
            String lang,
            String extras,
            boolean span
    ) {
        doc.startParagraph(nomargin, leftMargin, topMargin, rightMargin, bottomMargin, lineHeight, bgColor, title, width, height, lang, extras);
    }

    public void endParagraph() {
        doc.endParagraph();
    }

    public void startFloat(boolean left, String title, float width, float height, String lang, String extras) {
        doc.startFloat(left, title, width, height, lang, extras);
    }

    public void endFloat() {
        doc.endFloat();
    }

    public void startList(boolean ordered, int type, int hash, String title, float width, float height, String lang, String extras) {
        doc.startList(ordered, type, hash, title, width, height, lang, extras);
    }

    public void startListItem(int level, boolean ordered, String num, int hash, String title, float width, float height, String lang, String extras) {
        doc.startListItem(level, ordered, num, hash, title, width, height, lang, extras);
    }

    public void endListItem(Style.TextAlign align, boolean endsNestedList) {
        doc.endListItem(align, endsNestedList);
    }

    public void endList() {
        doc.endList();
    }

    public void startText(String title, float width, float height, int id, String lang, String extras) {
        // A negative id means no text structure is opened. endText checks the same way, so a pair
        // given the same id stays matched.
        if (id >= 0) {
            doc.startText(title, width, height, id, lang, extras);
        }
    }

    public void endText(int id) {
        if (id >= 0) {
            doc.endText(id);
        }
    }

    public void startHyperlink(String url, boolean decorated, String title, float width, float height, int id, String lang, String extras) {
        doc.startHyperlink(url, decorated, title, width, height, id, lang, extras);
    }

    public void endHyperlink(boolean decorated, int id) {
        doc.endHyperlink(decorated, id);
    }

    public void startArtifact(String title, float width, float height, String lang, String extras) {
        doc.startArtifact(title, width, height, lang, extras);
        // The flag is set after the builder opens the artifact and cleared after it closes it, so
        // calls made in between carry inArtifact as true.
        inArtifact = true;
    }

    public void endArtifact() {
        doc.endArtifact();
        inArtifact = false;
    }

    public boolean startImage(String title, float width, float height, String lang, String extras) {
        // Images inside an artifact get no image structure, and false is returned. endImage skips
        // the builder in the same case.
        if (inArtifact()) {
            return false;
        }
        // Each image structure gets a fresh id from getNewID.
        return doc.startImage(title, getNewID(), width, height, lang, extras);
    }

    public void endImage(boolean imgCreated) {
        if (inArtifact()) {
            return;
        }
        doc.endImage(imgCreated);
    }

    public boolean inArtifact() {
        return inArtifact;
    }

    public void setLang(String lang) {
        doc.setLang(lang);
    }

    public void setLicense(GOST.Auth auth) {
        this.license = auth;
    }

    public void rtlMode(boolean enable, boolean paragraph) {
    }

}
