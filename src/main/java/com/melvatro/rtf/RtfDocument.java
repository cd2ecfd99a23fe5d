/*
 * Turns the drawing and structure calls of an HTML layout pass into RTF text, with all sizes
 * converted from HTML units to twips through one scale factor. Work runs in two passes: in pass 1,
 * writes are dropped but fonts, colours, list definitions and the footer flag are collected, and
 * pass(2) prints the RTF header, page setup and those tables before any body text. Body RTF goes
 * into a StringBuilder, or into the innermost open RtfTable while a table is open. Nested tables
 * sit on a stack and are merged into their parent when they end, and the outermost one is appended
 * to the buffer. Shared flags (endsWithCmd, paragraphJustOpened, paragraphJustClosed) decide
 * whether text needs a separating space and whether leading blanks are dropped, and dispose closes
 * the top-level group and the stream.
 */
package com.melvatro.rtf;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.BmpConverter;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageFileFormatException;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.util.BBox;
import com.melvatro.html.doc.util.BoxWidths;
import com.melvatro.util.Base;
import com.melvatro.util.Util;

import java.awt.Font;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

/**
 * A minimal RTF generator for HTML rendering.
 * Supports tables (including nested), lists, images, headers/footers
 */
public class RtfDocument {
	private PageSize paperFormat;
	private PageMargins insets;
	/**
	 * Width of the printable area in twips (points times 20), used to derive scale.
	 */
	private int twipsWidth;
	/**
	 * Twips per HTML unit; every HTML length passed in is multiplied by this and rounded with
	 * +0.5.
	 */
	private double scale;
	private int pageBreakPos = -1;
	private int currentOffset = 0;
	/**
	 * Body RTF written outside tables; flushBuffer prints it to the stream and starts a fresh one.
	 */
	private StringBuilder buffer = new StringBuilder();
	private Color color = null;
	private Color bgcolor = null;
	private Font font = null;
	/**
	 * Font command plus style and size suffix from the last setFont, repeated in list definitions
	 * and list items so they match the running text.
	 */
	private String currentFontID = "\\f1";
	/**
	 * Last foreground colour command from setColor, repeated when list items open a new paragraph.
	 */
	private String currentColor = "";
	private String title;
	private String author;

	/**
	 * Accumulated colortbl entries; colors maps Color.toString() to the 1-based index of its entry
	 * in this string.
	 */
	private String colorTable = "";
	private HashMap colors = new HashMap();
	/**
	 * Accumulated fonttbl entries; fonts maps a family name to its \f number, starting at 1.
	 */
	private String fontsTable = "";
	private HashMap fonts = new HashMap();
	private String listsTable = "";
	private String listOverridesTable = "";
	/**
	 * Left indent in twips for list levels 0 to 8, growing by 360 per level; startListItem clamps
	 * the level so it always indexes this array.
	 */
	private static final int[] listItemIndents = new int[] {720, 1080, 1440, 1800, 2160, 2520, 2880, 3240, 3600};
	/**
	 * Maps a list's hash, as a string, to the list id given in pass 1, so pass-2 list items refer
	 * to the same \ls entry that was printed in the header.
	 */
	private HashMap listIDs;
	private int listIDCounter = 0;
	private RtfTable currentTable;
	/**
	 * Parents of currentTable while nested tables are open; endTable pops them back in order.
	 */
	private Stack tablesStack = new Stack();

	private boolean enabled = true;
	/**
	 * True when the last output was a control word, so the next text must start with a space to
	 * end it.
	 */
	private boolean endsWithCmd = true;
	private boolean paragraphJustOpened = true;
	private boolean paragraphJustClosed = false;
	/**
	 * Set by startPre and cleared by startParagraph; while set, write keeps leading spaces.
	 */
	private boolean pre = false;
	public boolean titlePage;
	/**
	 * Only the first call to setHtmlPageMargins is kept; the values are in HTML units and are
	 * scaled when pass(2) writes the page margins.
	 */
	private boolean htmlMarginsDefined = false;
	private int htmlPageMarginL = 0;
	private int htmlPageMarginT = 0;
	private int htmlPageMarginR = 0;
	private int htmlPageMarginB = 0;
	private boolean convertImgToWmf;
	public boolean rtl;
	private PrintStream ps;
	private boolean justifiedParagraph;
	private int pass;
	private boolean eval;
	private boolean footerDefined;
	private FileCache cache;

	/**
	 * Example: a 612 pt page with 72 pt side insets gives (612 - 72 - 72) * 20 = 9360 twips, and
	 * an htmlWidth of 800 gives scale 11.7. Math.max stops a zero width from dividing by zero.
	 */
	public RtfDocument(OutputStream os, int htmlWidth, PageSize paperFormat, PageMargins insets, boolean titlePage, boolean eval, boolean convertImgToWmf, FileCache cache) {
		this.paperFormat = paperFormat;
		this.insets = insets;
		this.titlePage = titlePage;
		this.twipsWidth = (int) ((paperFormat.width - insets.left - insets.right) * 20);
		this.scale = twipsWidth / (double) Math.max(1, htmlWidth);

		ps = new PrintStream(os);
		this.eval = eval;
		this.convertImgToWmf = convertImgToWmf;
		this.cache = cache;
	}

	/**
	 * Switches the pass. Clearing font makes the first setFont of the new pass write its commands
	 * again instead of treating the font as unchanged.
	 */
	public void pass(int no) {
		this.pass = no;
		this.font = null;

		if (no == 2) {
			String rtf;
			rtf = "{\\rtf1\n";
			// Title and author were escaped by their setters, so they go into the info group as
			// they stand.
			rtf += "{\\info" + (title != null ? "\n{\\title " + title + "}" : "") + (author != null ? "\n{\\author " + author + "}" : "") + "\n}\n";
			rtf += (titlePage ? "\\titlepg" : "") + "\\sbkpage";
			if (paperFormat.rotated) rtf += "\\landscape";
			// Each margin adds the inset in points times 20 to the scaled HTML margin. Example: a
			// 36 pt left inset, an HTML margin of 10 and scale 11.7 give 720 + 117 + 0.5, which
			// becomes 837 twips. The default size in half-points is 16 * scale / 10, which gives
			// \fs19 for scale 11.7.
			rtf += "\\pgwsxn" + (int) (paperFormat.width * 20) + "\\pghsxn" + (int) (paperFormat.height * 20) + "\\paperw" + (int) (paperFormat.width * 20) + "\\paperh" + (int) (paperFormat.height * 20) +
					"\\headery" + (int) (insets.top * 20) + "\\footery" + (int) (insets.bottom * 20) +
					"\\margl" + (int) (insets.left * 20 + htmlPageMarginL * scale + 0.5) + "\\margr" + (int) (insets.right * 20 + htmlPageMarginR * scale + 0.5) +
					"\\margt" + (int) (insets.top * 20 + htmlPageMarginT * scale + 0.5) + "\\margb" + (int) (insets.bottom * 20 + htmlPageMarginB * scale + 0.5) +
					"\\marglsxn" + (int) (insets.left * 20 + htmlPageMarginL * scale + 0.5) + "\\margrsxn" + (int) (insets.right * 20 + htmlPageMarginR * scale + 0.5) +
					"\\margtsxn" + (int) (insets.top * 20 + htmlPageMarginT * scale + 0.5) + "\\margbsxn" + (int) (insets.bottom * 20 + htmlPageMarginB * scale + 0.5) +
					"\\widowctrl\\f1\\i0\\b0\\fs" + (int) (16 * scale/10 + 0.5);

			ps.print(rtf);

			// Tables are printed only when pass 1 registered something. Entries added after this
			// point are not printed.
			if (!"".equals(fontsTable)) ps.print("{\\fonttbl" + fontsTable + "\n}\n");
			// The leading semicolon leaves colour 0 as the default, which is why getColorID
			// numbers colours from 1.
			if (!"".equals(colorTable)) ps.print("{\\colortbl;" + colorTable + "\n}\n");

			// Hardcoded stylesheet.
			ps.print("{\\stylesheet{\\s17\\snext17 Text body;}}\n");
			// The override table is written only together with the list table, because each
			// override refers to a list id defined there.
			if (!"".equals(listsTable)) {
				ps.print("{\\*\\listtable" + listsTable + "}\n");
				ps.print("{\\listoverridetable" + listOverridesTable + "}\n");
			}

			// A footer of the document's own for the later pages, seen in pass 1, carries the
			// evaluation note itself; only without one is the note written as the footer here.
			if (eval && !footerDefined)
				ps.print("{\\footer\\pard\\plain\\f0\\fs12 document produced by an evaluation copy of melvatro. more info: {\\field{\\*\\fldinst{HYPERLINK \"http://vendor.example/\"}}{\\fldrslt{\\ul http://vendor.example}}}\\par}");
			// Prints whatever is already buffered right after the header and flushes the stream.
			flushBuffer();
		}
	}

	/**
	 * Must be called before pass(2) for the margins to reach the header, since the header reads
	 * these fields only at that moment.
	 */
	public void setHtmlPageMargins(int l, int t, int r, int b) {
		if (!htmlMarginsDefined) {
			htmlPageMarginL = l;
			htmlPageMarginT = t;
			htmlPageMarginR = r;
			htmlPageMarginB = b;
			htmlMarginsDefined = true;
		}
	}

	public void startHeader(boolean firstPage) {
		// \headerf is the first-page header, which is used together with \titlepg when titlePage
		// is set.
		if (firstPage) writeCmd("\n{\\headerf\\pard"); else writeCmd("\n{\\header\\pard");
	}

	public void endHeader() {
		writeCmd("}");
	}

	public void startFooter(boolean firstPage) {
		if (firstPage) writeCmd("\n{\\footerf\\pard"); else writeCmd("\n{\\footer\\pard");
		// Set in every pass, before the pass check inside writeCmd, so pass 1 already records
		// whether a later-page footer exists.
		footerDefined |= !firstPage;
		if (eval) {
			writeCmd("\\plain\\f0\\fs12 document produced by an evaluation copy of melvatro. more info: {\\field{\\*\\fldinst{HYPERLINK \"http://vendor.example/\"}}{\\fldrslt{\\ul http://vendor.example}}}\\line\n");
		}
	}

	public void endFooter() {
		writeCmd("}");
	}

	/**
	 * A new StringBuilder replaces the old one, so text printed here cannot be cut by
	 * cutIfEndsWith later.
	 */
	public void flushBuffer() {
		ps.print(buffer.toString());
		ps.flush();

		buffer = new StringBuilder();
	}

	//	Need to protect some RTF keywords
	public void write(String data) {
		// Text is dropped outside pass 2, while output is disabled, and for null or empty input.
		// Escaping runs before the blank test, so a lone non-breaking space becomes \~ and counts
		// as content.
		if (pass != 2 || !enabled || data == null || data.equals("")) return;
		data = escape(data);

		boolean blank = data.trim().equals("");

		// At the start or end of a paragraph, outside pre mode, leading spaces are stripped from
		// non-blank text. For example, "  Hello" becomes "Hello".
		if (!blank && !pre && (paragraphJustOpened || paragraphJustClosed) && data.startsWith(" ")) {
			for (int i = 0; i < data.length(); i++) {
				if (data.charAt(i) != ' ') {
					data = data.substring(i);
					break;
				}
			}
		}
		// A space ends the preceding control word. Without it, text such as "Hi" after "\b" would
		// read as the control word "\bHi".
		if (endsWithCmd) data = " " + data;

		// Blank text right after a paragraph opened or closed is discarded and leaves the flags
		// unchanged. Anything else is written and clears all three flags.
		if ((!paragraphJustOpened && !paragraphJustClosed) || !blank) {
			if (currentTable != null) {
				currentTable.write(data);
			} else {
				buffer.append(data);
			}

			paragraphJustOpened = false;
			paragraphJustClosed = false;
			endsWithCmd = false;
		}
	}

	private String escape(String data) {
		if (data == null || data.length() == 0) return "";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			char ch = data.charAt(i);
			if (ch == '{' || ch == '}' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch == 160) { // non-breakable space
				sb.append("\\~");
			} else if (ch > 31 && ch < 128 || ch == 10) {
				sb.append(ch);
			} else {
				sb.append("\\u" + (0xFFFF & ch) + "?");
			}
		}
		String s = sb.toString();
		// Page-reference placeholders survive escaping because they contain only printable ASCII,
		// and are turned into a pageref field here.
		if (s.indexOf("$[pageref ") >= 0) {
			s = Util.replaceString(s, "$[pageref ", "{\\field{\\*\\fldinst { pageref ");
			s = Util.replaceString(s, " pageref]$", " }}{\\fldrslt {*}}}");
		}
		// The test looks at the unescaped input. The $[/], $[<] and $[>] markers become a raw
		// backslash and braces, letting callers put control text past the escaping above.
		if (data.indexOf("$[/]") >= 0) {
			s = Util.replaceString(s, "$[/]", "\\");
			s = Util.replaceString(s, "$[<]", "{");
			s = Util.replaceString(s, "$[>]", "}");
		}
		return s;
	}

	/**
	 * Writes raw RTF with no escaping and marks the output as ending in a control word.
	 */
	public void writeCmd(String data) {
		if (pass != 2 || !enabled) return;
		if (currentTable != null) {
			currentTable.write(data);
		} else {
			buffer.append(data);
		}
		endsWithCmd = true;
	}

	/**
	 * Inside a table this also goes to RtfTable.writeStyle, which records the style so it can be
	 * replayed after a nested table in the same cell.
	 */
	public void writeStyle(String data) {
		if (pass != 2 || !enabled) return;
		if (currentTable != null) {
			currentTable.writeStyle(data);
		} else {
			buffer.append(data);
		}
		endsWithCmd = true;
	}

	private boolean parJustOpened() {
		return paragraphJustOpened;
	}

	/**
	 * Outside a table this is always false. Inside one, it is true until something is written to
	 * the current cell.
	 */
	public boolean cellJustOpened() {
		if (currentTable != null) {
			return !currentTable.cellHasContent();
		}
		return false;
	}

	/**
	 * Truncates the active output at the last occurrence of data, but only if nothing except
	 * whitespace follows it. Example: "x\par} \n" with data "\par}" becomes "x". Inside a table it
	 * searches only the table's unflushed data.
	 */
	public boolean cutIfEndsWith(String data) {
		if (data == null || data.equals("")) return false;
		StringBuilder xbuffer;
		if (currentTable != null) {
			xbuffer = currentTable.data;
		} else {
			xbuffer = buffer;
		}
		if (xbuffer.length() == 0) return false;
		int z = xbuffer.lastIndexOf(data);
		if (z < 0) return false;
		for (int i = z + data.length(); i < xbuffer.length(); i++) {
			if (!Character.isWhitespace(xbuffer.charAt(i))) return false;
		}
		if (currentTable != null) {
			currentTable.data.setLength(z);
		} else {
			buffer.setLength(z);
		}
		return true;
	}

	/**
	 * Like cutIfEndsWith, but it also accepts closing braces after the last "\par}" and never
	 * changes the output.
	 */
	public boolean ifParagraphEnds() {
		String data = "\\par}";
		StringBuilder xbuffer;
		if (currentTable != null) {
			xbuffer = currentTable.data;
		} else {
			xbuffer = buffer;
		}
		if (xbuffer.length() == 0) return false;
		int z = xbuffer.lastIndexOf(data);
		if (z < 0) return false;
		for (int i = z + data.length(); i < xbuffer.length(); i++) {
			if (!Character.isWhitespace(xbuffer.charAt(i)) && xbuffer.charAt(i) != '}')
				return false;
		}
		return true;
	}

	/**
	 * The table branch calls toString, which also moves the table's data into its buffer.
	 */
	public boolean endsWith(String data) {
		if (data == null || data.equals("")) return false;
		if (currentTable != null) {
			if (currentTable.toString().lastIndexOf(data) == currentTable.toString().length() - data.length()) {
				return true;
			}
		} else {
			if (buffer.length() >= data.length() && data.equals(buffer.substring(buffer.length() - data.length()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans backwards: a space or newline before any unescaped backslash means the output ends in
	 * text or a terminated control word. Example: "{\b" gives true and "\b Hi" gives false. An
	 * empty output counts as ending in a command.
	 */
	public boolean dataEndsWithCmd() {
		String str;
		if (currentTable != null) {
			str = currentTable.toString();
		} else {
			str = buffer.toString();
		}

		if (str.endsWith(" ")) return false;
		for (int j = str.length() - 1; j >= 0; j--) {
			if (str.charAt(j) == ' ' || str.charAt(j) == '\n') {
				return false;
			}
			if (str.charAt(j) == '\\' && (j == 0 || str.charAt(j - 1) != '\\')) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Height and width are scaled to twips and used as the goal size of a fixed one-pixel picture.
	 * It is given both as a shppict JPEG and as a nonshppict metafile fallback, and the reader
	 * stretches it into a rule.
	 */
	public void drawHorizontalRule(int height, int width, Style.TextAlign align) {
		height = (int) (height * scale + 0.5);
		width = (int) (width * scale + 0.5);
		String alignCmd = "";
		if (align == Style.TextAlign.Left) {
			alignCmd = "\\ql";
		} else if (align == Style.TextAlign.Right) {
			alignCmd = "\\qr";
		} else if (align == Style.TextAlign.Center) {
			alignCmd = "\\qc";
		}
		String tableNesting = "";
		if (currentTable != null) {
			// Inside a table the paragraph after the rule repeats \intbl and the nesting level so
			// it stays in the cell.
			tableNesting = "\\intbl\\itap" + currentTable.getNestingLevel();
		}
		String code = "{{\\line" + alignCmd + "{\\*\\shppict{\\pict{\\*\\picprop\\shplid1026}\\picw26\\pich26\\picwgoal"
				+ width + "\\pichgoal" + height
				+ "\\jpegblip\nffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064c000000001ffdb00840001010101\n01010101010101010101010101010101010101010101010101010101010101010101010101010102020202020202020202020303030303030303030301010101\n01010102010102020201020203030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303ffc000\n11080001000103011100021101031101ffc4004a00010000000000000000000000000000000b0101000000000000000000000000000000001001000000000000\n00000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9}}{\\nonshppict\n{\\pict\\picw26\\pich26\\picwgoal"
				+ width + "\\pichgoal" + height
				+ "\\wmetafile8\\blipupi-96\n0100090000036602000000000a02000000000a02000026060f000a04574d46430100000000000100c51c0000000001000000e803000000000000e80300000100\n00006c000000000000000000000000000000000000000000000000000000130000001300000020454d4600000100e80300000c00000001000000000000000000\n00000000000040060000b004000040010000f000000000000000000000000000000000e2040080a90300460000002c00000020000000454d462b014001001c00\n0000100000000210c0db0100000060000000600000004600000000020000f4010000454d462b224004000c000000000000001e4009000c000000000000002440\n01000c000000000000003040020010000000040000000000803f214007000c0000000000000008400005580100004c0100000210c0db01000000000000000000\n0000000000000000000001000000ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064\nc000000001ffdb008400010101010101010101010101010101010101010101010101010101010101010101010101010101010101010202020202020202020202\n03030303030303030303010101010101010201010202020102020303030303030303030303030303030303030303030303030303030303030303030303030303\n0303030303030303030303ffc00011080001000103011100021101031101ffc4004a00010000000000000000000000000000000b010100000000000000000000\n000000000000100100000000000000000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9000840\n010824000000180000000210c0db01000000030000000000000000000000000000001b40004034000000280000000100000002000000000000bf000000bf0000\n803f0000803f030000000000000001000000000001002100000008000000620000000c00000001000000150000000c00000004000000150000000c0000000400\n00005100000084000000000000000000000000000000000000000000000000000000000000000000000001000000010000005000000030000000800000000400\n0000000000002000cc0001000000010000002800000001000000010000000100010000000000000000000000000000000000020000000000000000000000ffff\nff0000f8ce0e4c0000006400000000000000000000000000000000000000000000000000000001000000010000002900aa0000000000000000000000803f0000\n0000000000000000803f0000000000000000000000000000000000000000000000000000000000000000220000000c000000ffffffff460000001c0000001000\n0000454d462b024000000c000000000000000e000000140000000000000010000000140000000400000003010800050000000b0200000000050000000c020100\n0100030000001e000400000007010400040000000701040027000000410b2000cc00010001000000000001000100000000002800000001000000010000000100\n010000000000000000000000000000000000020000000000000000000000ffffff0000f8ce0e0c00000040092900aa0000000000000001000100000000000400\n00002701ffff030000000000}}\\par\\pard}}\\pard"
				+ tableNesting + "\\line";
		// The alignment is written before the picture so that the line carrying the rule takes it.
		setHAlignment(align);
		writeCmd(code);
	}

	/**
	 * The closing brace matches "{\rtf1" opened by pass(2). The stream is closed, so no further
	 * calls may write.
	 */
	public void dispose() {
		flushBuffer();
		ps.print("}\n");
		ps.flush();
		ps.close();
	}

	public void setTitle(String title) {
		// Escaped here because pass(2) inserts title and author into the info group without
		// further processing.
		this.title = escape(title);
	}

	public void setAuthor(String author) {
		this.author = escape(author);
	}

	public void startDestination(String name) {
		// Bookmark start and end must use the same name to pair up in the reader.
		writeCmd("{\\*\\bkmkstart " + escape(name) + "}");
	}

	public void endDestination(String name) {
		writeCmd("{\\*\\bkmkend " + escape(name) + "}");
	}

	/**
	 * Bit 1 opens an underline group, bit 2 a strike group and bit 4 a plain group, so each set
	 * bit opens one group.
	 */
	public void startDecoration(int style) {
		if ((style & 1) > 0) {
			writeCmd("{\\ul1");
		}
		if ((style & 2) > 0) {
			writeCmd("{\\strike");
		}
		if ((style & 4) > 0) {
			writeCmd("{");
		}
	}

	public void endDecoration(int style) {
		if (style > 0) {
			writeCmd("\\plain\\ulnone}");
			for (int i = 1; i < Integer.bitCount(style & 7); i++) writeCmd("}");
		}
	}

	public void startHyperlink(String url, boolean decorated) {
		// Opens three groups, field, result and text run, which endHyperlink closes with "}}}".
		if (decorated)
			writeCmd("{\\field{\\*\\fldinst{HYPERLINK \"" + escape(url) + "\"}}{\\fldrslt{\\ul\n");
		else
			writeCmd("{\\field{\\*\\fldinst{HYPERLINK \"" + escape(url) + "\"}}{\\fldrslt{\n");
	}

	public void endHyperlink(boolean decorated) {
		if (decorated) {
			writeCmd("\\ul0}}} ");
		} else {
			writeCmd("}}} ");
		}
		// Clearing font forces the next setFont to repeat its commands, because formatting set
		// inside the closed groups no longer applies.
		font = null;
	}

	/**
	 * Adds one nine-level list definition and its override to the tables printed by pass(2). The
	 * type picks the \levelnfc number format, and unknown types fall back to bullets for unordered
	 * lists and decimals for ordered ones.
	 */
	public void startList(boolean ordered, int type, int hash) {
		if (!enabled) return;
		String str;

		String numTag = "\\levelnfc";
		String bulletType = null;
		switch (type) {
			case 0:
				bulletType = numTag + "255";
				break;
			case 1:
				bulletType = numTag + "4";
				break;
			case 2:
				bulletType = numTag + "3";
				break;
			case 3:
				bulletType = numTag + "2";
				break;
			case 4:
				bulletType = numTag + "1";
				break;
			case 5:
				bulletType = numTag + "23";
				break;
			case 6:
				bulletType = numTag + "18";
				break;
		}


		int listID = 0;
		// Ids are assigned only in pass 1 and keyed by hash, so startListItem can find them in
		// either pass.
		if (pass == 1) {
			listID = ++listIDCounter;
			if (listIDs == null) listIDs = new HashMap();
			listIDs.put("" + hash, new Integer(listID));
		}

		if (!ordered) {
			if (bulletType == null) bulletType = "\\levelnfc23";
			// Each level gets the current font, a 360-twip hanging indent and its indent from
			// listItemIndents. The bullet character repeats every three levels.
			str = "{\\list\\listtemplateid" + listID + "{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + currentFontID + "\\dbch\\fi-360\\li" + listItemIndents[0] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + currentFontID + "\\dbch\\fi-360\\li" + listItemIndents[1] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + currentFontID + "\\dbch\\fi-360\\li" + listItemIndents[2] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + currentFontID + "\\dbch\\fi-360\\li" + listItemIndents[3] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + currentFontID + "\\dbch\\fi-360\\li" + listItemIndents[4] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + currentFontID + "\\dbch\\fi-360\\li" + listItemIndents[5] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + currentFontID + "\\dbch\\fi-360\\li" + listItemIndents[6] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + currentFontID + "\\dbch\\fi-360\\li" + listItemIndents[7] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + currentFontID + "\\dbch\\fi-360\\li" + listItemIndents[8] + "}\\listid" + listID + "}\n";
			listsTable += str;
			str = "{\\listoverride\\listid" + listID + "\\listoverridecount0\\ls" + listID + "}\n";
			listOverridesTable += str;
		}

		if (ordered) {
			if (bulletType == null) bulletType = "\\levelnfc0";
			// Ordered levels use a level text of two entries, the level number placeholder
			// followed by a period, and the same indents as bullets.
			str = "{\\list\\listtemplateid" + listID + "{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'02\\'00.;}{\\levelnumbers\\'01;}" + currentFontID + "\\fi-360\\li" + listItemIndents[0] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'02\\'01.;}{\\levelnumbers\\'01;}" + currentFontID + "\\fi-360\\li" + listItemIndents[1] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'02\\'02.;}{\\levelnumbers\\'01;}" + currentFontID + "\\fi-360\\li" + listItemIndents[2] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'02\\'03.;}{\\levelnumbers\\'01;}" + currentFontID + "\\fi-360\\li" + listItemIndents[3] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'02\\'04.;}{\\levelnumbers\\'01;}" + currentFontID + "\\fi-360\\li" + listItemIndents[4] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'02\\'05.;}{\\levelnumbers\\'01;}" + currentFontID + "\\fi-360\\li" + listItemIndents[5] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'02\\'06.;}{\\levelnumbers\\'01;}" + currentFontID + "\\fi-360\\li" + listItemIndents[6] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'02\\'07.;}{\\levelnumbers\\'01;}" + currentFontID + "\\fi-360\\li" + listItemIndents[7] + "}\n{\\listlevel" + bulletType + "\\leveljc0\\levelstartat1\\levelfollow0{" + currentFontID + "\\leveltext \\'02\\'08.;}{\\levelnumbers\\'01;}" + currentFontID + "\\fi-360\\li" + listItemIndents[8] + "}\\listid" + listID + "}\n";
			listsTable += str;
			str = "{\\listoverride\\listid" + listID + "\\listoverridecount0\\ls" + listID + "}\n";
			listOverridesTable += str;
		}
	}

	/**
	 * Opens three groups (the paragraph, a direction group and an inner paragraph) which
	 * endListItem closes. Ordered items show the caller's num text in \listtext, and unordered
	 * ones show a fixed bullet.
	 */
	public void startListItem(int level, boolean ordered, String num, int hash, boolean rtl) {
		if (!enabled) return;

		// Clamping keeps the level inside listItemIndents, so 12 becomes 8 and -1 becomes 0.
		if (level < 0) level = 0;
		if (level > 8) level = 8;

		// A hash that was not registered in pass 1 falls back to list 1.
		int listID = 1;
		if (listIDs != null) {
			Integer i = (Integer) listIDs.get("" + hash);
			if (i != null) {
				listID = i.intValue();
			}
		}

		String intbl = "";
		if (currentTable != null) intbl = "\\intbl\\itap" + currentTable.getNestingLevel();
		String dir = rtl ? "\\rtlpar\\rtlch" : "\\ltrpar\\ltrch";
		if (ordered) {
			String str = "{\\pard\n" + intbl + "\\plain" + dir + " " + currentFontID + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + currentColor + "\\kerning1\\hich\\dbch\\loch" + "{\\listtext\\pard" + dir + intbl + currentFontID + "\\plain" + "  " + escape(num) + "  }\\ilvl" + level + "\\ls" + listID + " \\li" + listItemIndents[level] + "\\ri0\\lin" + listItemIndents[level] + "\\rin0\\fi-360" + "{" + dir + "\\loch" + currentFontID + " {\\pard" + dir;
			writeCmd(str);
		} else {
			String str = "{\\pard\n" + intbl + "\\plain" + dir + " " + currentFontID + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + currentColor + "\\kerning1\\hich\\dbch" + currentFontID + "\\loch{\\listtext\\pard" + dir + intbl + currentFontID + "\\plain \\hich\\dbch\\loch {\\u8226  } }\\ilvl" + level + "\\ls" + listID + " \\li" + listItemIndents[level] + "\\ri0\\lin" + listItemIndents[level] + "\\rin0\\fi-360" + "{" + dir + "\\loch" + currentFontID + " {\\pard" + dir;
			writeCmd(str);
		}

		// Leading spaces of the item's first text will be stripped.
		paragraphJustOpened = true;
	}

	public void endListItem(Style.TextAlign align, boolean endsNestedList) {
		if (!enabled) return;

		// A paragraph already closed with "\n\par}" is reduced to "\n}", so the item does not end
		// with an extra empty paragraph before its own \par.
		if (cutIfEndsWith("\n\\par}")) {
			writeCmd("\n}");
		}
		writeCmd("}}");

		if (align == Style.TextAlign.Left) {
			writeCmd("\\ql");
		} else if (align == Style.TextAlign.Right) {
			writeCmd("\\qr");
		} else if (align == Style.TextAlign.Center) {
			writeCmd("\\qc");
		} else if (align == Style.TextAlign.Justify) {
			writeCmd("\\qj");
		}

		// An item that ends a nested list closes its outer group without a paragraph mark, and any
		// other item closes it with \par.
		if (endsNestedList) {
			writeCmd("}");
		} else {
			writeCmd("\\par}");
		}
		font = null;
	}

	/**
	 * Margins are converted to twips here. A table started while another is open becomes its
	 * nested child, and the parent is pushed to tablesStack.
	 */
	public void startTable(Color tableBackground, boolean noLeadingBreak, int width, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
		if (!enabled) return;

		if (currentTable == null) {
			currentTable = new RtfTable(null, this, (int) (leftMargin * scale + 0.5), (int) (topMargin * scale + 0.5), (int) (rightMargin * scale + 0.5), (int) (bottomMargin * scale + 0.5));
		} else {
			tablesStack.push(currentTable);
			currentTable = currentTable.startNestedTable(noLeadingBreak, (int) (leftMargin * scale + 0.5), (int) (topMargin * scale + 0.5), (int) (rightMargin * scale + 0.5), (int) (bottomMargin * scale + 0.5));
		}
		currentTable.startTable(tableBackground, noLeadingBreak);
		endsWithCmd = true;
	}

	/**
	 * Scales every cell's edge, height, paddings and borders in place, so each call rescales the
	 * array it is given. Rows outside a table are ignored.
	 */
	public void startRow(TableCellDescription[] cells, Color rowBackground, boolean keepTableTogether, boolean keepRowTogether, boolean headerRow) {
		if (!enabled) return;

		if (currentTable != null) {
			endsWithCmd = true;
			for (int zi = 0; zi < cells.length; zi++) {
				cells[zi].edge = (int) (scale * cells[zi].edge + 0.5);
				cells[zi].height = (int) (scale * cells[zi].height + 0.5);
				cells[zi].paddings.left = (int) (scale * cells[zi].paddings.left + 0.5);
				cells[zi].paddings.right = (int) (scale * cells[zi].paddings.right + 0.5);
				cells[zi].paddings.top = (int) (scale * cells[zi].paddings.top + 0.5);
				cells[zi].paddings.bottom = (int) (scale * cells[zi].paddings.bottom + 0.5);
				cells[zi].borders.left = (int) (scale * cells[zi].borders.left + 0.5);
				cells[zi].borders.right = (int) (scale * cells[zi].borders.right + 0.5);
				cells[zi].borders.top = (int) (scale * cells[zi].borders.top + 0.5);
				cells[zi].borders.bottom = (int) (scale * cells[zi].borders.bottom + 0.5);
			}
			currentTable.startRow(cells, rowBackground, keepTableTogether, keepRowTogether, headerRow);
		}
	}

	public void startCell(boolean skip, float lineHeight, boolean rtl) {
		if (!enabled) return;
		if (currentTable != null) {
			currentTable.startCell(skip, lineHeight, rtl);
			paragraphJustOpened = true;
		}
		// Resetting font makes the first setFont in the cell write its commands again.
		font = null;

	}

	public void suspendParagraph() {
		// Marks the paragraph as closed, so the next write strips leading spaces and the next
		// startParagraph does not add a "{\par}" separator.
		paragraphJustClosed = true;
	}


	public void lineBreak() {
		// Inside a justified paragraph the break is written as a paragraph end with contextual
		// spacing instead of \line.
		if (justifiedParagraph) {
			writeCmd("\\par\\contextualspace");
		} else {
			writeCmd("\\line");
		}
	}

	public void startPre() {
		this.pre = true;
	}

	/**
	 * One BoxWidths per open paragraph, pushed by startParagraph and popped by endParagraph, so
	 * these calls must pair.
	 */
	private Stack margins = new Stack();
	private BBox clipBounds;

	/**
	 * Negative margins are clamped to zero. Left and right indents are the sums over all open
	 * paragraphs, while space before and after come from this paragraph only. Example: an outer
	 * left margin of 10 and an inner one of 5 give \li(15 * scale).
	 */
	public void startParagraph(boolean nomargin, int leftMargin, int topMargin, int rightMargin, int bottomMargin, float lineHeight, Color c, boolean rtl, boolean span) {
		if (!enabled) return;
		leftMargin = Math.max(leftMargin, 0);
		rightMargin = Math.max(rightMargin, 0);
		topMargin = Math.max(topMargin, 0);
		bottomMargin = Math.max(bottomMargin, 0);
		BoxWidths boxWidths = new BoxWidths(leftMargin, topMargin, rightMargin, bottomMargin);
		margins.push(boxWidths);
		// horizontal indents accumulate over all open paragraphs
		leftMargin = rightMargin = 0;
		for (Iterator it = margins.iterator(); it.hasNext(); ) {
			BoxWidths box = (BoxWidths) it.next();
			leftMargin += box.left;
			rightMargin += box.right;
		}
		pre = false;
		boolean cellOpened = cellJustOpened();
		// With nomargin, or at the start of a cell or paragraph, formatting continues without
		// \pard. Space before is then added only at the start of a cell or paragraph.
		if (nomargin || cellOpened || parJustOpened()) {
			if (bottomMargin > 0) {
				writeCmd("\\sa" + (int) (bottomMargin * scale + 0.5));
			}
			if ((cellOpened || parJustOpened()) && topMargin > 0) {
				writeCmd("\\sb" + (int) (topMargin * scale + 0.5));
			}
			if (leftMargin >= 0) {
				writeCmd("\\li" + (int) (leftMargin * scale + 0.5));
			}
			if (rightMargin >= 0) {
				writeCmd("\\ri" + (int) (rightMargin * scale + 0.5));
			}
			// Line spacing is an exact twip value (\slmult0) taken from the HTML line height.
			writeCmd("\\sl" + (int) (lineHeight * scale) + "\\slmult0");
			// This group stays open until endParagraph closes it.
			writeCmd("{");
		} else {
			// Separates a new block paragraph from text already written in the previous one.
			if (!span && !paragraphJustOpened && !paragraphJustClosed) writeCmd("{\\par}");
			// \pard is left out in tables nested two or more levels deep.
			if (currentTable == null || currentTable.getNestingLevel() < 2)
				writeCmd("\\pard");
			if (bottomMargin > 0) {
				writeCmd("\\sa" + (int) (bottomMargin * scale + 0.5));
			}
			if (topMargin > 0) {
				writeCmd("\\sb" + (int) (topMargin * scale + 0.5));
			}
			if (leftMargin >= 0) {
				writeCmd("\\li" + (int) (leftMargin * scale + 0.5));
			}
			if (rightMargin >= 0) {
				writeCmd("\\ri" + (int) (rightMargin * scale + 0.5));
			}
			writeCmd("\\sl" + (int) (lineHeight * scale) + "\\slmult0");
			writeCmd("{");
		}
		// Only fully opaque colours produce paragraph shading.
		if (c != null && c.alpha == 255) {
			int colorID = getColorID(c);
			writeStyle("\\cbpat" + colorID);
			endsWithCmd = true;
		}
		// A span adds no paragraph properties and leaves the paragraph counted as having content.
		if (!span) {
			writeCmd("\\widctlpar\\dbch");
			if (currentTable != null) writeCmd("\\intbl\\itap" + currentTable.getNestingLevel());

			if (this.rtl || rtl) {
				writeCmd("\\rtlpar\\rtlch");
			}
			paragraphJustOpened = true;
		} else {
			paragraphJustOpened = false;
		}
		paragraphJustClosed = false;
	}

	/**
	 * Returns the colour's colortbl index, adding a new entry when needed. Example: the first
	 * colour gets 1 and appends "\red..\green..\blue..;". Only entries added before pass(2) reach
	 * the printed table.
	 */
	private int getColorID(Color c) {
		int colorID = 0;
		Integer existing = (Integer) colors.get(c.toString());
		if (existing == null) {
			colorID = colors.size() + 1;
			colors.put(c.toString(), new Integer(colorID));
			colorTable += "\\red" + c.r + "\\green" + c.g + "\\blue" + c.b + ";";
		} else {
			colorID = existing;
		}
		return colorID;
	}

	public void startFloat(boolean left) {
		if (!enabled) return;
	}

	public void endFloat() {
		if (!enabled) return;
	}

	/**
	 * If the output already ends with "\par}", possibly followed by braces or whitespace, only the
	 * group is closed, so no second empty paragraph appears.
	 */
	public void endParagraph() {
		if (!enabled) return;
		margins.pop();
		justifiedParagraph = false;
		if (ifParagraphEnds()) {
			writeCmd("}");
		} else {
			writeCmd("\n\\par}");
		}

		if (currentTable != null) {
			// Flushing moves all but the last 10 characters of the table's data into its buffer.
			currentTable.flushBuffer();
		}

		endsWithCmd = true;
		paragraphJustOpened = false;
		paragraphJustClosed = true;
		font = null;
	}

	public void endBlock() {
		if (!enabled) return;
		writeCmd("}");
		endsWithCmd = true;
		font = null;
	}

	/**
	 * Nested callers only get a paragraph mark. Otherwise an empty paragraph is written that
	 * carries the table nesting, so it stays inside the cell.
	 */
	public void fakeParagraph(boolean nested) {
		if (!enabled) return;
		if (nested) {
			writeCmd("\\par");
		} else {
			writeCmd("\n{\\pard" + (currentTable != null ? "\\intbl\\itap" + currentTable.getNestingLevel() : "") +
					"\\par}\n");
		}
		endsWithCmd = true;
		font = null;
	}

	public void endCell(boolean skip) {
		if (!enabled) return;
		// A skipped cell was already completed by startCell.
		if (skip) return;
		// Removes whitespace after the cell's final "\par}" by cutting it and writing it again.
		if (cutIfEndsWith("\\par}")) {
			writeCmd("\\par}");
		}
		// Two line breaks that close the last group of a cell are dropped, leaving only the
		// closing brace.
		if (cutIfEndsWith("\\line\\line\n}")) {
			writeCmd("}");
		}
		if (currentTable != null) {
			currentTable.endCell();
		}
		endsWithCmd = true;
		font = null;
	}

	public void endRow() {
		if (!enabled) return;
		endsWithCmd = true;
		if (currentTable != null) {
			currentTable.endRow();
		}
	}

	/**
	 * A nested table's RtfTable.endTable merges its text into the parent, which becomes current
	 * again. The outermost table's text goes into the main buffer only in pass 2, and the extra
	 * "}" closes the second group opened by "{{".
	 */
	public void endTable() {
		if (!enabled) return;
		endsWithCmd = true;
		if (currentTable != null) {
			currentTable.endTable();
			if (tablesStack.size() > 0) {
				currentTable = (RtfTable) tablesStack.pop();
			} else {
				if (pass == 2) buffer.append(currentTable.toString() + "}\n");
				currentTable = null;
			}
		}
		paragraphJustOpened = false;
		paragraphJustClosed = true;
		font = null;
	}

	public void setHAlignment(Style.TextAlign align) {
		if (!enabled) return;
		if (align == null) return;
		if (align == Style.TextAlign.Left) {
			writeStyle("\\ql");
		} else if (align == Style.TextAlign.Right) {
			writeStyle("\\qr");
		} else if (align == Style.TextAlign.Center) {
			writeStyle("\\qc");
		} else if (align == Style.TextAlign.Justify) {
			// Justify also switches lineBreak to paragraph ends until endParagraph clears the
			// flag.
			writeStyle("\\qj");
			justifiedParagraph = true;
		}
	}

	public void setVAlignment(String align) {
		if (!enabled) return;
		if (align == null) return;
		// Both "center" and "middle" map to vertical centring, and other values write nothing.
		if (align.equals("center") || align.equals("middle")) {
			writeStyle("\\tsvertalc");
		} else if (align.equals("top")) {
			writeStyle("\\tsvertalt");
		} else if (align.equals("bottom")) {
			writeStyle("\\tsvertalb");
		}
	}

	public void enable() {
		enabled = true;
	}

	/**
	 * While disabled, every method that checks enabled returns at once, and write and writeCmd
	 * drop their input.
	 */
	public void disable() {
		enabled = false;
	}

	public void startNewPage() {
	}

	public void pageBreak() {
		if (!enabled) return;
		endsWithCmd = false;
		writeCmd("\\page\n");
	}

	public int getPageBreakPosition() {
		return pageBreakPos;
	}

	public int getCurrentOffset() {
		return currentOffset;
	}

	public boolean isNewPageNeeded() {
		return false;
	}

	public Color getColor() {
		return color;
	}

	public void setCellBackground(Color c) {
		if (!enabled) return;
		// Only opaque colours produce a cell background command.
		if (c != null && c.alpha == 255) {
			int colorID = getColorID(c);
			writeStyle("\\cb" + colorID);
			endsWithCmd = true;
		}
	}

	public void setColor(Color c) {
		if (!enabled) return;
		if (c != null && c.alpha == 255) {
			int colorID = getColorID(c);
			writeStyle("\\cf" + colorID);
			// Kept so list items can restore the text colour.
			currentColor = "\\cf" + colorID;
			endsWithCmd = true;
			color = c;
		}
	}


	public void setBorderColor(Color c) {
		if (!enabled) return;
		if (c != null && c.alpha == 255) {
			int colorID = getColorID(c);
			writeStyle("\\brdrcf" + colorID);
			endsWithCmd = true;
			color = c;
		}
	}

	/**
	 * A null colour after a background had been set resets the shading with white and clears
	 * bgcolor. A transparent colour writes nothing but records white as the background.
	 */
	public void setBackground(Color c) {
		if (!enabled) return;
		boolean resetbg = false;
		if (c == null && bgcolor != null) {
			c = Color.getColor("white");
			resetbg = true;
		}

		if (c == null) return;

		if (c.alpha == 255) {
			int colorID = getColorID(c);
			writeStyle("\\chcbpat" + colorID);
			endsWithCmd = true;
		} else {
			c = Color.getColor("white");
		}
		if (resetbg) {
			bgcolor = null;
		} else {
			bgcolor = c;
		}
	}

	/**
	 * Registers an opaque colour in pass 1 without writing anything, so table, row and cell
	 * shading can find its id when pass 2 builds rows.
	 */
	public void registerBackground(Color c) {
		if (pass != 1) return;
		if (!enabled) return;
		if (c != null && c.alpha == 255) {
			Integer existing = (Integer) colors.get(c.toString());
			int colorID = 0;
			if (existing == null) {
				colorID = colors.size() + 1;
				colors.put(c.toString(), new Integer(colorID));
				colorTable += "\\red" + c.r + "\\green" + c.g + "\\blue" + c.b + ";";
			}
		}
	}

	/**
	 * Repeats the current font, style and size commands.
	 */
	public void applyFont() {
		if (!enabled) return;
		if (currentFontID != null) {
			writeStyle(currentFontID);
		}
	}

	/**
	 * Maps generic serif and sansserif families to concrete names and gives each family a \f
	 * number in order of first use. Commands are written only when the font differs from the last
	 * one, and many methods clear font to force a rewrite.
	 */
	public void setFont(CachedFontMetrics fm) {
		if (!enabled) return;
		Font f = fm.deriveFont();

		String fontName = f.getFamily(Locale.ENGLISH);
		if (fontName.equalsIgnoreCase("serif")) {
			fontName = "Times New Roman";
		} else if (fontName.equalsIgnoreCase("sansserif")) {
			fontName = "Arial";
		}
		int fontID = 0;
		Integer existing = (Integer) fonts.get(fontName);
		if (existing == null) {
			fontID = fonts.size() + 1;
			fonts.put(fontName, new Integer(fontID));
			fontsTable += "{\\f" + fontID + " " + fontName + ";}";
		} else {
			fontID = existing;
		}

		if (font == null || !font.equals(f)) {
			writeStyle("\\f" + fontID);
			currentFontID = "\\f" + fontID;

			// Style values other than the four listed combinations add no bold or italic commands.
			switch (fm.style) {
				case Font.PLAIN:
					writeStyle("\\i0\\b0");
					currentFontID += "\\i0\\b0";
					break;
				case Font.BOLD:
					writeStyle("\\b\\i0");
					currentFontID += "\\i0\\b";
					break;
				case Font.ITALIC:
					writeStyle("\\i\\b0");
					currentFontID += "\\i\\b0";
					break;
				case Font.BOLD + Font.ITALIC:
					writeStyle("\\b\\i");
					currentFontID += "\\i\\b";
					break;
			}

			// \fs takes half-points. The size is scaled to twips, divided by 20 and truncated to
			// whole points, then doubled. Example: size 12 at scale 11.7 gives 140.4 / 20 = 7.02,
			// so 7, and \fs14.
			writeStyle("\\fs" + (int) (f.getSize() * scale / 20) * 2);
			currentFontID += "\\fs" + (int) (f.getSize() * scale / 20) * 2;
		}
		font = f;
		endsWithCmd = true;
	}

	/**
	 * Same mapping and font table handling as the CachedFontMetrics overload, but the style comes
	 * from the Font itself.
	 */
	public void setFont(Font f) {
		if (!enabled) return;
		String fontName = f.getFamily(Locale.ENGLISH);
		if (fontName.equalsIgnoreCase("serif")) {
			fontName = "Times New Roman";
		} else if (fontName.equalsIgnoreCase("sansserif")) {
			fontName = "Arial";
		}
		if (f != null) {
			int fontID = 0;
			Integer existing = (Integer) fonts.get(fontName);
			if (existing == null) {
				fontID = fonts.size() + 1;
				fonts.put(fontName, new Integer(fontID));
				fontsTable += "{\\f" + fontID + " " + fontName + ";}";
			} else {
				fontID = existing;
			}

			if (font == null || !font.equals(f)) {
				writeStyle("\\f" + fontID);
				currentFontID = "\\f" + fontID;

				switch (f.getStyle()) {
					case Font.PLAIN:
						writeStyle("\\i0\\b0");
						currentFontID += "\\i0\\b0";
						break;
					case Font.BOLD:
						writeStyle("\\b\\i0");
						currentFontID += "\\b\\i0";
						break;
					case Font.ITALIC:
						writeStyle("\\i\\b0");
						currentFontID += "\\i\\b0";
						break;
					case Font.BOLD + Font.ITALIC:
						writeStyle("\\b\\i");
						currentFontID += "\\b\\i";
						break;
				}

				writeStyle("\\fs" + (int) (f.getSize() * scale / 20) * 2);
				currentFontID += "\\fs" + (int) (f.getSize() * scale / 20) * 2;
			}
			font = f;
			endsWithCmd = true;
		}
	}

	/**
	 * The clip is only logged and stored for getClipBounds; it does not change the output.
	 */
	public void setClip(int x, int y, int width, int height) {
		if (!enabled) return;
		cache.log(Base.LOG_DEBUG, "set clip " + x + " " + y + " " + width + " " + height);
		clipBounds = new BBox(x, y, width, height);
	}

	public BBox getClipBounds() {
		return clipBounds;
	}

	/**
	 * The log line runs in both passes, before the pass check. Types other than the listed ones
	 * return false and write nothing.
	 */
	public boolean embedImage(byte[] data, int x, int y, int width, int height, CachedImage.ImageType typeID) {
		cache.log(Base.LOG_DEBUG, "embed PNG/JPG image " + width + " " + height);
		if (pass != 2 || !enabled) return false;

		String type = "gif";
		switch (typeID) {
			case PNG:
			case PNGE:
				type = "png";
				break;
			case JPEG:
				type = "jpeg";
				break;
			case GIF:
				type = "png";
				break;
			default:
				return false;
		}
		StringBuilder encoded = new StringBuilder();
		String val;
		// Each byte becomes two lowercase hex digits. A negative byte such as -128 gives
		// "ffffff80", so only "80" is kept, and 10 becomes "0a". A newline is added after every 64
		// bytes.
		for (int i = 0; i < data.length; i++) {
			val = Integer.toHexString(data[i]);
			if (val.length() == 1) val = "0" + val;
			if (val.length() > 2) val = val.substring(val.length() - 2);
			encoded.append(val);
			if (i % 64 == 63) encoded.append('\n');
		}
		// \picw and \pich carry the pixel size, and the goal values carry the displayed size in
		// twips.
		writeCmd("\n{\\*\\shppict{\\pict\\" + type + "blip\\picw" + width + "\\picwgoal" + (int) (width * scale + 0.5) + "\\pich" + height + "\\pichgoal" + (int) (height * scale + 0.5) + "\n");
		writeCmd(encoded.toString());
		writeCmd("}}\n");
		// Flushes the main buffer so large image data does not stay in memory.
		flushBuffer();
		endsWithCmd = false;
		return true;
	}


	public boolean drawImage(CachedImage img, int x, int y, int width, int height, boolean forceWmf) throws ForcedTerminationException {
		if (pass != 2 || !enabled) return false;

		// Metafile output is used when conversion is configured or forced for this call. The image
		// is converted to bitmap bytes at its original size and then hex-encoded like embedImage.
		if (convertImgToWmf || forceWmf) {
			try {
				int w = img.getOrigWidth();
				int h = img.getOrigHeight();
				cache.log(Base.LOG_DEBUG, "draw image " + w + " " + h);
				BmpConverter conv = new BmpConverter();
				conv.convert(img.getAwtImage(), w, h);
				byte[] data = conv.getImageBytes();
				StringBuilder encoded = new StringBuilder();
				String val;
				for (int i = 0; i < data.length; i++) {
					val = Integer.toHexString(data[i]);
					if (val.length() == 1) val = "0" + val;
					if (val.length() > 2) val = val.substring(val.length() - 2);
					encoded.append(val);
					if (i % 64 == 63) encoded.append('\n');
				}
				writeCmd("\n{{\\pict\\wmetafile8\\picw" + w + "\\picwgoal" + (int) (width * scale + 0.5) + "\\pich" + h + "\\pichgoal" + (int) (height * scale + 0.5) + "\n");
				writeCmd(encoded.toString());
				writeCmd("}}\n");
				flushBuffer();
				endsWithCmd = false;
			} catch (ImageFileFormatException e) {
				return false;
			}
			return true;

		} else {
			// Otherwise the stored file bytes are embedded directly in their own format.
			return embedImage(img.getBytesRaw(), x, y, width, height, img.getType());
		}
	}


	public void drawString(String s, int x, int y) {
		if (!enabled || s == null || "".equals(s)) return;
		cache.log(Base.LOG_DEBUG, "draw string [" + s + "] " + y);
		write(s);
		// A trailing newline also becomes a hard line break after the text.
		if (s.charAt(s.length() - 1) == '\n') {
			writeCmd("\\line");
		}
	}

	public void drawChars(char[] data, int offset, int length, int x, int y) {
		if (!enabled) return;
		String str = new String(data, offset, length);
		write(str);
	}

	public Color getBackground() {
		return bgcolor;
	}

	/**
	 * Builds the RTF of one table. data holds recent output that can still be edited, buffer holds
	 * text already moved out of it, and toString joins them. Top-level tables use \trowd, \cell
	 * and \row, while nested ones use \itap, \nestcell and \nestrow, with the row properties
	 * placed after the cells.
	 */
	public static class RtfTable {
		private StringBuilder data = new StringBuilder();
		private StringBuilder buffer = new StringBuilder();
		private RtfTable parent;
		private int nestingLevel = 0;
		private RtfDocument main;
		private String rowDesc = "";
		private boolean cellContainsTable = false;
		private boolean cellHasContent = false;
		private String currentStyle;
		private Color tableBackground;
		private boolean keepTableTogether;
		private boolean keepRowTogether;
		private int marginL = 0;
		private int marginT = 0;
		private int marginB = 0;

		public String getRowDesc() {
			return rowDesc;
		}

		public boolean cellHasContent() {
			return cellHasContent;
		}

		/**
		 * One-based level for \itap: 1 for a top-level table and 2 for its first nesting.
		 */
		public int getNestingLevel() {
			return nestingLevel + 1;
		}

		/**
		 * nestingLevel counts ancestors. Example: a table inside a table inside a table has two
		 * ancestors, so nestingLevel is 2 and getNestingLevel returns 3.
		 */
		public RtfTable(RtfTable parent, RtfDocument main, int l, int t, int r, int b) {
			this.parent = parent;
			marginL = l;
			marginT = t;
			marginB = b;
			this.main = main;
			if (parent != null) {
				nestingLevel++;
				RtfTable p = parent;
				while ((p = p.getParent()) != null) {
					nestingLevel++;
				}
			}
		}

		/**
		 * An opaque background is registered so its colour id exists for the rows. A top-level
		 * table opens two groups, and a leading \par is added unless the table comes first with no
		 * top margin.
		 */
		public void startTable(Color tableBackground, boolean firstChild) {
			if (tableBackground != null && tableBackground.alpha == 255) {
				this.tableBackground = tableBackground;
				main.registerBackground(tableBackground);
			}
			if (nestingLevel == 0) {
				if (firstChild && marginT <= 0) data.append("{{\n"); else {
					if (marginT > 0) data.append("\\line");
					data.append("{{\n\\par\n");
				}
			} else {
				if (firstChild && marginT <= 0) data.append("{\n"); else data.append("{\n\\par\n");
			}
		}

		/**
		 * A top-level table closes one group here and the document closes the other. A nested
		 * table appends its text and the parent's pending row description to the parent's data and
		 * marks the parent cell as having content.
		 */
		public void endTable() {
			if (nestingLevel == 0) {
				data.append("\\pard}\n");
				if (marginB > 0) data.append("\\line");
			} else {
				data.append("}").append(parent.getRowDesc());
				if (marginB > 0) data.append("\\line");
				parent.cellHasContent = true;
				parent.data.append(toString());
			}
		}

		/**
		 * Ignores empty rows. Row alignment comes from the first cell, and a row height is written
		 * only when the smallest cell height is below 32767 times the scale.
		 */
		public void startRow(TableCellDescription[] cells, Color rowBackground, boolean keepTableTogether, boolean keepRowTogether, boolean headerRow) {
			if (cells == null || cells.length == 0) return;
			this.keepTableTogether = keepTableTogether;
			this.keepRowTogether = keepRowTogether;
			int minHeight = cells[0].height;
			for (int i = 1; i < cells.length; i++) {
				minHeight = Math.min(minHeight, cells[i].height);
			}

			if (rowBackground != null && rowBackground.alpha == 255) {
				main.registerBackground(rowBackground);
			}

			rowDesc = "";
			String align = "";
			if ("left".equals(cells[0].tableHalign)) {
				align = "\\trql";
			} else if ("right".equals(cells[0].tableHalign)) {
				align = "\\trqr";
			} else if ("center".equals(cells[0].tableHalign)) {
				align = "\\trqc";
			}

			// A top-level row writes its description at once, before its cells.
			if (nestingLevel == 0) {
				rowDesc += "\\trowd" + align + (headerRow ? "\\trhdr" : "");
				if (main.rtl) rowDesc += "\\rtlrow";
				if (minHeight < (int) (32767 * main.scale)) rowDesc += "\\trrh" + minHeight;
				if (marginL > 0) rowDesc += "\\tblindtype3\\tblind" + marginL;
				rowDesc += "\n";
				for (int i = 0; i < cells.length; i++) {
					// Colspanned cells get no \cellx boundary, so they merge into the cell before
					// them.
					if (!cells[i].colspanned) {
						String valign = "\\clvertalc";
						if (cells[i].valign != null) {
							if (cells[i].valign.equals("top")) {
								valign = "\\clvertalt";
							} else if (cells[i].valign.equals("bottom")) {
								valign = "\\clvertalb";
							}
						}
						String rowspan = "";
						if (cells[i].rowspannedFirst) {
							rowspan = "\\clvmgf";
						} else if (cells[i].rowspanned) {
							rowspan = "\\clvmrg";
						}

						// Shading takes the cell colour first, then the row colour, then the table
						// colour, and uses only colours already in the colour table. Without one
						// it writes \clshdrawnil.
						int bgcolor = -1;
						if (cells[i].bgcolor != null && cells[i].bgcolor.alpha == 255) {
							Integer existing = (Integer) main.colors.get(cells[i].bgcolor.toString());
							if (existing != null) bgcolor = existing;
						} else if (rowBackground != null && rowBackground.alpha == 255) {
							Integer existing = (Integer) main.colors.get(rowBackground.toString());
							if (existing != null) bgcolor = existing;
						} else if (tableBackground != null && tableBackground.alpha == 255) {
							Integer existing = (Integer) main.colors.get(tableBackground.toString());
							if (existing != null) bgcolor = existing;
						}

						rowDesc += valign + rowspan +
								"\\clbrdrt" + (cells[i].borders.top == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].borders.top) + (cells[i].bordercolors != null && cells[i].bordercolors.top != null ? ("\\brdrcf" + main.getColorID(cells[i].bordercolors.top)) : "") +
								"\\clbrdrb" + (cells[i].borders.bottom == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].borders.bottom) + (cells[i].bordercolors != null && cells[i].bordercolors.bottom != null ? ("\\brdrcf" + main.getColorID(cells[i].bordercolors.bottom)) : "") +
								"\\clbrdrl" + (cells[i].borders.left == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].borders.left) + (cells[i].bordercolors != null && cells[i].bordercolors.left != null ? ("\\brdrcf" + main.getColorID(cells[i].bordercolors.left)) : "") +
								"\\clbrdrr" + (cells[i].borders.right == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].borders.right) + (cells[i].bordercolors != null && cells[i].bordercolors.right != null ? ("\\brdrcf" + main.getColorID(cells[i].bordercolors.right)) : "") +
								"\\clpadl" + (int) cells[i].paddings.top +
								"\\clpadr" + (int) cells[i].paddings.right +
								"\\clpadt" + (int) cells[i].paddings.left +
								"\\clpadb" + (int) cells[i].paddings.bottom +
								"\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" +
								(bgcolor < 0 ? "\\clshdrawnil" : ("\\clcbpat" + bgcolor + "\\clcbpatraw" + bgcolor)) +
								"\\cellx" + Math.min(cells[i].edge, 31500) + "\n";
					}
				}
				data.append(rowDesc);
				rowDesc = "";
			} else {
				// The itap value equals getNestingLevel(). The cell descriptions are kept in
				// rowDesc and written by endRow after the cells.
				data.append("\\pard\\itap").append(nestingLevel + 1 + align);
				if (minHeight < (int) (32767 * main.scale)) rowDesc += "\\trrh" + minHeight;
				if (marginL > 0) rowDesc += "\\tblindtype3\\tblind" + marginL;
				rowDesc += "\n";
				for (int i = 0; i < cells.length; i++) {
					if (!cells[i].colspanned) {
						String valign = "\\clvertalc";
						if (cells[i].valign != null) {
							if (cells[i].valign.equals("top")) {
								valign = "\\clvertalt";
							} else if (cells[i].valign.equals("bottom")) {
								valign = "\\clvertalb";
							}
						}

						int bgcolor = -1;
						if (cells[i].bgcolor != null) {
							Integer existing = (Integer) main.colors.get(cells[i].bgcolor.toString());
							if (existing != null) bgcolor = existing;
						} else if (rowBackground != null) {
							Integer existing = (Integer) main.colors.get(rowBackground.toString());
							if (existing != null) bgcolor = existing;
						} else if (tableBackground != null) {
							Integer existing = (Integer) main.colors.get(tableBackground.toString());
							if (existing != null) bgcolor = existing;
						}


						String rowspan = "";
						if (cells[i].rowspannedFirst) {
							rowspan = "\\clvmgf";
						} else if (cells[i].rowspanned) {
							rowspan = "\\clvmrg";
						}

						rowDesc += valign +
								rowspan +
								"\\clbrdrt" + (cells[i].borders.top == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].borders.top) + (cells[i].bordercolors != null && cells[i].bordercolors.top != null ? ("\\brdrcf" + main.getColorID(cells[i].bordercolors.top)) : "") +
								"\\clbrdrb" + (cells[i].borders.bottom == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].borders.bottom) + (cells[i].bordercolors != null && cells[i].bordercolors.bottom != null ? ("\\brdrcf" + main.getColorID(cells[i].bordercolors.bottom)) : "") +
								"\\clbrdrl" + (cells[i].borders.left == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].borders.left) + (cells[i].bordercolors != null && cells[i].bordercolors.left != null ? ("\\brdrcf" + main.getColorID(cells[i].bordercolors.left)) : "") +
								"\\clbrdrr" + (cells[i].borders.right == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int) cells[i].borders.right) + (cells[i].bordercolors != null && cells[i].bordercolors.right != null ? ("\\brdrcf" + main.getColorID(cells[i].bordercolors.right)) : "") +
								"\\clpadl" + (int) cells[i].paddings.top +
								"\\clpadr" + (int) cells[i].paddings.right +
								"\\clpadt" + (int) cells[i].paddings.left +
								"\\clpadb" + (int) cells[i].paddings.bottom +
								"\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" +
								(bgcolor < 0 ? "\\clshdrawnil" : ("\\clcbpat" + bgcolor + "\\clcbpatraw" + bgcolor)) +
								"\\cellx" + Math.min(cells[i].edge, 31500) + "\n";
					}
				}
			}
		}

		/**
		 * Nested rows write their properties inside \nesttableprops after their cells, then clear
		 * rowDesc for the next row.
		 */
		public void endRow() {
			if (nestingLevel == 0) {
				data.append("\\pard\\intbl\\row\n");
			} else {
				data.append("{{\\*\\nesttableprops\\trowd ");
				if (main.rtl) {
					data.append("\\rtlrow");
				} else {
					data.append("\\ltrrow");
				}
				data.append(rowDesc).append("\\nestrow}{\\nonesttables\\par}");
				if (main.rtl) {
					data.append("\\rtlrow}\n");
				} else {
					data.append("\\ltrrow}\n");
				}
				rowDesc = "";
			}
		}

		/**
		 * A skipped cell gets an empty cell mark and nothing else. Otherwise content tracking
		 * restarts and exact line spacing and keep flags are set, with \pard\intbl only at top
		 * level.
		 */
		public void startCell(boolean skip, float lineHeight, boolean rtl) {
			if (skip) {
				if (nestingLevel == 0) {
					data.append("\\pard\\intbl\\cell\n");
				} else {
					data.append("{}");
					data.append("\\nestcell{\\nonesttables\\par}\n");
				}
				return;
			}
			cellHasContent = false;
			data.append("\\sl" + (int) (lineHeight * main.scale) + "\\slmult0");
			if (nestingLevel == 0) {
				data.append("\\pard\\intbl" + (keepTableTogether ? "\\keepn" : "") + (keepRowTogether ? "\\keep" : ""));
			} else {
				data.append((keepTableTogether ? "\\keepn" : "") + (keepRowTogether ? "\\keep" : ""));
			}
			if (main.rtl || rtl) {
				data.append("\\rtlpar\\rtlch");
			}
		}

		/**
		 * After a nested table, the cell mark goes into its own \pard\intbl paragraph. The
		 * recorded style is dropped, and data is flushed down to its last 10 characters.
		 */
		public void endCell() {
			if (nestingLevel == 0) {
				if (cellContainsTable) {
					data.append("\\pard\\intbl{\\cell}");
					cellContainsTable = false;
				} else {
					data.append("\\plain\\cell");
				}
			} else {
				data.append("\\nestcell{\\nonesttables\\par}");
			}
			data.append("\n");
			currentStyle = null;
			flushBuffer();
		}

		/**
		 * The first text written after a nested table replays the styles recorded in this cell, so
		 * it regains the cell's formatting.
		 */
		public void write(String code) {
			cellHasContent = true;
			if (cellContainsTable) {
				if (currentStyle != null) {
					data.append(currentStyle);
				}
				cellContainsTable = false;
			}
			data.append(code);
		}

		/**
		 * Style commands are both written and accumulated for that replay.
		 */
		public void writeStyle(String code) {
			if (currentStyle == null) {
				currentStyle = code;
			} else {
				currentStyle += code;
			}
			data.append(code);
		}

		/**
		 * Marks the current cell as holding a table, which write and endCell check later.
		 */
		public RtfTable startNestedTable(boolean noLeadingBreak, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
			cellContainsTable = true;
			return new RtfTable(this, main, leftMargin, topMargin, rightMargin, bottomMargin);
		}

		// keeps the last 10 characters in data so that trailing commands can still be cut
		public void flushBuffer() {
			// Example: 25 characters of data move the first 15 to buffer and keep 10. Data of 10
			// characters or fewer stays where it is.
			String str = data.toString();
			String suffix = str.substring(Math.max(0, str.length() - 10));
			buffer.append(str.substring(0, str.length() - suffix.length()));
			data = new StringBuilder();
			data.append(suffix);
		}

		@Override
		public String toString() {
			// Flushing first changes only where the text is split, not the combined result.
			flushBuffer();
			return buffer.toString() + data.toString();
		}

		public RtfTable getParent() {
			return parent;
		}
	}


	/**
	 * Always reports that content fits, so callers never split content to fit a page here.
	 */
	public boolean fitsTheCurrentPage(int y, int height) {
		return true;
	}

	/**
	 * The layout arguments are ignored, and only a plain page break is written.
	 */
	public void pageBreak(int y, int newWidth, String newPageSize, String newMargins, boolean multicolumn, String nextPageNr, String till) {
		pageBreak();
	}

	public int getUserSpaceHeight() {
		return 0;
	}

	public void shiftOrigin(int delta) {
	}

}
