/*
 * Writes a properties file to a temporary folder, points the melvatro.config.file system property
 * at it, renders one small HTML page with MELVATRO and inspects the PDF with PDFBox.
 * forgetConfiguration runs before and after every test and again inside the override loop. It
 * clears both system properties and, by reflection, the static extraConfiguration field; without
 * that, the facade would keep the configuration it read first. useConfig has to run before render
 * for its settings to take effect.
 */
package org.wellarel.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration file named by -Dmelvatro.config.file. The facade reads it once per class
 * loader into a static field, which each test resets, together with the system properties.
 */
class ConfigFileTest {

	/**
	 * The title fills the header's $[title] template, and class hide lets the style.add rule
	 * remove one paragraph.
	 */
	private static final String HTML = "<html><head><title>Statement</title></head>"
			+ "<body><p>Shown</p><p class='hide'>Hidden</p></body></html>";

	@TempDir
	Path dir;

	@BeforeEach
	@AfterEach
	void forgetConfiguration() throws Exception {
		System.clearProperty("melvatro.config.file");
		System.clearProperty("melvatro.config.handler.class");
		// The field is private and static, so it is reached by reflection and set to null on the
		// class itself.
		Field f = MELVATRO.class.getDeclaredField("extraConfiguration");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	void configFileSetsPageMarksStyleAndFontsAndOverridesApiCallsOnlyWhenAsked() throws Exception {
		// The same file is tried with override.api.calls false and then true. Only the page size
		// and author, also set through the API, are expected to change between the two runs.
		for (boolean override : new boolean[] {false, true}) {
			forgetConfiguration();
			useConfig("override.api.calls=" + override,
					"page.format=A5",
					"page.insets=10,100,10,10,mm",
					"header.height=30",
					"header.title.template=Head of $[title]",
					"footer.height=30",
					"footer.page.num.template=Page $[page] of $[total]",
					"style.add=.hide { display: none } body { font-family: DejaVu Sans }",
					"ttf.fonts.dir=/usr/share/fonts/truetype/dejavu",
					"document.author=Config Author");
			MELVATRO m = new MELVATRO();
			m.setPageSize(MELVATRO.A3);
			m.setAuthorName("Api Author");
			try (PDDocument pdf = PDDocument.load(render(m))) {
				String text = new PDFTextStripper().getText(pdf);
				assertTrue(text.contains("Head of Statement") && text.contains("Page 1 of 1"), text);
				assertFalse(text.contains("Hidden"), text);
				assertTrue(fontNames(pdf.getPage(0)).toString().contains("DejaVu"), fontNames(pdf.getPage(0)).toString());
				// 100 mm is about 283.5 points (100 / 25.4 × 72), so the first letter must start
				// beyond 283.
				assertTrue(leftOf("Shown", pdf) > 283, "a left inset of 100 mm");
				float width = pdf.getPage(0).getMediaBox().getWidth();
				// A5 is 420 points wide and A3 842.
				assertEquals(override ? 420 : 842, width, 1, "A5 from the file or A3 from the API");
				assertEquals(override ? "Config Author" : "Api Author", pdf.getDocumentInformation().getAuthor());
			}
		}
	}

	@Test
	void configFileEncryptsOrAsksForPdfA() throws Exception {
		// A mask of 4 is expected to allow printing only, with no modifying or copying, as the
		// assertions check; the password is needed to open the file.
		useConfig("permissions.password=secret", "permissions.mask=4");
		try (PDDocument pdf = PDDocument.load(render(new MELVATRO()), "secret")) {
			assertTrue(pdf.isEncrypted());
			AccessPermission p = pdf.getCurrentAccessPermission();
			assertTrue(p.canPrint());
			assertFalse(p.canModify() || p.canExtractContent());
		}

		forgetConfiguration();
		useConfig("pdf.pdfa=true");
		try (PDDocument pdf = PDDocument.load(render(new MELVATRO()))) {
			assertFalse(pdf.getDocumentCatalog().getOutputIntents().isEmpty(), "PDF/A has an output intent");
		}
	}

	@Test
	void configHandlerClassReplacesTheDefaultHandler() throws Exception {
		useConfig("document.author=Config Author");
		// The handler class is named through a system property. TitleHandler calls the default
		// apply first, so the file's author is still set before the title is added.
		System.setProperty("melvatro.config.handler.class", TitleHandler.class.getName());
		try (PDDocument pdf = PDDocument.load(render(new MELVATRO()))) {
			assertEquals("Config Author", pdf.getDocumentInformation().getAuthor());
			assertEquals("Handled", pdf.getDocumentInformation().getTitle());
		}
	}

	/**
	 * A handler that also sets the title.
	 */
	public static class TitleHandler extends PD4ConfigHandler {
		@Override
		public void apply(MELVATRO melvatro) {
			super.apply(melvatro);
			melvatro.setDocumentTitle("Handled");
		}
	}

	private void useConfig(String... lines) throws IOException {
		Path file = Files.write(dir.resolve("melvatro.properties"), List.of(lines));
		System.setProperty("melvatro.config.file", file.toString());
	}

	private byte[] render(MELVATRO m) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.render(new StringReader(HTML), out, dir.toUri().toURL());
		return out.toByteArray();
	}

	private static List<String> fontNames(PDPage page) throws IOException {
		List<String> names = new ArrayList<String>();
		PDResources res = page.getResources();
		for (COSName name : res.getFontNames()) {
			names.add(res.getFont(name).getName());
		}
		return names;
	}

	/**
	 * The x position, in points, of the first letter of word on page one.
	 */
	private static float leftOf(String word, PDDocument pdf) throws IOException {
		// A one-element array lets the anonymous stripper hand back its result. -1 means not
		// found, and the check on it keeps the first hit only.
		float[] x = {-1};
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void writeString(String text, List<TextPosition> positions) throws IOException {
				// The index of the word within the run is used as an index into positions, which
				// assumes one position per character.
				int i = text.indexOf(word);
				if (i >= 0 && x[0] < 0) {
					x[0] = positions.get(i).getXDirAdj();
				}
			}
		};
		// Only page one is stripped.
		stripper.setEndPage(1);
		stripper.getText(pdf);
		return x[0];
	}
}
