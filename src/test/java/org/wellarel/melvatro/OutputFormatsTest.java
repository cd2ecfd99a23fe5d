/*
 * Renders one sample HTML page through the MELVATRO facade into RTF, RTF with metafile pictures,
 * DOCX, PNG and TIFF, then parses the bytes back with standard Java tools. RTF is searched as
 * text, DOCX is walked as a zip, and the images are read with ImageIO. Every test goes through
 * render, which first writes a green 40 by 20 logo into the JUnit temporary folder, so the
 * relative img tag resolves against that folder's URL. Several assertions expect the evaluation
 * footer or watermark that the unlicensed output carries in each format.
 */
package org.wellarel.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The facade's outputs other than PDF: RTF, DOCX, PNG and TIFF, read back as files.
 */
class OutputFormatsTest {

	/**
	 * Shared sample page with a title, a page header, a blue paragraph, a one-row table and the
	 * logo; the assertions search for its literal words such as "Quarterly Report" and "1350".
	 */
	private static final String HTML = "<html><head><title>Report</title></head><body>"
			+ "<melvatro:page.header><div>Running head</div></melvatro:page.header>"
			+ "<h1>Quarterly Report</h1><p style='color: blue'>Sales grew this quarter.</p>"
			+ "<table border='1'><tr><td>North</td><td>1350</td></tr></table>"
			+ "<img src='logo.png' width='40' height='20'></body></html>";

	/**
	 * Writes logo.png into dir before rendering, because the img src is relative and is resolved
	 * against dir's URL passed as the base. The size varargs is used only when it has exactly two
	 * values, taken as width then height; no values, or any other count, uses the one-argument
	 * outputFormat.
	 */
	private static byte[] render(Path dir, String html, String format, int... size) throws Exception {
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.GREEN);
		g.fillRect(0, 0, 40, 20);
		g.dispose();
		ImageIO.write(img, "png", new File(dir.toFile(), "logo.png"));
		MELVATRO m = new MELVATRO();
		if (size.length == 2) {
			m.outputFormat(format, size[0], size[1]);
		} else {
			m.outputFormat(format);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.render(new StringReader(html), out, dir.toUri().toURL());
		return out.toByteArray();
	}

	@Test
	void rtfHoldsTheTextThePictureAndTheEvaluationFooter(@TempDir Path dir) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the ASCII RTF with its escapes can be searched
		// without any decoding failure.
		String rtf = new String(render(dir, HTML, "rtf"), StandardCharsets.ISO_8859_1);
		assertTrue(rtf.startsWith("{\\rtf1"), rtf);
		assertTrue(rtf.contains("Quarterly Report") && rtf.contains("Sales grew this quarter.") && rtf.contains("1350"), rtf);
		assertTrue(rtf.contains("{\\footer") && rtf.contains("evaluation copy"), "unlicensed RTF keeps its evaluation footer");
		assertTrue(rtf.contains("{\\header") && rtf.contains("Running head"), rtf);
		assertTrue(rtf.contains("\\pngblip"), "the PNG is embedded as it is");
		assertFalse(rtf.contains("\\wmetafile"));
		assertTrue(rtf.contains("{\\title Report}"), "the <title> reaches the RTF info");
	}

	@Test
	void rtfPageFooterSharesTheOneFooterWithTheEvaluationNote(@TempDir Path dir) throws Exception {
		String html = HTML.replace("<body>", "<body><melvatro:page.footer><div>Footer text</div></melvatro:page.footer>");
		String rtf = new String(render(dir, html, "rtf"), StandardCharsets.ISO_8859_1);
		int footer = rtf.indexOf("{\\footer");
		// Searching again from footer + 1 must find nothing, so there is exactly one footer group,
		// shared by the page footer and the evaluation note.
		assertTrue(footer > 0 && rtf.indexOf("{\\footer", footer + 1) < 0, rtf);
		int eval = rtf.indexOf("evaluation copy", footer);
		// Order inside the footer: the evaluation note first, then the page's own footer text,
		// both before the body heading.
		assertTrue(eval > 0 && rtf.indexOf("Footer text", eval) > 0 && rtf.indexOf("Footer text", eval) < rtf.indexOf("Quarterly Report"), rtf);
	}

	@Test
	void rtfTextWithoutColourAfterColouredTextIsNotColoured(@TempDir Path dir) throws Exception {
		String html = "<p>Plain <span style=\"color:red\">red</span>. After.</p><ul><li>one</li><li>two</li></ul>";
		String rtf = new String(render(dir, html, "rtf"), StandardCharsets.ISO_8859_1);
		int red = rtf.indexOf(" red");
		int after = rtf.indexOf(". After.");
		// lastIndexOf finds the nearest colour switch before " red", and it must be \cf2, the
		// colour-table entry the test expects for red.
		assertTrue(red > 0 && rtf.startsWith("\\cf2", rtf.lastIndexOf("\\cf", red)), rtf);
		// A \cf switch after the red word and before ". After." shows the colour is set back once
		// the span ends.
		assertTrue(rtf.lastIndexOf("\\cf", after) > red, "the colour goes back after the red word: " + rtf);
		assertFalse(rtf.substring(after).contains("\\cf2"), "the list items are not red: " + rtf);
	}

	@Test
	void rtfUnderlinedAndStruckTextClosesBothItsGroups(@TempDir Path dir) throws Exception {
		String html = "<p><span style=\"text-decoration: underline line-through\">both</span> plain</p>";
		String rtf = new String(render(dir, html, "rtf"), StandardCharsets.ISO_8859_1);
		// Escaped \{ and \} are removed first, then every character but braces, so only group
		// delimiters remain. Equal counts of { and } mean each group opened for the underline and
		// the strike is closed; for example "{{}{}}" gives 3 and 3.
		String braces = rtf.replaceAll("\\\\[{}]", "").replaceAll("[^{}]", "");
		assertEquals(braces.replace("}", "").length(), braces.replace("{", "").length(), rtf);
	}

	@Test
	void rtfwmfEmbedsPicturesAsMetafiles(@TempDir Path dir) throws Exception {
		String rtf = new String(render(dir, HTML, "rtfwmf"), StandardCharsets.ISO_8859_1);
		assertTrue(rtf.contains("Quarterly Report") && rtf.contains("evaluation copy"), rtf);
		// \picw40 matches the 40 pixel width of the logo.
		int pict = rtf.indexOf("\\pict\\wmetafile8\\picw40");
		assertTrue(pict > 0, rtf);
		assertFalse(rtf.contains("\\pngblip"));
		// the metafile starts with its header: type 1 (in memory), header size 9 words
		String hex = rtf.substring(rtf.indexOf('\n', pict) + 1).replaceAll("\\s", "");
		// The bytes 01 00 and 09 00 are the little-endian 16-bit words 1 and 9.
		assertTrue(hex.startsWith("01000900"), hex.substring(0, 40));
	}

	@Test
	void docxIsAZipWhoseDocumentHoldsTheText(@TempDir Path dir) throws Exception {
		byte[] docx = render(dir, HTML, "docx");
		String document = null;
		boolean header = false, footer = false;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(docx))) {
			// Each entry is read in full before the next getNextEntry call. The flags are OR-ed
			// over every part, and startsWith also accepts numbered part names such as
			// word/header1.xml.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				if (e.getName().equals("word/document.xml")) {
					document = text;
				}
				header |= e.getName().startsWith("word/header") && text.contains("Running head");
				footer |= e.getName().startsWith("word/footer") && text.contains("evaluation copy");
			}
		}
		assertNotNull(document);
		assertTrue(document.contains("Quarterly Report") && document.contains("Sales grew this quarter.") && document.contains("1350"), document);
		assertTrue(header, "the page header becomes a header part");
		assertTrue(footer, "unlicensed DOCX keeps its evaluation footer");
	}

	@Test
	void docxCorePropertiesKeepTheSubjectAndTheDescriptionApart(@TempDir Path dir) throws Exception {
		String html = HTML.replace("</title>", "</title><meta name='subject' content='Sales'>"
				+ "<meta name='description' content='Figures by region'>");
		String core = null;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(render(dir, html, "docx")))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (e.getName().equals("docProps/core.xml")) {
					core = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		assertNotNull(core);
		assertTrue(core.contains("<dc:subject>Sales</dc:subject>"), core);
		assertTrue(core.contains("<dc:description>Figures by region</dc:description>"), core);
	}

	@Test
	void pngHasTheAskedSizeAndPixelDepthOnAWhitePage(@TempDir Path dir) throws Exception {
		// png24 at 400 by 300 pixels; the result is decoded straight from the bytes.
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(render(dir, HTML, "png24", 400, 300)));
		assertEquals(400, png.getWidth());
		assertEquals(300, png.getHeight());
		// Three colour components and no palette: plain RGB without alpha.
		assertEquals(3, png.getColorModel().getNumComponents());
		assertFalse(png.getColorModel() instanceof IndexColorModel);
		assertEquals(0xFFFFFFFF, png.getRGB(0, 0), "the page has no dark margins");
		assertEquals(0xFFFFFFFF, png.getRGB(399, 299));
		int head = 0;
		boolean blue = false, green = false, watermark = false;
		for (int y = 0; y < png.getHeight(); y++) {
			for (int x = 0; x < png.getWidth(); x++) {
				// The alpha byte is masked off, so p holds only the RGB value.
				int p = png.getRGB(x, y) & 0xFFFFFF;
				// Blue means the red and green bytes are zero and the pixel is not black, which
				// matches any shade of the blue paragraph.
				blue |= (p & 0xFFFF00) == 0 && p != 0;
				green |= p == 0x00FF00;
				// The watermark is expected in exactly this light grey.
				watermark |= p == 0xE7E7E7;
				// Counts dark pixels in the top 15 rows: the mask 0xC0C0C0 keeps the top two bits
				// of each channel, so a zero result means every channel is below 64.
				head += y < 15 && (p & 0xC0C0C0) == 0 ? 1 : 0;
			}
		}
		assertTrue(blue && green, "text and image are drawn");
		// More than none but under a quarter of the band (1500 of 6000 pixels), so the header text
		// is drawn on white rather than on a dark strip.
		assertTrue(head > 0 && head < 400 * 15 / 4, "the page header is drawn on white: " + head);
		assertTrue(watermark, "the evaluation watermark is drawn");

		BufferedImage png8 = ImageIO.read(new ByteArrayInputStream(render(dir, HTML, "png8", 400, 300)));
		assertEquals(400, png8.getWidth());
		assertTrue(png8.getColorModel() instanceof IndexColorModel, "png8 is a palette image");
	}

	@Test
	void tiffIsABilevelImageWithBlackTextOnWhite(@TempDir Path dir) throws Exception {
		byte[] tiff = render(dir, HTML, "tiff", 400, 300);
		// A reader is used directly so that getNumImages(true) can count the pages, which
		// ImageIO.read cannot do.
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff))) {
			reader.setInput(in);
			assertEquals(1, reader.getNumImages(true), "the facade writes the first page");
			BufferedImage page = reader.read(0);
			assertEquals(400, page.getWidth());
			assertEquals(300, page.getHeight());
			// One bit per pixel: a bilevel image.
			assertEquals(1, page.getColorModel().getPixelSize());
			int black = 0;
			for (int y = 0; y < page.getHeight(); y++) {
				for (int x = 0; x < page.getWidth(); x++) {
					black += page.getRGB(x, y) == 0xFF000000 ? 1 : 0;
				}
			}
			// Between 100 and 30000 black pixels of 120000: some text is drawn, yet the page stays
			// mostly white.
			assertTrue(black > 100 && black < 400 * 300 / 4, "black text on a white page: " + black);
		} finally {
			reader.dispose();
		}
	}

	@Test
	void tiffPageShowsTheEvaluationMark(@TempDir Path dir) throws Exception {
		// nothing but the evaluation mark is drawn in the top band of the page
		BufferedImage page = ImageIO.read(new ByteArrayInputStream(render(dir, "<div style='height: 200px'></div><p>Text</p>", "tiff", 400, 300)));
		assertEquals(1, page.getColorModel().getPixelSize());
		int black = 0;
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < page.getWidth(); x++) {
				black += page.getRGB(x, y) == 0xFF000000 ? 1 : 0;
			}
		}
		// Over 50 but under 6000 of the 24000 pixels in the band.
		assertTrue(black > 50 && black < 400 * 60 / 4, "the evaluation mark is drawn lightly: " + black);
	}

	@Test
	void renderAsImagesGivesEveryPageAtTheAskedSize(@TempDir Path dir) throws Exception {
		StringBuilder html = new StringBuilder("<html><body>");
		// Sixty paragraphs are more than one 300 by 400 page can hold.
		for (int i = 0; i < 60; i++) {
			html.append("<p>Paragraph ").append(i).append("</p>");
		}
		html.append("</body></html>");
		// Width 300 then height 400, with dir as the base URL.
		BufferedImage[] pages = new MELVATRO().renderAsImages(new StringReader(html.toString()), dir.toUri().toURL(), 300, 400);
		assertTrue(pages.length > 1, "pages: " + pages.length);
		for (BufferedImage page : pages) {
			assertEquals(300, page.getWidth());
			assertEquals(400, page.getHeight());
		}
		Path file = dir.resolve("doc.html");
		Files.write(file, html.toString().getBytes(StandardCharsets.UTF_8));
		// The other overload reads the same HTML from a file URL, so both paths must give the same
		// number of pages.
		BufferedImage[] fromUrl = new MELVATRO().renderAsImages(file.toUri().toURL(), 300, 400);
		assertEquals(pages.length, fromUrl.length);
		// The bottom-left pixel of the last page must be white; fromUrl[0]'s height is usable
		// because every page was already checked to be 400 high.
		assertEquals(0xFFFFFFFF, fromUrl[fromUrl.length - 1].getRGB(0, fromUrl[0].getHeight() - 1));
	}
}
