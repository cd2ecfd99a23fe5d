/*
 * Renders HTML end to end with MELVATRO into byte streams and checks the results after reloading
 * them with PDFBox: text, embedded pictures, annotations and metadata. The cases cover layout edge
 * cases, list numbering and repeated renders on one instance with different inputs and base
 * folders. They also cover a picture cache handed from one instance to another, and text whose
 * meta tag names a charset. The helpers picture and pdfText reload the bytes in the output stream
 * each time they are called.
 */
package org.wellarel.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderTest {

	@Test
	void htmlWithHeadingParagraphTableAndImageBecomesOnePdfPage(@TempDir Path dir) throws Exception {
		// The 40×20 PNG is written into the temp folder so that the relative src "logo.png"
		// resolves against the base URL passed to render.
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 40, 20);
		g.dispose();
		ImageIO.write(img, "png", new File(dir.toFile(), "logo.png"));

		String html = "<html><head><title>Report</title><style>p.note { color: red; font-size: 14pt }</style></head>"
				+ "<body><h1>Quarterly Report</h1><p class='note'>Sales grew this quarter.</p>"
				+ "<table border='1'><tr><td>North</td><td>1200</td></tr><tr><td>South</td><td>1350</td></tr></table>"
				+ "<img src='logo.png' width='40' height='20'></body></html>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MELVATRO().render(new StringReader(html), out, dir.toUri().toURL());

		try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
			assertEquals(1, pdf.getNumberOfPages());
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text.contains("Quarterly Report"), text);
			assertTrue(text.contains("Sales grew this quarter."), text);
			assertTrue(text.contains("North") && text.contains("1350"), text);
			// Unlicensed output is expected to carry an annotation of subtype "Watermark" on the
			// page.
			boolean evaluationMark = false;
			for (PDAnnotation a : pdf.getPage(0).getAnnotations()) {
				evaluationMark |= "Watermark".equals(a.getSubtype());
			}
			assertTrue(evaluationMark, "the unlicensed output carries the evaluation watermark");
			assertEquals("Report", pdf.getDocumentInformation().getTitle());
			PDResources res = pdf.getPage(0).getResources();
			boolean image = false;
			// The picture must appear as an image XObject in the first page's resources.
			for (COSName name : res.getXObjectNames()) {
				image |= res.getXObject(name) instanceof PDImageXObject;
			}
			assertTrue(image, "the image is embedded");
		}
	}

	@Test
	void aFlexRowSpacedAroundThatHoldsOnlyAnAbsoluteBoxStillRenders() throws Exception {
		// The flex row holds only an absolutely placed box, so space-around has no in-flow item to
		// spread; the check is that the paragraph after it is still laid out.
		String html = "<p>Before</p><div style='display: flex; justify-content: space-around'>"
				+ "<span style='position: absolute'>Placed</span></div><p>After</p>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MELVATRO().render(new StringReader(html), out);
		assertTrue(pdfText(out).contains("After"), pdfText(out));
	}

	@Test
	void aWordBrokenAnywhereKeepsItsLastLetterWhateverTheWidth() throws Exception {
		StringBuilder html = new StringBuilder();
		int boxes = 0;
		// Widths run 20, 23, …, 158, giving (158 − 20) / 3 + 1 = 47 boxes.
		for (int width = 20; width < 160; width += 3, boxes++) {
			html.append("<div style='width: ").append(width).append("px; word-break: break-all'>ABCDEFGHIJKLMNOPQRZ</div>");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MELVATRO().render(new StringReader(html.toString()), out);
		// Whitespace is removed so that line breaks inside each broken word do not split the
		// letters apart.
		String text = pdfText(out).replaceAll("\\s", "");
		// Z appears only once, as the last letter of each word, and split with limit -1 keeps the
		// trailing empty string, so the piece count minus one equals the number of Zs, which must
		// match the box count.
		assertEquals(boxes, text.split("Z", -1).length - 1, text);
	}

	@Test
	void listItemsNumberedFromZeroGetADecimalZeroAndLettersOrRomanNumbersAfter() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Zero has no letter or roman form, so the first items are expected to show "0." and the
		// following ones "a." and "i.".
		new MELVATRO().render(new StringReader("<ol type='a'><li value='0'>Zero</li><li>One</li></ol>"
				+ "<ol style='list-style-type: lower-roman' start='0'><li>Nil</li><li>First</li></ol>"), out);
		String text = pdfText(out);
		assertTrue(text.contains("0.") && text.contains("a.") && text.contains("i."), text);
	}

	@Test
	void oneInstanceRendersTheInputOfEachCallAndFreshPicturesOfEachFolder(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("page.html"), "<p>From the file</p>");
		MELVATRO m = new MELVATRO();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.render(dir.resolve("page.html").toUri().toURL(), out);
		out.reset();
		// The same instance rendered a file before, and this output must hold the reader's text,
		// not the earlier file's.
		m.render(new StringReader("<p>From the text</p>"), out);
		assertTrue(pdfText(out).contains("From the text"), pdfText(out));
		out.reset();
		m.render(new StringReader[] { new StringReader("<p>One</p>"), new StringReader("<p>Two</p>") }, out, null);
		assertTrue(pdfText(out).contains("Two"), pdfText(out));

		// Both folders hold a picture under the same name "logo.png", and each render must show
		// its own folder's colour at pixel (4, 4), so a picture cached from the first folder must
		// not be reused for the second.
		m.setCache(m.getCache());
		for (Color c : new Color[] { Color.BLUE, Color.RED }) {
			Path folder = Files.createDirectory(dir.resolve("f" + c.getRGB()));
			BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(c);
			g.fillRect(0, 0, 8, 8);
			g.dispose();
			ImageIO.write(img, "png", folder.resolve("logo.png").toFile());
			out.reset();
			m.render(new StringReader("<img src=\"logo.png\">"), out, folder.toUri().toURL());
			assertEquals(c.getRGB(), picture(out).getRGB(4, 4));
		}
	}

	@Test
	void anArrayOfUrlsBecomesOneDocumentHoldingEveryFile(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("one.html"), "<p>First file</p>");
		Files.writeString(dir.resolve("two.html"), "<p>Second file</p>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MELVATRO().render(new URL[] { dir.resolve("one.html").toUri().toURL(), dir.resolve("two.html").toUri().toURL() }, out);
		assertTrue(pdfText(out).contains("First file") && pdfText(out).contains("Second file"), pdfText(out));
	}

	@Test
	void aCacheHandedOnFromARenderThatSetNoneHoldsNoneOfItsPictures(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MELVATRO previous = null;
		for (int width : new int[] { 43, 47 }) {
			Path folder = Files.createDirectories(dir.resolve("c" + width).resolve("img"));
			ImageIO.write(new BufferedImage(width, 5, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("pic.png").toFile());
			Files.writeString(folder.resolveSibling("page.html"), "<img src=\"img/pic.png\">");
			MELVATRO m = new MELVATRO();
			if (previous != null) {
				// The second instance gets the first one's cache while its page names the same
				// relative path; the expected width of 47 shows the picture is read from the
				// second folder.
				m.setCache(previous.getCache());
			}
			out.reset();
			m.render(folder.resolveSibling("page.html").toUri().toURL(), out);
			previous = m;
		}
		assertEquals(47, picture(out).getWidth());
	}

	@Test
	void aNullCharacterReferenceBeforeTheFirstTagIsDropped() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The character reference &#0; comes before the first tag; the text after it must still be
		// rendered.
		new MELVATRO().render(new StringReader("&#0;<p>Some text</p>"), out);
		assertTrue(pdfText(out).contains("Some text"), pdfText(out));
	}

	@Test
	void htmlTextInAKnownEncodingKeepsItsLettersWhateverCharsetItsMetaNames() throws Exception {
		// The Java string already holds the decoded letters, so the charset named by the meta tag
		// must not re-decode them, neither by default nor with an explicit "UTF-8" argument nor
		// after overrideDocumentEncoding.
		String html = "<html><head><meta charset=\"iso-8859-1\"></head><body><p>Grüße aus Köln</p></body></html>";
		MELVATRO m = new MELVATRO();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.render(new StringReader(html), out);
		assertTrue(pdfText(out).contains("Grüße aus Köln"), pdfText(out));
		out.reset();
		m.render(new StringReader(html), out, new URL("file:/"), "UTF-8");
		assertTrue(pdfText(out).contains("Grüße aus Köln"), pdfText(out));
		m.overrideDocumentEncoding("ISO-8859-1");
		// Rendering twice checks that the encoding override gives the same letters on a repeated
		// call.
		for (int i = 0; i < 2; i++) {
			out.reset();
			m.render(new StringReader[] { new StringReader(html) }, out, null);
			assertTrue(pdfText(out).contains("Grüße aus Köln"), pdfText(out));
		}
	}

	/** The last picture on the first page. */
	private static BufferedImage picture(ByteArrayOutputStream out) throws IOException {
		try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
			PDResources res = pdf.getPage(0).getResources();
			BufferedImage picture = null;
			for (COSName name : res.getXObjectNames()) {
				if (res.getXObject(name) instanceof PDImageXObject) {
					picture = ((PDImageXObject) res.getXObject(name)).getImage();
				}
			}
			return picture;
		}
	}

	private static String pdfText(ByteArrayOutputStream out) throws IOException {
		// Returns the stripper's text as is, without the whitespace folding used by the other test
		// class.
		try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
			return new PDFTextStripper().getText(pdf);
		}
	}
}
