/*
 * Builds a PDF document from rendering calls by extending PdfDoc. Drawing primitives such as text,
 * shapes, images, patterns and gradients become content-stream operators printed onto currentPage,
 * while fonts, images, graphics states and output intents are registered in the cross-reference
 * table xref. It also builds catalog objects in rootObj: outlines, named destinations, AcroForm
 * fields with appearance streams, link annotations, JavaScript actions and XMP metadata. For
 * tagged output it builds a structure tree whose open path is the structNodes stack, so each start
 * call that pushes an element must be matched by its end call. Watermark drawing temporarily
 * replaces currentPage with a watermark object and restores it from currentPageSav.
 */
package com.melvatro.pdf.builder;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.GlyphItem;
import com.melvatro.fonts.TrueType;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.doc.render.to.Context;
import com.melvatro.html.doc.render.to.Gradient;
import com.melvatro.html.doc.render.to.PdfGraphics2D;
import com.melvatro.html.doc.render.to.TargetRenderContext;
import com.melvatro.html.doc.util.BBox;
import com.melvatro.html.parser.HtmlConstants;
import com.melvatro.pdf.parser.InvalidPdfFileFormatException;
import com.melvatro.pdf.parser.Objects;
import com.melvatro.pdf.parser.PdfDoc;
import com.melvatro.pdf.parser.obj.Array;
import com.melvatro.pdf.parser.obj.Bool;
import com.melvatro.pdf.parser.obj.DictObject;
import com.melvatro.pdf.parser.obj.Int;
import com.melvatro.pdf.parser.obj.Name;
import com.melvatro.pdf.parser.obj.NewStreamObject;
import com.melvatro.pdf.parser.obj.Obj;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.Real;
import com.melvatro.pdf.parser.obj.Ref;
import com.melvatro.pdf.parser.obj.Str;
import com.melvatro.rtf.TableCellDescription;
import com.melvatro.svg.parser.TextStroke;
import com.melvatro.util.Util;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

public class PdfDocumentBuilder extends PdfDoc{

    /**
     * Marker key put on a P struct element that was pushed only to give a span, link or figure a
     * paragraph parent. endText, endHyperlink and popStructNode look for it, remove it and then
     * pop that P as well, so the implicit paragraph closes together with its child.
     */
    private static final String MELVATRO_COMMENT = "PD4MLComment";
    private static final String ICONS_FOLDER = "java:/resources/icons/";
    /**
     * XPACKET_START and XPACKET_END_RW wrap the XMP text built in generatePdfaXml. The end marker
     * with "w" declares the packet writable in place.
     */
    private static final String XPACKET_START = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n";
    private static final String XPACKET_END_RW = "<?xpacket end=\"w\"?>";
	/**
	 * Maps each alias to its image object, for every image and soft mask registered in the
	 * document. lookupImage searches it by alias or by image URI, so each source is written only
	 * once.
	 */
	protected HashMap<String, PdfImageObject> docImages = new HashMap<String, PdfImageObject>();
	/**
	 * A single counter numbers the aliases of images, masks, patterns, gradients and watermarks,
	 * and the default names of form fields, so each such name in the document is distinct.
	 */
	protected int imageCounter;
	/**
	 * Holds one ExtGState dictionary per alpha value, shared by all pages; getGstate only adds a
	 * reference to it in each page's resources.
	 */
	private HashMap<Integer, DictObject> extGStates;
	private HashMap<String, PD4ImageObject> images;
	/**
	 * Maps a destination name, without its leading '#', to its destination array. An empty array
	 * is a placeholder made when a link comes before its target; addDestination fills it later.
	 */
	private HashMap<String, Array> destinations;
	/**
	 * Link annotations in the order addHyperlink made them; addLinkNode ties the struct Link
	 * element to the last one.
	 */
	private ArrayList<DictObject> hyperlinks;

	/**
	 * Set by setFont; drawText reads its alias, size, kerning and emulation flags, so setFont must
	 * run before any text is drawn.
	 */
	private CachedFontMetrics currentFont;
	/**
	 * Maps each alias to its font object, so a font is added to xref once however many pages use
	 * it.
	 */
	private HashMap<String, PdfFontObject> docFonts = new HashMap<String, PdfFontObject>();

	protected int fontCounter;
	/**
	 * The last positive width given to setLineThickness. When asked to adjust for line width,
	 * drawing methods shift coordinates by half of it; for example, a width of 2 moves a rectangle
	 * by 1 point on both axes.
	 */
	private float currentLineThickness = 1;
	/**
	 * The alpha last applied by setLineColor, where 255 means opaque. It lets setLineColor skip
	 * the gs operator when consecutive colours share the same alpha.
	 */
	private int currentOpacity = 255;
	private Color currentLineColor;
	/**
	 * pushContext adds one and popContext subtracts one, so zero means every q printed through
	 * them has its matching Q.
	 */
	private int qCounter;                       // graphics context counter
	private TargetRenderContext ctx;
	/**
	 * Also restored by endPageBackground. It must be set before any code swaps currentPage for a
	 * watermark or background object.
	 */
	protected PdfPageObject currentPageSav;     // used while drawing watermarks
	/**
	 * startNewPage resets it to 1 whenever it opens a fresh sheet and raises it by one for each
	 * further column placed on that sheet.
	 */
	private int columnsOnSheet;                 // pages set as columns on the current page so far
	/**
	 * Created on first use by getCreationDate, so the Info date and the XMP dates of one document
	 * describe the same instant.
	 */
	private GregorianCalendar timestamp;
	/**
	 * Raw map from property name to value. generatePdfaXml casts keys and values to String and
	 * writes each pair as an XMP element.
	 */
	protected HashMap userDefinedProperties;
	/**
	 * Renderers that have already produced a bookmark; addBookmark ignores any later call from the
	 * same renderer.
	 */
	private HashSet<Renderer> bookmarkOriginators;
	/**
	 * The path from the StructTreeRoot to the struct element now open. It stays null until
	 * initStructNodeRoot builds the root and the Document element.
	 */
	private Stack<DictObject> structNodes;
	/**
	 * The same Int object is stored as ParentTreeNextKey, so raising its value in addTextNode
	 * updates the root dictionary in place.
	 */
	private Int parentNodeCounter;
	/**
	 * Parent tree dictionary whose Nums array holds key/value pairs. Page struct ids map to MCID
	 * arrays, and the StructParent keys of annotations map to their struct elements.
	 */
	private DictObject parentTree;
	/**
	 * When non-null, drawShape replaces each shape by the outline this stroke produces and fills
	 * that outline.
	 */
	private TextStroke currentTextStroke;

	/**
	 * The format "pdfa" sets pdfa1b and "pdfua" sets pdfa1a; any other value leaves both false.
	 * With either flag, the sRGB output intent is added to the catalog right away;
	 * createOutputIntents adds it only once.
	 */
	public PdfDocumentBuilder(String version, String pdfFormat, FontCache cache, TargetRenderContext context) {
		super(version, cache);
		newDocument = true;
		currentOpacity = 255;
		ctx = context;
		if ("pdfa".equals(pdfFormat)) {
			pdfa1b = true;
		} else if ("pdfua".equals(pdfFormat)) {
			pdfa1a = true;
		}
		if (pdfa1b | pdfa1a) {
			createOutputIntents();
		}
	}

	/**
	 * With columns (MELVATRO.generateMulticolumn) the pages of the layout are one column wide, and
	 * each run of that many shares a sheet: the next one draws on the current page, moved right by
	 * a column width and the gap.
	 */
	@Override
	public PdfPageObject startNewPage(PageSize pageSize, com.melvatro.PageMargins pageMargins, boolean rotated,
			float scale, float headerHeight, float footerHeight, float footnotesHeight) throws InvalidPdfFileFormatException {
		// With no columns setting there is a single column, so every call opens a fresh page.
		int columns = ctx.melvatro == null ? 1 : ctx.melvatro.getColumns();
		// A fresh sheet is started when there is no page yet, when the page is rotated, or once
		// the current sheet already holds all its columns.
		if (currentPage == null || rotated || columnsOnSheet >= columns) {
			columnsOnSheet = 1;
			return super.startNewPage(pageSize, pageMargins, rotated, scale, headerHeight, footerHeight, footnotesHeight);
		}
		// Each later column keeps the content width and moves right by one column plus the gap.
		// Example: page width 600, margins 50 and 50, gap 20, second column: shift = 1 × (600 −
		// 100 + 20) = 520. The left margin becomes 570 and the right −470, so the content is still
		// 500 wide, and columnsOnSheet becomes 2.
		float shift = columnsOnSheet++ * (pageSize.width - pageMargins.left - pageMargins.right + ctx.melvatro.getColumnGap());
		currentPage.margins = new com.melvatro.PageMargins(pageMargins.left + shift, pageMargins.top,
				pageMargins.right - shift, pageMargins.bottom);
		// The reused page takes the new column's scale; header, footer and footnote heights are
		// stored already multiplied by that scale.
		currentPage.setScale(scale);
		currentPage.headerHeight = headerHeight * scale;
		currentPage.footerHeight = footerHeight * scale;
		currentPage.footnotesHeight = footnotesHeight * scale;
		return currentPage;
	}

	/**
	 * The page markup of a sheet (drawn with its first column, see PdfTargetRenderer.render) spans
	 * all its columns, so its clip does.
	 */
	@Override
	public void startPageMarkupMode(boolean bgmode, boolean rotated) {
		// Saved so the per-column margins can be put back once markup mode has been set up.
		com.melvatro.PageMargins margins = currentPage == null ? null : currentPage.margins;
		int columns = ctx.melvatro == null ? 1 : ctx.melvatro.getColumns();
		// Applies only to foreground markup in the first column of a multi-column sheet: the right
		// margin is pushed out past the other columns and gaps. Example: 3 columns, width 600,
		// margins 50 and 50, gap 20 gives right = 50 − 2 × 520 = −990, for a content width of 600
		// − 50 + 990 = 1540 = 3 × 500 + 2 × 20.
		if (!bgmode && margins != null && columns > 1 && columnsOnSheet == 1) {
			currentPage.margins = new com.melvatro.PageMargins(margins.left, margins.top, margins.right - (columns - 1)
					* (currentPage.width - margins.left - margins.right + ctx.melvatro.getColumnGap()), margins.bottom);
		}
		super.startPageMarkupMode(bgmode, rotated);
		// Restored after super.startPageMarkupMode has used the widened margins.
		if (margins != null) {
			currentPage.margins = margins;
		}
	}

	public final void applyMatrix(double[] matrix) {
		currentPage.applyMatrix(matrix);
	}

	/**
	 * Writes text into the page content stream as comment lines, which viewers do not draw.
	 */
	public void addDiagnostics(String text) {
		if (currentPage == null
				|| text == null
				|| text.trim().length() == 0)
		{
			return;
		}
		// Every newline, including the one before the header line, becomes a newline followed by
		// "%  ", so each line becomes a content-stream comment. Example: "a\nb" ends up as the
		// header comment, an empty comment line, "%  a" and "%  b".
		text = "\nMELVATRO DIAGS\n\n" + text.trim();
		text = text.replaceAll("\n", "\n%  ");
		// The two trailing newlines are appended after the replacement, so they end the last
		// comment rather than starting a new one.
		text = text + "\n\n"; 
		currentPage.print(text);
	}

	/**
	 * Prints one text object at (x, y) in currentFont; each newline in text starts a new line one
	 * font size lower. Both branches build the whole object in buf and print it at the end.
	 */
	public final void drawText(float x, float y, String text) {
		// Null, empty or whitespace-only text prints nothing.
		if (text == null || text.trim().length() == 0) {
			return;
		}
		StringBuilder buf = new StringBuilder();
		// TrueType fonts are addressed by glyph codes written as hex strings; other fonts get
		// single-byte strings.
		if (currentFont.isTTF()) {
			TrueType tt = currentFont.tt;
			if (tt != null
					&& (tt.hasUTF32Map()))
			{
				// Fonts with a UTF-32 map translate the text first, so the glyph lookups below
				// work on the decoded string.
				text = tt.decodeUTF32(text);
			}
			StringBuilder hex = new StringBuilder();
			int kerning[] = null;
			GlyphItem codes[] = null;
			// Shaping is tried only when the font cache supports complex scripts. A load failure
			// is logged and leaves codes null, which falls back to the per-character path.
			if (fontCache.supportComplexScripts()) {
				try {
					codes = currentFont.processLigatures(text);
				} catch (FontFormatException | IOException ff) {
					log(LOG_ERROR, "Failed to load ligatures from '" + currentFont.fontFace + "'");
				}
			} 
			// Shaped path: builds one TJ array of glyph hex codes. A nonzero x adjustment closes
			// the hex string, writes the adjustment as a TJ number and reopens the string before
			// that glyph. Example: glyphs g0 and g1 with posx 0 and −50 give [<g0>-50<g1>].
			if (codes != null) {
				currentFont.registerCodes(codes);
				hex.append("[<");
				for (int i = 0; i < codes.length; i++) {
					int code = 0;
					// first process x position adjustments
					if (codes[i].posx != 0) {
						code = codes[i].posx;
					}
					// TODO: process y position adjustments
					if (code != 0) {
						hex.append(">");
						hex.append(formatDouble(code));
						hex.append("<");
					}
					hex.append(TrueType.asHex(codes[i].glyphCode));
				}
				hex.append(">] ");
			} else {
				// Unshaped path: the characters are registered with the font, and getKerning
				// returns one value per character, or null.
				currentFont.registerChars(text);
				kerning = currentFont.getKerning(text);
				String str = text;
				// Kerned text becomes a TJ array. At each newline the array is closed with TJ, TD
				// moves down by the font size, and a new array opens. StringTokenizer skips empty
				// lines between newlines.
				if (kerning != null && str.length() > 0) {
					hex.append("[");
					StringTokenizer st = new StringTokenizer(text, "\n");
					boolean first = true;
					while (st.hasMoreTokens()) {
						if (!first) {
							hex.append("] TJ\n\t0 -" + formatDouble(currentFont.size)).append(" TD\n\t[");
						}
						String tok = st.nextToken();
						if (tok.length() < 1) {
							continue;
						}
						char[] cx = tok.toCharArray();
						// Four slots per character leave room for the opening marker, one hex run
						// and one number per character, and the closing marker. Example: "AV" with
						// kerning 80 after A gives "<", hex(A), ">-80<", hex(V), ">", which prints
						// as [<hexA>-80<hexV>].
						String[] parts = new String[cx.length * 4];
						// 4 - to accommodate 2 "<"+">" pairs
						int ptr = 0;
						parts[ptr] = "<";
						ptr++;
						for (int i = 0; i < cx.length; i++) {
							if (parts[ptr] == null) {
								parts[ptr] = "" + cx[i];
							} else {
								parts[ptr] = parts[ptr] + cx[i];
							}
							// A TJ number is subtracted from the pen advance in thousandths of the
							// font size, so writing −k widens the gap after that character by k
							// thousandths.
							if (kerning[i] != 0) {
								parts[ptr] = currentFont.tt.convertToHex(parts[ptr]);
								ptr++;
								parts[ptr] = ">" + (-kerning[i]) + "<";
								ptr++;
							}
						}
						parts[ptr] = currentFont.tt.convertToHex(parts[ptr]);
						ptr++;
						parts[ptr] = ">";
						for (int i = 0; i <= ptr; i++) {
							hex.append(parts[i]);
						}
						first = false;
					}
					hex.append("]");
				} else {
					// Unkerned text uses one hex string per line. Each line is shown with Tj, and
					// the next is placed one font size lower with TD.
					hex.append("<");
					StringTokenizer st = new StringTokenizer(text, "\n");
					boolean first = true;
					while (st.hasMoreTokens()) {
						if (!first) {
							hex.append("> Tj\n\t0 -" + formatDouble(currentFont.size)).append(" TD\n\t<");
						}
						String tok = st.nextToken();
						if (tok.length() < 1) {
							continue;
						}
						String hexpart = currentFont.tt.convertToHex(tok);
						hex.append(hexpart);
						first = false;
					}
					hex.append(">");
				}
			}
			// Opens the saved graphics state and the text object. The cm matrix moves the origin
			// to y with the y axis mirrored, Td moves to x, and Tf selects the font resource by
			// alias at the font's size.
			buf.append("q\n\t").
					append("1 0 0 -1 0 ").append(y).append(" cm\n\t").
					append("BT\n\t").
					append(formatDouble(x)).append(" ").append("0").append(" Td\n\t").
					append("/").append(currentFont.getAlias()).
					append(" ").
					append(formatDouble(currentFont.size)).
					append(" Tf\n\t");

			// Italic is emulated with a text matrix whose horizontal shear is 0.21256, about tan
			// 12°, placed at x.
			if (currentFont.emulateItalic()) {
				buf.append("1 0 0.21256 1 " + x + " " + 0 + " Tm\n\t");
			}

			// Bold is emulated with render mode 2 (fill, then stroke) and a stroke width of
			// size/40; for example, a 12 pt font gets a 0.3 pt outline.
			if (currentFont.emulateBold()) {
				float strokeWidth = currentFont.size / 40f;
				buf.append("2 Tr\n\t");
				buf.append(formatDouble(strokeWidth));
				buf.append(" w\n\t");
			}
			buf.append(hex.toString());
			// Arrays from kerning or shaping need TJ; a single string uses Tj.
			if (kerning != null || codes != null) {
				buf.append(" TJ\n\t");
			} else {
				buf.append(" Tj\n\t");
			}
			// line breaks would end the content stream comment
			buf.append("% " + text.replace('\n', ' ').replace('\r', ' ') + "\n\t");
			// Undoes the bold emulation: fill-only render mode and a line width of 1.
			if (currentFont.emulateBold()) {
				buf.append("0 Tr\n\t1 w\n\t");
			}
			// The identity text matrix undoes the shear.
			if (currentFont.emulateItalic()) {
				buf.append("1 0 0 1 0 0 Tm\n\t");
			}
			buf.append("ET\n").append("Q\n");
		} else {
			// Non-TrueType path: characters become single bytes in a Windows-1252 layout. They are
			// written as TJ hex strings when there is kerning, or as one escaped literal string
			// otherwise.
			try {
				char[] cx = text.toCharArray();
				StringBuilder bbuf = new StringBuilder();

				// With kerning, a few characters are replaced first. Any character whose
				// Windows-1252 byte is above 127 is then replaced by the char with that byte
				// value, so convertToHex sees single-byte codes.
				int[] kerning = currentFont.getKerning(text);
				if (kerning != null && text.length() > 0) {
					boolean modified = false;
					for (int i = 0; i < cx.length; i++) {
						// The numero sign becomes superscript one, and Cyrillic capital dje
						// becomes 0x88. Direction marks and thin, en and em spaces become a plain
						// space.
						switch (cx[i]) {
							case '\u2116':
								cx[i] = '\u00B9';
								modified = true;
								break;
							case '\u0402':
								cx[i] = '\u0088';
								modified = true;
								break;
							case '\u200f':
							case '\u200e':
							case '\u2009':
							case '\u2002':
							case '\u2003':
								cx[i] = ' ';
								modified = true;
								break;
						}
						// A negative first byte means a Windows-1252 code from 128 to 255.
						// Example: '€' encodes as 0x80 and is replaced by char 0x80.
						byte[] bx = ("" + cx[i]).getBytes("WINDOWS-1252");
						if (bx.length > 0 && bx[0] < 0) {
							cx[i] = (char) (0xFF & bx[0]);
							modified = true;
						}
					}
					if (modified) {
						text = new String(cx);
					}
					// Builds the same TJ structure as the TrueType branch, but with the font's own
					// convertToHex.
					bbuf.append("[");
					StringTokenizer st = new StringTokenizer(text, "\n");
					boolean first = true;
					while (st.hasMoreTokens()) {
						if (!first) {
							bbuf.append("] TJ\n\t0 -" + formatDouble(currentFont.size)).append(" TD\n\t[");
						}
						String tok = st.nextToken();
						if (tok.length() < 1) {
							continue;
						}
						cx = tok.toCharArray();
						String[] parts = new String[cx.length * 4];
						// 4 - to accommodate 2 "<"+">" pairs
						int ptr = 0;
						parts[ptr] = "<";
						ptr++;
						for (int i = 0; i < cx.length; i++) {
							if (parts[ptr] == null) {
								parts[ptr] = "" + cx[i];
							} else {
								parts[ptr] = parts[ptr] + cx[i];
							}
							if (kerning[i] != 0) {
								parts[ptr] = currentFont.convertToHex(parts[ptr]);
								ptr++;
								parts[ptr] = ">" + (-kerning[i]) + "<";
								ptr++;
							}
						}
						parts[ptr] = currentFont.convertToHex(parts[ptr]);
						ptr++;
						parts[ptr] = ">";
						for (int i = 0; i <= ptr; i++) {
							bbuf.append(parts[i]);
						}
						first = false;
					}
					bbuf.append("]");
				} else {
					// Without kerning, the text is escaped as a literal string and then scanned
					// character by character for bytes that need octal escapes.
					String str = Util.escapePdfString(text);
					cx = str.toCharArray();
					for (int i = 0; i < cx.length; i++) {
						boolean match = false;
						byte ch = 0;
						// Cyrillic dje becomes byte 0x88, written \210. Direction marks and
						// special spaces fall through to match and are written as a space, \40.
						// Zero-width joiners leave ch at 0 and are dropped. Numero becomes 0xB9,
						// written \271.
						switch (cx[i]) {
							case '\u0402':
								ch = -120;
								match = true;
								break;
							case '\u200f':
							case '\u200e':
							case '\u2002':
							case '\u2003':
							case '\u2009':
								ch = ' ';
							case '\u200c':
							case '\u200d':
								// ZERO WIDTH NON JOINER (ZWNJ) and ZERO WIDTH JOINER (ZWJ) -- dropped
								match = true;
								break;
							case '\u2116':
								// NUMERO SIGN -> SUPER 1 (\u00B9 or -71 or 0xB9)
								ch = -71;
								match = true;
								break;
							default:
								break;
						}
						if (match && ch != 0) {
							bbuf.append("\\" + (Integer.toOctalString(ch & 255)));
						}
						// Other characters: a Windows-1252 code above 127 becomes an octal escape,
						// so 'é' (0xE9) becomes \351. A newline closes the string, shows it with
						// Tj and moves one font size down; anything else is copied as is.
						if (!match) {
							byte[] bx = ("" + cx[i]).getBytes("WINDOWS-1252");
							if (bx.length > 0 && bx[0] < 0) {
								bbuf.append("\\" + (Integer.toOctalString(bx[0] & 255)));
							} else if (bx[0] == '\n') {
								bbuf.append(") Tj\n\t0 -" + formatDouble(currentFont.size)).append(" TD\n\t(");
							} else {
								bbuf.append(cx[i]);
							}
						}
					}
				}

				// Same text-object header as the TrueType branch, but without italic or bold
				// emulation.
				buf.append("q\n\t").
						append("1 0 0 -1 0 ").append(y).append(" cm\n\t").
						append("BT\n\t").
						append(formatDouble(x)).append(" ").append("0").append(" Td\n\t").
						append("/").append(currentFont.getAlias()).
						append(" ").
						append(formatDouble(currentFont.size)).
						append(" Tf\n\t");
				// The kerned form is already a bracketed array; the plain form is wrapped in
				// parentheses here.
				if (kerning != null && text.length() > 0) {
					buf.append(bbuf.toString()).append(" TJ\n\t");
				} else {
					buf.append("(").append(bbuf.toString()).append(") Tj\n\t");
				}

				buf.append("ET\n").append("Q\n");

			} catch (UnsupportedEncodingException e) {
				// If the Windows-1252 charset is unavailable, the trace is printed and buf is
				// still empty, so an empty string goes to the page.
				e.printStackTrace(System.err);
			}
		}

		// The whole text object reaches the page in a single print.
		currentPage.print(buf.toString());
	}

	/**
	 * Makes font current for drawText and adds it to the current page's font resources, creating
	 * its document font object on first use. A null font is ignored, and a page must already
	 * exist.
	 */
	public void setFont(CachedFontMetrics font) {
		if (font == null) {
			return;
		}
		String fontID = font.getAlias();
		// A font without an alias gets the next "f" + counter name, such as f0 or f1; that name is
		// its key in docFonts and in the page resources.
		if (fontID == null) {
			fontID = "f" + (fontCounter++);
			font.setAlias(fontID);
		}
		PdfFontObject fo = docFonts.get(fontID);
		if (fo == null) {
			// TrueType fonts follow the cache's embedding settings. Any other font gets a plain
			// PdfFontObject, and in PDF/A or PDF/UA mode status message 2 is recorded for it.
			if (font.isTTF()) {
				fo = new PdfTrueTypeFontObject(xref, fontCache, font,
						fontCache.embedTTFs,
						fontCache.embedAllGlyphs,
						pdfa1b
				);
			} else {
				fo = new PdfFontObject(xref, font);
				if (pdfa1a | pdfa1b) {
					ctx.statusMessages.add(StatusMessage.getMessage(2, null));
				}
			}
			// Registered in xref and docFonts only once, so later calls with the same alias reuse
			// this object.
			xref.add(fo);
			docFonts.put(fontID, fo);
		}
		currentFont = font;
		currentPage.addFont(fo);
	}

	/**
	 * Builds the Encoding dictionary used by form fields. In Differences, an integer sets the code
	 * of the next name, and each further name takes the following code.
	 */
	private DictObject createAcroformEncodingObject(Objects xref) {
		DictObject dict = new DictObject(xref);
		dict.set("Type", new Name("Encoding"));
		Array diffs = new Array(xref);
		// Codes 24 to 31 are breve through tilde; 39 is quotesingle and 96 is grave.
		diffs.add(new Int(24));
		diffs.add(new Name("breve"));
		diffs.add(new Name("caron"));
		diffs.add(new Name("circumflex"));
		diffs.add(new Name("dotaccent"));
		diffs.add(new Name("hungarumlaut"));
		diffs.add(new Name("ogonek"));
		diffs.add(new Name("ring"));
		diffs.add(new Name("tilde"));
		diffs.add(new Int(39));
		diffs.add(new Name("quotesingle"));
		diffs.add(new Int(96));
		diffs.add(new Name("grave"));
		// From 128, the names bullet through zcaron fill codes 128 to 158.
		diffs.add(new Int(128));
		diffs.add(new Name("bullet"));
		diffs.add(new Name("dagger"));
		diffs.add(new Name("daggerdbl"));
		diffs.add(new Name("ellipsis"));
		diffs.add(new Name("emdash"));
		diffs.add(new Name("endash"));
		diffs.add(new Name("florin"));
		diffs.add(new Name("fraction"));
		diffs.add(new Name("guilsinglleft"));
		diffs.add(new Name("guilsinglright"));
		diffs.add(new Name("minus"));
		diffs.add(new Name("perthousand"));
		diffs.add(new Name("quotedblbase"));
		diffs.add(new Name("quotedblleft"));
		diffs.add(new Name("quotedblright"));
		diffs.add(new Name("quoteleft"));
		diffs.add(new Name("quoteright"));
		diffs.add(new Name("quotesinglbase"));
		diffs.add(new Name("trademark"));
		diffs.add(new Name("fi"));
		diffs.add(new Name("fl"));
		diffs.add(new Name("Lslash"));
		diffs.add(new Name("OE"));
		diffs.add(new Name("Scaron"));
		diffs.add(new Name("Ydieresis"));
		diffs.add(new Name("Zcaron"));
		diffs.add(new Name("dotlessi"));
		diffs.add(new Name("lslash"));
		diffs.add(new Name("oe"));
		diffs.add(new Name("scaron"));
		diffs.add(new Name("zcaron "));
		diffs.add(new Int(160));
		diffs.add(new Name("Euro"));
		diffs.add(new Int(164));
		diffs.add(new Name("currency"));
		diffs.add(new Int(166));
		diffs.add(new Name("brokenbar"));
		diffs.add(new Int(168));
		diffs.add(new Name("dieresis"));
		diffs.add(new Name("copyright"));
		diffs.add(new Name("ordfeminine"));
		// Codes 172 to 181 are logicalnot, .notdef at 173, then registered through mu.
		diffs.add(new Int(172));
		diffs.add(new Name("logicalnot"));
		diffs.add(new Name(".notdef"));
		diffs.add(new Name("registered"));
		diffs.add(new Name("macron"));
		diffs.add(new Name("degree"));
		diffs.add(new Name("plusminus"));
		diffs.add(new Name("twosuperior"));
		diffs.add(new Name("threesuperior"));
		diffs.add(new Name("acute"));
		diffs.add(new Name("mu"));
		diffs.add(new Int(183));
		diffs.add(new Name("periodcentered"));
		diffs.add(new Name("cedilla"));
		diffs.add(new Name("onesuperior"));
		diffs.add(new Name("ordmasculine"));
		diffs.add(new Int(188));
		diffs.add(new Name("onequarter"));
		diffs.add(new Name("onehalf"));
		diffs.add(new Name("threequarters"));
		// From 192, the names run without gaps up to ydieresis at 255.
		diffs.add(new Int(192));
		diffs.add(new Name("Agrave"));
		diffs.add(new Name("Aacute"));
		diffs.add(new Name("Acircumflex"));
		diffs.add(new Name("Atilde"));
		diffs.add(new Name("Adieresis"));
		diffs.add(new Name("Aring"));
		diffs.add(new Name("AE"));
		diffs.add(new Name("Ccedilla"));
		diffs.add(new Name("Egrave"));
		diffs.add(new Name("Eacute"));
		diffs.add(new Name("Ecircumflex"));
		diffs.add(new Name("Edieresis"));
		diffs.add(new Name("Igrave"));
		diffs.add(new Name("Iacute"));
		diffs.add(new Name("Icircumflex"));
		diffs.add(new Name("Idieresis"));
		diffs.add(new Name("Eth"));
		diffs.add(new Name("Ntilde"));
		diffs.add(new Name("Ograve"));
		diffs.add(new Name("Oacute"));
		diffs.add(new Name("Ocircumflex"));
		diffs.add(new Name("Otilde"));
		diffs.add(new Name("Odieresis"));
		diffs.add(new Name("multiply"));
		diffs.add(new Name("Oslash"));
		diffs.add(new Name("Ugrave"));
		diffs.add(new Name("Uacute"));
		diffs.add(new Name("Ucircumflex"));
		diffs.add(new Name("Udieresis"));
		diffs.add(new Name("Yacute"));
		diffs.add(new Name("Thorn"));
		diffs.add(new Name("germandbls"));
		diffs.add(new Name("agrave"));
		diffs.add(new Name("aacute"));
		diffs.add(new Name("acircumflex"));
		diffs.add(new Name("atilde"));
		diffs.add(new Name("adieresis"));
		diffs.add(new Name("aring"));
		diffs.add(new Name("ae"));
		diffs.add(new Name("ccedilla"));
		diffs.add(new Name("egrave"));
		diffs.add(new Name("eacute"));
		diffs.add(new Name("ecircumflex"));
		diffs.add(new Name("edieresis"));
		diffs.add(new Name("igrave"));
		diffs.add(new Name("iacute"));
		diffs.add(new Name("icircumflex"));
		diffs.add(new Name("idieresis"));
		diffs.add(new Name("eth"));
		diffs.add(new Name("ntilde"));
		diffs.add(new Name("ograve"));
		diffs.add(new Name("oacute"));
		diffs.add(new Name("ocircumflex"));
		diffs.add(new Name("otilde"));
		diffs.add(new Name("odieresis"));
		diffs.add(new Name("divide"));
		diffs.add(new Name("oslash"));
		diffs.add(new Name("ugrave"));
		diffs.add(new Name("uacute"));
		diffs.add(new Name("ucircumflex"));
		diffs.add(new Name("udieresis"));
		diffs.add(new Name("yacute"));
		diffs.add(new Name("thorn"));
		diffs.add(new Name("ydieresis"));
		// Added to xref so the AcroForm DR dictionary can refer to it.
		dict.set("Differences", diffs);
		xref.add(dict);
		return dict;
	}

	/**
	 * Returns the document font object for the form font's alias, creating one if setFont has not
	 * already. A TrueType font gets embedding on and all-glyph embedding off; any other font uses
	 * the form encoding.
	 */
	private DictObject createAcroformFontObject(Ref formEncodingRef, CachedFontMetrics formFont) {
		PdfFontObject dict = docFonts.get(formFont.getAlias());
		if (dict == null) {
			dict = formFont.isTTF() ? new PdfTrueTypeFontObject(xref, fontCache, formFont, true, false, pdfa1b) : new PdfFontObject(xref, formEncodingRef);
			xref.add(dict);
			docFonts.put(formFont.getAlias(), dict);
		}
		return dict;
	}

	/**
	 * Builds a form XObject whose stream fills its whole width × height box with one blue-grey
	 * colour. It has an identity matrix and the ProcSet-only resources from createResources.
	 */
	private NewStreamObject XgetButtonAp(float width, float height) {
		NewStreamObject dict = new NewStreamObject(xref);
		String data =
				"0.496 0.613 0.723 RG\n"
						+ "0.496 0.613 0.723 rg\n"
						+ "0 0 " + width + " " + height + " re\n"
						+ "f\n";
		dict.set("Subtype", new Name("Form"));
		dict.set("FormType", new Int(1));
		dict.set("Type", new Name("XObject"));
		Array bbox = new Array(xref);
		bbox.add(new Int(0));
		bbox.add(new Int(0));
		bbox.add(new Real(width));
		bbox.add(new Real(height));
		dict.set("BBox", bbox);
		Array matrix = new Array(xref);
		matrix.add(new Int(1));
		matrix.add(new Int(0));
		matrix.add(new Int(0));
		matrix.add(new Int(1));
		matrix.add(new Int(0));
		matrix.add(new Int(0));
		dict.set("Matrix", matrix);
		dict.set("Resources", createResources());
		dict.print(data);
		xref.add(dict);
		return dict;
	}

	private final void updateQCounter(int delta) {
		qCounter += delta;
	}

	/**
	 * The number of q operators from pushContext not yet matched by popContext.
	 */
	public final int getQCounter() {
		return qCounter;
	}

	/**
	 * Saves the graphics state. It must be paired with popContext, because clip, colour and line
	 * settings printed in between stay active until the Q.
	 */
	public final void pushContext() {
		updateQCounter(1);
		currentPage.print("q\n");
	}

	public final void popContext() {
		updateQCounter(-1);
		currentPage.print("Q\n");
	}

	/**
	 * Adds an outline entry for label at the given level, where 1 is the top, linked to href. It
	 * builds any missing parent entries so the tree stays connected.
	 */
	public void addBookmark(int level, String label, String href, Renderer originator) throws InvalidPdfFileFormatException {

		if (label == null && level < 1) {
			return;
		}

		// Each renderer adds at most one bookmark; a repeated call from the same originator is
		// ignored.
		if (bookmarkOriginators == null) {
			bookmarkOriginators = new HashSet<Renderer>();
		} else if (bookmarkOriginators.contains(originator)) {
			return;
		}
		bookmarkOriginators.add(originator);

		DictObject bookmarks = null;
		// The outline root is created on first use and registered in the catalog; PageMode
		// UseOutlines makes viewers open with the bookmarks panel.
		Ref bookmarksRef = (Ref) rootObj.get("Outlines");
		if (bookmarksRef == null) {     // create a new one
			bookmarks = new DictObject(xref);
			bookmarks.set("Type", new Name("Outlines"));
			bookmarks.set("Count", new Int(0));
			xref.add(bookmarks);
			rootObj.set("Outlines", new Ref(bookmarks.id, xref));
			rootObj.set("PageMode", new Name("UseOutlines"));
			bookmarksRef = new Ref(bookmarks.id, xref);
		} else {
			try {
				bookmarks = (DictObject) xref.fetchIfRef(bookmarksRef);
			} catch (InvalidPdfFileFormatException e) {
				e.printStackTrace();
			}
		}

		PdfBookmark prev = null;
		// The root's Last is the most recent top-level entry. It is the anchor both for appending
		// siblings and for descending to a parent.
		Ref prevRef = (Ref) bookmarks.get("Last");
		if (prevRef != null) {
			prev = (PdfBookmark) xref.fetchIfRef(prevRef);
		}

		PdfBookmark outline = new PdfBookmark(xref, this, href, label, level);
		xref.add(outline);

		// add destination as PDF object ref if it's local
		Ref ref = null;
		// A local '#name' link resolves to a destination array, possibly a placeholder that
		// addDestination fills later, and that array becomes Dest.
		if (ctx.linkHasLocalDestination(href) && (ref = getObjectRefForDestinationName(href)) != null) {   // refers to a local destination
			outline.set("Dest", ref);
		}

		// A top-level entry is chained after the previous one with Next and Prev, or becomes
		// First; the root's Last and Count are then updated. Count counts top-level entries only.
		if (level == 1) {   // first-level bookmark
			if (prev != null) {
				prev.set("Next", new Ref(outline.id, xref));
				outline.set("Prev", new Ref(prev.id, xref));
			} else {
				bookmarks.set("First", new Ref(outline.id, xref));
			}
			Int countObj = (Int) bookmarks.get("Count");
			int count = countObj.value;
			bookmarks.set("Last", new Ref(outline.id, xref));
			bookmarks.set("Count", new Int(++count));
			outline.set("Parent", bookmarksRef);
		} else {
			// A deeper entry hangs below the last top-level entry; if there is none, a level-1
			// placeholder is created under the root.
			PdfBookmark current = prev;
			if (current == null) {
				PdfBookmark node = new PdfBookmark(xref, this, 1);
				xref.add(node);
				bookmarks.set("First", new Ref(node.id, xref));
				bookmarks.set("Last", new Ref(node.id, xref));
				bookmarks.set("Count", new Int(1));
				node.set("Parent", bookmarksRef);
				current = node;
			}
			// Walks down through the Last child at each level, creating a placeholder wherever a
			// level is missing. Example: a level-3 bookmark as the very first one creates a
			// level-1 and a level-2 placeholder, then becomes the child of the level-2 one.
			for (int i = 2; i < level; i++) {
				PdfBookmark node = null;
				Ref lastRef = (Ref) current.get("Last");
				if (lastRef != null) {
					node = (PdfBookmark) xref.fetchIfRef(lastRef);
				}
				if (node == null) {
					node = new PdfBookmark(xref, this, i);
					xref.add(node);
					current.addChild(node);
				}
				current = node;
			}
			current.addChild(outline);
		}
	}

	/**
	 * Returns a reference to the destination array for a '#name' link, or null for other links and
	 * for a bare '#'. An unknown name gets an empty placeholder array, so a link may come before
	 * its target and still point to the array that addDestination fills later.
	 */
	Ref getObjectRefForDestinationName(String destination) {
		if (destinations == null) {
			destinations = new HashMap<String, Array>();
		}
		if (!destination.startsWith("#")) {
			return null;
		}
		destination = destination.substring(1);
		if (destination.length() < 1) {
			return null;
		}
		Array coords = destinations.get(destination);
		if (coords != null) {
			return new Ref(coords.id, xref);
		} else {    // add dummy destination
			Array dummy = addDummyDestination(destination);
			return new Ref(dummy.id, xref);
		}
	}

	/**
	 * Creates an empty destination array in xref and registers it under the given name.
	 */
	private Array addDummyDestination(String destinationID) {
		if (destinations == null) {
			destinations = new HashMap<String, Array>();
		}
		Array dest = new Array(xref);
		xref.add(dest);
		destinations.put(destinationID, dest);
		return dest;
	}

	/**
	 * Records where destinationID lies on the current page, but only when some link refers to it.
	 * The first position wins: a filled array is left alone, and a placeholder from an earlier
	 * link is filled in place, so references already handed out stay valid.
	 */
	public void addDestination(float y, String destinationID) {
		if (!ctx.destinationReferenced(destinationID)) {
			return;
		}
		if (destinations == null) {
			destinations = new HashMap<String, Array>();
		}
		Array dest = destinations.get(destinationID);
		if (dest != null) {
			if (dest.size() > 0) {
				return;
			}
		} else {
			dest = new Array(xref);
			xref.add(dest);
		}
		// The array reads [page /FitH top]: the page, fit-width mode, and the physical y of the
		// target.
		dest.add(new Ref(currentPage.id, xref));
		dest.add(new Name("FitH"));
		dest.add(new Real(currentPage.translateToPhysicalY(y)));
		destinations.put(destinationID, dest);
	}

	public void embedAttachment(BBox position, CachedItem item, String name, String description) throws ForcedTerminationException {

		// Descriptions ending in a slash or backslash name folders and are skipped.
		if (description.endsWith("/") || description.endsWith("\\")) {
			return;     // folder -> ignore
		}
		if (position.y + position.height <= 0f) {
			return;     // above the current page
		}
		// PDF/A forbids attachments, so only an info line is logged.
		if (pdfa1b | pdfa1a) {
			log(LOG_INFO, "PDF/A does not allow embedding of attachments. Attachment '" + name + "' ignored.");
			return;
		}

		// Reads the item's bytes through the file cache, which may end the run with
		// ForcedTerminationException, and attaches them to the page at position.
		currentPage.addAttachment(name, description, position, item.getBytes(fontCache.fileCache));
	}

	/**
	 * Stores url as the Base of the catalog URI dictionary, against which relative URI actions are
	 * resolved.
	 */
	public void setBaseUri(URL url) {
		if (url.toString().startsWith("file:")) {
			return; // no BaseURI for filesystem reference points
		}
		DictObject uri = new DictObject(xref);
		uri.set("Base", new Str(url.toString()));
		rootObj.set("URI", uri);
	}

	/**
	 * Attaches JavaScript to the document. An existing AA dictionary in the catalog is reused, and
	 * resolved first if it is stored as a reference.
	 */
	public void addJavaScriptAction(String type, String code) {
		DictObject aa = (DictObject) rootObj.get("AA");
		if (aa == null) {
			aa = new DictObject(xref);
			rootObj.set("AA", aa);
		} else if (aa.getType() == Obj.REF) {
			try {
				aa = (DictObject) xref.fetchIfRef(aa);
			} catch (InvalidPdfFileFormatException e) {
				e.printStackTrace();
			}
		}
		// "printdialog" and "silentprint" replace the code and become OpenAction. Any other type
		// is used as the key in the catalog's AA dictionary as given.
		if (type.indexOf("printdialog") >= 0) {
			code = "this.print(true);";
			type = "OpenAction";
		} else if (type.indexOf("silentprint") >= 0) {
			code = "this.print({bUI: false, bSilent: true});";
			type = "OpenAction";
		}
		// Builds the JavaScript action dictionary. Example: type "silentprint" replaces code with
		// a silent-print call and stores the action as the catalog's OpenAction.
		DictObject js = new DictObject(xref);
		js.set("JS", new Str(code));
		js.set("S", new Name("JavaScript"));
		("OpenAction".equals(type) ? rootObj : aa).set(type, js);
	}

	public void addAnnotation(BBox position, String description) {
		currentPage.addAnnotation(position, description);
	}

	/**
	 * Tells whether a field with this title and field type already exists in the AcroForm. It
	 * compares T and FT, with FT written as a name such as "/Tx". A field that cannot be fetched
	 * is skipped, and a missing AcroForm or Fields array gives false.
	 */
	private boolean formFieldNameAlreadyUsed(String name, String type) {
		DictObject acroForm = null;
		Ref acroFormRef = (Ref) rootObj.get("AcroForm");
		if (acroFormRef == null) {
			return false;
		}
		try {
			acroForm = (DictObject) xref.fetchIfRef(acroFormRef);
		} catch (InvalidPdfFileFormatException e) {
			e.printStackTrace();
			return false;
		}
		Array fields = (Array) acroForm.get("Fields");
		if (fields == null) {
			return false;
		}
		for (int i = 0; i < fields.size(); i++) {
			Ref r = (Ref) fields.get(i);
			try {
				DictObject o = (DictObject) xref.fetchIfRef(r);
				PdfObject t = o.get("T");
				if (t == null || !(t instanceof Str) || !((Str) t).getString().equals(name)) {
					continue;
				}
				if (o.get("FT") == null
						|| !o.get("FT").toString().equals("/" + type)) {
					continue;
				}
				return true;
			} catch (InvalidPdfFileFormatException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * The map is kept as given, and its presence alone makes addMetadataXml write a metadata
	 * stream.
	 */
	public void setUserMetaData(HashMap customProps) {
		userDefinedProperties = customProps;
	}

	/**
	 * Writes the XMP metadata stream and references it from the catalog, but only for PDF/A,
	 * PDF/UA, or when user properties were set.
	 */
	public void addMetadataXml(String creatorTool) {
		if (pdfa1b || pdfa1a || userDefinedProperties != null) {
			NewStreamObject metadata = new NewStreamObject(xref, false);
			xref.add(metadata);
			rootObj.set("Metadata", new Ref(metadata.id, xref));
			metadata.set("Subtype", new Name("XML"));
			metadata.set("Type", new Name("Metadata"));
			metadata.set("Count", new Int(0));

			String code = generatePdfaXml(fontCache.fileCache.runtimeProperties, creatorTool);
			metadata.print(code);

			metadata.pack(this);
		}
	}

	/**
	 * Builds the XMP packet text. The producer is the logo text unless the system property
	 * melvatro.producer.application overrides it; a Throwable while reading that property, such as
	 * a SecurityException, keeps the logo.
	 */
	protected String generatePdfaXml(Properties extraProperties, String creatorTool) {
		String cLogo = creatorTool;
		String pLogo = getLogo();
		try {
			pLogo = System.getProperty("melvatro.producer.application", pLogo);
		} catch (Throwable t) {
		}

		String userMetaDataXML = null;
		// Each user property becomes one element under the pdfx prefix. A key starting with "%%%"
		// loses those three characters and gets no prefix, so key "Dept" gives pdfx:Dept and
		// "%%%foo" gives foo.
		if (userDefinedProperties != null) {
			Iterator ii = userDefinedProperties.keySet().iterator();
			while (ii.hasNext()) {
				String key = (String) ii.next();
				String value = (String) userDefinedProperties.get(key);
				String prefix = "pdfx:";
				if (key.startsWith("%%%")) {
					key = key.substring(3);
					prefix = "";
				}
				key = Util.escapeXmlTagName(key);
				String record = "<"
						+ prefix
						+ key
						+ ">"
						+ Util.prepareForXML(value)
						+ "</"
						+ prefix
						+ key
						+ ">\n";
				if (userMetaDataXML == null) {
					userMetaDataXML = "";
				}
				userMetaDataXML = userMetaDataXML + record;
			}
		}
		// The author and keyword lists are split into rdf:li items by splitMetadataList.
		String formattedKeywords = splitMetadataList(ctx.keywords);
		String formattedAuthor = splitMetadataList(ctx.authorName);

		// CreateDate and MetadataDate both come from getCreationDate with metadata true, so they
		// are equal, and the dc entries appear only for non-null context values. With pdfa1a the
		// packet declares PDF/A-2 conformance A, the PDF/UA extension schema and pdfuaid part 1;
		// with pdfa1b it declares PDF/A-1 conformance B.
		String metadataStr = XPACKET_START +
				"<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"Adobe XMP Core 5.2-c001 63.139439, 2010/09/27-13:37:26        \">\n" +
				"   <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n" +
				"      <rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">\n" +
				"         <xmp:CreateDate>" + getCreationDate(extraProperties, true) + "</xmp:CreateDate>\n" +
				"         <xmp:MetadataDate>" + getCreationDate(extraProperties, true) + "</xmp:MetadataDate>\n" +
				"         <xmp:CreatorTool>" + Util.prepareForXML(cLogo) + "</xmp:CreatorTool>\n" +
				"      </rdf:Description>\n" +
				"      <rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n" +
				"         <dc:format>application/pdf</dc:format>\n" +
				(ctx.documentTitle == null ? "" : "         <dc:title>\n" +
						"            <rdf:Alt>\n" +
						"               <rdf:li xml:lang=\"x-default\">" + Util.prepareForXML(ctx.documentTitle) + "</rdf:li>\n" +
						"            </rdf:Alt>\n" +
						"         </dc:title>\n") +
				(ctx.authorName == null ? "" : "         <dc:creator>\n" +
						"            <rdf:Seq>\n" + formattedAuthor +
						"            </rdf:Seq>\n" +
						"         </dc:creator>\n") +
				(ctx.keywords == null ? "" : "         <dc:subject>\n" +
						"            <rdf:Bag>\n" + formattedKeywords +
						"            </rdf:Bag>\n" +
						"         </dc:subject>\n") +
				(ctx.subject == null ? "" : "         <dc:description>\n" +
						"            <rdf:Alt>\n" +
						"               <rdf:li xml:lang=\"x-default\">" + Util.prepareForXML(ctx.subject) + "</rdf:li>\n" +
						"            </rdf:Alt>\n" +
						"         </dc:description>\n") +
				"      </rdf:Description>\n" +
				"      <rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">\n" +
				(ctx.keywords == null ? "" : "         <pdf:Keywords>" + Util.prepareForXML(ctx.keywords) + "</pdf:Keywords>\n") +
				"         <pdf:Producer>" + Util.prepareForXML(pLogo) + "</pdf:Producer>\n" +
				"      </rdf:Description>\n" +
				(!pdfa1a ? "" :
						"      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n" +
								"         <pdfaid:part>2</pdfaid:part>\n" +
								"         <pdfaid:conformance>A</pdfaid:conformance>\n" +
								"      </rdf:Description>\n" +
								"      <rdf:Description rdf:about=\"\" xmlns:pdfaExtension=\"http://www.aiim.org/pdfa/ns/extension/\" xmlns:pdfaSchema=\"http://www.aiim.org/pdfa/ns/schema#\" xmlns:pdfaProperty=\"http://www.aiim.org/pdfa/ns/property#\">\r\n" +
								"          <pdfaExtension:schemas>\r\n" +
								"            <rdf:Bag>\r\n" +
								"              <rdf:li rdf:parseType=\"Resource\">\r\n" +
								"                <pdfaSchema:namespaceURI>http://www.aiim.org/pdfua/ns/id/</pdfaSchema:namespaceURI>\r\n" +
								"                <pdfaSchema:prefix>pdfuaid</pdfaSchema:prefix>\r\n" +
								"                <pdfaSchema:schema>PDF/UA identification schema</pdfaSchema:schema>\r\n" +
								"                <pdfaSchema:property>\r\n" +
								"                  <rdf:Seq>\r\n" +
								"                    <rdf:li rdf:parseType=\"Resource\">\r\n" +
								"                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n" +
								"                      <pdfaProperty:description>PDF/UA version identifier</pdfaProperty:description>\r\n" +
								"                      <pdfaProperty:name>part</pdfaProperty:name>\r\n" +
								"                      <pdfaProperty:valueType>Integer</pdfaProperty:valueType>\r\n" +
								"                    </rdf:li>\r\n" +
								"                    <rdf:li rdf:parseType=\"Resource\">\r\n" +
								"                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n" +
								"                      <pdfaProperty:description>PDF/UA amendment identifier</pdfaProperty:description>\r\n" +
								"                      <pdfaProperty:name>amd</pdfaProperty:name>\r\n" +
								"                      <pdfaProperty:valueType>Text</pdfaProperty:valueType>\r\n" +
								"                    </rdf:li>\r\n" +
								"                    <rdf:li rdf:parseType=\"Resource\">\r\n" +
								"                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n" +
								"                      <pdfaProperty:description>PDF/UA corrigenda identifier</pdfaProperty:description>\r\n" +
								"                      <pdfaProperty:name>corr</pdfaProperty:name>\r\n" +
								"                      <pdfaProperty:valueType>Text</pdfaProperty:valueType>\r\n" +
								"                    </rdf:li>\r\n" +
								"                  </rdf:Seq>\r\n" +
								"                </pdfaSchema:property>\r\n" +
								"              </rdf:li>\r\n" +
								"            </rdf:Bag>\r\n" +
								"          </pdfaExtension:schemas>\r\n" +
								"        </rdf:Description>\r\n" +
								"        <rdf:Description rdf:about=\"\" xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\">\r\n" +
								"          <pdfuaid:part>1</pdfuaid:part>\r\n" +
								"        </rdf:Description>\r\n    "
				) +
				(!pdfa1b ? "" :
						"      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n" +
								"         <pdfaid:part>1</pdfaid:part>\n" +
								"         <pdfaid:conformance>B</pdfaid:conformance>\n" +
								"      </rdf:Description>\n"
				) +

				(userMetaDataXML == null ? "" : "      <rdf:Description rdf:about=\"\" xmlns:pdfx=\"http://ns.adobe.com/pdfx/1.3/\">\n" +
						userMetaDataXML +
						"      </rdf:Description>\n") +

				"   </rdf:RDF>\n" +
				"</x:xmpmeta>\n" +
				XPACKET_END_RW;

		return metadataStr;
	}

	/**
	 * Returns the document timestamp in XMP form when metadata is true, otherwise in PDF date
	 * form. An override, melvatro.document.xmp.date or melvatro.document.date, is returned
	 * unchanged; the system property is checked before extraProperties.
	 */
	protected String getCreationDate(Properties extraProperties, boolean metadata) {
		// The first call fixes the instant, and every later call formats that same instant.
		if (timestamp == null) {
			timestamp = new GregorianCalendar();
		}
		GregorianCalendar ts = timestamp;
		if (metadata) {
			try {
				String docXmpDate = System.getProperty("melvatro.document.xmp.date");
				if (docXmpDate != null) {
					return docXmpDate;
				}
			} catch (Throwable t) {
			}
			if (extraProperties != null) {
				String docXmpDate = extraProperties.getProperty("melvatro.document.xmp.date");
				if (docXmpDate != null) {
					return docXmpDate;
				}
			}
		} else {
			try {
				String docDate = System.getProperty("melvatro.document.date");
				if (docDate != null) {
					return docDate;
				}
			} catch (Throwable t) {
			}
			if (extraProperties != null) {
				String docDate = extraProperties.getProperty("melvatro.document.date");
				if (docDate != null) {
					return docDate;
				}
			}
		}
		// ZONE_OFFSET is in milliseconds. Hours and minutes are split from it without sign, and
		// the sign is written separately.
		int zone = ts.get(Calendar.ZONE_OFFSET);
		int month = ts.get(Calendar.MONTH) + 1;
		int day = ts.get(Calendar.DATE);
		int hour = ts.get(Calendar.HOUR_OF_DAY);
		int minute = ts.get(Calendar.MINUTE);
		int second = ts.get(Calendar.SECOND);
		String result;

		if (metadata) {
			result = ts.get(Calendar.YEAR)
					+ "-"
					+ (month < 10 ? "0" + month : "" + month)
					+
					"-"
					+ (day < 10 ? "0" + day : "" + day)
					+
					"T"
					+ (hour < 10 ? "0" + hour : "" + hour)
					+
					":"
					+ (minute < 10 ? "0" + minute : "" + minute)
					+
					":"
					+ (second < 10 ? "0" + second : "" + second);
			// Example: an offset of −12600000 ms gives zone / 3600000 = −3 and zone / 60000 % 60 =
			// −30, written "-03:30"; an offset of 0 is written "Z".
			int zoneHours = Math.abs(zone / (60 * 60 * 1000));
			int zoneMins = Math.abs(zone / (60 * 1000) % 60);
			result += (zone < 0 ? "-" : zone > 0 ? "+" : "Z") + (zone == 0 ? "" :
					((zoneHours < 10 ? "0" + zoneHours : "" + zoneHours) + ":" +
							(zoneMins < 10 ? "0" + zoneMins : "" + zoneMins)));

		} else {
			// PDF date form: "D:" followed by year, month, day, hour, minute and second, with no
			// separators.
			result = "D:" +
					ts.get(Calendar.YEAR)
					+
					(month < 10 ? "0" + month : "" + month)
					+
					(day < 10 ? "0" + day : "" + day)
					+
					(hour < 10 ? "0" + hour : "" + hour)
					+
					(minute < 10 ? "0" + minute : "" + minute)
					+
					(second < 10 ? "0" + second : "" + second);
			// The PDF form writes the offset with apostrophes, so 19800000 ms becomes +05'30'.
			int zoneHours = Math.abs(zone / (60 * 60 * 1000));
			int zoneMins = Math.abs(zone / (60 * 1000) % 60);
			result += (zone < 0 ? "-" : zone > 0 ? "+" : "Z") + (zone == 0 ? "" :
					((zoneHours < 10 ? "0" + zoneHours : "" + zoneHours) + "'" +
							(zoneMins < 10 ? "0" + zoneMins : "" + zoneMins) + "'"));
		}

		return result;

	}

	/**
	 * Turns a comma- or semicolon-separated list into rdf:li lines. A single token makes the whole
	 * string one item, and null stays null.
	 */
	private String splitMetadataList(String data) {
		if (data == null) {
			return null;
		}
		StringTokenizer st = new StringTokenizer(data, ",;");
		if (st.countTokens() > 1) {
			String result = "";
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// Each leading double-quoted piece becomes its own item and the rest of the token
				// carries on; a quote with no closing partner is dropped. Example: the token "x"y
				// then z gives items x, y and z. Tokens are not trimmed, so "a, b" gives " b" with
				// its leading space.
				while (token.startsWith("\"")) {
					int ind = token.indexOf('"', 1);
					if (ind > 0) {
						result = result
								+ "               <rdf:li>"
								+
								Util.prepareForXML(token.substring(1, ind))
								+
								"</rdf:li>\n";
						token = token.substring(ind + 1);
					} else {
						token = token.substring(1);
					}
				}
				if (token.length() == 0) {
					continue;
				}
				result = result + "               <rdf:li>" + Util.prepareForXML(token) + "</rdf:li>\n";
			}
			return result;
		} else {
			return "               <rdf:li>" + Util.prepareForXML(data) + "</rdf:li>\n";
		}
	}

	/**
	 * Adds an AcroForm field with its widget annotation on the current page, plus a Form struct
	 * element. type 0, 5 and 7 are text fields (Tx), 14 a signature, 8 and 9 choices, and the rest
	 * buttons: 3 a radio group, 10 one radio option, 4 a checkbox, 1 submit, 12 reset.
	 */
	public void addFormElement(
			int type,
			BBox position,
			String value,
			String name,
			boolean checked,
			List<TargetRenderContext.Option> options,
			boolean multiselect,
			boolean readOnly,
			int size,
			Color color,
			int align,
			AffineTransform transform,
			CachedFontMetrics formFont,
			String title,
			String lang,
			String extras) {

		// A field with no name takes "input" plus the shared counter, e.g. input7.
		if (name == null || name.length() == 0) {
			name = "input" + (imageCounter++);
		}
		// The title falls back to the name; addFormNode uses it as the field's TU and as the
		// struct title.
		if (title == null || title.trim().length() == 0) {
			title = name;
		}
		String fieldType = "Btn";
		if (type == 0
				|| type == 7
				|| type == 5) {
			fieldType = "Tx";
		} else if (type == 14) {
			fieldType = "Sig";
		} else if (type == 8
				|| type == 9) {
			fieldType = "Ch";
		}
		// Radio groups and options keep their name, because options find their group by it. Other
		// fields get _1, _2 and so on until no field of the same type uses the name; a second text
		// field "email" becomes "email_1".
		if (type != 10 && type != 3) { // generate a unique name
			String nn = name;
			int ctr = 0;
			while (formFieldNameAlreadyUsed(nn, fieldType)) {
				ctr++;
				nn = name + "_" + ctr;
			}
			name = nn;
		}

		// The AcroForm dictionary is created on first use and referenced from the catalog.
		DictObject acroForm = null;
		Ref acroFormRef = (Ref) rootObj.get("AcroForm");
		if (acroFormRef == null) {     // create a new AcroForm
			acroForm = new DictObject(xref);
			xref.add(acroForm);
			rootObj.set("AcroForm", new Ref(acroForm.id, xref));
		} else {
			try {
				acroForm = (DictObject) xref.fetchIfRef(acroFormRef);
			} catch (InvalidPdfFileFormatException e) {
				e.printStackTrace();
			}
		}

		// setFont registers the font under its alias in docFonts, which getApObject needs in order
		// to reference it from every appearance stream.
		formFont.getFm();
		setFont(formFont);

		// The first field also sets up the form defaults: the Fields array, the encoding and font
		// in DR, and DA with the font size times the page scale (12 × 0.75 gives 9.0).
		// NeedAppearances asks viewers to rebuild field appearances.
		Array fields = (Array) acroForm.get("Fields");
		if (fields == null) {
			fields = new Array(xref);
			acroForm.set("Fields", fields);
			Ref formEncodingRef = new Ref(createAcroformEncodingObject(xref).id, xref);
			Ref formFontRef = new Ref(createAcroformFontObject(formEncodingRef, formFont).id, xref);
			DictObject dr = new DictObject(xref);
			dr.set("PDFDocEncoding", formEncodingRef);
			DictObject font = new DictObject(xref);
			font.set(formFont.getAlias(), formFontRef);
			dr.set("Font", font);
			acroForm.set("DR", dr);
			acroForm.set("DA", new Str("/" + getDaFontName(formFont) + " " +
					(formFont.size * currentPage.scale) + " Tf 0 g"));
			acroForm.set("NeedAppearances", new Bool(true));
		}

		Ref parentRef = new Ref(currentPage.id, xref);

		// Bit 1 of Ff is read-only; the type-specific bits are added to ff further on.
		int ff = 0;
		if (readOnly) {
			ff++;        // 1 << 0 Read-Only Field
		}

		DictObject radioGroup = null;
		// Looks for an existing radio group with this name: a Btn field whose Ff has the Radio
		// (32768) or NoToggleToOff (16384) bit set.
		for (int i = 0; i < fields.size(); i++) {
			Ref r = (Ref) fields.get(i);
			try {
				DictObject o = (DictObject) xref.fetchIfRef(r);
				PdfObject t = o.get("T");
				Int oFF = (Int) o.get("Ff");
				if (t == null || !(t instanceof Str) || !((Str) t).getString().equals(name)) {
					continue;
				}
				if (o.get("FT") == null
						|| !o.get("FT").toString().equals("/Btn")
						|| (0xC000 & oFF.value) == 0) {
					continue;
				}
				radioGroup = o;
				break;
			} catch (InvalidPdfFileFormatException e) {
				e.printStackTrace();
			}
		}

		// A group is a parent field with no widget, Ff = read-only bit + Radio + NoToggleToOff,
		// and an empty Kids array, listed in Fields. The recursive call with type 10 then creates
		// the widget, which finds this group by name and joins its Kids.
		if (type == 3) {    // radio button group
			if (radioGroup == null) {
				radioGroup = new DictObject(xref);
				xref.add(radioGroup);
				radioGroup.set("FT", new Name(fieldType));
				radioGroup.set("F", new Int(4));
				radioGroup.set("P", parentRef);
				radioGroup.set("Ff", new Int(ff + 32768 + 16384));
				radioGroup.set("T", new Str(name));
				radioGroup.set("TU", new Str(name));
				Ref nRef = new Ref(getApObject(position.width, position.height,
						10,
						1, false, null, null, formFont).id, xref);
				radioGroup.set("N", nRef);
				Array kids = new Array(xref);
				radioGroup.set("Kids", kids);
				fields.add(new Ref(radioGroup.id, xref));
			}
			// Checking an option sets the group's V and DV to that option's state name.
			if (checked) {
				radioGroup.set("V", new Name(value));
				radioGroup.set("DV", new Name(value));
			}
			addFormElement(10, position, value, name,
					checked, options, multiselect, readOnly, size, color, align,
					transform, formFont, title, lang, extras);
		} else {
			// Every other type gets a widget annotation; F 4 is the Print flag.
			DictObject input = new DictObject(xref);
			xref.add(input);
			String colorstr = "0 g";
			if (color != null) {
				colorstr = color.toPdfString();
			}
			input.set("DA", new Str("/" + getDaFontName(formFont) + " " +
					(formFont.size * currentPage.scale) + " Tf " + colorstr));

			input.set("Type", new Name("Annot"));
			input.set("Subtype", new Name("Widget"));
			input.set("P", parentRef);
			input.set("F", new Int(4));

			// Rect is in physical page coordinates, so the field sits where the layout placed it.
			Array rect = new Array(xref);
			rect.add(new Real(currentPage.translateToPhysicalX(position.x)));
			rect.add(new Real(currentPage.translateToPhysicalY(position.y)));
			rect.add(new Real(currentPage.translateToPhysicalX(position.x + position.width)));
			rect.add(new Real(currentPage.translateToPhysicalY(position.y + position.height)));
			input.set("Rect", rect);

			// A radio option has two appearance states: Off, an empty "%" stream, and value, a
			// filled dot; AS picks the one shown. Rollover uses the same states, while Down shows
			// the dot for both.
			if (type == 10) {   // single radio option
				Ref offRef = new Ref(getApObject(position.width, position.height, type, 1, false, null, null, formFont).id, xref);
				Ref onRef = new Ref(getApObject(position.width, position.height, type, 2, false, null, null, formFont).id, xref);
				DictObject apd = new DictObject(xref);
				input.set("AP", apd);
				DictObject n = new DictObject(xref);
				n.set("Off", offRef);
				n.set(value, onRef);
				DictObject d = new DictObject(xref);
				d.set("Off", onRef);
				d.set(value, onRef);
				apd.set("N", n);
				apd.set("D", d);
				apd.set("R", n);

				if (checked) {
					input.set("AS", new Name(value));
				} else {
					input.set("AS", new Name("Off"));
				}

				// Joins the group as a kid and points back to it as Parent.
				if (radioGroup != null) {
					((Array) radioGroup.get("Kids")).add(new Ref(input.id, xref));
					input.set("Parent", new Ref(radioGroup.id, xref));
				}
			} else {
				input.set("T", new Str(name));
				// Submit and reset buttons: D is the pressed look, R the rollover look, and N an
				// empty stream.
				if (type == 1
						|| type == 12) {
					DictObject apd = new DictObject(xref);
					input.set("AP", apd);
					apd.set("D",
							new Ref(getApObject(position.width, position.height, type, 1, false, null, null, formFont).id, xref));
					apd.set("R",
							new Ref(getApObject(position.width, position.height, type, 2, false, null, null, formFont).id, xref));
					apd.set("N",
							new Ref(getApObject(position.width, position.height, 10, 1, false, null, null, formFont).id, xref));
				}
			}
			// Checkbox: the on state is named after value, "On" by default. AS, V and DV all
			// follow checked, so a checked box with value "yes" sets all three to /yes.
			if (type == 4) {    // checkbox
				if (value == null) {
					value = "On";
				}
				input.set("FT", new Name(fieldType));
				input.set("Ff", new Int(ff));
				Ref offRef = new Ref(getApObject(position.width, position.height, type, 1, false, null, null, formFont).id, xref);
				Ref onRef = new Ref(getApObject(position.width, position.height, type, 2, false, null, null, formFont).id, xref);
				DictObject apd = new DictObject(xref);
				input.set("AP", apd);
				DictObject n = new DictObject(xref);
				n.set("Off", offRef);
				n.set(value, onRef);
				apd.set("N", n);
				if (checked) {
					input.set("AS", new Name(value));
					input.set("V", new Name(value));
					input.set("DV", new Name(value));
				} else {
					input.set("AS", new Name("Off"));
					input.set("V", new Name("Off"));
					input.set("DV", new Name("Off"));
				}
			} else if (type == 1) {     // submit button
				// Submit: with at least two options, the first is the target URL and the second
				// the method. SubmitForm flags are 4 + 8 = 12 for "get", 4 for "post", 256 for
				// "pdf", 32 for "xfdf", and 0 for "fdf" or any other method.
				String action = "not specified";
				String method = "post";
				if (options != null && options.size() > 1) {
					action = options.get(0).toString();
					if (action == null) {
						action = "";
					}
					method = options.get(1).toString();
				}
				int flags = 0;
				if ("get".equalsIgnoreCase(method)) {
					flags = 4 + 8;
				} else if ("post".equalsIgnoreCase(method)) {
					flags += 4;
				}
				if ("fdf".equalsIgnoreCase(method)) {
					flags += 0;
				} else if ("pdf".equalsIgnoreCase(method)) {
					flags += 256;
				} else if ("xfdf".equalsIgnoreCase(method)) {
					flags += 32;
				}
				// H /P is the push highlight, which shows the D appearance while the button is
				// pressed.
				input.set("H", new Name("P"));
				input.set("FT", new Name(fieldType));
				input.set("Ff", new Int(ff + 65536));        // Ff 17 (bit 17 - pushbutton flag)
				DictObject a = new DictObject(xref);
				a.set("Type", new Name("Action"));
				a.set("S", new Name("SubmitForm"));
				a.set("Flags", new Int(flags));
				DictObject f = new DictObject(xref);
				f.set("FS", new Name("URL"));
				f.set("F", new Str(action));
				a.set("F", f);
				input.set("A", a);
			} else if (type == 12) {    // reset button
				// Reset: a pushbutton whose action resets the form's fields.
				DictObject dr = new DictObject(xref);
				input.set("H", new Name("P"));
				input.set("DR", dr);
				input.set("FT", new Name(fieldType));
				input.set("Ff", new Int(ff + 65536));
				DictObject a = new DictObject(xref);
				a.set("Type", new Name("Action"));
				a.set("S", new Name("ResetForm"));
				input.set("A", a);
			} else if (type == 0
					|| type == 7
					|| type == 5) {

				// Type 7 adds 4096 and type 5 adds 8192 to Ff; Q passes align through as the
				// quadding code (0 left, 1 centred, 2 right).
				if (type == 0) {
					ff += 0;
				} else if (type == 7) {
					ff += 4096;        //  1 << 12 = 4096 ; 1 << 13 = 8192
				} else {
					ff += 8192;
				}
				input.set("Q", new Int(align));
				input.set("FT", new Name(fieldType));
				input.set("Ff", new Int(ff));
				if (value != null) {
					input.set("V", new Str(value));
					input.set("DV", new Str(value));
				}
				// The normal appearance shows the initial value at (2, 2).
				Ref normApRef = new Ref(getApObject(position.width, position.height, type, 3, false, value, null, formFont).id, xref);
				DictObject apd = new DictObject(xref);
				apd.set("N", normApRef);
				input.set("AP", apd);

			} else if (type == 14) {    // signature field
				// Signature: only appearance characteristics with a white background.
				input.set("FT", new Name(fieldType));
				DictObject mk = new DictObject(xref);
				Array bg = new Array(xref);
				bg.add(new Int(1));
				bg.add(new Int(1));
				bg.add(new Int(1));
				mk.set("BG", bg);
				input.set("MK", mk);
			} else if (type == 8
					|| type == 9) {

				// Multiselect sets 1 << 21 (2097152), and type 9 adds 1 << 17 (131072), the combo
				// flag.
				ff += multiselect ? 1 << 21 : 0;            // Multiselect (bit 22)
				if (type == 9) {
					ff += 1 << 17;
				}

				Array multiselected = new Array(xref);
				input.set("FT", new Name(fieldType));            // Ch form field type
				input.set("Ff", new Int(ff));
				DictObject mk = new DictObject(xref);            // MK - form field appearance characteristics dictionary
				Array bg = new Array(xref);
				bg.add(new Int(1));
				bg.add(new Int(1));
				bg.add(new Int(1));
				mk.set("BG", bg);
				input.set("MK", mk);
				// Opt entries are [export value, display text]; the export value falls back to the
				// text when the option has none.
				Array optx = new Array(xref);
				input.set("Opt", optx);
				PdfObject valSelected = null;
				int indSelected = -1;
				int i = 0;
				for (Iterator<TargetRenderContext.Option> ii = options.iterator(); ii.hasNext(); ) {
					TargetRenderContext.Option opt = ii.next();
					String row = opt.getText();
					String val = opt.getValue();
					String xOption;

					if (val == null) {
						xOption = row;
					} else {
						xOption = val;
					}

					Array option = new Array(xref);
					option.add(new Str(xOption));
					option.add(new Str(row));

					optx.add(option);
					// With multiselect, every selected index goes into I, and a second selection
					// turns V into an array. With single selection, only the first selected index
					// and value are kept.
					if (opt.isSelected()) {
						if (multiselect) {
							multiselected.add(new Int(i));
							if (valSelected == null) {
								valSelected = new Str(opt.getValue());
							} else {
								Array newArray = new Array(xref);
								newArray.add(valSelected);
								newArray.add(new Str(opt.getValue()));
								valSelected = newArray;
							}
						} else {
							if (multiselected.size() == 0) {
								multiselected.add(new Int(i));
							}
							if (valSelected == null) {
								valSelected = new Str(opt.getValue());
							}
						}
						if (indSelected < 0) {
							indSelected = i;
						}
					}
					i++;
				}
				if (valSelected != null) {
					input.set("V", valSelected);
					input.set("DV", valSelected);
				}
				input.set("I", multiselected);        // indexes of elements to be checked
				if (align != 0) {
					input.set("Q", new Int(align));
				}
				// TI is set when the first selected index lies past the visible rows; size 4 with
				// selected index 6 gives TI 6, so the list opens scrolled to it.
				if (indSelected > 0 && indSelected >= size) {
					input.set("TI", new Int(indSelected));
				}
				Ref normApRef = new Ref(getApObject(position.width, position.height, type, 3, false, null, options, formFont).id, xref);
				DictObject apd = new DictObject(xref);
				apd.set("N", normApRef);
				input.set("AP", apd);
			}
			if (type != 10) {    // a radio option is listed only as a kid of its group
				fields.add(new Ref(input.id, xref));
			}
			// Every widget, radio options included, is listed in the page's Annots. StructParent
			// takes the next value of pageStructIdCounter, and addFormNode maps that key to the
			// Form element.
			currentPage.getAnnotationsArray().add(new Ref(input.id, xref));
			input.addEntry("StructParent", new Int(pageStructIdCounter++));
			addFormNode(input, title, null, lang, position.width, position.height, extras);
		}
	}

	/**
	 * Builds the font name for DA: the AWT PostScript name plus ",Bold", ",Italic" or
	 * ",BoldItalic" according to the AWT style flags.
	 */
	private String getDaFontName(CachedFontMetrics formFont) {
		Font f = formFont.getFm().getFont();
		String suffix = "";
		if (f.isBold() && f.isItalic()) {
			suffix = suffix + ",BoldItalic";
		} else if (f.isBold()) {
			suffix = suffix + ",Bold";
		} else if (f.isItalic()) {
			suffix = suffix + ",Italic";
		}
		return formFont.getFm().getFont().getPSName() + suffix;
	}

	/**
	 * Returns one appearance stream: a form XObject with BBox [0 0 width height] and the form font
	 * as its resource, or null for an unhandled inputType. apType 1 is the off or normal look, 2
	 * the on or rollover look, and 3 the look showing a value; a stream of just "%" draws nothing.
	 * docFonts must already hold the form font's alias.
	 */
	public NewStreamObject getApObject(float width,
									   float height,
									   int inputType,
									   int apType,
									   boolean disabled,
									   String value,
									   List<TargetRenderContext.Option> options,
									   CachedFontMetrics formFont) {
		NewStreamObject result = new NewStreamObject(xref);
		result.set("Subtype", new Name("Form"));
		Array bbox = new Array(xref);
		bbox.add(new Int(0));
		bbox.add(new Int(0));
		bbox.add(new Real(width));
		bbox.add(new Real(height));
		result.set("BBox", bbox);
		Array matrix = new Array(xref);
		matrix.add(new Int(1));
		matrix.add(new Int(10));
		matrix.add(new Int(10));
		matrix.add(new Int(1));
		matrix.add(new Int(10));
		matrix.add(new Int(10));
		DictObject resources = new DictObject(xref);
		DictObject fonts = new DictObject(xref);
		PdfFontObject fo = docFonts.get(formFont.getAlias());
		fonts.set(formFont.getAlias(), new Ref(fo.id, xref));
		resources.set("Font", fonts);
		result.addEntry("Resources", resources);

		// The dot is a circle made of four Bézier arcs with control distance 0.5523 on a unit
		// circle, scaled to a radius of 2/9 of the width and centred. A width and height of 18
		// give radius 4 at (9, 9).
		if (inputType == 10) {     // radio option: filled circle
			String data = "";
			switch (apType) {
				case 1:
					data = "%";
					break;
				case 2:
					data =
							"0 0 0 RG\n"
									+ "0 0 0 rg\n"
									+
									"q\n" +
									"0.05 w\n" +
									(width * 2 / 9) +
									" 0 0 " +
									((width * 2) / 9) +
									" " +
									width / 2 +
									" " +
									height / 2 +
									" cm\n" +
									"0 1 m\n" +
									".5523 1  1 .5523  1 0 c\n" +
									"1 -.5523  .5523 -1  0 -1 c\n" +
									"-.5523 -1  -1 -.5523  -1 0 c\n" +
									"-1 .5523  -.5523 1  0 1 c\n" +
									"f\n" +
									"Q\n";
					break;
			}
			result.print(data);
			xref.add(result);
			return result;
		} else if (inputType == 4) {     // checkbox: check mark
			String data = "";
			switch (apType) {
				case 1:
					data = "%";
					break;
				case 2:
					// The check mark runs through (h/4, h/2), (h/3, h/5) and (3h/4, 4h/5), all
					// taken from the height; h = 12 gives (3, 6), (4, 2.4) and (9, 9.6).
					float xx[] = {
							height / 4f,
							height * 4f / 12f,
							height * 3f / 4f
					};
					float yy[] = {
							height / 2f,
							height / 5f,
							height * 4f / 5f
					};
					data =
							"q\n0 0 0 RG\n" +
									"0 0 0 rg\n" +
									xx[0] + " " + yy[0] + " m\n" +
									xx[1] + " " + yy[1] + " l\n" +
									xx[2] + " " + yy[2] + " l\n" +
									"S\n" +
									"Q\n";
					break;
			}
			result.print(data);
			xref.add(result);
			return result;
		} else if (inputType == 1
				|| inputType == 12) {     // submit / reset buttons
			String data = "";
			switch (apType) {
				// Normal button look: the whole box is filled blue-grey.
				case 1:
					data =
							"0.496 0.613 0.723 RG\n"
									+ "0.496 0.613 0.723 rg\n"
									+ "0 0 " + width + " " + height + " re\n"
									+ "f\n";
					break;
				// Rollover look: a lighter outline 1.5 inside the edge and a darker one 0.5
				// inside, both closed and stroked.
				case 2:
					data =
							"0.696 0.813 0.923 RG\n"
									+ "0.696 0.813 0.923 rg\n"
									+ "1.5 1.5 " + (width - 3) + " " + (height - 3) + " re\n"
									+ "s\n"
									+ "0.496 0.613 0.723 RG\n"
									+ "0.496 0.613 0.723 rg\n"
									+ "0.5 0.5 " + (width - 1) + " " + (height - 1) + " re\n"
									+ "s\n";
					break;
			}
			result.print(data);
			xref.add(result);
			return result;

		} else if (inputType == 10) {
			String data = "";
			switch (apType) {
				case 1:
					data = "%";
					break;
				case 2:
					data =
							"0 0 0 RG\n"
									+ "0 0 0 rg\n"
									+
									"q\n" +
									"0.05 w\n" +
									(width * 2 / 9) +
									" 0 0 " +
									((width * 2) / 9) +
									" " +
									width / 2 +
									" " +
									height / 2 +
									" cm\n" +
									"0 1 m\n" +
									".5523 1  1 .5523  1 0 c\n" +
									"1 -.5523  .5523 -1  0 -1 c\n" +
									"-.5523 -1  -1 -.5523  -1 0 c\n" +
									"-1 .5523  -.5523 1  0 1 c\n" +
									"f\n" +
									"Q\n";
					break;
			}
			result.print(data);
			xref.add(result);
			return result;


		} else if (inputType == 8
				|| inputType == 9) {     // list box / combo box
			String data = "";
			switch (apType) {
				// Draws each option on its own line at a fixed 12 pt, starting 15 below the top;
				// height 40 places lines at 25, 13, 1 and −11, and anything outside the BBox is
				// clipped. /Tx BMC … EMC marks the content as variable text.
				case 3:
					float fontHeight = 12f;
					StringBuilder sb = new StringBuilder(
							"/Tx BMC\n" +
									"q\n" +
									"0.600006 0.756866 0.854904 rg\n" +
									"1 " + (height - fontHeight - 4) + " " + (width - 2) + " " + (height - 10) + " re\n" +
									"f\n" +
									"0 g\n");
					float y = height - 3f - fontHeight;

					for (int i = 0; i < options.size(); i++) {
						sb.append(
								"BT\n" +
										"/" + formFont.getAlias() + " " + fontHeight + " Tf\n" +
										"0 g\n" +
										"2 " + y + " Td\n" +
										new Str(options.get(i).getText()).toString() + " Tj\n" +
										"ET\n");
						y = y - fontHeight;
					}
					sb.append(
							"Q\n" +
									"EMC\n");
					data = sb.toString();
					break;
				default:
					data = "%";
					break;
			}
			result.print(data);
			xref.add(result);
			return result;
		} else if (inputType == 0
				|| inputType == 7) {     // text / password fields
			String data = "";
			switch (apType) {
				// The value is drawn at (2, 2) in the field font, at its size times the page
				// scale.
				case 3:
					data =
							"BT\n" +
									"/" + formFont.getAlias() + " " + (formFont.size * currentPage.scale) + " Tf 0 g\n" +
									"2 2 Td\n" +
									new Str(value).toString() + " Tj\n" +
									"ET\n";
					break;
				default:
					data = "%";
					break;
			}
			result.print(data);
			xref.add(result);
			return result;
		} else if (inputType == 5) {     // file field
			String data = "";
			switch (apType) {
				// File fields draw the value at a fixed 12 pt.
				case 3:
					data =
							"/Tx BMC\n" +
									"BT\n" +
									"/" + formFont.getAlias() + " 12.0 Tf 0 g\n" +
									"2 2 Td\n" +
									new Str(value).toString() + " Tj\n" +
									"ET\n" +
									"EMC\n";
					break;
				default:
					data = "%";
					break;
			}
			result.print(data);
			xref.add(result);
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Returns resources holding only a ProcSet array.
	 */
	private DictObject createResources() {
		DictObject resources = new DictObject(xref);
		Array procSet = new Array(xref);
		resources.addEntry("ProcSet", procSet);
		procSet.add(new Name("PDF"));
		procSet.add(new Name("Text"));
		procSet.add(new Name("ImageB"));
		procSet.add(new Name("ImageC"));
		procSet.add(new Name("ImageI"));
		return resources;
	}

	/**
	 * Adds a Link annotation over position on the current page, pointing either to a local
	 * destination or to a URI.
	 */
	public void addHyperlink(BBox position, String href, URL base, String label, AffineTransform at, boolean inArtifact) {
		if (label == null || label == null) {
			return;
		}
		// A link whose file part matches the end of base, compared case-insensitively, is cut down
		// to its fragment and then handled as local; "page.html#top" with a base ending in
		// page.html becomes "#top".
		int del = href.indexOf('#');
		if (del > 0 && base != null) {
			String parts[] = href.split("#", 2);
			if (base.toString().toLowerCase().endsWith(parts[0].toLowerCase())) {
				href = "#" + parts[1];
			}
		}
		DictObject hyperlink = new DictObject(xref);
		xref.add(hyperlink);
		hyperlink.set("Subtype", new Name("Link"));
		// PDF/A needs the Print flag (4); other output gets the blue border colour C. Border [0 0
		// 0] hides the border in both cases.
		if (pdfa1b | pdfa1a) {
			hyperlink.set("F", new Int(1 << 2));    // 0000 0000 0000 0000  0000 0100
		} else {
			Array a = new Array(xref);
			a.add(new Int(0));
			a.add(new Int(0));
			a.add(new Int(1));
			hyperlink.set("C", a);
		}
		Array a = new Array(xref);
		a.add(new Int(0));
		a.add(new Int(0));
		a.add(new Int(0));
		hyperlink.set("Border", a);

		Ref ref = null;
		// A local target becomes a GoTo action to the destination array. Anything else becomes a
		// URI action, resolved against base only for http or https bases, and left as href when
		// resolving fails.
		if (ctx.linkHasLocalDestination(href) && (ref = getObjectRefForDestinationName(href)) != null) {   // refers to a local destination
			DictObject d = new DictObject(xref);
			d.set("D", ref);
			d.set("S", new Name("GoTo"));
			hyperlink.set("A", d);
		} else {
			byte[] lbx = null;
			String fullURL = href;
			if (base != null) {
				String ss = base.toString().toLowerCase();
				if (ss.startsWith("http:") || ss.startsWith("https:")) {
					try {
						fullURL = new URL(base, href).toString();
					} catch (MalformedURLException e) {
						fullURL = href;
					}
				}
			}
			// The URI is stored as bytes in the platform's default charset.
			lbx = fullURL.getBytes();
			DictObject d = new DictObject(xref);
			d.set("S", new Name("URI"));
			if (lbx != null) {
				d.set("URI", new Str(lbx, false));
			} else {
				d.set("URI", new Str(fullURL));
			}
			hyperlink.set("A", d);
		}

		float x1 = position.x;
		float y1 = position.y;
		float x2 = position.x + position.width;
		float y2 = position.y + position.height;

		// An untransformed link gets a plain Rect. With a transform, the four corners are mapped,
		// truncated to whole points and converted to physical coordinates, then stored as
		// QuadPoints with negatives raised to 0; their bounding box becomes Rect.
		if (at.equals(PdfGraphics2D.NO_TRANSFORM)) {
			Array rect = new Array(xref);
			rect.add(new Real(currentPage.translateToPhysicalX(position.x)));
			rect.add(new Real(currentPage.translateToPhysicalY(position.y)));
			rect.add(new Real(currentPage.translateToPhysicalX(position.x + position.width)));
			rect.add(new Real(currentPage.translateToPhysicalY(position.y + position.height)));
			hyperlink.set("Rect", rect);
		} else {
			Point rotatedPoint1 = new Point();
			Point rotatedPoint2 = new Point();
			Point rotatedPoint3 = new Point();
			Point rotatedPoint4 = new Point();
			at.transform(new Point((int) x1, (int) y1), rotatedPoint1);
			at.transform(new Point((int) x2, (int) y1), rotatedPoint2);
			at.transform(new Point((int) x2, (int) y2), rotatedPoint3);
			at.transform(new Point((int) x1, (int) y2), rotatedPoint4);

			rotatedPoint1.x = (int) currentPage.translateToPhysicalX(rotatedPoint1.x);
			rotatedPoint1.y = (int) currentPage.translateToPhysicalY(rotatedPoint1.y);
			rotatedPoint2.x = (int) currentPage.translateToPhysicalX(rotatedPoint2.x);
			rotatedPoint2.y = (int) currentPage.translateToPhysicalY(rotatedPoint2.y);
			rotatedPoint3.x = (int) currentPage.translateToPhysicalX(rotatedPoint3.x);
			rotatedPoint3.y = (int) currentPage.translateToPhysicalY(rotatedPoint3.y);
			rotatedPoint4.x = (int) currentPage.translateToPhysicalX(rotatedPoint4.x);
			rotatedPoint4.y = (int) currentPage.translateToPhysicalY(rotatedPoint4.y);

			Array matrix = new Array(xref);
			matrix.add(new Int(Math.max(0, rotatedPoint1.x)));
			matrix.add(new Int(Math.max(0, rotatedPoint1.y)));
			matrix.add(new Int(Math.max(0, rotatedPoint2.x)));
			matrix.add(new Int(Math.max(0, rotatedPoint2.y)));
			matrix.add(new Int(Math.max(0, rotatedPoint3.x)));
			matrix.add(new Int(Math.max(0, rotatedPoint3.y)));
			matrix.add(new Int(Math.max(0, rotatedPoint4.x)));
			matrix.add(new Int(Math.max(0, rotatedPoint4.y)));
			hyperlink.set("QuadPoints", matrix);

			GeneralPath path = new GeneralPath();
			path.moveTo(rotatedPoint1.x, rotatedPoint1.y);
			path.lineTo(rotatedPoint2.x, rotatedPoint2.y);
			path.lineTo(rotatedPoint3.x, rotatedPoint3.y);
			path.lineTo(rotatedPoint4.x, rotatedPoint4.y);
			path.lineTo(rotatedPoint1.x, rotatedPoint1.y);
			path.closePath();
			Rectangle bounds = path.getBounds();

			Array rect = new Array(xref);
			rect = new Array(xref);
			rect.add(new Real(bounds.x));
			rect.add(new Real(bounds.y));
			rect.add(new Real(bounds.x + bounds.width));
			rect.add(new Real(bounds.y + bounds.height));
			hyperlink.set("Rect", rect);
		}

		// The link is kept in hyperlinks so addLinkNode can tag it as the most recent annotation.
		hyperlink.addEntry("StructParent", new Int(pageStructIdCounter++));

		if (hyperlinks == null) {
			hyperlinks = new ArrayList<DictObject>();
		}
		hyperlinks.add(hyperlink);

		Array annots = currentPage.getAnnotationsArray();
		annots.add(new Ref(hyperlink.id, xref));
	}

	/**
	 * Draws or fills the ellipse inscribed in the box as four cubic arcs, starting at its point
	 * with the smallest y.
	 */
	public void drawOval(float x, float y, float width, float height, boolean fill, boolean adjustPositionToLineWidth) {
		if (width == 8 && height == 8) { // replaces the circle of 8 points diameter with a centred circle of 4 points
			width = 4;
			height = 4;
			x = x + 2;
			y = y + 2;
		}
		// For strokes only, the ellipse moves by half the line width.
		if (adjustPositionToLineWidth && !fill) {
			x += currentLineThickness / 2;
			y += currentLineThickness / 2;
		}
		float radiusH = width / 2f;
		float radiusV = height / 2f;

		x += radiusH;
		y += radiusV;

		// 0.5522422 is the control distance for a quarter circle of radius 1; a width of 20 gives
		// radius 10 and a control offset of 5.52.
		float hH = 0.5522422f * radiusH;
		float hV = 0.5522422f * radiusV;

		StringBuilder buf = new StringBuilder();
		buf.append(formatDouble(x)).append(' ').append(formatDouble((y - radiusV))).append(" m\n").
				append(formatDouble((x + hH))).append(' ').append(formatDouble((y - radiusV))).append(' ').
				append(formatDouble((x + radiusH))).append(' ').append(formatDouble((y - hV))).append(' ').
				append(formatDouble((x + radiusH))).append(' ').append(formatDouble(y)).append(" c\n").
				append(formatDouble((x + radiusH))).append(' ').append(formatDouble((y + hV))).append(' ').
				append(formatDouble((x + hH))).append(' ').append(formatDouble((y + radiusV))).append(' ').
				append(formatDouble(x)).append(' ').append(formatDouble((y + radiusV))).append(" c\n").
				append(formatDouble((x - hH))).append(' ').append(formatDouble((y + radiusV))).append(' ').
				append(formatDouble((x - radiusH))).append(' ').append(formatDouble((y + hV))).append(' ').
				append(formatDouble((x - radiusH))).append(' ').append(formatDouble(y)).append(" c\n").
				append(formatDouble((x - radiusH))).append(' ').append(formatDouble((y - hV))).append(' ').
				append(formatDouble((x - hH))).append(' ').append(formatDouble((y - radiusV))).append(' ').
				append(formatDouble(x)).append(' ').append(formatDouble((y - radiusV))).append(" c\n");

		// Fill uses b*, which closes, fills with the even-odd rule and strokes; otherwise s closes
		// and strokes.
		if (fill) {
			buf.append("b*\n");
		} else {
			buf.append("s\n");
		}

		currentPage.print(buf.toString());
	}

	private String formatDouble(float x) {
		return Util.formatDouble(x);
	}

	/**
	 * Strokes the outline of a rectangle with re and S.
	 */
	public final void drawRectangle(float x, float y, float width, float height, boolean adjustPositionToLineWidth) {

		if (adjustPositionToLineWidth) {
			x += currentLineThickness / 2;
			y += currentLineThickness / 2;
		}
		StringBuilder buf = new StringBuilder();
		buf.append(formatDouble(x)).append(" ");
		buf.append(formatDouble(y)).append(" ");
		buf.append(formatDouble(width)).append(" ");
		buf.append(formatDouble(height)).append(" re\nS\n");
		currentPage.print(buf.toString());
	}

	/**
	 * Intersects the clip with the rectangle: W sets the clip and n ends the path without
	 * painting. The clip lasts until the next Q, so callers wrap it in pushContext and popContext.
	 */
	public final void setClip(float x, float y, float width, float height) {
		StringBuilder buf = new StringBuilder();
		buf.append(formatDouble(x)).append(" ");
		buf.append(formatDouble(y)).append(" ");
		buf.append(formatDouble(width)).append(" ");
		buf.append(formatDouble(height)).append(" re W n\n");
		currentPage.print(buf.toString());
	}

	public final void setClip(Shape shape) {
		if (shape != null) {
			drawShape(shape, false, true, false);
		}
	}

	/**
	 * radiusH and radiusV are halved before use. Example: x 0, y 0, 100 × 50 with radii 20 gives
	 * radius 10, a start at (10, 0), a line to (90, 0), an arc to (100, 10), a line to (100, 40),
	 * an arc to (90, 50), a line to (10, 50), an arc to (0, 40), a line to (0, 10), and an arc
	 * back to (10, 0).
	 */
	public void drawRoundRect(float x, float y, float width, float height, float radiusH, float radiusV, boolean fill, boolean adjustPositionToLineWidth) {
		if (width == 8 && height == 8) { // replaces an 8 x 8 points box with a centred 4 x 4 points one
			width = 4;
			height = 4;
			x = x + 2;
			y = y + 2;
		}

		if (adjustPositionToLineWidth) {
			x += currentLineThickness / 2;
			y += currentLineThickness / 2;
		}

		radiusH = radiusH / 2;
		radiusV = radiusV / 2;

		x += radiusH;
		y += radiusV;

		float hH = 0.5522422f * radiusH;
		float hV = 0.5522422f * radiusV;

		StringBuilder buf = new StringBuilder();
		buf.append(formatDouble(x)).append(' ').append(formatDouble(y - radiusV)).append(" m\n");
		x += width - radiusH * 2;
		buf.append(formatDouble(x)).append(' ').append(formatDouble(y - radiusV)).append(" l\n").
				append(formatDouble(x + hH)).append(' ').append(formatDouble(y - radiusV)).append(' ').
				append(formatDouble(x + radiusH)).append(' ').append(formatDouble(y - hV)).append(' ').
				append(formatDouble(x + radiusH)).append(' ').append(formatDouble(y)).append(" c\n");
		y += height - radiusV * 2;
		buf.append(formatDouble(x + radiusH)).append(' ').append(formatDouble(y)).append(" l\n").
				append(formatDouble(x + radiusH)).append(' ').append(formatDouble(y + hV)).append(' ').
				append(formatDouble(x + hH)).append(' ').append(formatDouble(y + radiusV)).append(' ').
				append(formatDouble(x)).append(' ').append(formatDouble(y + radiusV)).append(" c\n");
		x -= width - radiusH * 2;
		buf.append(formatDouble(x)).append(' ').append(formatDouble(y + radiusV)).append(" l\n").
				append(formatDouble(x - hH)).append(' ').append(formatDouble((y + radiusV))).append(' ').
				append(formatDouble((x - radiusH))).append(' ').append(formatDouble((y + hV))).append(' ').
				append(formatDouble((x - radiusH))).append(' ').append(formatDouble(y)).append(" c\n");
		y -= height - radiusV * 2;
		buf.append(formatDouble((x - radiusH))).append(' ').append(formatDouble(y)).append(" l\n").
				append(formatDouble((x - radiusH))).append(' ').append(formatDouble((y - hV))).append(' ').
				append(formatDouble((x - hH))).append(' ').append(formatDouble((y - radiusV))).append(' ').
				append(formatDouble(x)).append(' ').append(formatDouble((y - radiusV))).append(" c\n");

		if (fill) {
			buf.append("b*\n");
		} else {
			buf.append("s\n");
		}

		currentPage.print(buf.toString());
	}

	/**
	 * Draws one border edge, or the whole outline, of a box with curved corners. The insets give
	 * corner sizes in the order top-left, top-right, bottom-right, bottom-left. edge 5 is the full
	 * closed outline; 1, 2, 3 and 4 are top, right, bottom and left; 200, 201 and 210 are
	 * right-edge variants and 400, 401 and 410 left-edge variants with extra corners.
	 */
	public void drawCustomRect(float x, float y, int width, int height, int edge, int[] horizontalInsets, int[] verticalInsets,
							   int correctionX, int correctionY, boolean fill, int bt, int bb, boolean doubleBorderMode, boolean clipOnly) {

		if (width == 8 && height == 8) { // replaces an 8 x 8 points box with a centred 4 x 4 points one
			width = 4;
			height = 4;
			x = x + 2;
			y = y + 2;
		}
		// A negative correctionX shifts both axes by half the line width; positive corrections are
		// added as given.
		if (correctionX < 0) {
			x += currentLineThickness / 2;
			y += currentLineThickness / 2;
		}
		if (correctionX > 0) {
			x += correctionX;
		}
		if (correctionY > 0) {
			y += correctionY;
		}
		// Sets the start point for each edge; an unlisted edge code starts where the top-left
		// corner meets the top side.
		float startX = x + horizontalInsets[0], startY = y;
		switch (edge) {
			case 1:
				startX = x;
				startY = y + verticalInsets[0];
				break;
			case 2:
			case 210:
				startX = x + width;
				startY = y + verticalInsets[1];
				break;
			case 3:
				startX = x + width;
				startY = y + height - verticalInsets[2];
				break;
			case 4:
			case 410:
				startX = x;
				startY = y + height - verticalInsets[3];
				break;
			case 5:
				startX = x;
				startY = y + verticalInsets[0];
				break;
			case 200:
			case 201:
				startX = x + width - horizontalInsets[1];
				startY = y;
				break;
			case 400:
			case 401:
				startX = x + horizontalInsets[3];
				startY = y + height;
				break;
		}

		// Outside double-border mode, some edges are trimmed by half the top or bottom border
		// width plus half the line width, using integer division. bb 3 with line width 2.0 moves
		// the left edge's start up by 1 + 1 = 2.
		if (!doubleBorderMode) {
			if (edge == 4 || edge == 401) {
				startY -= (bb / 2 + (int) currentLineThickness / 2);
			}
			if (edge == 2 || edge == 210) {
				startY += (bt / 2 + (int) currentLineThickness / 2);
				height -= (int) currentLineThickness / 2;
			}
			if (edge == 2 || edge == 201) {
				height -= bb / 2;
			}
		}

		StringBuilder buf = new StringBuilder();
		buf.append(formatDouble(startX)).append(' ').append(formatDouble(startY)).append(" m\n");
		// Top-left corner: y draws a curve whose second control point is its own end point.
		if (edge == 5 || edge == 1) {
			buf.append(formatDouble(x)).append(' ').append(formatDouble(y)).append(' ').
					append(formatDouble(x + horizontalInsets[0])).append(' ').append(formatDouble(y)).append(" y\n");
		}
		if (edge == 5 || edge == 1) {
			buf.append(formatDouble(x + width - horizontalInsets[1])).append(' ').append(formatDouble(y)).append(" l\n");
		}
		// Top-right corner: v draws a curve whose first control point is the current point.
		if (edge == 5 || edge == 1 || edge == 201 || edge == 200) {
			buf.append(formatDouble(x + width)).append(' ').append(formatDouble(y)).append(' ').
					append(formatDouble(x + width)).append(' ').append(formatDouble(y + verticalInsets[1])).append(" v\n");
		}

		// Right side, for the full outline, edge 2 and the 200 variants.
		if (edge == 5 || edge == 2 || (edge >= 200 && edge < 400)) {
			buf.append(formatDouble(x + width)).append(' ').append(formatDouble(y + height - verticalInsets[2])).append(" l\n");
		}

		// Bottom-right corner.
		if (edge == 5 || edge == 3 || edge == 200 || edge == 210) {
			buf.append(formatDouble(x + width)).append(' ').append(formatDouble(y + height)).append(' ').
					append(formatDouble(x + width - horizontalInsets[2])).append(' ').append(formatDouble(y + height)).append(" y\n");
		}
		// Bottom side.
		if (edge == 5 || edge == 3) {
			buf.append(formatDouble(x + horizontalInsets[3])).append(' ').append(formatDouble(y + height)).append(" l\n");
		}
		// Bottom-left corner.
		if (edge == 5 || edge == 3 || edge == 400 || edge == 401) {
			buf.append(formatDouble(x)).append(' ').append(formatDouble(y + height)).append(' ').
					append(formatDouble(x)).append(' ').append(formatDouble(y + height - verticalInsets[3])).append(" v\n");
		}
		// Left side, raised by the top-border correction for edges 4 and 410.
		if (edge == 5 || edge == 4 || edge >= 400) {
			int corr = 0;
			if (!doubleBorderMode) {
				if (edge == 4 || edge == 410) {
					corr = bt / 2 + (int) currentLineThickness / 2;
				}
			}
			buf.append(formatDouble(x)).append(' ').append(formatDouble(y + verticalInsets[0] + corr)).append(" l\n");
		}
		// Top-left corner for the left-edge variants that end at the top.
		if (edge == 410 || edge == 400) {
			buf.append(formatDouble(x)).append(' ').append(formatDouble(y)).append(' ').
					append(formatDouble(x + horizontalInsets[0])).append(' ').append(formatDouble(y)).append(" y\n");
		}
		// Full outlines and clips are closed. Fill uses even-odd f*, a clip uses W n, the full
		// outline uses s, and single edges stay open with S.
		if (edge == 5 || clipOnly) {
			buf.append("h\n");
		}
		if (fill) {
			buf.append("f*\n");
		} else if (clipOnly) {
			buf.append("W n\n");
		} else if (edge == 5) {
			buf.append("s\n");
		} else {
			buf.append("S\n");
		}

		currentPage.print(buf.toString());
	}

	/**
	 * Joins up to nPoints integer points; fewer than two points print nothing. Round joins (2 j)
	 * apply to this path, and 0 j sets miter joins again afterwards. f closes the path implicitly;
	 * otherwise close adds h before S.
	 */
	public void drawPolygon(int xPoints[], int yPoints[], int nPoints, boolean fill, boolean close) {
		int[] xs = xPoints;
		int[] ys = new int[yPoints.length];
		int i;
		for (i = 0; i < nPoints && i < yPoints.length; ys[i] = yPoints[i++]) ;
		if (i < 2) {
			return;
		}
		StringBuilder buf = new StringBuilder("2 j ");
		buf.append(xs[0]).append(" ");
		buf.append(ys[0]).append(" m\n");
		for (int j = 1; j < i; j++) {
			buf.append(xs[j]).append(" ");
			buf.append(ys[j]).append(" l\n");
		}
		if (fill) {
			buf.append(" f");
		} else {
			if (close) {
				buf.append(" h");        // close polygon
			}
			buf.append(" S");
		}
		buf.append(" 0 j\n");
		currentPage.print(buf.toString());
	}

	/**
	 * Fills with the current fill colour, which setLineColor sets together with the stroke colour.
	 */
	public final void fillRectangle(float x, float y, float width, float height, boolean adjustPositionToLineWidth) {
		StringBuilder buf = new StringBuilder();
		buf.append(formatDouble(x)).append(" ");
		buf.append(formatDouble(y)).append(" ");
		buf.append(formatDouble(width)).append(" ");
		buf.append(formatDouble(height)).append(" re\nf\n");
		currentPage.print(buf.toString());
	}

	/**
	 * Stays in effect for every drawShape call until it is set to null.
	 */
	public void setTextStroke(TextStroke stroke) {
		currentTextStroke = stroke;
	}

	/**
	 * Converts a Java2D shape to PDF path operators and paints it. clip wins over fill, and when
	 * neither is set the path is stroked; an empty path prints nothing.
	 */
	public final void drawShape(Shape s, boolean fill, boolean clip, boolean adjustPositionToLineWidth) {
		StringBuilder buf = new StringBuilder();
		float lastX = 0, lastY = 0;
		boolean empty = true;

		// With a text stroke set, the shape becomes the stroke's outline, and that outline is
		// filled.
		if (currentTextStroke != null) {
			s = currentTextStroke.createStrokedShape(s);
			fill = true;
		}

		PathIterator pi = s.getPathIterator(null);
		while (!pi.isDone()) {
			double[] coordinates = new double[6];
			int type = pi.currentSegment(coordinates);
			switch (type) {
				case PathIterator.SEG_MOVETO: {
					float x = (float) coordinates[0];
					float y = (float) coordinates[1];
					if (adjustPositionToLineWidth) {
						x += currentLineThickness / 2;
						y += currentLineThickness / 2;
					}
					buf.append(Util.formatDouble(x)).append(" ").append(Util.formatDouble(y)).append(" m\n");
					lastX = x;
					lastY = y;
					break;
				}
				case PathIterator.SEG_LINETO: {
					float x = (float) coordinates[0];
					float y = (float) coordinates[1];
					if (adjustPositionToLineWidth) {
						x += currentLineThickness / 2;
						y += currentLineThickness / 2;
					}
					buf.append(Util.formatDouble(x)).append(" ").append(Util.formatDouble(y)).append(" l\n");
					lastX = x;
					lastY = y;
					break;
				}
				// A quadratic segment becomes a cubic one whose control points lie two thirds of
				// the way from each end point to the quadratic control point. From (0, 0) with
				// control (3, 3) to (6, 0) gives controls (2, 2) and (4, 2).
				case PathIterator.SEG_QUADTO: {
					float x1 = (float) coordinates[0];
					float y1 = (float) coordinates[1];
					float x2 = (float) coordinates[2];
					float y2 = (float) coordinates[3];
					if (adjustPositionToLineWidth) {
						x1 += currentLineThickness / 2;
						y1 += currentLineThickness / 2;
					}
					if (adjustPositionToLineWidth) {
						x2 += currentLineThickness / 2;
						y2 += currentLineThickness / 2;
					}
					// convert the quadratic control point to two cubic ones
					float x1a = x2 + (2f / 3f) * (x1 - x2);
					x1 = lastX + (2f / 3f) * (x1 - lastX);
					float y1a = y2 + (2f / 3f) * (y1 - y2);
					y1 = lastY + (2f / 3f) * (y1 - lastY);

					buf.append(Util.formatDouble(x1)).append(" ").append(Util.formatDouble(y1)).append(" ");
					buf.append(Util.formatDouble(x1a)).append(" ").append(Util.formatDouble(y1a)).append(" ");
					buf.append(Util.formatDouble(x2)).append(" ").append(Util.formatDouble(y2)).append(" ");
					buf.append("c\n");

					lastX = x2;
					lastY = y2;
					break;
				}
				case PathIterator.SEG_CUBICTO: {
					float x1 = (float) coordinates[0];
					float y1 = (float) coordinates[1];
					float x2 = (float) coordinates[2];
					float y2 = (float) coordinates[3];
					float x3 = (float) coordinates[4];
					float y3 = (float) coordinates[5];
					if (adjustPositionToLineWidth) {
						x1 += currentLineThickness / 2;
						y1 += currentLineThickness / 2;
					}
					if (adjustPositionToLineWidth) {
						x2 += currentLineThickness / 2;
						y2 += currentLineThickness / 2;
					}
					if (adjustPositionToLineWidth) {
						x3 += currentLineThickness / 2;
						y3 += currentLineThickness / 2;
					}
					buf.append(Util.formatDouble(x1)).append(" ").append(Util.formatDouble(y1)).append(" ");
					buf.append(Util.formatDouble(x2)).append(" ").append(Util.formatDouble(y2)).append(" ");
					buf.append(Util.formatDouble(x3)).append(" ").append(Util.formatDouble(y3)).append(" ");
					buf.append("c\n");
					lastX = x3;
					lastY = y3;
					break;
				}
				case PathIterator.SEG_CLOSE: {
					buf.append("h\n");
					break;
				}
			}
			empty = false;
			pi.next();
		}
		// The even-odd rule (W*, f*) is used only for a GeneralPath that asks for it; other shapes
		// use nonzero winding.
		if (!empty) {
			if (clip) {
				buf.append("W");
				if (s instanceof GeneralPath
						&& ((GeneralPath) s).getWindingRule() == GeneralPath.WIND_EVEN_ODD) {
					buf.append("*");
				}
				buf.append(" n\n");
			} else if (fill) {
				buf.append("f");
				if (s instanceof GeneralPath
						&& ((GeneralPath) s).getWindingRule() == GeneralPath.WIND_EVEN_ODD) {
					buf.append("*");
				}
				buf.append("\n");
			} else {
				buf.append("S\n");
			}
			currentPage.print(buf.toString());
		}
	}

	/**
	 * moveTo and lineTo print separately, and lineTo strokes at once, so each drawLine is its own
	 * stroked segment.
	 */
	public final void drawLine(float x1, float y1, float x2, float y2, boolean adjustPositionToLineWidth) {
		moveTo(x1, y1, adjustPositionToLineWidth);
		lineTo(x2, y2, adjustPositionToLineWidth);
	}

	protected final void moveTo(float x, float y, boolean adjustPositionToLineWidth) {
		if (adjustPositionToLineWidth) {
			x += currentLineThickness / 2;
			y += currentLineThickness / 2;
		}
		StringBuilder buf = new StringBuilder();
		buf.append(formatDouble(x)).append(" ");
		buf.append(formatDouble(y)).append(" m\n");
		currentPage.print(buf.toString());
	}

	protected final void lineTo(float x, float y, boolean adjustPositionToLineWidth) {
		if (adjustPositionToLineWidth) {
			x += currentLineThickness / 2;
			y += currentLineThickness / 2;
		}
		StringBuilder buf = new StringBuilder();
		buf.append(formatDouble(x)).append(" ");
		buf.append(formatDouble(y)).append(" l\nS\n");
		currentPage.print(buf.toString());
	}

	/**
	 * Sets both the stroke and fill colours, and switches the graphics state when alpha changes.
	 * Each component is written as value/255, so 255, 128, 0 gives "1.0 0.5019608 0.0".
	 */
	public final void setLineColor(Color color) {
		if (color == null
				|| currentPage == null) {
			return;
		}
		StringBuilder buf = new StringBuilder();
		// Alpha 255 selects the reset state; any other alpha selects the state with that opacity.
		if (color.alpha != currentOpacity) {
			if (color.alpha == 255) {
				resetOpacity();
			}
			if (color.alpha != 255) {
				setOpacity(color.alpha);
			}
			currentOpacity = color.alpha;
		}
		buf.append((color.r & 0xFF) / 255f).append(" ");
		buf.append((color.g & 0xFF) / 255f).append(" ");
		buf.append((color.b & 0xFF) / 255f).append(" RG\n");
		buf.append((color.r & 0xFF) / 255f).append(" ");
		buf.append((color.g & 0xFF) / 255f).append(" ");
		buf.append((color.b & 0xFF) / 255f).append(" rg\n");
		currentPage.print(buf.toString());
		currentLineColor = color;
	}

	public void resetOpacity() {
		setOpacity(255);
	}

	/**
	 * Selects the ExtGState for alpha on the current page. Below 255, the page is marked as a
	 * transparency group and the output intent is added; in PDF/A or PDF/UA mode, status message 7
	 * is also recorded, once.
	 */
	public void setOpacity(int alpha) {
		if (currentPage == null) {
			return;
		}
		String id = getGstate(alpha);
		if (alpha < 255) {
			if (pdfa1a | pdfa1b) {
				StatusMessage.addUniqueMessage(ctx.statusMessages, StatusMessage.getMessage(7, null));
			}
			currentPage.transparencyGroup = true;
			createOutputIntents();
		}
		currentPage.print("/" + id + " gs\n");
	}

	/**
	 * Non-positive values keep the previous width, which is printed again anyway.
	 */
	public final void setLineThickness(float thick) {
		if (thick > 0) {
			currentLineThickness = thick;
		}
		if (currentPage == null) {
			return;
		}
		currentPage.print(formatDouble(currentLineThickness) + " w\n");
	}

	/**
	 * Dotted lines use round caps with dashes 0.1 long spaced at twice the width, so width 2 gives
	 * [0.1 4.0]. Dashed lines use projecting caps with [w 2.5w], so width 2 gives [2.0 5.0]. With
	 * neither flag, the line is solid.
	 */
	public void setDottedDashed(boolean dotted, boolean dashed) {
		if (currentPage == null) {
			return;
		}
		if (!dotted && !dashed) {
			setLineCapStyle();
			currentPage.print("[] 0 d\n");
		} else if (dotted) {
			setLineCapStyle(1);
			currentPage.print("[0.1 " + (currentLineThickness * 2) + "] 0 d\n");
		} else {
			setLineCapStyle();
			currentPage.print("[" + currentLineThickness + " " + (currentLineThickness * 2.5) + "] 0 d\n");
		}
	}

	/**
	 * Cap style 2 is the projecting square cap.
	 */
	public final void setLineCapStyle() {
		setLineCapStyle(2);
	}

	public final void setLineCapStyle(int style) {
		if (currentPage == null) {
			return;
		}
		StringBuilder buf = new StringBuilder();
		buf.append(style).append(" J\n");
		currentPage.print(buf.toString());
	}

	public final void setLineJoinStyle(int style) {
		if (currentPage == null) {
			return;
		}
		StringBuilder buf = new StringBuilder();
		buf.append(style).append(" j\n");
		currentPage.print(buf.toString());
	}

	/**
	 * Lengths and phase are truncated to integers, so {3.7, 1.2} with phase 0.5 gives "[3 1] 0 d";
	 * a null array gives a solid line.
	 */
	public final void setLineDashArray(float[] array, float phase) {
		if (currentPage == null) {
			return;
		}
		StringBuilder buf = new StringBuilder();
		buf.append("[");
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				buf.append((int) array[i]);
				if (i < array.length - 1) {
					buf.append(" ");
				}
			}
		}
		buf.append("] ");
		buf.append((int) phase).append(" d\n");
		currentPage.print(buf.toString());
	}

	/**
	 * Fills the rectangle, moved by the shift, with a tiling pattern made from the image, after
	 * registering the image on the page. Returns false without painting for a non-positive size or
	 * when there is no page.
	 */
	public final boolean fillRectWithPattern(CachedImage img, int x, int y, int width, int height, int shiftX, int shiftY, int id, boolean inArtifact) {
		if (width < 1 || height < 1 || currentPage == null) {
			return false;
		}
		String alias = registerImageObject(img, img.getUri(), inArtifact);
		PdfImageObject pio = lookupImage(alias, null, inArtifact);

		// Each call makes a new pattern named "Pat" plus the shared counter.
		String patId = "Pat" + (imageCounter++);
		currentPage.addPatternObject(patId, pio, x, y, shiftX, shiftY);
		StringBuilder sb = new StringBuilder();
		sb.append("q/Pattern cs \n/").append(patId).append(" scn\nq\n").
				append("\n").
				append(x + shiftX).append(" ").
				append(y + shiftY).append(" ").
				append(width).append(" ").
				append(height).append(" re f\n").
				append("Q\nQ\n" +
						"");
		currentPage.print(sb.toString());
		return true;
	}

	/**
	 * Fills the rectangle with a shading pattern named "Grad" plus the counter, clipped to the
	 * rectangle inside its own saved state so the clip ends with the call.
	 */
	public final boolean fillRectWithGradient(Gradient gradient, int x, int y, int width, int height) {
		if (width < 1 || height < 1 || currentPage == null) {
			return false;
		}
		String gradId = "Grad" + (imageCounter++);
		currentPage.addGradientObject(gradId, gradient, x, y, width, height);
		pushContext();
		setClip(x, y, width, height);
		StringBuilder sb = new StringBuilder();
		sb.append("q\n/Pattern cs /").append(gradId).append(" scn\nq\n").
				append("\n").
				append(x).append(" ").
				append(y).append(" ").
				append(width).append(" ").
				append(height).append(" re f\n").
				append("Q\nQ\n" +
						"");
		currentPage.print(sb.toString());
		popContext();
		return true;
	}

	/**
	 * Opens Figure marked content and a Figure struct element. Returns whether a new element was
	 * pushed, which endImage uses to decide whether to pop.
	 */
	public boolean startImage(String title, int id, float width, float height, String lang, String extras) {
		boolean nodeCreated = false;
		openTag(Context.StructTag.Figure, id, lang);
		nodeCreated = pushStructNode(Context.StructTag.Figure, title, title, lang, width, height, extras);
		// The MCID is attached to the new figure, or to the enclosing Figure when the two were
		// merged.
		addTextNode(id, false);
		return nodeCreated;
	}

	/**
	 * Pops only when startImage created an element; the marked content is closed either way.
	 */
	public void endImage(boolean nodeCreated) {
		if (nodeCreated) {
			popStructNode();
		}
		closeTag(Context.StructTag.Figure);
	}

	/**
	 * Paints the image scaled to iwidth × iheight at (x, y), tagged as a Figure when tagged output
	 * is on and the image is not an artifact. Returns false when nothing is painted.
	 */
	public final boolean drawImage(CachedImage img, float x, float y, int iwidth, int iheight, int id, String title, String alt, String extras, boolean inArtifact, String lang, boolean taggedOutput) {
		try {
			// A missing height takes the image's own height, scaled to keep the aspect ratio when
			// a smaller width is given; a 400 × 300 image with width 200 gets height 300 × 200 /
			// 400 = 150. A missing width takes the image's own width.
			if (iheight <= 0) {
				iheight = img.getHeight();
				if (iwidth > 0) {
					int actualWidth = img.getWidth();
					if (actualWidth > iwidth) {
						iheight = iheight * iwidth / actualWidth;
					}
				}
			}
			if (iwidth <= 0) {
				iwidth = img.getWidth();
			}
		} catch (ImageFileFormatException e) {
		}
		// Nothing is drawn for empty sizes, for an image lying wholly above the page, or when
		// there is no page. An unreadable image also ends here unless both sizes were given.
		if (iwidth < 1
				|| iheight < 1
				|| y + iheight < 0f
				|| currentPage == null) {
			return false;
		}
		String alias = registerImageObject(img, img.getUri(), inArtifact);
		boolean nodeCreated = false;
		if (!inArtifact && taggedOutput) {
			openTag(Context.StructTag.Figure, id, lang);
			nodeCreated = pushStructNode(Context.StructTag.Figure, title, alt, lang, iwidth, iheight, extras);
			addTextNode(id, false);
		}
		// The matrix maps the image's unit square onto the box with the y axis mirrored: (0, 0)
		// goes to (x, y + height) and (1, 1) to (x + width, y). The cases below negate or swap
		// terms for the image's flip or rotation; FLIP_H uses a = −width and e = x + width to
		// mirror within the same box.
		float a = iwidth;
		float b = 0;
		float c = 0;
		float d = -iheight;
		float e = x;
		float f = y + iheight;
		switch (img.getRotation()) {
			case FLIP_H:
				a = -iwidth;
				e = x + iwidth;
				break;
			case FLIP_HV:
				a = -iwidth;
				d = iheight;
				e = x + iwidth;
				f = y;
				break;
			case FLIP_V:
				d = iheight;
				f = y;
				break;
			case FLIP_90CCW:
				a = 0;
				b = iheight;
				c = -iwidth;
				d = 0;
				e = x + iwidth;
				f = y;
				break;
			case ROT_90CCW:
				a = 0;
				b = iheight;
				c = iwidth;
				d = 0;
				f = y;
				break;
			case FLIP_90CW:
				a = 0;
				b = -iheight;
				c = iwidth;
				d = 0;
				break;
			case ROT_90CW:
				a = 0;
				b = -iheight;
				c = -iwidth;
				d = 0;
				e = x + iwidth;
				break;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("q\n").
				append(formatDouble(a)).append(" ").
				append(formatDouble(b)).append(" ").
				append(formatDouble(c)).append(" ").
				append(formatDouble(d)).append(" ").
				append(formatDouble(e)).append(" ").
				append(formatDouble(f)).append(" cm\n").
				append("\t/").append(alias).append(" Do\n").
				append("Q\n");
		currentPage.print(sb.toString());
		if (!inArtifact && taggedOutput) {
			if (nodeCreated) {
				popStructNode();
			}
			closeTag(Context.StructTag.Figure);
		}
		return true;
	}

	/**
	 * Finds an image object by URI; failing that, it loads the image through the file cache and
	 * registers it on the current page. Returns null for a null path or an unreadable image.
	 */
	final PdfImageObject lookupImage(String path, boolean inArtifact) throws ForcedTerminationException {
		if (path != null) {
			for (Iterator<String> ii = docImages.keySet().iterator(); ii.hasNext(); ) {
				PdfImageObject mt = docImages.get(ii.next());
				if (mt.img.getUri() != null && mt.img.getUri().equals(path)) {
					return mt;
				}
			}
			try {
				CachedImage img = fontCache.fileCache.getImage(path);
				String alias = registerImageObject(img, path, inArtifact);
				return lookupImage(alias, null, inArtifact);
			} catch (ImageFileFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Looks up by alias first, then scans for an image object with the given URI; returns null
	 * when neither matches.
	 */
	public final PdfImageObject lookupImage(String key, String path, boolean inArtifact) {
		if (key != null) {
			PdfImageObject mt = docImages.get(key);
			if (mt != null) {
				return mt;
			}
		}
		if (path != null) {
			for (Iterator<String> ii = docImages.keySet().iterator(); ii.hasNext(); ) {
				PdfImageObject mt = docImages.get(ii.next());
				if (mt.img != null && mt.img.getUri() != null && mt.img.getUri().equals(path)) {
					return mt;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the alias of the document image object for path, creating it and its soft mask on
	 * first use. Each call also adds the image to the current page's resources, so a reused image
	 * is listed on every page that draws it. Returns null when there is no page or the image is
	 * unreadable.
	 */
	private final String registerImageObject(CachedImage img, String path, boolean inArtifact) {
		if (currentPage == null) {
			return null;
		}
		try {
			PdfImageObject pim = lookupImage(null, path, inArtifact);
			if (pim == null) {
				String imageID = "img" + (imageCounter++);
				pim = new PdfImageObject(xref, imageID, img, pdfa1b);
				xref.add(pim);
				docImages.put(imageID, pim);
				// With pdfa1b, a soft mask is refused and status message 1 is recorded. Otherwise
				// the mask gets its own alias and the page becomes a transparency group.
				PdfImageMaskObject mask = pim.maskObject;
				if (mask != null) {
					if (pdfa1b) {
						ctx.statusMessages.add(StatusMessage.getMessage(1, null));
					} else {
						String maskID = "img" + (imageCounter++);
						mask.setAlias(maskID);
						docImages.put(maskID, mask);
						currentPage.transparencyGroup = true;
						createOutputIntents();
					}
				}
			}

			currentPage.addImage(pim, pim.id, pim.alias);
			PdfImageMaskObject mask = pim.maskObject;
			if (mask != null) {
				currentPage.addImage(mask, mask.id, mask.alias);
				currentPage.transparencyGroup = true;
				createOutputIntents();
			}
			return pim.alias;
		} catch (ImageFileFormatException e) {
			return null;
		}
	}

	/**
	 * Adds an OutputIntent to the catalog on the first call only: subtype GTS_PDFA1 with a
	 * three-component sRGB ICC profile read from resources. If reading the profile is cut short,
	 * the stream stays empty.
	 */
	public final void createOutputIntents() {
		if (rootObj.get("OutputIntents") == null) {
			Array intents = new Array(xref);
			rootObj.set("OutputIntents", intents);
			DictObject oiDict = new DictObject(xref);
			intents.add(oiDict);
			oiDict.set("OutputCondition", new Str("sRGB"));
			oiDict.set("Type", new Name("OutputIntent"));
			oiDict.set("S", new Name("GTS_PDFA1"));
			oiDict.set("OutputConditionIdentifier", new Str("sRGB"));
			oiDict.set("Info", new Str("sRGB"));
			CachedItem icc = fontCache.fileCache.getItem("java:resources/srgb.icc");
			NewStreamObject dict = new NewStreamObject(xref);
			xref.add(dict);
			dict.set("N", new Int(3));
			try {
				byte[] bb = icc.getBytes(fontCache.fileCache);
				dict.print(bb);
			} catch (ForcedTerminationException e) {
			}
			oiDict.set("DestOutputProfile", new Ref(dict.id, xref));
		}
	}

	/**
	 * Returns the resource name for an opacity: "GState" plus alpha, or "GStateReset" for 255. The
	 * shared ExtGState is created once per alpha, and the name is added to the current page's
	 * resources on every call; alpha 128 sets CA and ca to 128/255, about 0.502.
	 */
	private String getGstate(int alpha) {
		Integer key = new Integer(alpha);
		DictObject state = null;
		if (extGStates == null) {
			extGStates = new HashMap<Integer, DictObject>();
		} else {
			state = extGStates.get(key);
		}
		// The first translucent state on a page adds a transparency Group dictionary to it,
		// non-isolated and non-knockout, in DeviceRGB.
		if (alpha != 255 && currentPage.get("Group") == null) {
			DictObject group = new DictObject(xref);
			group.set("Type", new Name("Group"));
			group.set("S", new Name("Transparency"));
			group.set("I", new Bool(false));
			group.set("CS", new Name("DeviceRGB"));
			group.set("K", new Bool(false));
			currentPage.set("Group", group);
		}
		String name = alpha == 255 ? "GStateReset" : "GState" + alpha;
		if (state == null) {
			state = new DictObject(xref);
			Real value = new Real(((float) alpha) / 255f);
			state.set("CA", value);
			state.set("ca", value);
			xref.add(state);
			extGStates.put(key, state);
		}

		DictObject gstates = (DictObject) currentPage.getResourcesDict().get("ExtGState");
		if (gstates == null) {
			gstates = new DictObject(xref);
			currentPage.getResourcesDict().set("ExtGState", gstates);
		}

		gstates.set(name, new Ref(state.id, xref));

		return name;
	}

	/**
	 * Redirects drawing into a new WatermarkObject until endWatermark. A second object, built with
	 * the rotated flag, is linked to it through shareStreamWith and stored under the id plus "r".
	 */
	public String startWatermark(float x, float y, PageSize pageSize, float scale, float opacity, float wmscale, float angle, boolean print, boolean screen) {
		String id = "watermark" + (imageCounter++);
		currentPageSav = currentPage;
		currentPage = new WatermarkObject(xref, pageSize, scale, false, x, y, angle, wmscale, print, screen, this);
		xref.add(currentPage);
		WatermarkObject rotated = new WatermarkObject(xref, pageSize, scale, true, x, y, angle, wmscale, print, screen, this);
		xref.add(rotated);
		rotated.shareStreamWith((WatermarkObject) currentPage);
		if (watermarks == null) {
			watermarks = new HashMap<String, WatermarkObject>();
		}
		watermarks.put(id, (WatermarkObject) currentPage);
		watermarks.put(id + "r", rotated);
		// Opacity is rounded to the 0–255 range, so 0.3 gives (int)(76.5 + 0.5) = 77.
		setOpacity((int) (255 * opacity + 0.5f));
		watermarkOutputMode = true;
		return id;
	}

	/**
	 * The saved page is restored first, so the opacity reset is printed onto the real page.
	 */
	public void endWatermark() {
		currentPage = currentPageSav;
		resetOpacity();
		watermarkOutputMode = false;
	}

	/**
	 * Restores the page saved before background drawing, without touching opacity.
	 */
	public void endPageBackground() {
		currentPage = currentPageSav;
	}

	/**
	 * Places a per-page copy of a stored watermark on the current page and tags it as an Annot
	 * element with alt as its text; an unknown id does nothing.
	 */
	public void applyWatermarkToCurrentPage(String watermarkID, String alt) {
		if (watermarks == null) {
			return;
		}
		WatermarkObject wmark = watermarks.get(watermarkID);
		if (wmark != null) {
			WatermarkObject wm = new WatermarkObject(wmark);    // a separate instance for each page
			xref.add(wm);
			wm.setInUse();
			currentPage.addWatermark(wm);
			wm.addEntry("StructParent", new Int(pageStructIdCounter++));
			addWatermarkNode(wm, alt, null, lang, 0f, 0f, null);
		}
	}

	/**
	 * Tables, sections, rows and cells only add struct elements, and their layout arguments are
	 * not used here. Each start is paired with its end method, which pops the element.
	 */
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
			String extras) {
		pushStructNode(Context.StructTag.Table, title, null, lang, width, height, extras);
	}

	public void startTableSection(
			Context.StructTag type,
			String title,
			float width,
			float height,
			String lang,
			String extras) {
		pushStructNode(type, title, null, lang, width, height, extras);
	}

	public void startRow(TableCellDescription[] cells,
						 Color background,
						 boolean keepTableTogether,
						 boolean keepRowTogether,
						 boolean headerRow,
						 String title,
						 float width,
						 float height,
						 String lang,
						 String extras) {
		pushStructNode(Context.StructTag.TR, title, null, lang, width, height, extras);
	}

	/**
	 * When tag is TH or TD, extras of the form "colspan:rowspan" become the cell's Table
	 * attributes in pushStructNode.
	 */
	public void startCell(
			Context.StructTag tag,
			boolean skip,
			float lineHeight,
			String title,
			float width,
			float height,
			String lang,
			String extras) {
		pushStructNode(tag, title, null, lang, width, height, extras);
	}

	public void endCell(boolean skip) {
		popStructNode();
	}

	public void endRow() {
		popStructNode();
	}

	public void endTableSection() {
		popStructNode();
	}

	public void endTable() {
		popStructNode();
	}

	/**
	 * Picks the struct tag from the element name in extras, ignoring case; an unknown name gives
	 * Div. NAV and SECTION map to Sect, MAIN to Part, CAPTION and FIGCAPTION to Caption, MATH to
	 * Formula, and footnote and endnote references to P.
	 */
	public void startParagraph(boolean nomargin,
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
							   String extras) {
		Context.StructTag tag = Context.StructTag.Div;
		if ("P".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.P;
		} else if ("NAV".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.Sect;
		} else if ("MAIN".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.Part;
		} else if ("SECTION".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.Sect;
		} else if ("ARTICLE".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.Art;
		} else if ("CAPTION".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.Caption;
		} else if ("FIGURE".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.Figure;
		} else if ("FIGCAPTION".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.Caption;
		} else if ("BLOCKQUOTE".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.BlockQuote;
		} else if ("H1".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.H1;
		} else if ("H2".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.H2;
		} else if ("H3".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.H3;
		} else if ("H4".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.H4;
		} else if ("H5".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.H5;
		} else if ("H6".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.H6;
		} else if ("MATH".equalsIgnoreCase(extras)) {
			tag = Context.StructTag.Formula;
		} else if (HtmlConstants.FOOTNOTEREF.toString().equalsIgnoreCase(extras)) {
			tag = Context.StructTag.P;
		} else if (HtmlConstants.ENDNOTEREF.toString().equalsIgnoreCase(extras)) {
			tag = Context.StructTag.P;
		}
		pushStructNode(tag, title, null, lang, width, height, extras);
	}

	public void endParagraph() {
		popStructNode();
	}

	/**
	 * Floats add no struct element; startFloat and endFloat print nothing.
	 */
	public void startFloat(boolean left,
						   String title,
						   float width,
						   float height,
						   String lang,
						   String extras) {
	}

	public void endFloat() {
	}


	/**
	 * extras "TOC" makes a TOC element; anything else makes an L, whose numbering pushStructNode
	 * reads from extras.
	 */
	public void startList(boolean ordered, int type, int hash, String title, float width, float height, String lang, String extras) {
		pushStructNode("TOC".equals(extras) ? Context.StructTag.TOC : Context.StructTag.L, title, null, lang, width, height, extras);
	}

	/**
	 * Negative levels pick a part of an item: −3 a TOC item, −2 a label, −1 a body. Any other
	 * level gives an LI.
	 */
	public void startListItem(int level, boolean ordered, String num, int hash, String title, float width, float height, String lang, String extras) {

		Context.StructTag tag;
		switch (level) {
			case -3:
				tag = Context.StructTag.TOCI;
				break;
			case -2:
				tag = Context.StructTag.Lbl;
				break;
			case -1:
				tag = Context.StructTag.LBody;
				break;
			default:
				tag = Context.StructTag.LI;
				break;
		}
		pushStructNode(tag, title, null, lang, width, height, extras);
	}

	public void endListItem(Style.TextAlign align, boolean endsNestedList) {
		popStructNode();
	}

	public void endList() {
		popStructNode();
	}

	/**
	 * Opens Span marked content, or Note when extras is "note", with MCID id, and adds the id to
	 * the current struct element; no element is pushed for the span itself. A struct tree must
	 * already be open.
	 */
	public void startText(String title, float width, float height, int id, String lang, String extras) {

		DictObject parentNode = structNodes.peek();     // make sure immediate parent of the span tag is p
		String pagentType = parentNode.get("S").toString();
		// A span must sit inside a P, a Link or a heading; otherwise an implicit P is pushed and
		// marked so endText can close it.
		if (!pagentType.equals("/P") && !pagentType.equals("/Link") && !pagentType.startsWith("/H")) {
			pushStructNode(Context.StructTag.P, title, null, lang, width, height, extras);
			parentNode = structNodes.peek();
			parentNode.set(MELVATRO_COMMENT, new Name("ImplicitParagraph"));
		}
		Context.StructTag tag;
		if ("note".equals(extras)) tag = Context.StructTag.Note;
		else tag = Context.StructTag.Span;
		openTag(tag, id, lang);
		addTextNode(id, false);
	}

	/**
	 * Closes the marked content, then pops the implicit P if startText pushed one.
	 */
	public void endText(int id) {
		closeText(Context.StructTag.Span, id);
		DictObject parentNode = structNodes.peek();
		if (parentNode.get(MELVATRO_COMMENT) != null) {    // come out of implicit paragraph
			parentNode.remove(MELVATRO_COMMENT);
			popStructNode();
		}
	}

	/**
	 * Pushes a Link element below a P or heading, first creating a marked implicit P if needed,
	 * then opens the link's text when id is not negative.
	 */
	public void startHyperlink(String url, boolean decorated, String title, float width, float height, int id, String lang, String extras) {
		DictObject parentNode = structNodes.peek(); // make sure immediate parent of the link tag is p
		String pagentType = parentNode.get("S").toString();
		if (!pagentType.equals("/P") && !pagentType.startsWith("/H")) {
			pushStructNode(Context.StructTag.P, title, null, lang, width, height, extras);
			parentNode = structNodes.peek();
			parentNode.set(MELVATRO_COMMENT, new Name("ImplicitParagraph"));
		}
		addLinkNode(title, null, lang, width, height, extras);
		if (id >= 0) {
			startText(title, width, height, id, lang, extras);
		}
	}

	/**
	 * Closes the link's text, then pops the Link element and any implicit paragraph above it.
	 */
	public void endHyperlink(boolean decorated, int id) {
		if (id >= 0) {
			endText(id);
		}
		popStructNode();
		DictObject parentNode = structNodes.peek();
		if (parentNode.get(MELVATRO_COMMENT) != null) {    // come out of implicit paragraph
			parentNode.remove(MELVATRO_COMMENT);
			popStructNode();
		}
	}

	/**
	 * Marks the following content as an artifact with no struct element. extras containing
	 * "background" gives Page, extras starting with "page" gives Pagination, and anything else
	 * gives Layout.
	 */
	public void startArtifact(String title, float width, float height, String lang, String extras) {
		Context.StructTag type = Context.StructTag.Layout;
		if (extras != null) {
			if (extras.indexOf("background") >= 0) {
				type = Context.StructTag.Page;
			} else if (extras.startsWith("page")) {
				type = Context.StructTag.Pagination;
			}
		}
		openArtifact(type);
	}

	public void endArtifact() {
		closeArtifact();
	}

	// ================== StructTree =======================

	private boolean pushStructNode(Context.StructTag type, String title, String alt, String lang, float width, float height, String extras) {
		// Adds a struct element of type under the current one and makes it current. Returns false
		// when a Figure is merged into an enclosing Figure instead of being added.
		initStructNodeRoot();
		DictObject parentNode = structNodes.peek();
		// A Figure directly inside a Figure only copies the title, alt and lang that the outer one
		// lacks; no new element is created.
		if (type == Context.StructTag.Figure
				&& parentNode.get("S").toString().equals("/Figure")) {
			if (title != null && parentNode.get("T") == null) {
				parentNode.set("T", new Str(title));
			}
			if (alt != null && parentNode.get("Alt") == null) {
				parentNode.set("Alt", new Str(alt));
			}
			if (lang != null && parentNode.get("Lang") == null) {
				parentNode.set("Lang", new Str(lang));
			}
			return false;
		} else if (type == Context.StructTag.Caption
				&& parentNode.get("S").toString().equals("/Figure")
				&& title != null) {
			// A Caption inside a Figure gives its title to the figure as Alt.
			parentNode.set("Alt", new Str(title));
		}
		// A Figure that is not inside P, Link or a heading gets an implicit P. The MELVATROComment
		// marker on that P makes popStructNode remove it together with the figure.
		if (type == Context.StructTag.Figure || type == Context.StructTag.Figure) {
			String parentType = parentNode.get("S").toString();
			if (!parentType.equals("/P") && !parentType.equals("/Link") && !parentType.startsWith("/H")) {
				pushStructNode(Context.StructTag.P, title, null, lang, width, height, extras);
				parentNode = structNodes.peek();
				parentNode.set(MELVATRO_COMMENT, new Name("ImplicitParagraph"));
			}
		}
		DictObject newNode = new DictObject(xref);
		xref.add(newNode);
		newNode.set("Type", new Name("StructElem"));
		newNode.set("S", new Name(type.toString()));
		if (title != null) {
			newNode.set("T", new Str(title));
		}
		if (alt != null) {
			newNode.set("Alt", new Str(alt));
		}
		if (lang != null) {
			newNode.set("Lang", new Str(lang));
		}

		// Lists carry a List attribute whose ListNumbering comes from extras: "a" or "lower-alpha"
		// gives LowerAlpha, "dash" gives Disc, and anything unknown or null gives Decimal.
		if (type == Context.StructTag.L) { // list
			String t = null;
			String numbering = "Decimal";
			if (extras != null) {
				t = extras.toString();
				if (t.equals("a") || t.equals("lower-alpha")) {
					numbering = "LowerAlpha";
				} else if (t.equals("A") || t.equals("upper-alpha")) {
					numbering = "UpperAlpha";
				} else if (t.equals("i") || t.equals("lower-roman")) {
					numbering = "LowerRoman";
				} else if (t.equals("I") || t.equals("upper-roman")) {
					numbering = "UpperRoman";
				} else if (t.equalsIgnoreCase("disc")) {
					numbering = "Disc";
				} else if (t.equalsIgnoreCase("circle")) {
					numbering = "Circle";
				} else if (t.equalsIgnoreCase("square")) {
					numbering = "Square";
				} else if (t.equalsIgnoreCase("dash")) {
					numbering = "Disc";
				} else if (t.equalsIgnoreCase("none")) {
					numbering = "None";
				}
			}
			DictObject a1 = new DictObject(xref);
			a1.set("O", new Name("List"));
			a1.set("ListNumbering", new Name(numbering));
			newNode.set("A", a1);
		} else if (type != Context.StructTag.P && type != Context.StructTag.Link) {
			// Other elements, apart from P and Link, may get a Table attribute and a Layout
			// attribute; A is set only when at least one of them exists.
			Array a = new Array(xref);
			// For TH and TD, extras "2:3" gives ColSpan 2 and RowSpan 3, and values below 1 become
			// 1. A non-numeric part makes parseInt throw NumberFormatException.
			if ((type == Context.StructTag.TH || type == Context.StructTag.TD)
					&& extras != null
					&& extras.indexOf(':') > 0) {
				String[] spans = extras.split(":");
				DictObject a0 = new DictObject(xref);
				a0.set("O", new Name("Table"));
				a0.set("ColSpan", new Int(Math.max(1, Integer.parseInt(spans[0]))));
				a0.set("RowSpan", new Int(Math.max(1, Integer.parseInt(spans[1]))));
				a.add(a0);
			}
			// Layout attributes need a positive width and height; their BBox is [0 0 width
			// height].
			if (width > 0 && height > 0) {
				DictObject a1 = new DictObject(xref);
				a1.set("O", new Name("Layout"));
				a1.set("Width", new Real(width));
				a1.set("Height", new Real(height));
				Array bbox = new Array(xref);
				bbox.add(new Int(0));
				bbox.add(new Int(0));
				bbox.add(new Real(width));
				bbox.add(new Real(height));
				a1.set("BBox", bbox);
				a.add(a1);
			}
			if (!a.isEmpty()) {
				newNode.set("A", a);
			}
		}
		// Pg records the page where the element starts. The element is then appended to its
		// parent's K array and pushed.
		newNode.set("Pg", new Ref(currentPage.id, xref));
		newNode.set("P", new Ref(parentNode.id, xref));
		Array kids = (Array) parentNode.get("K");
		if (kids == null) {
			kids = new Array(xref);
			parentNode.set("K", kids);
		}
		kids.add(new Ref(newNode.id, xref));
		structNodes.push(newNode);
		return true;
	}

	/**
	 * Tags a form widget with a Form element whose only kid is an object reference to the widget;
	 * the parent tree maps the widget's StructParent to that element. A needed implicit P is
	 * popped directly at the end instead of through the marker.
	 */
	private void addFormNode(DictObject formElement, String title, String alt, String lang, float width, float height, String extras) {
		initStructNodeRoot();
		DictObject parentNode = structNodes.peek();
		boolean implicitParagraph = false;
		String parentType = parentNode.get("S").toString();
		if (!parentType.equals("/P") && !parentType.startsWith("/H")) {
			pushStructNode(Context.StructTag.P, title, null, lang, width, height, extras);
			implicitParagraph = true;
			parentNode = structNodes.peek();
		}
		DictObject newNode = new DictObject(xref);
		xref.add(newNode);
		newNode.set("Type", new Name("StructElem"));
		newNode.set("S", new Name("Form"));
		if (title != null) {
			newNode.set("T", new Str(title));
		}
		if (alt != null) {
			newNode.set("Alt", new Str(alt));
		}
		if (lang != null) {
			newNode.set("Lang", new Str(lang));
		}
		// Makes sure the page's own Nums entry exists, keyed by the page's struct id.
		Array nums = (Array) parentTree.get("Nums");
		Int newID = new Int(currentPage.structID);
		Array pageNums = (Array) nums.getFollowing(newID);
		if (pageNums == null) {
			nums.add(newID);
			pageNums = new Array(xref);
			nums.add(pageNums);
		}
		newNode.set("Pg", new Ref(currentPage.id, xref));
		Array kids = new Array(xref);
		DictObject did = new DictObject(xref);
		did.set("Type", new Name("OBJR"));
		did.set("Pg", parentNode.get("Pg"));
		did.set("Obj", new Ref(formElement.id, xref));
		kids.add(did);
		if (title != null) {
			formElement.set("TU", new Str(title));
		}
		// Appends the widget's StructParent key and the Form element as a pair to Nums.
		Int parentNodeId = (Int) formElement.get("StructParent");
		nums.add(parentNodeId);
		nums.add(new Ref(newNode.id, xref));
		newNode.set("K", kids);
		newNode.set("P", new Ref(parentNode.id, xref));
		kids = (Array) parentNode.get("K");
		if (kids == null) {
			kids = new Array(xref);
			parentNode.set("K", kids);
		}
		kids.add(new Ref(newNode.id, xref));
		// Tabs /S makes the page's tab order follow the structure.
		currentPage.set("Tabs", new Name("S"));
		if (implicitParagraph) {
			popStructNode();
		}
	}

	/**
	 * Works like addFormNode but for a watermark annotation: S is Annot, the title is also used as
	 * Alt, and the implicit P has no title.
	 */
	private void addWatermarkNode(DictObject formElement, String title, String alt, String lang, float width, float height, String extras) {
		initStructNodeRoot();
		DictObject parentNode = structNodes.peek();
		boolean implicitParagraph = false;
		String parentType = parentNode.get("S").toString();
		if (!parentType.equals("/P") && !parentType.startsWith("/H")) {
			pushStructNode(Context.StructTag.P, null, null, lang, width, height, extras);
			implicitParagraph = true;
			parentNode = structNodes.peek();
		}
		DictObject newNode = new DictObject(xref);
		xref.add(newNode);
		newNode.set("Type", new Name("StructElem"));
		newNode.set("S", new Name("Annot"));
		if (title != null) {
			newNode.set("T", new Str(title));
			newNode.set("Alt", new Str(title));
		}
		if (lang != null) {
			newNode.set("Lang", new Str(lang));
		}
		Array nums = (Array) parentTree.get("Nums");
		Int newID = new Int(currentPage.structID);
		Array pageNums = (Array) nums.getFollowing(newID);
		if (pageNums == null) {
			nums.add(newID);
			pageNums = new Array(xref);
			nums.add(pageNums);
		}
		newNode.set("Pg", new Ref(currentPage.id, xref));
		Array kids = new Array(xref);
		DictObject did = new DictObject(xref);
		did.set("Type", new Name("OBJR"));
		did.set("Pg", parentNode.get("Pg"));
		did.set("Obj", new Ref(formElement.id, xref));
		kids.add(did);
		Int parentNodeId = (Int) formElement.get("StructParent");
		nums.add(parentNodeId);
		nums.add(new Ref(newNode.id, xref));
		newNode.set("K", kids);
		newNode.set("P", new Ref(parentNode.id, xref));
		kids = (Array) parentNode.get("K");
		if (kids == null) {
			kids = new Array(xref);
			parentNode.set("K", kids);
		}
		kids.add(new Ref(newNode.id, xref));
		currentPage.set("Tabs", new Name("S"));
		if (implicitParagraph) {
			popStructNode();
		}
	}

	/**
	 * Pushes a Link element tied through an OBJR kid to the most recent hyperlink annotation, and
	 * copies the title into the annotation's Contents if it has none.
	 */
	private void addLinkNode(String title, String alt, String lang, float width, float height, String extras) {
		initStructNodeRoot();
		DictObject parentNode = structNodes.peek();
		DictObject newNode = new DictObject(xref);
		xref.add(newNode);
		newNode.set("Type", new Name("StructElem"));
		newNode.set("S", new Name("Link"));
		if (title != null) {
			newNode.set("T", new Str(title));
		}
		if (alt != null) {
			newNode.set("Alt", new Str(alt));
		}
		if (lang != null) {
			newNode.set("Lang", new Str(lang));
		}
		Array nums = (Array) parentTree.get("Nums");
		Int newID = new Int(currentPage.structID);
		Array pageNums = (Array) nums.getFollowing(newID);
		if (pageNums == null) {
			nums.add(newID);
			pageNums = new Array(xref);
			nums.add(pageNums);
		}
		boolean dup = true;
		newNode.set("P", new Ref(parentNode.id, xref));
		newNode.set("Pg", new Ref(currentPage.id, xref));
		Array kids = new Array(xref);
		newNode.set("K", kids);
		if (hyperlinks != null) {
			DictObject hyperlink = hyperlinks.get(hyperlinks.size() - 1);
			Ref ref = new Ref(hyperlink.id, xref);
			DictObject did = new DictObject(xref);
			xref.add(did);
			did.set("Type", new Name("OBJR"));
			did.set("Pg", parentNode.get("Pg"));
			did.set("Obj", ref);
			kids.add(new Ref(did.id, xref));
			if (title != null && hyperlink.get("Contents") == null) {
				hyperlink.set("Contents", new Str(title));
			}
			Int parentNodeId = (Int) hyperlink.get("StructParent");
			// When the parent tree already maps this annotation's StructParent, the existing
			// element is reused and pushed instead of the new one; otherwise the new pair is
			// added.
			Obj pn = nums.getFollowing(parentNodeId);
			if (pn == null) {
				nums.add(parentNodeId);
				nums.add(new Ref(newNode.id, xref));
				dup = false;
			} else {
				try {
					newNode = (DictObject) xref.fetchIfRef(pn);
				} catch (InvalidPdfFileFormatException e) {
				}
			}
		}
		// The element is appended to the parent's kids only when it became the parent-tree value
		// for the link.
		if (!dup) {
			kids = (Array) parentNode.get("K");
			if (kids == null) {
				kids = new Array(xref);
				parentNode.set("K", kids);
			}
			kids.add(new Ref(newNode.id, xref));
		}
		currentPage.set("Tabs", new Name("S"));
		structNodes.push(newNode);
	}

	/**
	 * Links MCID id to the current struct element: the id goes into the element's K, and the
	 * element's reference is appended to the page's MCID array in the parent tree. A negative id
	 * does nothing.
	 */
	private void addTextNode(int id, boolean link) {
		if (id < 0) {
			return;                                    // no valid structure id
		}
		initStructNodeRoot();
		DictObject parentNode = structNodes.peek();
		Array kids = (Array) parentNode.get("K");
		if (kids == null) {
			kids = new Array(xref);
			parentNode.set("K", kids);
		}
		kids.add(new Int(id));
		Array nums = (Array) parentTree.get("Nums");
		Int newID = new Int(currentPage.structID);
		Array pageNums = (Array) nums.getFollowing(newID);
		// Creates the page's array with its first MCID, keyed by the page struct id.
		if (pageNums == null) {
			nums.add(newID);
			pageNums = new Array(xref);
			nums.add(pageNums);
		}
		// Raises ParentTreeNextKey past this page's key, so struct id 4 sets it to 5.
		if (currentPage.structID + 1 > parentNodeCounter.value) {
			parentNodeCounter.value = currentPage.structID + 1;
		}
		Ref r = new Ref(parentNode.id, xref);
		// In the parent tree, a page's array is indexed by MCID, so this append only lines up when
		// ids arrive in order from 0 on each page.
		pageNums.add(r);
	}

	/**
	 * Pops the current element. If the new top is a marked implicit P, its marker is removed and
	 * it is popped too, recursively; a stack of Div, marked P, Figure becomes just Div.
	 */
	private void popStructNode() {
		if (structNodes == null) {
			return;
		}
		structNodes.pop();
		if (structNodes == null) {
			return;
		}
		DictObject parentNode = structNodes.peek();
		if (parentNode.get(MELVATRO_COMMENT) != null) {    // come out of implicit paragraph
			parentNode.remove(MELVATRO_COMMENT);
			popStructNode();
		}
	}

	/**
	 * Builds the struct tree on first use: a StructTreeRoot in the catalog with MarkInfo Marked
	 * true, an empty parent tree, ParentTreeNextKey starting at −1, and a Document element as the
	 * root's only kid. Both the root and Document are pushed, so top-level elements become
	 * Document's kids. A current page is needed for Document's Pg.
	 */
	protected void initStructNodeRoot() {
		if (structNodes == null) {
			structNodes = new Stack<DictObject>();
			DictObject structRoot = null;
			structRoot = new DictObject(xref);
			xref.add(structRoot);
			structRoot.set("Type", new Name("StructTreeRoot"));
			rootObj.set("StructTreeRoot", new Ref(structRoot.id, xref));
			DictObject markInfo = new DictObject(xref);
			markInfo.set("Marked", new Bool(true));
			markInfo.set("Suspects", new Bool(false));
			rootObj.set("MarkInfo", markInfo);
			parentTree = new DictObject(xref);
			Array nums = new Array(xref);
			parentTree.set("Nums", nums);
			structRoot.set("ParentTree", parentTree);
			parentNodeCounter = new Int(-1);
			structRoot.set("ParentTreeNextKey", parentNodeCounter);
			DictObject structMain = new DictObject(xref);
			xref.add(structMain);
			structMain.set("Type", new Name("StructElem"));
			structMain.set("S", new Name("Document"));
			structMain.set("P", new Ref(structRoot.id, xref));
			structMain.set("Pg", new Ref(currentPage.id, xref));
			Array kids = new Array(xref);
			kids.add(new Ref(structMain.id, xref));
			structRoot.set("K", kids);
			structNodes.push(structRoot);
			structNodes.push(structMain);
		}
	}

	// === Open Tag PDF content === //
	private void openTag(Context.StructTag type, int id, String lang) {
		// Only Span, Figure, Note and Link open marked content, written as for example
		// "/Span<</MCID 3/Lang(en)>>BDC".
		if (isContentToMark(type)) {
			currentPage.print("/");
			currentPage.print(type.toString());
			currentPage.print("<<");
			currentPage.print("/MCID " + id);
			if (lang != null) {
				currentPage.print("/Lang(" + Util.escapePdfString(lang) + ")");
			}
			currentPage.print(">>BDC\n");
		}
	}

	/**
	 * Prints for example "/Artifact<</Type/Pagination>>BDC", which closeArtifact ends.
	 */
	private void openArtifact(Context.StructTag type) {
		currentPage.print("/");
		currentPage.print(Context.StructTag.Artifact.toString());
		currentPage.print("<<");
		currentPage.print("/Type/" + type.toString());
		currentPage.print(">>BDC\n");
	}

	protected boolean isContentToMark(Context.StructTag type) {
		return type == Context.StructTag.Span
				|| type == Context.StructTag.Figure
				|| type == Context.StructTag.Note
				|| type == Context.StructTag.Link;
	}

	private void closeArtifact() {
		// The text after % is a content-stream comment and has no effect on drawing.
		currentPage.print("EMC % Artifact");
		currentPage.print("\n");
	}

	// === Close Tag PDF content === //
	private void closeText(Context.StructTag type, int id) {
		// Ends the marked content; the MCID appears only in the trailing comment.
		currentPage.print("EMC % MCID:" + id);
		currentPage.print("\n");
	}

	private void closeTag(Context.StructTag type) {
		currentPage.print("EMC %");
		currentPage.print("\n");
	}
}
