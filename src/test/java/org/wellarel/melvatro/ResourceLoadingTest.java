/*
 * Renders HTML through MELVATRO into PDF bytes, then reads the bytes back with PDFBox to check
 * which resources were loaded and applied: text() gives the visible words, images() and
 * pagesWithImages() count embedded pictures, and pagesWith() checks where a page break fell. HTTP
 * cases run against the in-process Server, which records the path, Cookie and Authorization of
 * every request so tests can count fetches and inspect headers. Relative addresses resolve against
 * the per-test temporary folder unless a base URL is passed. Tests that swap the context class
 * loader or System.out restore it in a finally block, so later tests see the JVM unchanged.
 */
package org.wellarel.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.FileCache;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.PageLayout;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wellarel.html.doc.MELVATROHtmlParser;

/**
 * Resources a document refers to (file, http, data:, java:, custom providers), the cache, added
 * styles, dynamic parameters, progress and the legacy encoding parser, all through the facade.
 */
class ResourceLoadingTest {

	/**
	 * Tests assert that "Hidden" is missing from the text, which is only true if this rule reached
	 * the page.
	 */
	private static final String HIDE = ".hide { display: none }";
	/**
	 * Tests point the link elsewhere with String.replace on "style.css", which occurs once here.
	 */
	private static final String PAGE = "<html><head><link rel='stylesheet' href='style.css'></head>"
			+ "<body><p>Shown</p><p class='hide'>Hidden</p></body></html>";

	/**
	 * A fresh folder for each test; the two-argument render uses it as the base for relative
	 * addresses.
	 */
	@TempDir
	Path dir;

	@Test
	void fileRelativeDataAndClassPathResourcesAreLoaded() throws Exception {
		Files.writeString(dir.resolve("style.css"), HIDE);
		Files.write(dir.resolve("blue.png"), png(Color.BLUE));
		Files.writeString(dir.resolve("frame.html"), "<html><body><p>Framed text</p></body></html>");
		// A style sheet on the class path: the temporary folder joins the context class loader.
		Files.createDirectories(dir.resolve("cp"));
		Files.writeString(dir.resolve("cp/hide-cp.css"), ".hide-cp { display: none }");
		// Mixes a relative file link, a base64 data: sheet and a java: sheet, plus images from
		// each kind of address and a relative iframe, so one render covers every loader at once.
		String html = "<html><head><link rel='stylesheet' href='style.css'>"
				+ "<link rel='stylesheet' href='data:text/css;base64,"
				+ Base64.getEncoder().encodeToString(".hide-data { display: none }".getBytes()) + "'>"
				+ "<link rel='stylesheet' href='java:hide-cp.css'></head><body><p>Shown</p>"
				+ "<p class='hide'>Hidden</p><p class='hide-data'>Hidden by data</p><p class='hide-cp'>Hidden by java</p>"
				+ "<img src='blue.png' width='40' height='20'>"
				+ "<img src='data:image/png;base64," + Base64.getEncoder().encodeToString(png(Color.RED))
				+ "' width='40' height='20'><img src='java:resources/tag.gif' width='16' height='16'>"
				+ "<iframe src='frame.html' width='300' height='60'></iframe></body></html>";
		Files.writeString(dir.resolve("page.html"), html);

		// Kept so the finally block can put it back even if a render throws.
		ClassLoader saved = Thread.currentThread().getContextClassLoader();
		byte[] fromReader;
		ByteArrayOutputStream fromFile = new ByteArrayOutputStream();
		// The saved loader is the parent, so everything already on the class path still resolves
		// through the new one.
		try (URLClassLoader cp = new URLClassLoader(new URL[] {dir.resolve("cp").toUri().toURL()}, saved)) {
			Thread.currentThread().setContextClassLoader(cp);
			// This render reads from a reader with the temporary folder as base, while the next
			// one loads page.html by URL; both must resolve style.css in the same folder.
			fromReader = render(new MELVATRO(), html);
			new MELVATRO().render(dir.resolve("page.html").toUri().toURL(), fromFile);
		} finally {
			Thread.currentThread().setContextClassLoader(saved);
		}

		// Both renders must pass the same checks; the iframe's text counts, and the assertion
		// expects three images: one each from a file, a data: and a java: address.
		for (byte[] pdf : new byte[][] {fromReader, fromFile.toByteArray()}) {
			String text = text(pdf);
			assertTrue(text.contains("Shown") && text.contains("Framed text"), text);
			assertFalse(text.contains("Hidden"), "the linked, data: and java: style sheets apply: " + text);
			assertEquals(3, images(pdf), "file, data: and java: images");
		}
	}

	@Test
	void fileWithAPercentSignInItsNameIsLoaded() throws Exception {
		// The file name keeps a raw '%' that starts no valid escape, and the href uses it
		// unchanged.
		Files.writeString(dir.resolve("100%.css"), HIDE);
		String text = text(render(new MELVATRO(), PAGE.replace("style.css", "100%.css")));
		assertFalse(text.contains("Hidden"), text);
	}

	@Test
	void dataUrlWithCharsetAndBase64IsDecoded() throws Exception {
		String css = Base64.getEncoder().encodeToString(HIDE.getBytes());
		// A charset parameter sits between the media type and ";base64", so the decoder must skip
		// it to find the payload.
		String text = text(render(new MELVATRO(), PAGE.replace("style.css", "data:text/css;charset=utf-8;base64," + css)));
		assertFalse(text.contains("Hidden"), text);
	}

	@Test
	void httpResourcesCarryCookiesSessionIdAndBasicAuthentication() throws Exception {
		// Closing the server at the end of the try stops it even when an assertion fails.
		try (Server server = new Server()) {
			server.put("/page.html", PAGE);
			server.put("/style.css", HIDE);
			MELVATRO m = new MELVATRO();
			m.setCookie("user", "alice");
			m.setSessionID("S42");
			m.setDynamicParams(Map.of("melvatro.basic.authentication", "bob:secret"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The page itself is fetched over HTTP here, so it is the first recorded request.
			m.render(server.url("page.html"), out);

			String text = text(out.toByteArray());
			assertTrue(text.contains("Shown") && !text.contains("Hidden"), text);
			// The session ID is expected as a ";jsessionid=" path parameter on both requests, the
			// page first and then its sheet; the server strips that parameter to find the body.
			assertEquals(List.of("/page.html;jsessionid=S42", "/style.css;jsessionid=S42"), server.paths());
			// The expected header is "Basic " followed by the base64 of the user:password string
			// given in the parameter.
			String auth = "Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes());
			for (Request r : server.requests) {
				assertEquals("user=alice", r.cookie);
				assertEquals(auth, r.authorization);
			}
		}
	}

	@Test
	void extraResourceLoaderServesItsOwnAddresses() throws Exception {
		MELVATRO m = new MELVATRO();
		// getName gives the binary name of the nested class, with '$' between the outer and inner
		// names.
		m.setDynamicParams(Map.of("melvatro.extra.resource.loaders", MemoryProvider.class.getName()));
		byte[] pdf = render(m, "<p>Memory</p><img src='mem:green' width='40' height='20'>");
		// One image means the provider answered the "mem:" address.
		assertEquals(1, images(pdf));

		// another address, as the first render left mem:green in the cache
		assertEquals(0, images(render(new MELVATRO(), "<p>Memory</p><img src='mem:blue' width='40' height='20'>")),
				"without the loader nothing serves mem:");
	}

	@Test
	void cacheKeepsHttpResourcesUntilClearedOrDisabled() throws Exception {
		try (Server server = new Server()) {
			server.put("/style.css", HIDE);
			// The page is rendered from a reader, so only style.css is requested, and with no
			// session ID its raw path is exactly "/style.css", which is what count matches.
			URL base = new URL(server.url("page.html"));
			render(new MELVATRO(), PAGE, base);
			render(new MELVATRO(), PAGE, base);
			// Two separate MELVATRO instances, yet one fetch: the test expects the cache to
			// outlive a single instance.
			assertEquals(1, server.count("/style.css"), "the second render takes the style sheet from the cache");

			MELVATRO m = new MELVATRO();
			// clearCache is called on a fresh instance, and the count rising to 2 shows the next
			// render had to fetch again.
			m.clearCache();
			assertFalse(text(render(m, PAGE, base)).contains("Hidden"), "a render after clearCache works");
			assertEquals(2, server.count("/style.css"));

			// Two renders with the cache off must add two fetches: 2 + 2 = 4.
			for (int i = 0; i < 2; i++) {
				MELVATRO off = new MELVATRO();
				off.setDynamicParams(Map.of("melvatro.cache.enable", "false"));
				render(off, PAGE, base);
			}
			assertEquals(4, server.count("/style.css"), "with the cache disabled every render loads it");
		}
	}

	@Test
	void pd4CacheHandsOneRendersCacheToAnother() throws Exception {
		try (Server server = new Server()) {
			// The login response sets a cookie through the Set-Cookie header the server adds for
			// this path.
			server.put("/login.html", "<p>Logged in</p>");
			server.setCookie("/login.html", "ticket=T1");
			server.put("/report.html", "<p>Report</p>");
			MELVATRO first = new MELVATRO();
			first.render(server.url("login.html"), new ByteArrayOutputStream());

			MELVATRO second = new MELVATRO();
			second.setCache(first.getCache());
			// The query strings make the two report addresses differ, so the second is not
			// answered from the cache and reaches the server; getRawPath drops the query, so both
			// still find the "/report.html" body.
			second.render(server.url("report.html?shared"), new ByteArrayOutputStream());
			new MELVATRO().render(server.url("report.html?own"), new ByteArrayOutputStream());

			// Requests are recorded in arrival order: login at 0, the shared-cache report at 1,
			// the separate render's report at 2.
			assertEquals("ticket=T1", server.requests.get(1).cookie, "the shared cache keeps the cookie");
			assertNull(server.requests.get(2).cookie, "a render with its own cache has none");
		}
	}

	@Test
	void sandboxRefusesLocationsOutsideTheAllowedOne() throws Exception {
		Path inside = Files.createDirectories(dir.resolve("inside"));
		Files.writeString(inside.resolve("style.css"), HIDE);
		Files.writeString(dir.resolve("style.css"), HIDE);
		// Matched with loaded by index: a relative sheet inside the allowed folder, a "../" step
		// out of it, and an absolute file URI of the outer copy.
		String[] hrefs = {"style.css", "../style.css", dir.resolve("style.css").toUri().toString()};
		boolean[] loaded = {true, false, false};
		for (int i = 0; i < hrefs.length; i++) {
			MELVATRO m = new MELVATRO();
			// The allowed location ends with a separator here; the next test passes it without
			// one.
			m.setDynamicParams(Map.of("melvatro.allowed.resource.location", inside + File.separator));
			String html = PAGE.replace("style.css", hrefs[i]);
			String text = text(render(m, html, inside.toUri().toURL()));
			// A sheet counts as loaded when "Hidden" has disappeared from the text.
			assertEquals(loaded[i], !text.contains("Hidden"), hrefs[i] + ": " + text);
		}
	}

	@Test
	void sandboxLoadsAnAbsolutePathInsideTheAllowedLocation() throws Exception {
		Path inside = Files.createDirectories(dir.resolve("inside"));
		Files.write(inside.resolve("blue.png"), png(Color.BLUE));
		MELVATRO m = new MELVATRO();
		m.setDynamicParams(Map.of("melvatro.allowed.resource.location", inside.toString()));
		// The src is a plain file-system path, not a URI.
		String html = "<img src='" + inside.resolve("blue.png") + "' width='40' height='20'>";
		assertEquals(1, images(render(m, html, inside.toUri().toURL())));
	}

	@Test
	void missingUnreachableAndBadResourcesAreSkipped() throws Exception {
		int closedPort;
		// Port 0 lets the system pick a free port; the socket closes when the try ends, so the
		// address is expected to refuse connections.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// A missing file, a data: URL with no comma or payload, a data: URL whose encoding is not
		// base64, and an unreachable host.
		String[] sources = {"missing.png", "data:image/png;base64", "data:image/png;gzip,AAAA",
				"http://127.0.0.1:" + closedPort + "/none.png"};
		for (String src : sources) {
			byte[] pdf = render(new MELVATRO(), "<p>Before</p><img src='" + src + "' width='20' height='20'><p>After</p>");
			String text = text(pdf);
			// Text on both sides of the image must survive and no image may be embedded, so a bad
			// source drops only the image.
			assertTrue(text.contains("Before") && text.contains("After"), src + ": " + text);
			assertEquals(0, images(pdf), src);
		}
		URL missing = dir.resolve("missing.html").toUri().toURL();
		// Unlike a missing resource, a missing main document is expected to fail the render with
		// IOException.
		assertThrows(IOException.class, () -> new MELVATRO().render(missing, new ByteArrayOutputStream()));
	}

	@Test
	void addedStylesApplyBeforeOrAfterTheDocumentStyles() throws Exception {
		Files.writeString(dir.resolve("added.css"), ".c { display: none }");
		MELVATRO m = new MELVATRO();
		// The false flag lets the document's own display: block win, so Alpha stays visible.
		m.addStyle(".a { display: none }", false);
		// The true flag makes this rule override the document's rule, so Beta is hidden; the URL
		// overload below does the same for Gamma.
		m.addStyle(".b { display: none }", true);
		m.addStyle(dir.resolve("added.css").toUri().toURL(), true);
		String text = text(render(m, "<html><head><style>.a, .b, .c { display: block }</style></head><body>"
				+ "<p class='a'>Alpha</p><p class='b'>Beta</p><p class='c'>Gamma</p></body></html>"));
		assertTrue(text.contains("Alpha"), "the document overrides a style added without rewrite: " + text);
		assertFalse(text.contains("Beta") || text.contains("Gamma"), "rewriting styles override the document: " + text);
	}

	@Test
	void breakSwitchesKeepTablesAndImagesOnOnePage() throws Exception {
		Files.write(dir.resolve("tall.png"), png(Color.BLUE));
		// the default page holds about 975 HTML pixels, so both blocks start near its end
		String table = "<div style='height: 900px'></div><table>"
				+ "<tr><td style='height: 40px'>RowOne</td></tr><tr><td style='height: 40px'>RowTwo</td></tr>"
				+ "<tr><td style='height: 40px'>RowThree</td></tr></table>";
		// By default the table splits, with RowOne on page one and RowThree on page two.
		assertEquals(List.of(true, true), pagesWith(render(new MELVATRO(), table), "RowOne", "RowThree"));
		// Either switch must move the whole table, so RowOne is no longer on page one.
		for (boolean smart : new boolean[] {false, true}) {
			MELVATRO m = new MELVATRO();
			if (smart) {
				m.enableSmartTableBreaks(true);
			} else {
				m.enableTableBreaks(true);
			}
			assertEquals(List.of(false, true), pagesWith(render(m, table), "RowOne", "RowThree"));
		}

		// 800 pixels of spacer plus a 400-pixel image exceed one page, so the image has to split
		// or move.
		String image = "<div style='height: 800px'></div><img src='tall.png' width='300' height='400'>";
		// pagesWithImages yields one entry per page, so this also expects exactly two pages, each
		// holding part of the image.
		assertEquals(List.of(true, true), pagesWithImages(render(new MELVATRO(), image)), "split by default");
		MELVATRO m = new MELVATRO();
		m.enableImgSplit(false);
		assertEquals(List.of(false, true), pagesWithImages(render(m, image)));
	}

	@Test
	void dynamicParamsReachTheCoreOrReplacePlaceholders() throws Exception {
		MELVATRO m = new MELVATRO();
		Map<String, String> params = new HashMap<String, String>();
		params.put("customer", "Ada Lovelace");
		params.put("melvatro.document.view.mode", "TwoColumnLeft");
		m.setDynamicParams(params);
		// $[customer] is replaced by the value of the parameter with that key, while the
		// melvatro.-prefixed key sets the PDF's page layout instead.
		byte[] pdf = render(m, "<p>Dear $[customer],</p>");
		assertTrue(text(pdf).contains("Dear Ada Lovelace,"), text(pdf));
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(PageLayout.TWO_COLUMN_LEFT, doc.getDocumentCatalog().getPageLayout());
		}
	}

	@Test
	void dynamicParamsTurnOffCompressionAndLetHtmlIntoData() throws Exception {
		MELVATRO m = new MELVATRO();
		// Turns off stream compression and lets a parameter value be parsed as markup rather than
		// inserted as literal text.
		m.setDynamicParams(Map.of("melvatro.compression", "false",
				"melvatro.html.in.dynamic.data", "enable", "frag", "<b>bold</b>"));
		byte[] pdf = render(m, "<p>$[frag]</p>");
		// The exact match shows the tags became formatting, not visible characters.
		assertEquals("bold", text(pdf));
		try (PDDocument doc = PDDocument.load(pdf)) {
			PDPage page = doc.getPage(0);
			// No filters on any content stream means the page content is written uncompressed.
			page.getContentStreams().forEachRemaining(c -> assertNull(c.getFilters(), "content stays raw"));
			List<String> fonts = new ArrayList<String>();
			for (COSName name : page.getResources().getFontNames()) {
				fonts.add(page.getResources().getFont(name).getName());
			}
			// The bold tag must have selected a font whose name contains "Bold".
			assertTrue(fonts.stream().anyMatch(f -> f.contains("Bold")), fonts.toString());
		}
	}

	@Test
	void logLevelPropertyLogsARender() throws Exception {
		// Base reads the property as the JVM starts, so the render runs in a JVM of its own.
		Files.writeString(dir.resolve("page.html"), "<img src='gone.png'>");
		// Uses the same Java home and class path as the test run, passes the input and output
		// files as arguments, and merges stderr into stdout so one stream holds the whole log.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dmelvatro.log.level=62", "-cp", System.getProperty("java.class.path"), "com.melvatro.tools.Pd4Cmd",
				dir.resolve("page.html").toString(), dir.resolve("page.pdf").toString()).redirectErrorStream(true).start();
		// Reading the output to its end before waitFor keeps the child from blocking on a full
		// pipe.
		String log = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), log);
		assertTrue(log.contains("gone.png"), "the render logs the missing image: " + log);
	}

	@Test
	void progressDebugOutputAndRenderInfo() throws Exception {
		MELVATRO m = new MELVATRO();
		List<Integer> progress = new ArrayList<Integer>();
		// Only the percentage is kept; the list fills in the order the callbacks arrive.
		m.monitorProgress((id, percent, message, msec) -> progress.add(percent));
		m.enableDebugInfo();
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The debug output is expected on System.out, so a PrintStream over the buffer with
		// auto-flush catches it.
		System.setOut(new PrintStream(log, true));
		try {
			// The page-break element makes two pages, which getLastRenderInfo("pages") later
			// reports.
			render(m, "<p>One</p><melvatro:page.break><p>Two</p><img src='gone.png'>");
		} finally {
			System.setOut(stdout);
		}
		// Progress must start at 0, end at 100 and never fall between callbacks.
		assertEquals(0, progress.get(0));
		assertEquals(100, progress.get(progress.size() - 1));
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.get(i - 1) <= progress.get(i), progress.toString());
		}
		assertTrue(log.toString().contains("gone.png"), "debug output names the missing image: " + log);
		assertEquals(2, m.getLastRenderInfo("pages"));
		assertTrue(m.getLastRenderInfo("messages") instanceof Collection);

		// The same buffer is reused, so the second check sees only output from the second render.
		log.reset();
		System.setOut(new PrintStream(log, true));
		try {
			render(new MELVATRO(), "<img src='gone.png'>");
		} finally {
			System.setOut(stdout);
		}
		assertFalse(log.toString().contains("gone.png"), "without enableDebugInfo nothing is logged: " + log);
	}

	@Test
	void legacyParserFindsTheEncodingInTheMetaTagOrByteOrderMark() throws Exception {
		// Each case pairs a head fragment with the encoding the parser should report; with no
		// declaration the expected default is "ISO8859_1".
		String[][] cases = {
				{"<meta charset='UTF-8'>", "UTF-8"},
				{"<meta http-equiv='Content-Type' content='text/html; charset=windows-1251'>", "windows-1251"},
				{"", "ISO8859_1"}};
		for (String[] c : cases) {
			String html = "<html><head>" + c[0] + "<title>T</title></head><body>x</body></html>";
			// Each pass overwrites enc.html; the markup is ASCII, so its bytes are the same in all
			// three declared encodings.
			Path file = Files.writeString(dir.resolve("enc.html"), html);
			// One parser reads the file by URL and the other gets the same markup through a
			// reader, so both must report the same encoding.
			MELVATROHtmlParser fromUrl = new MELVATROHtmlParser(file.toUri().toURL(), null, null, null, null, true,
					null, null, false, null, null, 1.0, false);
			MELVATROHtmlParser fromReader = new MELVATROHtmlParser(new StringReader(html), file.toUri().toURL(),
					null, null, null, null, true, null, null, false, null, null, 1.0, false, null);
			assertEquals(c[1], fromUrl.buildDocument(null).getEncoding());
			assertEquals(c[1], fromReader.buildDocument(null).getEncoding());
		}
		// The file has no meta tag, so the expected "UTF-16" can come only from its leading bytes.
		Path bom = Files.write(dir.resolve("bom.html"), new byte[] {(byte) 0xFE, (byte) 0xFF, 0, '<', 0, 'p', 0, '>'});
		assertEquals("UTF-16", new MELVATROHtmlParser(bom.toUri().toURL(), null, null, null, null, true,
				null, null, false, null, null, 1.0, false).buildDocument(null).getEncoding());
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Serves images for "mem:" addresses, named by melvatro.extra.resource.loaders.
	 */
	public static class MemoryProvider extends ResourceProvider {
		@Override
		public boolean canLoad(String resource, FileCache cache) {
			// Claims only addresses that start with "mem:"; the test without this provider shows
			// that nothing else serves them.
			return resource.startsWith("mem:");
		}

		@Override
		public BufferedInputStream getResourceAsStream(String resource, FileCache cache) throws IOException {
			// Every address it loads gets the same green PNG, whatever follows "mem:"; the
			// inherited mime field declares the type of the returned bytes.
			mime = "image/png";
			return new BufferedInputStream(new ByteArrayInputStream(png(Color.GREEN)));
		}

		/**
		 * The stream is over an in-memory array, so there is nothing to release.
		 */
		@Override
		public void closeResourceStream() {
		}

		@Override
		public File localFile() {
			// The image exists only in memory, so no local file backs it.
			return null;
		}
	}

	/**
	 * One recorded request; cookie and authorization are null when the request carried no such
	 * header.
	 */
	private static final class Request {
		final String path;
		final String cookie;
		final String authorization;

		Request(String path, String cookie, String authorization) {
			this.path = path;
			this.cookie = cookie;
			this.authorization = authorization;
		}
	}

	/**
	 * An HTTP server on 127.0.0.1 that serves fixed texts by path (path parameters after ';' are
	 * ignored) and records each request.
	 */
	private static final class Server implements AutoCloseable {
		/**
		 * Filled on the server's handler thread while holding its own lock, and read by tests
		 * after a render has returned.
		 */
		final List<Request> requests = new ArrayList<Request>();
		/**
		 * Keyed by path without ';' parameters or query.
		 */
		private final Map<String, String> bodies = new HashMap<String, String>();
		/**
		 * Set-Cookie values sent with the response for a path, e.g. "ticket=T1" for "/login.html".
		 */
		private final Map<String, String> cookies = new HashMap<String, String>();
		private final HttpServer http;

		Server() throws IOException {
			// Port 0 picks a free port, which url() reads back; backlog 0 keeps the system
			// default.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", ex -> {
				// The raw path keeps ";jsessionid=..." but not the query string.
				String raw = ex.getRequestURI().getRawPath();
				synchronized (requests) {
					requests.add(new Request(raw, ex.getRequestHeaders().getFirst("Cookie"),
							ex.getRequestHeaders().getFirst("Authorization")));
				}
				// Cuts at the first ';', so "/style.css;jsessionid=S42" looks up "/style.css".
				String path = raw.indexOf(';') < 0 ? raw : raw.substring(0, raw.indexOf(';'));
				String body = bodies.get(path);
				if (cookies.containsKey(path)) {
					ex.getResponseHeaders().add("Set-Cookie", cookies.get(path));
				}
				// An unknown path gets 404, and length -1 means the response has no body, so the
				// empty array writes nothing.
				byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
				// The type follows the suffix: ".css" gives text/css, anything else text/html.
				ex.getResponseHeaders().add("Content-Type", path.endsWith(".css") ? "text/css" : "text/html");
				ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			});
			http.start();
		}

		void put(String path, String body) {
			bodies.put(path, body);
		}

		void setCookie(String path, String cookie) {
			cookies.put(path, cookie);
		}

		/**
		 * The argument may carry a query, as in "report.html?shared".
		 */
		String url(String relative) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + relative;
		}

		/**
		 * Raw paths in arrival order, session parameters included.
		 */
		List<String> paths() {
			List<String> paths = new ArrayList<String>();
			for (Request r : requests) {
				paths.add(r.path);
			}
			return paths;
		}

		/**
		 * Exact matches only, so a path with ";jsessionid=" is not counted.
		 */
		long count(String path) {
			return paths().stream().filter(path::equals).count();
		}

		@Override
		public void close() {
			// A delay of 0 stops the server without waiting for open exchanges.
			http.stop(0);
		}
	}

	private byte[] render(MELVATRO m, String html) throws IOException {
		// The temporary folder is the base, so relative links find files the test wrote there.
		return render(m, html, dir.toUri().toURL());
	}

	private static byte[] render(MELVATRO m, String html, URL base) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The base URL resolves relative addresses, since a reader gives the renderer no location
		// of its own.
		m.render(new StringReader(html), out, base);
		return out.toByteArray();
	}

	private static String text(byte[] pdf) throws IOException {
		try (PDDocument doc = PDDocument.load(pdf)) {
			// Collapses every run of whitespace into one space and trims, so checks such as
			// equals("bold") do not depend on PDF line breaks.
			return new PDFTextStripper().getText(doc).replaceAll("\\s+", " ").trim();
		}
	}

	private static int images(byte[] pdf) throws IOException {
		int n = 0;
		// Counts image XObjects listed in each page's resources; images inside form XObjects are
		// not examined, and one image used on two pages counts twice.
		try (PDDocument doc = PDDocument.load(pdf)) {
			for (int i = 0; i < doc.getNumberOfPages(); i++) {
				PDResources res = doc.getPage(i).getResources();
				for (COSName name : res.getXObjectNames()) {
					n += res.getXObject(name) instanceof PDImageXObject ? 1 : 0;
				}
			}
		}
		return n;
	}

	private static List<Boolean> pagesWithImages(byte[] pdf) throws IOException {
		List<Boolean> pages = new ArrayList<Boolean>();
		try (PDDocument doc = PDDocument.load(pdf)) {
			for (int i = 0; i < doc.getNumberOfPages(); i++) {
				boolean image = false;
				PDResources res = doc.getPage(i).getResources();
				for (COSName name : res.getXObjectNames()) {
					// A page counts as true when any of its XObjects is an image.
					image |= res.getXObject(name) instanceof PDImageXObject;
				}
				pages.add(image);
			}
		}
		return pages;
	}

	/**
	 * Whether page one shows the first text and page two the last.
	 */
	private static List<Boolean> pagesWith(byte[] pdf, String first, String last) throws IOException {
		// PDFTextStripper numbers pages from 1, so pages one and two are extracted separately by
		// setting start and end to the same page.
		try (PDDocument doc = PDDocument.load(pdf)) {
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setStartPage(1);
			stripper.setEndPage(1);
			boolean firstOnPageOne = stripper.getText(doc).contains(first);
			stripper.setStartPage(2);
			stripper.setEndPage(2);
			boolean lastOnPageTwo = stripper.getText(doc).contains(last);
			return List.of(firstOnPageOne, lastOnPageTwo);
		}
	}

	private static byte[] png(Color color) throws IOException {
		// A solid 40 by 20 image matching the sizes used in the img tags; tall.png is this same
		// image stretched to 300 by 400 through its attributes.
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
