/*
 * Renders small HTML pages through the MELVATRO facade to PDF or PNG and checks the output in
 * several ways. Fonts are checked by name and embedded subset with PDFBox, and kerning by the
 * numbers in the TJ operands of the page content. Drawn colours are checked by counting pixels in
 * the page rendered at scale 3, and a QR code by decoding the PNG with ZXing. Fonts come from
 * fixed DejaVu system folders and are copied into a temporary folder when a test needs a folder
 * holding only some of them. One test sets the static disableBatik flag and resets it in a finally
 * block, so later tests see the default.
 */
package org.wellarel.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * TrueType fonts (a font folder, its font properties file, @font-face) and the plug-ins that draw
 * svg, math and qrcode tags, all through the facade.
 */
class FontsAndPluginsTest {

	/**
	 * Fixed system folders: the tests need these font files installed at exactly these paths.
	 */
	private static final String TTF = "/usr/share/fonts/truetype/dejavu/";
	private static final String WOFF = "/usr/share/fonts/woff/dejavu/";
	private static final String WOFF2 = "/usr/share/fonts/woff2/dejavu/";

	/**
	 * The folder is passed as the base URL, so relative url() sources and img src values resolve
	 * inside it.
	 */
	private static byte[] render(MELVATRO m, String html, Path base) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.render(new StringReader(html), out, base.toUri().toURL());
		return out.toByteArray();
	}

	/**
	 * Copies one file into the folder under its own file name.
	 */
	private static void copy(String from, Path dir) throws IOException {
		Files.copy(new File(from).toPath(), dir.resolve(new File(from).getName()));
	}

	/** The text of the first page by the font it is set in, the subset tag "ABCDEF+" cut off. */
	private static Map<String, String> textByFont(PDDocument pdf) throws IOException {
		Map<String, StringBuilder> texts = new HashMap<>();
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void writeString(String text, List<TextPosition> positions) {
				for (TextPosition p : positions) {
					String name = p.getFont().getName();
					// A name without '+' gives indexOf -1, so substring(0) keeps the whole name,
					// as with a standard font such as Times-Roman.
					texts.computeIfAbsent(name.substring(name.indexOf('+') + 1), k -> new StringBuilder()).append(p.getUnicode());
				}
			}
		};
		stripper.getText(pdf);
		Map<String, String> result = new HashMap<>();
		texts.forEach((k, v) -> result.put(k, v.toString()));
		return result;
	}

	/** The numbers in the TJ arrays of the first page: the kerning adjustments. */
	private static int kerningAdjustments(PDDocument pdf) throws IOException {
		PDFStreamParser parser = new PDFStreamParser(pdf.getPage(0));
		parser.parse();
		List<Object> tokens = parser.getTokens();
		int n = 0;
		// Starts at index 1 because a TJ operator's array operand is the token just before it.
		for (int i = 1; i < tokens.size(); i++) {
			if (tokens.get(i) instanceof Operator && "TJ".equals(((Operator) tokens.get(i)).getName())) {
				for (Object o : (COSArray) tokens.get(i - 1)) {
					// Only the numbers are counted; the strings in the array are the glyph runs
					// between the adjustments.
					n += o instanceof COSNumber ? 1 : 0;
				}
			}
		}
		return n;
	}

	/**
	 * Counts pixels whose channels each lie within 39 levels of the colour, which lets
	 * anti-aliased edges count.
	 */
	private static int pixels(BufferedImage img, int r, int g, int b) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int p = img.getRGB(x, y);
				if (Math.abs(((p >> 16) & 0xff) - r) < 40 && Math.abs(((p >> 8) & 0xff) - g) < 40 && Math.abs((p & 0xff) - b) < 40) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	void fontFolderTextIsEmbeddedAsKernedGlyphSubsets(@TempDir Path dir) throws Exception {
		copy(TTF + "DejaVuSerif.ttf", dir);
		copy(TTF + "DejaVuSans-Bold.ttf", dir);
		String html = "<p style=\"font-family: 'DejaVu Serif'\">AVATAR Wave</p>"
				+ "<p style=\"font-family: 'DejaVu Sans'; font-weight: bold\">Bold line</p>";
		MELVATRO m = new MELVATRO();
		m.useTTF(dir.toString(), true);
		m.applyKerning(true);
		try (PDDocument pdf = PDDocument.load(render(m, html, dir))) {
			Map<String, String> text = textByFont(pdf);
			assertTrue(text.get("DejaVuSerif").contains("AVATAR Wave"), text.toString());
			assertTrue(text.get("DejaVuSans-Bold").contains("Bold line"), text.toString());
			PDResources res = pdf.getPage(0).getResources();
			int subsets = 0;
			for (COSName name : res.getFontNames()) {
				PDFont font = res.getFont(name);
				if (font.getName().endsWith("+DejaVuSerif")) {
					// An embedded subset's name is six capital letters, '+', and the font name,
					// following the PDF naming rule for subsets.
					assertTrue(font.getName().matches("[A-Z]{6}\\+DejaVuSerif"), font.getName());
					PDCIDFontType2 cid = (PDCIDFontType2) ((PDType0Font) font).getDescendantFont();
					try (InputStream file = cid.getFontDescriptor().getFontFile2().createInputStream()) {
						// An embedded program under a quarter of the source file's size shows that
						// only the used glyphs were kept.
						assertTrue(file.readAllBytes().length < new File(TTF + "DejaVuSerif.ttf").length() / 4, "only the used glyphs");
					}
					subsets++;
				}
			}
			// All the serif text must share a single subset.
			assertEquals(1, subsets);
			assertTrue(kerningAdjustments(pdf) > 0, "AV, VA, AT and Wa are kerned");
		}

		// the same text unkerned
		m = new MELVATRO();
		m.useTTF(dir.toString(), true);
		try (PDDocument pdf = PDDocument.load(render(m, html, dir))) {
			// Without applyKerning the same text carries no adjustments at all.
			assertEquals(0, kerningAdjustments(pdf));
		}

		// one font at two sizes: two subsets with two tags
		m = new MELVATRO();
		// This time useTTF gets the system folder directly; the same font at 10 and 20 points is
		// expected to give two subsets with different tags.
		m.useTTF(TTF, true);
		html = "<p style=\"font-family: 'DejaVu Sans'; font-size: 10pt\">small</p><p style=\"font-family: 'DejaVu Sans'; font-size: 20pt\">Large</p>";
		try (PDDocument pdf = PDDocument.load(render(m, html, dir))) {
			PDResources res = pdf.getPage(0).getResources();
			List<String> names = new ArrayList<>();
			for (COSName name : res.getFontNames()) {
				names.add(res.getFont(name).getName());
			}
			names.removeIf(name -> !name.endsWith("+DejaVuSans"));
			assertEquals(2, names.size(), names.toString());
			assertNotEquals(names.get(0), names.get(1));
		}

		// a folder that is not there is refused where it is given
		assertThrows(FileNotFoundException.class, () -> new MELVATRO().useTTF(dir.resolve("missing").toString(), true));
	}

	@Test
	void fontPropertiesFileListsTheFolderFontsAndUseTtfReadsIt(@TempDir Path dir) throws Exception {
		Path fonts = Files.createDirectory(dir.resolve("fonts"));
		copy(TTF + "DejaVuSerif.ttf", fonts);
		copy(TTF + "DejaVuSans-Bold.ttf", fonts);
		Files.write(fonts.resolve("readme.txt"), "not a font".getBytes("UTF-8"));
		Path mapping = Files.createDirectory(dir.resolve("mapping"));
		// Scans the font folder and writes the mapping file into a separate folder. The asserts
		// expect one entry per font keyed by family, with "bold" added for the bold face, no entry
		// for the text file, and melvatro.fonts.dir set to the font folder's absolute path: three
		// entries in all.
		PD4Util.generateFontPropertiesFile(fonts.toString(), mapping.resolve("fonts.properties").toString());

		Properties p = new Properties();
		try (InputStream in = new FileInputStream(mapping.resolve("fonts.properties").toFile())) {
			p.load(in);
		}
		assertEquals("DejaVuSerif.ttf", p.getProperty("DejaVu Serif"));
		assertEquals("DejaVuSans-Bold.ttf", p.getProperty("DejaVu Sans bold"));
		assertEquals(fonts.toFile().getAbsolutePath(), p.getProperty("melvatro.fonts.dir"));
		assertEquals(3, p.size());

		// the stream form, without the folder reference
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(bytes);
		// The stream form with false leaves out melvatro.fonts.dir; once that entry is removed
		// from the file's properties, the two sets must be equal.
		PD4Util.generateFontPropertiesFile(fonts.toString(), bos, false);
		Properties q = new Properties();
		q.load(new ByteArrayInputStream(bytes.toByteArray()));
		assertNull(q.getProperty("melvatro.fonts.dir"));
		p.remove("melvatro.fonts.dir");
		assertEquals(p, q);

		// a folder holding only the properties file gives the fonts it names
		MELVATRO m = new MELVATRO();
		// This folder holds only fonts.properties, whose melvatro.fonts.dir entry leads back to
		// the font folder.
		m.useTTF(mapping.toString(), true);
		byte[] pdfBytes = render(m, "<p style=\"font-family: 'DejaVu Sans'; font-weight: bold\">Mapped font</p>", dir);
		try (PDDocument pdf = PDDocument.load(pdfBytes)) {
			assertTrue(textByFont(pdf).get("DejaVuSans-Bold").contains("Mapped font"));
		}

		assertThrows(FileNotFoundException.class,
				() -> PD4Util.generateFontPropertiesFile(dir.resolve("missing").toString(), dir.resolve("x.properties").toString()));
	}

	@Test
	void fontFaceRulesTakeWoff2WoffAndTrueTypeSources(@TempDir Path dir) throws Exception {
		copy(WOFF2 + "DejaVuSans-Bold.woff2", dir);
		copy(WOFF + "DejaVuSerif-Italic.woff", dir);
		copy(TTF + "DejaVuSansMono.ttf", dir);
		// Each face lists more than one source: the eot source comes first for the bold face and
		// local('DejaVu Serif') first for the italic one. The assertions expect the bold text in
		// the woff2 font and the italic text in the woff font.
		String html = "<html><head><style>"
				+ "@font-face { font-family: 'Web Face'; font-weight: bold;"
				+ " src: url(face.eot) format('embedded-opentype'), url(DejaVuSans-Bold.woff2) format('woff2') }"
				+ "@font-face { font-family: 'Web Face'; font-style: italic; src: local('DejaVu Serif'), url(DejaVuSerif-Italic.woff) }"
				+ "@font-face { font-family: Code; src: url('DejaVuSansMono.ttf') format('truetype') }"
				+ "</style></head><body>"
				+ "<p style=\"font-family: 'Web Face'; font-weight: bold\">Bold from woff two</p>"
				+ "<p style=\"font-family: 'Web Face'; font-style: italic\">Italic from woff</p>"
				+ "<p style=\"font-family: Code\">Mono from ttf</p>"
				+ "<p>Plain text</p></body></html>";
		try (PDDocument pdf = PDDocument.load(render(new MELVATRO(), html, dir))) {
			Map<String, String> text = textByFont(pdf);
			// Spaces are removed before comparing, so only the letters must be set in the face.
			assertEquals("Boldfromwofftwo", text.get("DejaVuSans-Bold").replace(" ", ""), text.toString());
			assertEquals("Italicfromwoff", text.get("DejaVuSerif-Italic").replace(" ", ""), text.toString());
			assertEquals("Monofromttf", text.get("DejaVuSansMono").replace(" ", ""), text.toString());
			// text that names no face stays in the standard fonts
			assertTrue(text.get("Times-Roman").contains("Plain"), text.toString());
		}

		// a font file that is not there falls back to the next family
		html = "<html><head><style>@font-face { font-family: Web; src: url(missing.woff); }"
				+ " p { font-family: Web, sans-serif; }</style></head><body><p>Missing web font</p></body></html>";
		try (PDDocument pdf = PDDocument.load(render(new MELVATRO(), html, dir))) {
			// String.valueOf turns a missing Helvetica entry into "null", so the test fails with a
			// message rather than a NullPointerException.
			assertEquals("Missingwebfont", String.valueOf(textByFont(pdf).get("Helvetica")).replace(" ", ""));
			PDResources res = pdf.getPage(0).getResources();
			StringBuilder fonts = new StringBuilder();
			for (COSName name : res.getFontNames()) {
				fonts.append(res.getFont(name).getName()).append(' ');
			}
			assertTrue(fonts.toString().contains("Helvetica"), "the page holds the font the text is set in: " + fonts);
		}
	}

	@Test
	void svgMathAndImageSvgAreDrawnWithBatikAndWithTheOwnSvgParser(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("green.svg"), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"60\" height=\"60\">"
				+ "<rect width=\"60\" height=\"60\" fill=\"#00ff00\"/></svg>").getBytes("UTF-8"));
		String html = "<html><body>"
				+ "<svg width=\"100\" height=\"50\"><rect width=\"100\" height=\"50\" fill=\"#ff0000\"/></svg>"
				+ "<math><mstyle mathcolor=\"#0000ff\"><mi>x</mi><mo>=</mo><mfrac><mn>1</mn><mn>2</mn></mfrac></mstyle>"
				+ "<mstyle mathcolor=\"#ff00ff\"><mi>&alpha;</mi></mstyle></math>"
				+ "<img src=\"green.svg\"></body></html>";
		try (PDDocument pdf = PDDocument.load(render(new MELVATRO(), html, dir))) {
			// The page is rendered at scale 3, so each coloured area covers far more pixels than
			// the thresholds ask for.
			BufferedImage page = new PDFRenderer(pdf).renderImage(0, 3);
			assertTrue(pixels(page, 255, 0, 0) > 1000, "inline svg without xmlns, through Batik");
			assertTrue(pixels(page, 0, 255, 0) > 1000, "svg file in img");
			assertTrue(pixels(page, 0, 0, 255) > 30, "MathML through JEuclid");
			assertTrue(pixels(page, 255, 0, 255) > 30, "a named entity of the MathML DTD");
		}

		// The flag is static and shared by every renderer, so the finally block resets it even
		// when an assertion fails.
		com.melvatro.MELVATRO.disableBatik = true;
		try (PDDocument pdf = PDDocument.load(render(new MELVATRO(), html, dir))) {
			BufferedImage page = new PDFRenderer(pdf).renderImage(0, 3);
			assertTrue(pixels(page, 255, 0, 0) > 1000, "inline svg through the own parser");
			assertTrue(pixels(page, 0, 255, 0) > 1000, "svg file through the own parser");
		} finally {
			com.melvatro.MELVATRO.disableBatik = false;
		}
	}

	@Test
	void svgWithADecimalViewBoxIsDrawnWithBatik(@TempDir Path dir) throws Exception {
		// Of the two assertions, only the second one (on the viewBox 100.5) differs from the
		// previous test's inline svg.
		String html = "<html><body><svg width=\"100\" height=\"50\" viewBox=\"0 0 100.5 50\">"
				+ "<rect width=\"100\" height=\"50\" fill=\"#ff0000\"/></svg></body></html>";
		try (PDDocument pdf = PDDocument.load(render(new MELVATRO(), html, dir))) {
			assertTrue(pixels(new PDFRenderer(pdf).renderImage(0, 3), 255, 0, 0) > 1000);
		}
	}

	@Test
	void qrCodeTagDecodesBackFromThePngOutput(@TempDir Path dir) throws Exception {
		MELVATRO m = new MELVATRO();
		// PNG output gives an image that can be read pixel by pixel, without rendering a PDF.
		m.outputFormat("png24");
		// below the evaluation watermark, which would cover a finder pattern
		byte[] png = render(m, "<div style=\"height: 300px\"></div><qrcode style=\"width: 200px; height: 200px\">https://example.test/order?id=42</qrcode>", dir);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		// The ARGB values of the whole image, row by row, are the input RGBLuminanceSource expects
		// for ZXing to binarize and decode.
		int[] rgb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), rgb)));
		assertEquals("https://example.test/order?id=42", new MultiFormatReader().decode(bitmap).getText());

		// without a size the code takes 64 by 64 pixels, framed
		m = new MELVATRO();
		m.outputFormat("png24");
		// The same page with a bare qrcode element and no size.
		BufferedImage small = ImageIO.read(new ByteArrayInputStream(render(m, "<div style=\"height: 300px\"></div><qrcode>42</qrcode>", dir)));
		int left = Integer.MAX_VALUE, right = -1;
		for (int y = 0; y < small.getHeight(); y++) {
			for (int x = 0; x < small.getWidth(); x++) {
				int p = small.getRGB(x, y) & 0xffffff;
				// Only pixels with exactly this RGB value, alpha masked off, are counted as the
				// frame; left and right end up as its leftmost and rightmost columns.
				if (p == 0xff6347) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
		}
		// The frame's outer columns are expected 64 pixels apart, give or take 1.
		assertEquals(64, right - left, 1);
	}
}
