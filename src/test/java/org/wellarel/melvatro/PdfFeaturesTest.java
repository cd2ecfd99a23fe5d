/*
 * Tests the PDF features of MELVATRO output, including encryption, AcroForm fields, outlines and
 * links, metadata, page ranges, PDF/A, merging, PD4Document editing and
 * PdfDocumentBase.computeScope page selection. Each renderer test configures a fresh MELVATRO
 * before its render call. It then reloads the bytes with PDFBox and reads them back through the
 * helpers text, pagesWith, links and outline. Input PDFs for the merge and edit tests come from
 * pdfbox, which builds them with PDFBox alone, so those tests do not depend on the renderer's own
 * output.
 */
package org.wellarel.melvatro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import com.melvatro.pdf.PdfDocumentBase;
import com.melvatro.pdf.parser.PdfDoc;

class PdfFeaturesTest {

	/** Four pages, each with a heading, a link to the next heading and an external link. */
	private static final String FOUR_PAGES;
	static {
		StringBuilder sb = new StringBuilder("<html><head><title>Four</title><meta name='author' content='Meta Author'>"
				+ "<meta name='keywords' content='alpha, beta'><meta name='subject' content='Sections'></head><body>");
		for (int i = 1; i <= 4; i++) {
			// A page break is emitted only before sections 2 to 4, so the result holds exactly
			// four pages and no blank first page.
			sb.append(i > 1 ? "<melvatro:page.break>" : "").append("<h1 id='s").append(i).append("'>Section ").append(i)
					.append("</h1><p>Text ").append(i).append(" <a href='#s").append(i % 4 + 1)
					.append("'>next</a> <a href='http://localhost/x'>out</a></p>");
		}
		FOUR_PAGES = sb.append("</body></html>").toString();
	}

	/**
	 * The footer's $[page] and $[total] placeholders let merge tests read "Page 2 of 4" and so
	 * check that merged pages count into the total.
	 */
	private static final String TWO_PAGES = "<html><body><melvatro:page.footer>Page $[page] of $[total]</melvatro:page.footer>"
			+ "<p>Rendered A</p><melvatro:page.break><p>Rendered B</p></body></html>";

	/**
	 * Uses the temp directory as base URL, so relative references in the HTML resolve there; the
	 * complete PDF is returned as bytes.
	 */
	private static byte[] render(MELVATRO m, String html) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.render(new StringReader(html), out, new File(System.getProperty("java.io.tmpdir")).toURI().toURL());
		return out.toByteArray();
	}

	private static String text(PDDocument pdf) throws Exception {
		// Collapses every whitespace run to one space and trims, so assertions can compare strings
		// like "Section 2 Text 2 next out" whatever line breaks the stripper produces.
		return new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ").trim();
	}

	/** Whether each page's text holds the given text. */
	private static List<Boolean> pagesWith(PDDocument pdf, String part) throws Exception {
		List<Boolean> result = new ArrayList<Boolean>();
		// PDFTextStripper pages are 1-based, and equal start and end pages limit the text to page
		// i alone.
		for (int i = 1; i <= pdf.getNumberOfPages(); i++) {
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setStartPage(i);
			stripper.setEndPage(i);
			result.add(stripper.getText(pdf).contains(part));
		}
		return result;
	}

	/** The links of each page: "goto N" (0-based page) or "uri U". */
	private static List<String> links(PDDocument pdf) throws Exception {
		List<String> result = new ArrayList<String>();
		for (PDPage page : pdf.getPages()) {
			for (PDAnnotation a : page.getAnnotations()) {
				// Results follow page order, then annotation order within a page; any link whose
				// action is not a URI is cast to a GoTo with a page destination, whose
				// retrievePageNumber gives the 0-based index.
				if (a instanceof PDAnnotationLink) {
					Object action = ((PDAnnotationLink) a).getAction();
					result.add(action instanceof PDActionURI ? "uri " + ((PDActionURI) action).getURI()
							: "goto " + ((PDPageDestination) ((PDActionGoTo) action).getDestination()).retrievePageNumber());
				}
			}
		}
		return result;
	}

	/** The outline items as "title@page" (0-based page). */
	private static List<String> outline(PDDocument pdf) throws Exception {
		List<String> result = new ArrayList<String>();
		// Only top-level outline items are listed; indexOf gives the 0-based page index of the
		// resolved destination, or -1 if that page is not in the document.
		for (PDOutlineItem item : pdf.getDocumentCatalog().getDocumentOutline().children()) {
			result.add(item.getTitle() + "@" + pdf.getPages().indexOf(item.findDestinationPage(pdf)));
		}
		return result;
	}

	/** A PDFBox file of A4 pages "prefix 1".., with a named destination "sec" on the last page and an outline item to it. */
	private static byte[] pdfbox(String prefix, int pages) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (int i = 1; i <= pages; i++) {
				// Page 2 is Letter while the others are A4, so getPageSize can be told apart by
				// width (612 points for Letter).
				PDPage page = new PDPage(i == 2 ? PDRectangle.LETTER : PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 12);
					// Offsets are in PDF points from the bottom-left corner, which puts the line
					// near the top of either page size.
					cs.newLineAtOffset(72, 700);
					cs.showText(prefix + " " + i);
					cs.endText();
				}
			}
			doc.getDocumentInformation().setTitle(prefix + " title");
			doc.getDocumentInformation().setAuthor("Box Author");
			// The destination is registered by name in the catalog's name tree, so the outline
			// item below reaches the last page only through the name "sec".
			PDPageFitDestination dest = new PDPageFitDestination();
			dest.setPage(doc.getPage(pages - 1));
			PDDestinationNameTreeNode dests = new PDDestinationNameTreeNode();
			dests.setNames(Collections.singletonMap("sec", dest));
			PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
			names.setDests(dests);
			doc.getDocumentCatalog().setNames(names);
			PDDocumentOutline outline = new PDDocumentOutline();
			PDOutlineItem item = new PDOutlineItem();
			item.setTitle(prefix + " mark");
			// A named rather than page destination makes edit and append tests check that name
			// lookups still resolve after pages move or two files share the name.
			item.setDestination(new PDNamedDestination("sec"));
			outline.addLast(item);
			doc.getDocumentCatalog().setDocumentOutline(outline);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static byte[] write(PD4Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.write(out);
		return out.toByteArray();
	}

	@Test
	void permissionsEncryptTheOutputThatOnlyThePasswordOpens() throws Exception {
		MELVATRO m = new MELVATRO();
		// Value 4 is the PDF print permission bit, so the expected result is printing allowed and
		// modifying denied.
		m.setPermissions("secret", 4, false);
		byte[] pdf = render(m, FOUR_PAGES);
		// With a user password set, loading without one must fail before any page can be read.
		assertThrows(InvalidPasswordException.class, () -> PDDocument.load(pdf).close());
		try (PDDocument doc = PDDocument.load(pdf, "secret")) {
			assertTrue(doc.isEncrypted());
			assertEquals(4, doc.getNumberOfPages());
			AccessPermission ap = doc.getCurrentAccessPermission();
			assertTrue(ap.canPrint());
			assertFalse(ap.canModify());
		}
		// Permissions without a password: no user password, but the permission bits are set.
		m = new MELVATRO();
		// A null password still encrypts the file and applies the permission bits, yet it opens
		// without a password.
		m.setPermissions(null, 4, false);
		try (PDDocument doc = PDDocument.load(render(m, FOUR_PAGES))) {
			assertTrue(doc.isEncrypted());
			assertFalse(doc.getCurrentAccessPermission().canModify());
		}
	}

	@Test
	void formControlsBecomeAcroFormFields() throws Exception {
		String html = "<html><body><form><input type='radio' name='country' value='fr'><input type='radio' name='country' value='de' checked>"
				+ "<input type='radio' name='country' value='it'><input type='text' name='fname' value='Ann'>"
				+ "<input type='checkbox' name='cb' checked><select name='sel'><option>One</option><option selected>Two</option></select>"
				+ "<textarea name='ta'>Hello</textarea></form></body></html>";
		MELVATRO m = new MELVATRO();
		m.generatePdfForms(true, null);
		try (PDDocument doc = PDDocument.load(render(m, html))) {
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			assertEquals("Ann", ((PDTextField) form.getField("fname")).getValue());
			assertEquals("On", ((PDCheckBox) form.getField("cb")).getOnValue());
			assertEquals("de", ((PDRadioButton) form.getField("country")).getValue());
			// The three radios named country form one field, so fname, cb, country, sel and ta
			// make five.
			assertEquals(5, form.getFields().size());
			// A combo box value is a list of the selected options, here only the one marked
			// selected.
			assertEquals(Collections.singletonList("Two"), ((PDComboBox) form.getField("sel")).getValue());
			assertEquals("Hello", ((PDTextField) form.getField("ta")).getValue());
		}
	}

	@Test
	void aFormFieldColourHasDecimalPointsInALocaleWithDecimalCommas() throws Exception {
		String html = "<html><body><input type='text' name='t' value='Ann' style='color: #800000'></body></html>";
		MELVATRO m = new MELVATRO();
		m.generatePdfForms(true, null);
		Locale saved = Locale.getDefault();
		byte[] pdf;
		try {
			// Germany's locale writes decimal commas; the default appearance must still use
			// points, and #800000 gives red 128 / 255 ≈ 0.50, hence " 0.50 0.00 0.00 rg".
			Locale.setDefault(Locale.GERMANY);
			pdf = render(m, html);
		} finally {
			// Restoring the default in finally keeps the changed locale from leaking into later
			// tests even if rendering throws.
			Locale.setDefault(saved);
		}
		try (PDDocument doc = PDDocument.load(pdf)) {
			String da = ((PDTextField) doc.getDocumentCatalog().getAcroForm().getField("t")).getDefaultAppearance();
			assertTrue(da.endsWith(" 0.50 0.00 0.00 rg"), da);
		}
	}

	@Test
	void pdfaDrawsFormControlsWithoutFieldsAndSelectsShowTheSelectedOption() throws Exception {
		String html = "<html><body><input type='text' name='t' value='Ann'>"
				+ "<select><option>France</option><option selected>Germany</option></select></body></html>";
		MELVATRO m = new MELVATRO();
		m.generatePdfForms(true, "Helvetica");
		m.generatePdfa(true);
		// With PDF/A, the expected catalog has no AcroForm and the controls are drawn as plain
		// page text.
		try (PDDocument doc = PDDocument.load(render(m, html))) {
			assertNull(doc.getDocumentCatalog().getAcroForm());
			// Only the selected option of the select is expected in the text, right after the text
			// field's value.
			assertTrue(text(doc).contains("Ann Germany") && !text(doc).contains("France"), text(doc));
		}
	}

	@Test
	void aSelectWithAnEmptyOptionGroupShowsItsSelectedOption() throws Exception {
		// The empty optgroup comes before any option, so the selected option must be found past
		// it.
		String html = "<html><body><select><optgroup label='None'></optgroup><option>France</option>"
				+ "<option selected>Germany</option></select></body></html>";
		try (PDDocument doc = PDDocument.load(render(new MELVATRO(), html))) {
			assertTrue(text(doc).contains("Germany"), text(doc));
		}
	}

	@Test
	void outlinesFromHeadingsAndLiveLinks() throws Exception {
		MELVATRO m = new MELVATRO();
		m.generateOutlines(true);
		try (PDDocument doc = PDDocument.load(render(m, FOUR_PAGES))) {
			// Each page yields its internal goto first, then the external uri; page 4's link shows
			// the wrap to page 0.
			assertEquals(List.of("Section 1@0", "Section 2@1", "Section 3@2", "Section 4@3"), outline(doc));
			assertEquals(List.of("goto 1", "uri http://localhost/x", "goto 2", "uri http://localhost/x",
					"goto 3", "uri http://localhost/x", "goto 0", "uri http://localhost/x"), links(doc));
		}
	}

	@Test
	void linkTextInInlineMarkupIsLive() throws Exception {
		// Both anchors wrap their text only in nested inline elements, and each must still yield
		// one link annotation.
		String html = "<html><body><p><a href='http://localhost/x'><b>bold</b></a> <a href='#far'><span><i>go</i></span></a></p>"
				+ "<melvatro:page.break><p id='far'>far</p></body></html>";
		try (PDDocument doc = PDDocument.load(render(new MELVATRO(), html))) {
			assertEquals(List.of("uri http://localhost/x", "goto 1"), links(doc));
		}
	}

	@Test
	void anEmptyAnchorWithANameAndAnIdIsALinkTarget() throws Exception {
		// The target anchor holds no text, yet its position on the second page (index 1) must
		// serve as the goto destination.
		String html = "<html><body><p><a href='#far'>go</a></p><melvatro:page.break><p><a name='far' id='far'></a>far</p></body></html>";
		try (PDDocument doc = PDDocument.load(render(new MELVATRO(), html))) {
			assertEquals(List.of("goto 1"), links(doc));
		}
	}

	@Test
	void outlinesFromNamedAnchorsAndDisabledHyperlinksKeepInternalLinks() throws Exception {
		String html = "<html><body><p><a href='#far'>to far</a> <a href='http://localhost/x'>out</a></p>"
				+ "<melvatro:page.break><p>middle</p><melvatro:page.break><p><a name='far'>Far anchor</a> text</p></body></html>";
		MELVATRO m = new MELVATRO();
		m.generateOutlines(false);
		// External links are expected to vanish while the internal goto to the third page (index
		// 2) stays, and the named anchor becomes the single outline item.
		m.disableHyperlinks();
		try (PDDocument doc = PDDocument.load(render(m, html))) {
			assertEquals(List.of("Far anchor@2"), outline(doc));
			assertEquals(List.of("goto 2"), links(doc));
		}
	}

	@Test
	void metadataFromTheApiAndMetaTagsAndADocumentAction() throws Exception {
		MELVATRO m = new MELVATRO();
		m.setAuthorName("Api Author");
		m.setDocumentTitle("Api Title");
		m.addMetadata("Custom", "shown", false);
		// The flag is expected to decide the XMP form: false writes a pdfx:Custom element, true a
		// bare Secret element.
		m.addMetadata("Secret", "hidden", true);
		m.addDocumentActionHandler("OpenAction", "app.alert('hi');");
		// OpenAction is expected as the catalog's open action, and WC as the additional-actions
		// entry that runs when the document closes.
		m.addDocumentActionHandler("WC", "app.alert('bye');");
		try (PDDocument doc = PDDocument.load(render(m, FOUR_PAGES))) {
			PDDocumentInformation info = doc.getDocumentInformation();
			assertEquals("Api Author", info.getAuthor());
			assertEquals("Api Title", info.getTitle());
			// Keywords and subject come from the meta tags because the API set neither, while API
			// author and title override the meta author and the title element.
			assertEquals("alpha, beta", info.getKeywords());
			assertEquals("Sections", info.getSubject());
			String xmp = new String(doc.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
			assertTrue(xmp.contains("<pdfx:Custom>shown</pdfx:Custom>"), xmp);
			assertTrue(xmp.contains("<Secret>hidden</Secret>"), xmp);
			assertEquals("app.alert('hi');", ((PDActionJavaScript) doc.getDocumentCatalog().getOpenAction()).getAction());
			assertEquals("app.alert('bye');", ((PDActionJavaScript) doc.getDocumentCatalog().getActions().getWC()).getAction());
		}
		// Without an API author the document's author meta tag is used.
		try (PDDocument doc = PDDocument.load(render(new MELVATRO(), FOUR_PAGES))) {
			assertEquals("Meta Author", doc.getDocumentInformation().getAuthor());
			assertEquals("Four", doc.getDocumentInformation().getTitle());
		}
	}

	@Test
	void outputRangeKeepsOnlyTheSelectedPages() throws Exception {
		// Each row holds a range spec, then the section texts expected on its pages, so the
		// expected page count is the row length minus one.
		String[][] cases = {{"2-3", "Section 2", "Section 3"}, {"odd", "Section 1", "Section 3"},
				{"last", "Section 4"}, {"1,4", "Section 1", "Section 4"}, {"3+", "Section 3", "Section 4"}};
		for (String[] c : cases) {
			MELVATRO m = new MELVATRO();
			m.outputRange(c[0]);
			try (PDDocument doc = PDDocument.load(render(m, FOUR_PAGES))) {
				assertEquals(c.length - 1, doc.getNumberOfPages(), c[0]);
				for (int i = 1; i < c.length; i++) {
					assertTrue(text(doc).contains(c[i]), c[0] + ": " + text(doc));
				}
			}
		}
		// The range also holds for encrypted output.
		MELVATRO m = new MELVATRO();
		m.outputRange("2");
		m.setPermissions("pw", 4, false);
		try (PDDocument doc = PDDocument.load(render(m, FOUR_PAGES), "pw")) {
			// The range is applied with encryption as well, and exactly page 2's text remains.
			assertEquals("Section 2 Text 2 next out", text(doc));
		}
	}

	@Test
	void pdfaOutputHasTheSrgbOutputIntentAndItsIdentification() throws Exception {
		MELVATRO m = new MELVATRO();
		m.outputFormat("pdfa");
		try (PDDocument doc = PDDocument.load(render(m, FOUR_PAGES))) {
			assertEquals(1, doc.getDocumentCatalog().getOutputIntents().size());
			COSStream icc = doc.getDocumentCatalog().getOutputIntents().get(0).getDestOutputIntent();
			// One output intent whose ICC profile has three components (N = 3, as for sRGB), and
			// XMP that identifies PDF/A part 1 conformance B.
			assertEquals(3, icc.getInt(COSName.N));
			String xmp = new String(doc.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
			assertTrue(xmp.contains("<pdfaid:part>1</pdfaid:part>") && xmp.contains("<pdfaid:conformance>B</pdfaid:conformance>"), xmp);
		}
	}

	@Test
	void mergeAddsTheSelectedPagesOfAnotherPdfAfterOrBefore() throws Exception {
		String html = TWO_PAGES;
		MELVATRO m = new MELVATRO();
		// Pages 2 to 3 of a three-page file go after the two rendered pages, giving four pages
		// without "Other 1".
		m.merge(new ByteArrayInputStream(pdfbox("Other", 3)), 2, 3, true);
		try (PDDocument doc = PDDocument.load(render(m, html))) {
			assertEquals(4, doc.getNumberOfPages());
			String t = text(doc);
			assertTrue(t.indexOf("Rendered B") < t.indexOf("Other 2") && t.indexOf("Other 2") < t.indexOf("Other 3"), t);
			assertFalse(t.contains("Other 1"), t);
			assertTrue(t.contains("Page 2 of 4"), "the merged pages count into the total: " + t);
		}
		m = new MELVATRO();
		// ISO-8859-1 maps each byte to one char and back, so the PDF bytes survive being passed as
		// a Reader; only page 1 is placed before the rendered pages.
		m.merge(new InputStreamReader(new ByteArrayInputStream(pdfbox("Other", 3)), StandardCharsets.ISO_8859_1), 1, 1, false);
		try (PDDocument doc = PDDocument.load(render(m, html))) {
			assertEquals(3, doc.getNumberOfPages());
			assertTrue(text(doc).startsWith("Other 1"), text(doc));
		}
	}

	@Test
	void outputRangeAndMergeKeepEncryptionRulesAndTheirPageSelection() throws Exception {
		// Permissions without a password, and PDF/A with permissions, come out as without a range.
		MELVATRO m = new MELVATRO();
		// Permission value 0 grants nothing, so printing is denied even though no password is set
		// and a range is given.
		m.setPermissions(null, 0, false);
		m.outputRange("2");
		try (PDDocument doc = PDDocument.load(render(m, TWO_PAGES))) {
			assertTrue(doc.isEncrypted());
			assertFalse(doc.getCurrentAccessPermission().canPrint());
		}
		m = new MELVATRO();
		m.generatePdfa(true);
		m.setPermissions("pw", 4, false);
		m.outputRange("1");
		// Permissions combined with PDF/A are expected to leave the output unencrypted, while the
		// range still cuts it to one page.
		try (PDDocument doc = PDDocument.load(render(m, TWO_PAGES))) {
			assertFalse(doc.isEncrypted());
			assertEquals(1, doc.getNumberOfPages());
		}
		// Prepending keeps the output range.
		m = new MELVATRO();
		// With end 0 all three pages of the other file are expected to be prepended; outputRange
		// still picks only the second rendered page, so 3 + 1 = 4 and "Rendered A" is gone.
		m.merge(new ByteArrayInputStream(pdfbox("Other", 3)), 1, 0, false);
		m.outputRange("2");
		try (PDDocument doc = PDDocument.load(render(m, TWO_PAGES))) {
			assertEquals(4, doc.getNumberOfPages());
			assertFalse(text(doc).contains("Rendered A"), text(doc));
		}
		// A merge range that holds no page, and a file that is no PDF, merge nothing.
		m = new MELVATRO();
		// Start 3 after end 2 selects no page, so nothing is merged and the footer total stays 2.
		m.merge(new ByteArrayInputStream(pdfbox("Other", 3)), 3, 2, true);
		try (PDDocument doc = PDDocument.load(render(m, TWO_PAGES))) {
			assertTrue(text(doc).contains("Page 2 of 2") && !text(doc).contains("Other"), text(doc));
		}
		m = new MELVATRO();
		// Bytes that are not a PDF merge nothing, and the render still yields its own two pages.
		m.merge(new ByteArrayInputStream("not a pdf".getBytes()), 1, 0, true);
		try (PDDocument doc = PDDocument.load(render(m, TWO_PAGES))) {
			assertEquals(2, doc.getNumberOfPages());
		}
	}

	@Test
	void pd4DocumentReadsEditsDeletesAndWrites() throws Exception {
		PD4Document doc = new PD4Document(pdfbox("Doc", 3), null);
		assertEquals(3, doc.getNumberOfPages());
		// The asserted values treat getPageSize and deletePage as 1-based (page 2 is the 612-wide
		// Letter page) and getPageContent(0) as the first page, whose raw stream shows the text
		// with the Tj operator.
		assertEquals(612f, doc.getPageSize(2).width);
		assertEquals("Doc title", doc.getTitle());
		assertEquals("Box Author", doc.getAuthor());
		assertTrue(doc.getPageContent(0).contains("(Doc 1) Tj"));
		doc.setTitle("New title");
		doc.setKeywords("kw");
		doc.deletePage(2);
		try (PDDocument pdf = PDDocument.load(write(doc))) {
			assertEquals("Doc 1 Doc 3", text(pdf));
			assertEquals("New title", pdf.getDocumentInformation().getTitle());
			assertEquals("kw", pdf.getDocumentInformation().getKeywords());
			// The named destination still resolves after the deletion, now to the former third
			// page at index 1.
			assertEquals(List.of("Doc mark@1"), outline(pdf));
		}
	}

	@Test
	void deletingAPageKeepsTheOutlineItemsThatGoToAPageByAnAction() throws Exception {
		byte[] bytes;
		try (PDDocument pdf = PDDocument.load(pdfbox("Doc", 3))) {
			PDPageFitDestination dest = new PDPageFitDestination();
			dest.setPage(pdf.getPage(0));
			PDActionGoTo action = new PDActionGoTo();
			action.setDestination(dest);
			PDOutlineItem item = new PDOutlineItem();
			item.setTitle("Doc start");
			item.setAction(action);
			// The added first item points to page 0 through a GoTo action instead of a named
			// destination, and deleting page 2 must keep both kinds of item.
			pdf.getDocumentCatalog().getDocumentOutline().addFirst(item);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pdf.save(out);
			bytes = out.toByteArray();
		}
		PD4Document doc = new PD4Document(bytes, null);
		doc.deletePage(2);
		try (PDDocument pdf = PDDocument.load(write(doc))) {
			assertEquals(List.of("Doc start@0", "Doc mark@1"), outline(pdf));
		}
	}

	@Test
	void pd4DocumentAppendOverlayUnderlayAndStaticMerge() throws Exception {
		PD4Document first = new PD4Document(pdfbox("A", 2), null);
		first.append(new PD4Document(new ByteArrayInputStream(pdfbox("B", 2)), null));
		assertEquals(4, first.getNumberOfPages());
		try (PDDocument pdf = PDDocument.load(write(first))) {
			assertEquals("A 1 A 2 B 1 B 2", text(pdf));
			// Both files name a destination "sec"; each outline item keeps its own.
			assertEquals(List.of("A mark@1", "B mark@3"), outline(pdf));
		}

		PD4Document base = new PD4Document(pdfbox("Base", 3), null);
		// The expected pages show that the first spec picks the overlay page and the second the
		// base pages it is drawn on.
		base.overlay(new PD4Document(pdfbox("Over", 2), null), "1", "2-3", 255);
		try (PDDocument pdf = PDDocument.load(write(base))) {
			assertEquals(List.of(false, true, true), pagesWith(pdf, "Over 1"));
		}
		base = new PD4Document(pdfbox("Base", 3), null);
		// Page 2 of the underlay goes under the odd base pages 1 and 3.
		base.underlay(new PD4Document(pdfbox("Under", 2), null), "2", "odd", 128);
		try (PDDocument pdf = PDDocument.load(write(base))) {
			assertEquals(List.of(true, false, true), pagesWith(pdf, "Under 2"));
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The static merge concatenates the pages of both input streams in order into the output
		// stream.
		PdfDoc.merge(new ByteArrayInputStream(pdfbox("M", 1)), new ByteArrayInputStream(pdfbox("N", 2)), out, "1.0");
		try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
			assertEquals("M 1 N 1 N 2", text(pdf));
		}
	}

	@Test
	void overlayKeepsTheLinksOfTheBasePages() throws Exception {
		PD4Document base = new PD4Document(render(new MELVATRO(), FOUR_PAGES), null);
		String over = "<html><body><p><a href='http://localhost/over'>over</a></p></body></html>";
		// A one-page overlay without page specs is expected on all four base pages, each keeping
		// its own external link and gaining the overlay's link, so each URI appears 4 times.
		base.overlay(new PD4Document(render(new MELVATRO(), over), null), 255);
		try (PDDocument pdf = PDDocument.load(write(base))) {
			List<String> links = links(pdf);
			assertEquals(4, Collections.frequency(links, "uri http://localhost/x"), links.toString());
			assertEquals(4, Collections.frequency(links, "uri http://localhost/over"), links.toString());
		}
	}

	@Test
	void scopesSkipATokenThatStartsAtPageZero() {
		// Index i of the result is page i + 1; tokens starting at page 0 are skipped, so "0,2"
		// keeps only page 2 and "0-2,3+" only page 3, yet "0+" is expected to select every page.
		assertArrayEquals(new boolean[] {false, true, false}, PdfDocumentBase.computeScope("0,2", 3));
		assertArrayEquals(new boolean[] {false, false, true}, PdfDocumentBase.computeScope("0-2,3+", 3));
		assertArrayEquals(new boolean[] {true, true, true}, PdfDocumentBase.computeScope("0+", 3));
	}

	@Test
	void scopesSelectPagesByRangesAndMasks() {
		assertArrayEquals(new boolean[] {false, true, true, false, false}, PdfDocumentBase.computeScope("2-3", 5));
		// A mask after a range narrows it, so pages 2 to 4 that are odd leave page 3, while "2,4+"
		// unions to pages 2, 4 and 5.
		assertArrayEquals(new boolean[] {false, false, true, false, false}, PdfDocumentBase.computeScope("2-4,odd", 5));
		assertArrayEquals(new boolean[] {false, true, false, true, true}, PdfDocumentBase.computeScope("2,4+", 5));
		assertArrayEquals(new boolean[] {false, true, false, true}, PdfDocumentBase.computeScope("even", 4));
		assertArrayEquals(new boolean[] {false, false, true}, PdfDocumentBase.computeScope("last", 3));
		assertArrayEquals(new boolean[] {true, true, false}, PdfDocumentBase.computeScope("skiplast", 3));
		// A blank spec selects every page.
		assertArrayEquals(new boolean[] {true, true}, PdfDocumentBase.computeScope(" ", 2));
	}
}
