/*
 * Adapts the renderer's drawing and layout calls to a DocxDocument, which writes Word output to
 * the stream given at construction. The constructor fixes the page geometry and creates that
 * document; later calls then stream structure into it, such as headers and footers, paragraphs,
 * tables, lists, floats, footnotes and hyperlinks. writeDocument ends the process by calling
 * dispose. Most shape, fill, stroke and opacity calls leave no mark on the output. The idle flag,
 * set once in the constructor, makes the graphics-state and drawing methods return early, while
 * the structural and metadata calls still reach the document.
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
import com.melvatro.rtf.DocxDocument;
import com.melvatro.rtf.TableCellDescription;
import com.melvatro.util.GOST;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Vector;

public class DocxRenderContext extends TargetRenderContext {

	public String type;
	/**
	 * Receives nearly every call in this class; it is assigned only in the constructor, so any
	 * method that uses it depends on construction having finished.
	 */
	private DocxDocument docx;

	/**
	 * Holds the last color passed to setColor while not idle; getColor falls back to black while
	 * this is null.
	 */
	private Color currentColor;

	private boolean dashed;
	private boolean dotted;
	private float patternWidth;

	/**
	 * When true, color, clip, stroke, font, text, image and shape calls return at once. Table,
	 * paragraph, list, header, footer and metadata calls do not check this flag.
	 */
	private boolean idle;

    /**
     * Sets up the page fields inherited from TargetRenderContext and builds the DocxDocument,
     * sizing it from the first entry of containerWidths.
     */
    public DocxRenderContext(MELVATRO melvatro, TargetRenderer myRenderer, OutputStream os, float pageWidth,
							 float pageHeight, PageSize paperFormat, PageMargins margins, String type,
							 boolean idle, Vector<StatusMessage> statusMessages, GOST.Auth authInfo, boolean wmfMode,
							 FileCache fileCache) {

		super(melvatro, myRenderer, pageWidth, pageHeight, statusMessages);

		this.type = type;
		this.idle = idle;

		pageTopY = 0;
		pageBreakPosition = pageHeight;
		this.pageHeight = pageHeight;

		// Moves the inherited page counter on for the page this context opens.
		currentPageNum ++;
		boolean hasUniqueFirstPage = false;

		pageSize = paperFormat;
		pageMargin = margins;
		// Usable height in unscaled units, less a fixed allowance of 50. For example, a height of
		// 842, margins of 72 top and bottom, and a scale of 1 give (842 - 144) / 1 - 50 = 648.
		fullHeight = ((pageSize.height - pageMargin.top - pageMargin.bottom) / scale) - 50;

		// The boolean passed after hasUniqueFirstPage is true when there is no authInfo, or when
		// it allows neither PDF/A-1b nor PDF/A-1a.
		if (docx == null) {
			docx = new DocxDocument(os, (int) containerWidths.get(0).intValue(), paperFormat,
					pageMargin, hasUniqueFirstPage, (authInfo == null) || !(authInfo.allowsPdfA1b() || authInfo.allowsPdfA1a()), wmfMode, fileCache);
		} else {
			docx.pageBreak();
		}
	}

	public List<DocxDocument.DocxPart> getDocxParts() {
		return docx.getDocxParts();
	}

	/**
	 * Overrides the first-page setting after construction, since the constructor always passes
	 * false for hasUniqueFirstPage.
	 */
	public void setHasTitlePage(boolean has) {
		docx.titlePage = has;
	}

	/**
	 * Has no effect; apart from the constructor, page breaks reach the document only through
	 * pageBreak.
	 */
	public void startNewPage(int pageNum, PageSize fmt, TargetRenderer rend, float scale, int topY,
							 int bottomY, float headerHeight, float footerHeight, float actualFootnotesHeight) {
	}

	/**
	 * Content rendered between startHeader and endHeader, or between startFooter and endFooter,
	 * goes to the document's header or footer. firstPage is passed through unchanged.
	 */
	public void startHeader(boolean firstPage) {
		docx.startHeader(firstPage);
	}

	public void endHeader() {
		docx.endHeader();
	}

	public void startFooter(boolean firstPage) {
		docx.startFooter(firstPage);
	}

	public void endFooter() {
		docx.endFooter();
	}

	/**
	 * Returns true just as isDocx does, so callers that test either one take the Word path.
	 */
	public boolean isRtf() {
		return true;
	}

	public boolean isDocx() {
		return true;
	}

	public void adjustPageScaleParams() {
	}

	public void startPageBackgroundMode() {
	}

	/**
	 * Forwards to startPageMarkupMode, which has no effect, so watermark content gets no special
	 * handling here.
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

	public void fillRect(Gradient gradient, int x, int y, int width, int height) {
		if (idle) {
			return;
		}
	}

	public void fillRect(CachedImage tile, int x, int y, int w, int h, int shiftX, int shiftY, int id) {
	}

	/**
	 * Returns a new black Color when idle or when no color has been set, and otherwise returns the
	 * stored instance itself.
	 */
	public Color getColor() {
		if (idle) {
			return new Color(0, 0, 0);
		}

		if (currentColor == null) {
			return new Color(0, 0, 0);
		}

		return currentColor;
	}

	/**
	 * Keeps the color locally for getColor and also forwards it to the document.
	 */
	public void setColor(Color color) {
		if (idle) {
			return;
		}

		currentColor = color;
		docx.setColor(color);
	}

	public void setClip(int x, int y, int width, int height) {
		if (idle) {
			return;
		}

		docx.setClip(x, y, width, height);
	}

	/**
	 * Only the bounding rectangle of the shape is used. For example, an ellipse at (5, 5) sized 20
	 * by 20 clips to the rectangle (5, 5, 20, 20). A null shape is ignored, so the earlier clip
	 * stays in force.
	 */
	public void setClip(Shape clipShape) {
		if (idle) {
			return;
		}

		if (clipShape != null) {
			Rectangle r = clipShape.getBounds();
			docx.setClip(r.x, r.y, r.width, r.height);
		}
	}

	public void resetClip() {
		if (idle) {
			return;
		}

		// A zero-sized rectangle is the value this class sends to the document to clear clipping;
		// popGContext sends the same value.
		docx.setClip(0, 0, 0, 0);
	}

	public Object getRenderingHint(RenderingHints.Key key) {
		if (idle) {
			return null;
		}

		return null;
    }

    public void setRenderingHint(RenderingHints.Key key, Object val) {
		if (idle) {
			return;
		}
    }

    public void setPaint(Color color) {
		if (idle) {
			return;
		}
    }

    /**
     * Only a BasicStroke updates the inherited strokeWidth. Any other Stroke leaves the previous
     * width in place.
     */
    public void setStroke(Stroke s) {
		if (idle) {
			return;
		}

		if (s instanceof BasicStroke) {
			strokeWidth = ((BasicStroke) s).getLineWidth();
		}
    }

    public void setOpacity(float opacity) {
		if (idle) {
			return;
		}
    }

    public void resetOpacity() {
		if (idle) {
			return;
		}
    }

	public void drawLine(int x1, int y1, int x2, int y2) {
		if (idle) {
			return;
		}
	}

    public void draw(Shape s) {
		if (idle) {
			return;
		}
    }

	public void drawRect(int x, int y, int width, int height) {
		if (idle) {
			return;
		}

		// Moves the corner inward by half the stroke width, truncated. With strokeWidth 3 and x =
		// 10, x becomes (int) 11.5 = 11.
		x = (int) (x + strokeWidth / 2);
		y = (int) (y + strokeWidth / 2);
	}

	public void drawOval(float x, float y, float w, float h) {
		if (idle) {
			return;
		}
   	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		if (idle) {
			return;
		}
	}

	public void drawCustomRect(int x, int y, int w, int h, int[] radiusX, int[] radiusY, boolean doubleBorder) {
		if (idle) {
			return;
		}
	}
	
	public void clipCustomRec(int x, int y, int w, int h, int[] radiusX, int[] radiusY) {
	}

    public void fillCustomRec(int x, int y, int w, int h, int[] radiusX, int[] radiusY) {
		if (idle) {
			return;
		}
    }
    
	public void drawCurvedLine(int x, int y, int width, int height, int side, int correctionX, int correctionY, int[] radiusX, int[] radiusY, int borderTop, int borderBottom, boolean doubleBorder) {
		if (idle) {
			return;
		}
    }

    public void fillRect(int x, int y, int width, int height) {
		if (idle) {
			return;
		}
	}

    public void fillOval(float x, float y, float w, float h) {
		if (idle) {
			return;
		}
    }

	public void setFont(CachedFontMetrics metrics) {
		if (idle) {
			return;
		}

		docx.setFont(metrics);
	}

	/**
	 * Records whether the document's text direction has already been fixed.
	 */
	private boolean rtlInit;

	public void rtlMode(boolean rtl, boolean paragraph) {
		if (idle) {
			return;
		}

		// only the first call decides the document direction
		if (!rtlInit) {
			rtlInit = true;
			docx.rtl = rtl;
		}
		// Runs on every non-idle call, including later calls whose rtl value no longer changes
		// docx.rtl.
		docx.applyFont();
	}

	public void startGroup() {
		if (idle) {
			return;
		}
	}

	public void endGroup() {
		if (idle) {
			return;
		}
	}

	public void drawString(String s, int x, int y) {
		if (idle) {
			return;
		}

		docx.drawString(s, x, y);
    }

	public void drawString(String s, float x, float y) {
		if (idle) {
			return;
		}

		// The float coordinates are cut toward zero by the cast, so 12.9 becomes 12 and -0.5
		// becomes 0.
		docx.drawString(s, (int) x, (int) y);
	}

	public void drawImage(CachedImage img, int x, int y, int w, int h, int id, String title, String alt, String lang, String extras, boolean taggedOutput) {
		if (idle) {
			return;
		}

		try {
			// The wmf flag is true only when extras equals "wmf" exactly. If a
			// ForcedTerminationException occurs, this image is dropped and the method returns
			// normally; other exceptions still propagate.
			docx.drawImage(img, x, y, w, h, "wmf".equals(extras));
		} catch (ForcedTerminationException e) {
			// silently break execution
		}
	}

	public void addBookmark(int level, String bookmarkName, String destinationID, Renderer renderer) {
	}

	public void addDestination(float y, String bookmarkName) {
	}

	public void addAnnotation(BBox bbox, String annotationText) {
	}

	public void addHyperlink(BBox bbox, String reference, URL base, String label) {
	}

	public void addJavaScriptAction(String name, String script) {
	}

	public void embedAttachment(BBox bbox, CachedItem fileRef, String name, String description) {
	}

	public void pushGContext() {
	}

	/**
	 * pushGContext saves nothing, so popGContext clears the clip entirely rather than restoring an
	 * earlier one.
	 */
	public void popGContext() {
		if (idle) {
			return;
		}

		docx.setClip(0, 0, 0, 0);
	}

	public void addFormElement(Element element, int typeIndex, BBox bbox, String value, String name,
							   boolean checked, List<TargetRenderContext.Option> options, boolean multiple, boolean readonly,
							   int size, int align, String formFont, float fontSize, String formFontCharRange,
							   String title, String lang, String extras){
	}

	public void applyWatermarkToCurrentPage(String watermarkID, boolean rotated, String alt) {
	}

	public String startWatermarkOutput(float x, float y, PageSize pageSize, float scale, float alpha, float wmScale, float rotation, boolean print, boolean screen) {
		return null;
	}

	public void endWatermarkOutput() {
	}

	public void setDottedDashed(boolean dotted, boolean dashed) {
		if (idle) {
			return;
		}
		if (dotted != this.dotted || dashed != this.dashed || strokeWidth != patternWidth) {
			return;
		}
	}

	public void setHtmlPageMargins(int left, int top, int right, int bottom) {
		docx.setHtmlPageMargins(left, top, right, bottom);
	}

	public void startTable(Color bgColor, boolean firstChild, float width, float height, int leftMargin, int topMargin, int rightMargin, int bottomMargin, String title, String lang, String extras) {
		// Width is truncated to int. Height, title, lang and extras are not passed on to the
		// document.
		docx.startTable(bgColor, firstChild, (int) width, leftMargin, topMargin, rightMargin, bottomMargin);
	}

	public void applyTableInfo(TableCellDescription[] info) {
		docx.applyTableInfo(info);
	}

	public void startRow(TableCellDescription[] info, Color rowColor, boolean keepTableTogether, boolean keepRowTogether, boolean headerRow, String title, float width, float height, String lang, String extras) {
		docx.startRow(info, rowColor, keepTableTogether, keepRowTogether, headerRow);
	}

	public void startCell(Context.StructTag tag, boolean empty, float lineHeight, String title, float width, float height, String lang, String extras) {
		// Right-to-left is chosen when extras contains "rtl" anywhere, so "dir rtl" qualifies. The
		// tag, title, size and lang are dropped.
		docx.startCell(empty, lineHeight, extras != null && extras.contains("rtl"));
	}

	public void endCell(boolean empty) {
		docx.endCell(empty);
	}

	public void endRow() {
		docx.endRow();
	}

	public void endTable() {
		docx.endTable();
	}

	public void startParagraph(TableCellDescription desc, CachedFontMetrics metrics, boolean rtl) {
		docx.startParagraph(desc, metrics, rtl);
	}

	public void startParagraph(boolean nomargin, int leftMargin, int topMargin, int rightMargin, int bottomMargin, float lineHeight, Color bgColor, String title, float width, float height, String lang, String extras, boolean span) {
		// The rtl flag derived from extras and the span parameter are passed separately. The document
		// receives both.
		docx.startParagraph(nomargin, leftMargin, topMargin, rightMargin, bottomMargin, lineHeight, bgColor, extras != null && extras.contains("rtl"), span);
	}

	public void endParagraph() {
		docx.endParagraph();
	}

	public void suspendParagraph() {
		docx.suspendParagraph();
	}

	@Override
	public void fakeParagraph(boolean nested) {
		docx.fakeParagraph(nested);
	}

	public void endBlock() {
		docx.endBlock();
	}

	public void startFloat(boolean left, String title, float width, float height, String lang, String extras) {
		docx.startFloat(left);
	}

	public void endFloat() {
		docx.endFloat();
	}

	public void startPre() {
		docx.startPre();
	}

	public void startText(String title, float width, float height, int articleId, String lang, String extras) {
		// Maps text articles onto document footnotes; the same articleId must be passed to endText
		// to close the footnote it opened.
		docx.startFootnote(title, articleId, lang, extras);
	}

	public void endText(int articleId) {
		docx.endFootnote(articleId);
	}

	public void startList(boolean ordered, int type, int hash, String title, float width, float height, String lang, String extras) {
		// Delegates with -1 as start.
		startList(ordered, type, hash, -1, title, width, height, lang, extras);
	}

	public void startList(boolean ordered, int type, int hash, int start, String title, float width, float height, String lang, String extras) {
		// Width is truncated to int, while height stays a float. A start of -1 comes from the
		// shorter overload.
		docx.startList(ordered, type, hash, start, (int) width, height);
	}

	public void startListItem(int level, boolean ordered, String num, int hash, String title, float width, float height, String lang, String extras) {
		// Unlike startCell and startParagraph, this requires extras to equal "rtl" exactly, so
		// "dir rtl" yields left-to-right here.
		docx.startListItem(level, ordered, num, hash, height, "rtl".equals(extras));
	}

	public void endListItem(Style.TextAlign hAlignment, boolean hasListsAsDirectChildren) {
		docx.endListItem(hAlignment, hasListsAsDirectChildren);
	}

	public void startHyperlink(String href, boolean decorated, String title, float width, float height, int id, String lang, String extras) {
		// decorated is passed again at endHyperlink, so callers should give the same value to
		// both.
		docx.startHyperlink(href, decorated);
	}

	public void endHyperlink(boolean decorated, int id) {
		docx.endHyperlink(decorated);
	}

	public void startDestination(String name) {
		docx.startDestination(name);
	}

	public void endDestination(String name) {
		docx.endDestination(name);
	}

	public void startDecoration(int decoration) {
		docx.startDecoration(decoration);
	}

	public void endDecoration(int decoration) {
		docx.endDecoration(decoration);
	}

	public void setHAlignment(Style.TextAlign newAlignment) {
		docx.setHAlignment(newAlignment);
	}

	public void setVAlignment(String alignment) {
		docx.setVAlignment(alignment);
	}

	public void writeDots() {
		docx.writeDots();
	}

	public void pageBreak() {
		docx.pageBreak();
	}

	public void lineBreak() {
		docx.lineBreak();
	}

	public void enable() {
		docx.enable();
	}

	public void disable() {
		docx.disable();
	}

	public void setBodyBackground(Color bg) {
		docx.setBodyBackground(bg);
	}

	public void setBackground(Color background) {
		docx.setBackground(background);
	}

	public Color getBackground() {
		return docx.getBackground();
	}

	public void setCellBackground(Color background) {
		docx.setCellBackground(background);
	}

	public void pass(int no) {
		docx.pass(no);
	}

	public void drawHorizontalRule(int height, int width, Style.TextAlign alignment) {
		docx.drawHorizontalRule(height, width, alignment);
	}

	public void drawHorizontalRule(int percentWidth, int width, int height, Style.TextAlign align, Color color, Color shadeColor) {
		docx.drawHorizontalRule(percentWidth, width, height, align, color, shadeColor);
	}

	/**
	 * The document writes to the stream given to the constructor, so the os argument is not used.
	 * dispose completes the output, so call this after all content has been rendered.
	 */
	public void writeDocument(OutputStream os) throws IOException {

		docx.dispose();
	}

	public void setAuthorName(String authorName) {
		// Each metadata setter stores the value in the inherited field and also copies it into the
		// document's properties; setDocumentTitle, setDescription, setKeywords and setSubject
		// follow the same pattern.
		this.authorName = authorName;
		docx.setAuthor(authorName);
	}

	public void setDocumentTitle(String documentTitle) {
		this.documentTitle = documentTitle;
		docx.setTitle(documentTitle);
	}

	public void setDescription(String description) {
		this.description = description;
		docx.setDescription(description);
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
		docx.setKeywords(keywords);
	}

	public void setSubject(String subject) {
		this.subject = subject;
		docx.setSubject(subject);
	}

	public void setDocBackground(Color bg) {
		docx.setDocBackground(bg);
	}

}
