/*
 * Requests the PDF-producing JSP pages and the forwarder servlet from the example container, then
 * reads the answers with PDFBox. get follows redirects and keeps cookies for the length of one
 * call and requires status 200; pdfText checks the content type and flattens the text. Besides the
 * text, the tests inspect document information, the outline, page size, glyph positions, page
 * fonts, encryption, the file saved under /saved and the final URL after redirects.
 */
package com.melvatro.taglib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;

/**
 * The transformer tag, its child tags and the forwarder servlet in the example web application, called as a
 * browser calls them (following redirects, keeping the session cookie). The header and footer a page sets stay
 * on every later page, so each test looks only for its own text.
 */
class TransformerTagsTest extends ExampleContainer {

  /**
   * Each call builds its own client with a fresh CookieManager, so the session cookie carries over
   * the redirects within one call but not across calls.
   */
  static HttpResponse<byte[]> get(String page) throws Exception {
    HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
        .cookieHandler(new CookieManager()).build();
    HttpResponse<byte[]> res = browser.send(HttpRequest.newBuilder(URI.create(server + "/" + page)).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, res.statusCode(), new String(res.body()));
    return res;
  }

  /**
   * Opens the body with the given password, empty for an unprotected file. Runs of whitespace
   * become single spaces, so phrases broken over lines still match.
   */
  static String pdfText(HttpResponse<byte[]> res, String password) throws IOException {
    assertEquals("application/pdf", res.headers().firstValue("Content-Type").orElseThrow());
    try (PDDocument doc = PDDocument.load(res.body(), password)) {
      return new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
    }
  }

  @Test
  void transformSendsTheBodyAsPdfWithItsAttributes() throws Exception {
    HttpResponse<byte[]> res = get("transform.jsp");
    assertEquals("inline; filename=example.pdf", res.headers().firstValue("Content-disposition").orElseThrow());
    assertTrue(pdfText(res, "").contains("Hello from a JSP page This page body becomes a PDF."));
    try (PDDocument doc = PDDocument.load(res.body())) {
      assertEquals("MELVATRO example", doc.getDocumentInformation().getAuthor());
      assertEquals("Hello from a JSP page", doc.getDocumentCatalog().getDocumentOutline().getFirstChild().getTitle());
      // 595 points is the width of an A4 page.
      assertEquals(595, doc.getPage(0).getMediaBox().getWidth(), 1);
      // pageInsets="20,10,20,10,mm" is top, left, bottom, right: the text starts 10 mm (28.3 pt) from the left edge,
      // plus the body's 8 px margin scaled from the 800 px screen to the 538 pt wide page (5.4 pt).
      List<TextPosition> glyphs = new ArrayList<>();
      // An anonymous stripper collects the positions of every text run instead of writing text, so
      // the first glyph's x can be read afterwards.
      PDFTextStripper stripper = new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          glyphs.addAll(positions);
        }
      };
      stripper.getText(doc);
      // 28.3 plus 5.4 gives the 33.7 points expected for the first glyph, within 1 point.
      assertEquals(33.7, glyphs.get(0).getXDirAdj(), 1);
    }
  }

  @Test
  void headerTagPutsItsTemplateOnThePage() throws Exception {
    assertTrue(pdfText(get("header.jsp"), "").contains("Example header, page 1 of 1"));
  }

  @Test
  void footerTagPutsItsTitleAndPageNumberOnThePage() throws Exception {
    // The header from an earlier page may appear on this page too, so its "page 1 of 1" is removed
    // before the footer's own one is looked for.
    String text = pdfText(get("footer.jsp"), "").replace("Example header, page 1 of 1", "");
    assertTrue(text.contains("Example footer") && text.contains("page 1 of 1"), text);
  }

  @Test
  void embedTtfEmbedsTheFontsOfTheFolder() throws Exception {
    HttpResponse<byte[]> res = get("embed-ttf.jsp");
    assertTrue(pdfText(res, "").contains("Text in an embedded TrueType font."));
    try (PDDocument doc = PDDocument.load(res.body())) {
      boolean dejaVu = false;
      // Looks through every font resource on page one; any font name that contains the family sets
      // the flag.
      for (COSName name : doc.getPage(0).getResources().getFontNames())
        dejaVu |= doc.getPage(0).getResources().getFont(name).getName().contains("DejaVuSans");
      assertTrue(dejaVu);
    }
  }

  @Test
  void permissionsTagProtectsThePdfWithThePassword() throws Exception {
    HttpResponse<byte[]> res = get("permissions.jsp");
    // Opening without a password must fail; close runs only if the document unexpectedly opens.
    assertThrows(InvalidPasswordException.class, () -> PDDocument.load(res.body()).close());
    assertTrue(pdfText(res, "secret").contains("A PDF that opens with the password \"secret\"."));
  }

  @Test
  void parametersTagFillsThePlaceholders() throws Exception {
    assertTrue(pdfText(get("parameters.jsp"), "").contains("Invoice for ACME Ltd."));
  }

  @Test
  void parametersTagStartsEachRequestFromAnEmptyMap() throws Exception {
    assertTrue(pdfText(get("parameters.jsp?discount=10pct"), "").contains("Discount: 10pct"));
    // A second call with no discount parameter must not show the value given in the first call.
    assertFalse(pdfText(get("parameters.jsp"), "").contains("10pct"));
  }

  @Test
  void saveFileWritesThePdfToTheFolderAndRedirectsToIt() throws Exception {
    HttpResponse<byte[]> res = get("save-file.jsp");
    // ExampleServer mounts this folder under /saved, and exactly one file is expected in it after
    // the single request.
    String[] saved = base.resolve("saved").toFile().list();
    assertEquals(1, saved.length);
    // The followed redirect ends at the saved file's own path, whose name the test does not know
    // in advance and so reads from the folder.
    assertTrue(res.uri().getPath().startsWith("/saved/" + saved[0]), res.uri().toString());
    assertTrue(pdfText(res, "").contains("This PDF was saved to a folder"));
  }

  @Test
  void forwardSavesTheRequestForTheForwarderServletToRender() throws Exception {
    HttpResponse<byte[]> res = get("forward.jsp");
    assertTrue(res.uri().getPath().startsWith("/pd4forwarder"), res.uri().toString());
    assertEquals("inline; filename=forwarded.pdf", res.headers().firstValue("Content-disposition").orElseThrow());
    assertTrue(pdfText(res, "").contains("Rendered by PD4ForwarderServlet"));
  }

  @Test
  void forwarderAnswersWithAnErrorPageWhenTheSessionHoldsNoRequest() throws Exception {
    // A cache key that no session holds, sent to the forwarder directly without going through
    // forward.jsp first.
    HttpResponse<byte[]> res = get("pd4forwarder?pd4cached=PD4123&pd4disposition=inline&pd4filename=a.pdf");
    assertTrue(res.headers().firstValue("Content-Type").orElseThrow().startsWith("text/html"));
    assertTrue(new String(res.body()).contains("no cached PDF generation data found in the session context"));
  }
}
