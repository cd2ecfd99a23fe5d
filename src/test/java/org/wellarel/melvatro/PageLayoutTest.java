/*
 * Checks page setup through the MELVATRO facade: paper size, orientation, insets, fitting onto one
 * page, HTML width scaling, the PD4PageMark header and footer objects, the melvatro: page elements
 * written in the HTML, and multicolumn sheets. Each test builds HTML or a MELVATRO configuration,
 * renders it to PDF bytes through render, loads them with PDFBox, then inspects page boxes,
 * annotations, resources, extracted text positions or rasterised pixels. The helpers share the
 * JUnit temporary folder dir, which both holds the images and data files written by the tests and
 * serves as the base URL the HTML resolves them against. Expected positions are PDF points worked
 * out from page widths and pixel scaling.
 */
package org.wellarel.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Page setup, legacy headers and footers, page markup written in the HTML and multicolumn output,
 * through the facade, read back with PDFBox.
 */
class PageLayoutTest {

	/**
	 * JUnit sets this before each test body runs; render and image both depend on it.
	 */
	@TempDir
	Path dir;

	/**
	 * The caller owns the returned document and must close it; every test does so with
	 * try-with-resources.
	 */
	private PDDocument render(MELVATRO m, String html) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.render(new StringReader(html), out, dir.toUri().toURL());
		return PDDocument.load(out.toByteArray());
	}

	/**
	 * Paragraph i reads "P<i>X ...", so a search for "P1X" cannot also hit "P10X": the trailing X
	 * ends the number.
	 */
	private static String paragraphs(int count) {
		StringBuilder html = new StringBuilder("<html><head><title>Doc</title></head><body>");
		for (int i = 0; i < count; i++) {
			html.append("<p>P").append(i).append("X paragraph of the text.</p>");
		}
		return html.append("</body></html>").toString();
	}

	/**
	 * Page numbers are 1-based here, as PDFTextStripper counts them.
	 */
	private static String text(PDDocument pdf, int page) throws IOException {
		PDFTextStripper stripper = new PDFTextStripper();
		stripper.setStartPage(page);
		stripper.setEndPage(page);
		return stripper.getText(pdf);
	}

	/**
	 * Left x, top y (from the page top) and right x of the first place a word is printed on a page.
	 */
	private static float[] where(PDDocument pdf, int page, String word) throws IOException {
		// Only the first hit is kept: once found is non-empty, later writeString calls are
		// ignored.
		List<float[]> found = new ArrayList<float[]>();
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void writeString(String s, List<TextPosition> positions) throws IOException {
				int i = s.indexOf(word);
				if (i >= 0 && found.isEmpty()) {
					// The right edge is the last glyph's x plus its width, so the three values
					// describe the word's horizontal span and its vertical place.
					TextPosition end = positions.get(i + word.length() - 1);
					found.add(new float[] {positions.get(i).getXDirAdj(), positions.get(i).getYDirAdj(),
							end.getXDirAdj() + end.getWidthDirAdj()});
				}
			}
		};
		stripper.setStartPage(page);
		stripper.setEndPage(page);
		stripper.getText(pdf);
		// The test fails here, rather than returning nothing, when the word is absent from that
		// page.
		assertTrue(!found.isEmpty(), word + " on page " + page);
		return found.get(0);
	}

	/**
	 * A solid 40 by 20 PNG in dir, so HTML, watermarks and PD4PageMark can refer to it by its bare
	 * name.
	 */
	private void image(String name, Color color) throws IOException {
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 40, 20);
		g.dispose();
		ImageIO.write(img, "png", new File(dir.toFile(), name));
	}

	/**
	 * True when a Watermark annotation's normal appearance draws an image XObject, which tells an
	 * image watermark apart from one that draws only text. The chain of getters assumes each
	 * Watermark annotation has an appearance stream.
	 */
	private static boolean watermarkWithImage(PDPage page) throws IOException {
		for (PDAnnotation a : page.getAnnotations()) {
			if ("Watermark".equals(a.getSubtype())) {
				PDResources res = a.getAppearance().getNormalAppearance().getAppearanceStream().getResources();
				for (COSName n : res.getXObjectNames()) {
					if (res.getXObject(n) instanceof PDImageXObject) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Test
	void pageSizeOrientationInsetsAndFittingShapeThePages() throws Exception {
		MELVATRO m = new MELVATRO();
		// changePageOrientation turns A5, so the media box is expected at 595 by 420 pt.
		m.setPageSize(m.changePageOrientation(MELVATRO.A5));
		// Insets take top, left, bottom, right in millimetres, here a 20 mm left inset.
		m.setPageInsetsMM(new Insets(10, 20, 10, 10));
		try (PDDocument pdf = render(m, paragraphs(60))) {
			assertEquals(595, pdf.getPage(0).getMediaBox().getWidth(), 0.5);
			assertEquals(420, pdf.getPage(0).getMediaBox().getHeight(), 0.5);
			assertTrue(pdf.getNumberOfPages() > 3, "sixty paragraphs on a landscape A5 sheet");
			// the left inset of 20 mm (57 pt) plus the body margin of 8 px at 510 pt across 640 px
			assertEquals(57 + 8 * 510 / 640f, where(pdf, 1, "P0X")[0], 2f);
		}
		m = new MELVATRO();
		m.setPageSizeMM(new Dimension(100, 150));
		try (PDDocument pdf = render(m, paragraphs(3))) {
			assertEquals(284, pdf.getPage(0).getMediaBox().getWidth(), 0.5);
			assertEquals(425, pdf.getPage(0).getMediaBox().getHeight(), 0.5);
		}
		m = new MELVATRO();
		// With fitting, 150 paragraphs must still come out as one page that includes the last
		// paragraph, P149X.
		m.fitPageVertically();
		try (PDDocument pdf = render(m, paragraphs(150))) {
			assertEquals(1, pdf.getNumberOfPages());
			assertTrue(text(pdf, 1).contains("P149X"), "the whole document is scaled onto one page");
		}
	}

	@Test
	void fittingContentThatFitsAtTheWidthScaleKeepsItWithinThePageWidth() throws Exception {
		MELVATRO m = new MELVATRO();
		m.fitPageVertically();
		// taller than the page in points, yet short enough at the scale the page width sets
		try (PDDocument pdf = render(m, "<div style='height: 760px'></div><p style='text-align: right'>Edge</p>")) {
			assertEquals(1, pdf.getNumberOfPages());
			// Index 2 is the word's right edge, which must be less than the media box width.
			assertTrue(where(pdf, 1, "Edge")[2] < pdf.getPage(0).getMediaBox().getWidth(), "the right-aligned word stays on the page");
		}
	}

	@Test
	void htmlWidthScalesTheLayoutUnlessPhysicalUnitsAreProtectedOrContentNeedsMore() throws Exception {
		// Edge sits at the right of a 100 mm box, so its right edge measures how wide that box is
		// drawn; Wide is the 1000 px box that adjustHtmlWidth has to make room for.
		String box = "<html><body><div style='width: 100mm; text-align: right'>Edge</div>"
				+ "<div style='width: 1000px'>Wide</div><p>Text</p></body></html>";
		float[] right = new float[3];
		// Run 0 only sets 1200 px, run 1 also protects physical units, and run 2 sets 500 px and
		// then lets adjustHtmlWidth widen it.
		for (int i = 0; i < 3; i++) {
			MELVATRO m = new MELVATRO();
			m.setHtmlWidth(1200);
			if (i == 1) {
				m.protectPhysicalUnitDimensions();
			} else if (i == 2) {
				m.setHtmlWidth(500);
				m.adjustHtmlWidth();
			}
			try (PDDocument pdf = render(m, box)) {
				right[i] = where(pdf, 1, "Edge")[2];
			}
		}
		// Left edge of the content: 50 pt plus the 8 px body margin scaled by 520 pt per 1200 px,
		// about 3.5 pt.
		float left = 50 + 8 * 520f / 1200;
		// 100 mm is 378 px: across 1200 px on 520 pt it is drawn 164 pt wide; protected it keeps
		// its 283 pt; 500 px widened to the 1000 px box and the body margins draw it 193 pt wide.
		assertEquals(164, right[0] - left, 3, "scaled");
		assertEquals(283, right[1] - left, 3, "protected");
		// In run 2 the layout is 1016 px wide, the 1000 px box plus an 8 px body margin on each
		// side, so the margin is scaled by 520 / 1016 instead.
		assertEquals(193, right[2] - 50 - 8 * 520f / 1016, 3, "adjusted");
	}

	@Test
	void aCaptionedTableInACellKeepsItsRowRightUnderTheCaption() throws Exception {
		String table = "<table border='1'><caption>Cap</caption><tr><td>Cell</td></tr></table>";
		String nested = table.replace("Cap", "Inner").replace("Cell", "Nested");
		try (PDDocument pdf = render(new MELVATRO(), "<html><body>" + table + "<table><tr><td>" + nested + "</td></tr></table></body></html>")) {
			// Distance from the outer caption down to its cell; the nested table must show the
			// same distance within 1 pt.
			float gap = where(pdf, 1, "Cell")[1] - where(pdf, 1, "Cap")[1];
			assertEquals(gap, where(pdf, 1, "Nested")[1] - where(pdf, 1, "Inner")[1], 1, "the caption height counts once");
		}
	}

	@Test
	void sizeChecksRejectPagesWithoutRoomAndKeepThePreviousSize() throws Exception {
		MELVATRO m = new MELVATRO();
		PD4PageMark header = new PD4PageMark();
		header.setTitleTemplate("$[title]");
		header.setAreaHeight(300);
		m.setPageHeader(header);
		PD4PageMark footer = new PD4PageMark();
		footer.setPageNumberTemplate("$[page]");
		footer.setAreaHeight(300);
		m.setPageFooter(footer);
		// A4: 842 - 300 - 300 - 25 - 25 leaves 192 points; A5: 595 - 650 leaves none.
		assertThrows(InvalidParameterException.class, () -> m.setPageSize(MELVATRO.A5));
		PD4PageMark tall = new PD4PageMark();
		tall.setPageNumberTemplate("$[page]");
		tall.setAreaHeight(500);
		// A 500 pt footer with the 300 pt header and the two 25 pt insets needs 850 pt, more than
		// A4's 842.
		assertThrows(InvalidParameterException.class, () -> m.setPageFooter(tall));
		// The test also expects a null header, a zero HTML width and a null millimetre size to be
		// rejected.
		assertThrows(InvalidParameterException.class, () -> m.setPageHeader(null));
		assertThrows(InvalidParameterException.class, () -> m.setHtmlWidth(0));
		assertThrows(InvalidParameterException.class, () -> m.setPageSizeMM(null));
		// After the rejected calls the page is still A4 at 842 pt, so a failed setter leaves the
		// earlier size in place.
		try (PDDocument pdf = render(m, paragraphs(2))) {
			assertEquals(842, pdf.getPage(0).getMediaBox().getHeight(), 0.5);
		}
	}

	@Test
	void legacyHeaderFooterWatermarkAndBackgroundAppearOnEveryPage() throws Exception {
		image("mark.png", Color.RED);
		MELVATRO m = new MELVATRO();
		PD4PageMark header = new PD4PageMark();
		header.setTitleTemplate("Title $[title]");
		header.setTitleAlignment(PD4PageMark.LEFT_ALIGN);
		header.setPageNumberTemplate("Page $[page] of $[total]");
		header.setAreaHeight(30);
		header.setColor(Color.BLUE);
		// The last argument is the opacity, written as a percentage in the HTML that
		// legacyHeaderToHtml builds.
		header.setWatermark("mark.png", new Rectangle(200, 300, 120, 60), 40);
		header.setPageBackgroundColor(new Color(255, 255, 200));
		m.setPageHeader(header);
		PD4PageMark footer = new PD4PageMark();
		footer.setHtmlTemplate("<div>Footer $[page]</div>");
		footer.setAreaHeight(25);
		m.setPageFooter(footer);
		// Eighty paragraphs run past one page, so the per-page expansion of $[page] and $[total]
		// is tested.
		try (PDDocument pdf = render(m, paragraphs(80))) {
			int pages = pdf.getNumberOfPages();
			assertTrue(pages > 1);
			for (int p = 1; p <= pages; p++) {
				String text = text(pdf, p);
				assertTrue(text.contains("Title Doc"), text);
				assertTrue(text.contains("Page " + p + " of " + pages), text);
				assertTrue(text.contains("Footer " + p), text);
				assertTrue(watermarkWithImage(pdf.getPage(p - 1)), "watermark image on page " + p);
			}
			// y counts from the page top, so the smaller value is higher up.
			assertTrue(where(pdf, 1, "Page")[1] < where(pdf, 1, "P0X")[1], "the header is above the text");
			BufferedImage sheet = new PDFRenderer(pdf).renderImage(0, 0.5f);
			// At half scale, the pixel 3 px in from the bottom-right corner lies clear of any text
			// and must show the header's background colour.
			assertEquals(new Color(255, 255, 200).getRGB(), sheet.getRGB(sheet.getWidth() - 3, sheet.getHeight() - 3));
		}
	}

	@Test
	void legacyMarkBecomesHtmlByItsRules() {
		PD4PageMark mark = new PD4PageMark();
		mark.setAreaHeight(0);
		assertNull(MELVATRO.legacyHeaderToHtml(mark, true), "no height and no watermark");
		mark.setWatermark("w.png", null, 30);
		String wm = MELVATRO.legacyHeaderToHtml(mark, true);
		// With only a watermark the result is a watermark element that carries the opacity as a
		// percentage and has no header element.
		assertTrue(wm.contains("<melvatro:watermark") && wm.contains("opacity: 30%") && !wm.contains("page.header"), wm);

		mark = new PD4PageMark();
		mark.setAreaHeight(20);
		assertNull(MELVATRO.legacyHeaderToHtml(mark, false), "neither a title nor a page number");
		mark.setTitleTemplate("T");
		mark.setTitleAlignment(PD4PageMark.RIGHT_ALIGN);
		mark.setPageNumberTemplate("N $[page]");
		mark.setPageNumberAlignment(PD4PageMark.LEFT_ALIGN);
		mark.setColor(new Color(0, 0, 255));
		String html = MELVATRO.legacyHeaderToHtml(mark, false);
		// The area height becomes the element's CSS height, and false as the second argument
		// selects page.footer rather than page.header.
		assertTrue(html.startsWith("<melvatro:page.footer style=\"height: 20px;\">"), html);
		assertTrue(html.contains("> N $[page]</td>") && html.contains(">T</td>"), html);
		// Each part is placed by its alignment: the left-aligned page number comes before the
		// right-aligned title in the markup.
		assertTrue(html.indexOf("N $[page]") < html.indexOf(">T<"), "page number left, title right");
		// Color(0, 0, 255) is written as lower-case hex.
		assertTrue(html.contains("color: #0000ff;"), html);
		mark.setHtmlTemplate("<b>own</b>");
		// An HTML template replaces the generated table entirely, and the height style is dropped
		// with it.
		assertEquals("<melvatro:page.footer><b>own</b></melvatro:page.footer>", MELVATRO.legacyHeaderToHtml(mark, false));
	}

	@Test
	void legacyHeaderKeepsItsTextOnPagesInOtherEncodingsAndItsJavaFont() throws Exception {
		// The page is saved in each charset and rendered from its URL, so the header's non-ASCII
		// letter must survive whichever encoding the page declares.
		for (String charset : new String[] {"ISO-8859-1", "UTF-16"}) {
			Path page = dir.resolve(charset + ".html");
			Files.write(page, ("<html><head><meta charset='" + charset + "'><title>Doc</title></head>"
					+ "<body><p>Body</p></body></html>").getBytes(charset));
			MELVATRO m = new MELVATRO();
			PD4PageMark header = new PD4PageMark();
			header.setTitleTemplate("\u00dcberschrift $[title]");
			header.setAreaHeight(30);
			header.setFont(new Font("Courier", Font.PLAIN, 14));
			m.setPageHeader(header);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			m.render(page.toUri().toURL(), out);
			try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
				assertTrue(text(pdf, 1).contains("\u00dcberschrift Doc"), text(pdf, 1));
				PDResources res = pdf.getPage(0).getResources();
				boolean courier = false;
				for (COSName n : res.getFontNames()) {
					// Any font resource on the first page whose name starts with Courier satisfies
					// the check.
					courier |= res.getFont(n).getName().startsWith("Courier");
				}
				assertTrue(courier, "the header is set in Courier");
			}
		}
	}

	@Test
	void pageMarkupInTheHtmlPaginatesNumbersAndDecoratesThePages() throws Exception {
		image("mark.png", Color.RED);
		// data.txt is attached by the attachment element and frame.html is loaded by the iframe.
		Files.write(dir.resolve("data.txt"), "attached".getBytes(StandardCharsets.US_ASCII));
		Files.write(dir.resolve("frame.html"), "<p>Framed words</p>".getBytes(StandardCharsets.US_ASCII));
		String html = "<html><head><title>Book</title></head><body>"
				+ "<melvatro:page.header><div>Head $[page] of $[total] in $[title]</div></melvatro:page.header>"
				+ "<melvatro:page.footer><div>Foot $[page]</div></melvatro:page.footer>"
				+ "<melvatro:watermark style='left: 100px; top: 200px; opacity: 50%; media: screen, print'>"
				+ "<img src='mark.png' width='40' height='20'></melvatro:watermark>"
				+ "<melvatro:bookmark name='Marked place' href='#one'></melvatro:bookmark>"
				+ "<melvatro:toc></melvatro:toc>"
				+ "<melvatro:page.break/><h1 id='one'>Chapter One</h1>"
				+ "<p>Text with a note<melvatro:footnote>The footnote words.</melvatro:footnote> in it.</p>"
				+ "<melvatro:attachment src='data.txt' type='paperclip' description='the data'/>"
				+ "<melvatro:page.break/><h1>Chapter Two</h1><iframe src='frame.html' width='300' height='60'></iframe>"
				+ "</body></html>";
		try (PDDocument pdf = render(new MELVATRO(), html)) {
			// Two page breaks give three pages: the contents on page 1, Chapter One on page 2 and
			// Chapter Two on page 3.
			assertEquals(3, pdf.getNumberOfPages());
			for (int p = 1; p <= 3; p++) {
				String text = text(pdf, p);
				assertTrue(text.contains("Head " + p + " of 3 in Book") && text.contains("Foot " + p), text);
				assertTrue(watermarkWithImage(pdf.getPage(p - 1)), "watermark on page " + p);
			}
			String toc = text(pdf, 1);
			// (?s) lets .* cross line breaks; each chapter caption must be followed by its page
			// number.
			assertTrue(toc.matches("(?s).*Chapter One\\s*2\\s.*") && toc.matches("(?s).*Chapter Two\\s*3\\s.*"), toc);
			assertTrue(!toc.contains("XxYy84"), toc);
			assertTrue(text(pdf, 2).contains("The footnote words."));
			// The footnote must lie over 300 pt below the line that refers to it.
			assertTrue(where(pdf, 2, "The footnote")[1] > where(pdf, 2, "Text with")[1] + 300, "the note is at the page foot");
			assertTrue(text(pdf, 3).contains("Framed words"));
			boolean attached = false;
			for (PDAnnotation a : pdf.getPage(1).getAnnotations()) {
				attached |= a instanceof PDAnnotationFileAttachment
						&& ((PDAnnotationFileAttachment) a).getFile() != null;
			}
			assertTrue(attached, "the file is attached on page 2");
			// Counting across all pages makes sure the attachment is not repeated on other pages.
			int files = 0;
			for (PDPage page : pdf.getPages()) {
				files += page.getAnnotations(a -> a instanceof PDAnnotationFileAttachment).size();
			}
			assertEquals(1, files, "the file is attached once");
			// the leader between a caption and its page number
			float[] caption = where(pdf, 1, "Chapter One");
			PDFRenderer renderer = new PDFRenderer(pdf);
			// Annotations are left out so the watermarks cannot be counted as leader dots.
			renderer.setAnnotationsFilter(a -> false);
			BufferedImage sheet = renderer.renderImage(0, 2);
			int dots = 0;
			// At scale 2 every PDF coordinate is doubled. The scan runs from 10 px right of the
			// caption to x 900, in a 28 px band around the caption's y.
			for (int x = (int) (2 * caption[2]) + 10; x < 900; x++) {
				for (int y = (int) (2 * caption[1]) - 20; y < 2 * caption[1] + 8; y++) {
					dots += (sheet.getRGB(x, y) & 0xffffff) != 0xffffff ? 1 : 0;
				}
			}
			assertTrue(dots > 200, "leader dots: " + dots);
			// The paperclip icon is expected as an image XObject in page 2's resources.
			PDResources res = pdf.getPage(1).getResources();
			boolean icon = false;
			for (COSName n : res.getXObjectNames()) {
				icon |= res.getXObject(n) instanceof PDImageXObject;
			}
			assertTrue(icon, "the paperclip icon is drawn");
			// The bookmark element gives the first outline entry its name.
			PDOutlineItem first = pdf.getDocumentCatalog().getDocumentOutline().getFirstChild();
			assertEquals("Marked place", first.getTitle());
		}
	}

	@Test
	void anAttachmentFromNestedFoldersIsNamedByItsFileAlone() throws Exception {
		Files.createDirectories(dir.resolve("files/2024"));
		Files.write(dir.resolve("files/2024/data.txt"), "attached".getBytes(StandardCharsets.US_ASCII));
		try (PDDocument pdf = render(new MELVATRO(), "<p>Text</p><melvatro:attachment src='files/2024/data.txt'/>")) {
			List<PDAnnotation> files = pdf.getPage(0).getAnnotations(a -> a instanceof PDAnnotationFileAttachment);
			assertEquals(1, files.size());
			// Only the last path segment is kept as the attached file's name.
			assertEquals("data.txt", ((PDAnnotationFileAttachment) files.get(0)).getFile().getFile());
		}
	}

	@Test
	void pageRangesChooseThePagesOfHeadersAndWatermarks() throws Exception {
		String html = "<html><body>"
				+ "<melvatro:watermark scope='last' style='top: 200px; media: screen, print'><div>Last</div></melvatro:watermark>"
				+ "<melvatro:watermark scope='odd' style='top: 300px; media: screen, print'><div>Odd</div></melvatro:watermark>"
				+ "<melvatro:page.header scope='2+'><div>LaterHead</div></melvatro:page.header>"
				+ "<p>One</p><melvatro:page.break/><p>Two</p><melvatro:page.break/><p>Three</p></body></html>";
		try (PDDocument pdf = render(new MELVATRO(), html)) {
			assertEquals(3, pdf.getNumberOfPages());
			// besides the evaluation mark on every page: odd pages, and the last page
			int[] watermarks = {2, 1, 3};
			for (int p = 1; p <= 3; p++) {
				int count = 0;
				for (PDAnnotation a : pdf.getPage(p - 1).getAnnotations()) {
					count += "Watermark".equals(a.getSubtype()) ? 1 : 0;
				}
				assertEquals(watermarks[p - 1], count, "watermarks on page " + p);
				// Scope 2+ puts the header on page 2 and every later page.
				assertEquals(p > 1, text(pdf, p).contains("LaterHead"), "header on page " + p);
			}
		}
	}

	@Test
	void pageBreaksChangeTheFormatAndRotatedPagesKeepTheirWatermarkFonts() throws Exception {
		String html = "<html><body><p>First</p><melvatro:page.break pageformat='a5'/><p>Second</p>"
				+ "<melvatro:page.break pageformat='rotate'/><p>Third</p>"
				+ "<melvatro:page.break pageformat='reset'/><p>Fourth</p></body></html>";
		try (PDDocument pdf = render(new MELVATRO(), html)) {
			assertEquals(4, pdf.getNumberOfPages());
			// A4, then A5, then A5 turned by rotate, then A4 again after reset.
			float[][] sizes = {{595, 842}, {419, 595}, {595, 419}, {595, 842}};
			for (int p = 0; p < 4; p++) {
				assertEquals(sizes[p][0], pdf.getPage(p).getMediaBox().getWidth(), 1, "width of page " + (p + 1));
				assertEquals(sizes[p][1], pdf.getPage(p).getMediaBox().getHeight(), 1, "height of page " + (p + 1));
			}
			// the rotated page shows the turned copy of the (evaluation) watermark, drawn in a font
			for (PDAnnotation a : pdf.getPage(2).getAnnotations()) {
				// Every annotation on page 3 is checked, so each appearance must carry at least
				// one font.
				PDResources res = a.getAppearance().getNormalAppearance().getAppearanceStream().getResources();
				assertTrue(res != null && res.getFontNames().iterator().hasNext(), "the turned watermark has its fonts");
			}
		}
	}

	@Test
	void footnotesAndEndnotesGoToThePageFootAndTheDocumentEnd() throws Exception {
		String html = "<html><body><p>Alpha<melvatro:footnote>Foot one.</melvatro:footnote> beta"
				+ "<melvatro:endnote>End one.</melvatro:endnote> gamma.</p><p>Last body text.</p></body></html>";
		try (PDDocument pdf = render(new MELVATRO(), html)) {
			String text = text(pdf, 1);
			// The endnote is placed after the last body paragraph.
			assertTrue(text.indexOf("Last body text.") < text.indexOf("End one."), text);
			// Over 700 pt from the top of the 842 pt A4 page.
			assertTrue(where(pdf, 1, "Foot one.")[1] > 700, "footnote at the foot of the page");
		}
		// The other formats only have to produce some output for the same notes.
		for (String format : new String[] {"rtf", "docx", "png24"}) {
			MELVATRO m = new MELVATRO();
			m.outputFormat(format);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			m.render(new StringReader(html), out, dir.toUri().toURL());
			assertTrue(out.size() > 0, format);
		}
	}

	@Test
	void multicolumnSetsTheColumnsSideBySide() throws Exception {
		String html = paragraphs(120).replace("<body>", "<body><melvatro:page.header><div>Head $[page] of $[total]"
				+ "</div></melvatro:page.header><melvatro:page.footer><div style='text-align: right'>Foot $[page]</div>"
				+ "</melvatro:page.footer>");
		int single;
		// The single-column page count is the baseline that the multicolumn sheets must undercut.
		try (PDDocument pdf = render(new MELVATRO(), html)) {
			single = pdf.getNumberOfPages();
		}
		MELVATRO m = new MELVATRO();
		m.generateMulticolumn(2, 10, true);
		try (PDDocument pdf = render(m, html)) {
			assertEquals(595, pdf.getPage(0).getMediaBox().getWidth(), 0.5);
			int sheets = pdf.getNumberOfPages();
			assertTrue(sheets < single, sheets + " sheets, " + single + " pages");
			// One header, footer and evaluation mark a sheet, numbered by sheet; the footer spans the sheet.
			for (int p = 1; p <= sheets; p++) {
				String text = text(pdf, p);
				// With limit -1, split keeps trailing pieces, so the number of pieces minus one is
				// the number of occurrences.
				assertEquals(1, text.split("Head " + p + " of " + sheets + "\\s", -1).length - 1, text);
				assertEquals(1, text.split("Foot ", -1).length - 1, text);
				assertTrue(text.contains("Foot " + p), text);
				assertEquals(1, pdf.getPage(p - 1).getAnnotations().stream()
						.filter(a -> "Watermark".equals(a.getSubtype())).count(), "watermarks on sheet " + p);
			}
			float[] foot = where(pdf, 1, "Foot 1");
			BufferedImage sheet = new PDFRenderer(pdf).renderImage(0);
			boolean inked = false;
			// renderImage defaults to one pixel per point; the scan runs along the footer's width,
			// 3 pt above its y, looking for any non-white pixel.
			for (int x = (int) foot[0]; x < foot[2]; x++) {
				inked |= (sheet.getRGB(x, (int) foot[1] - 3) & 0xffffff) != 0xffffff;
			}
			// x above 400 on the 595 pt sheet puts the right-aligned footer at the sheet's right,
			// not at a column's right.
			assertTrue(foot[0] > 400 && inked, "footer drawn at the sheet's right");
			float[] first = where(pdf, 1, "P0X");
			int k = 1;
			float[] next;
			// Stops at the first paragraph starting at x 200 or beyond, which is the top of the
			// second column.
			while ((next = where(pdf, 1, "P" + k + "X"))[0] < 200) {
				k++;
			}
			// The usable 520 pt less a 28 pt gap gives two 246 pt columns.
			assertEquals(first[0] + 246 + 28, next[0], 1, "second column");
			// The second column must start within 20 pt of the first column's top.
			assertTrue(next[1] < first[1] + 20, "at the top of the sheet: " + next[1]);
		}
		image("mark.png", Color.RED);
		m = new MELVATRO();
		m.generateMulticolumn(3, 20, false);
		try (PDDocument pdf = render(m, paragraphs(120).replace("<body>", "<body><melvatro:watermark style='top: 400px; "
				+ "media: screen, print'><div style='text-align: center'><img src='mark.png'></div></melvatro:watermark>"))) {
			// getLastRenderInfo("pages") must report the number of sheets, not the number of
			// column pages.
			assertEquals(pdf.getNumberOfPages(), m.getLastRenderInfo("pages"), "sheets");
			// the watermark is laid out at sheet width: centred on the usable 520 pt
			BufferedImage sheet = new PDFRenderer(pdf).renderImage(0);
			int red = 0;
			float sum = 0;
			for (int x = 0; x < sheet.getWidth(); x++) {
				for (int y = 0; y < sheet.getHeight(); y++) {
					int rgb = sheet.getRGB(x, y);
					// Strongly red and weakly green pixels are taken as the red mark; their x
					// values are summed to find the mean.
					if ((rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 80) {
						red++;
						sum += x;
					}
				}
			}
			// The mean x, at one pixel per point, must lie within 5 of 260, half of the 520 pt
			// width.
			assertEquals(260, sum / red, 5, "watermark centre");
			float[] first = where(pdf, 1, "P0X");
			int k = 1;
			// Each column step is 160 pt plus a 20 pt gap, so the third column starts 360 pt right
			// of the first; the 1 pt margin allows for rounding.
			while (where(pdf, 1, "P" + k + "X")[0] < first[0] + 2 * 180 - 1) {
				k++;
			}
			// The usable 520 pt less two 20 pt gaps gives three 160 pt columns.
			assertTrue(where(pdf, 1, "P" + k + "X")[1] < first[1] + 20, "third column at the top of the sheet");
		}
	}
}
