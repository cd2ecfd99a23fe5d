/*
 * Fetches JSP pages of the example application from the Tomcat instance that ExampleContainer
 * starts, and compares the filtered bodies with exact expected text. Every request goes through
 * get, which requires a 200 status. The last test writes raw HTTP/1.0 over a socket so it can set
 * the Host header freely.
 */
package com.melvatro.taglib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The body-filter tags in the example web application, served by the running container.
 */
class BodyFilterTagsTest extends ExampleContainer {

  /**
   * Builds a new client for each call, with no cookie handler, so every request goes out without a
   * cookie. A non-200 status fails with the body as the message.
   */
  static HttpResponse<String> get(String page) throws Exception {
    HttpResponse<String> res = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(server + "/" + page)).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, res.statusCode(), res.body());
    return res;
  }

  @Test
  void cleanXhtmlDropsTheSlashOfEveryEmptyElement() throws Exception {
    // In "<br >" the space stays: only the slash is taken out.
    assertEquals("<p>one<br>two<br >three</p><hr><img src=\"logo.png\" alt=\"logo\">",
        get("clean-xhtml.jsp").body().trim());
  }

  @Test
  void replaceEntitiesDecodesDecimalAndLowercaseHexReferencesOnly() throws Exception {
    // The expected text keeps the uppercase &#X, the non-digit reference, the one with no
    // semicolon and the bare &# exactly as written.
    assertEquals("<p>MEL &#X41; &#zz; &#169 and &#</p>", get("replace-entities.jsp").body().trim());
  }

  @Test
  void fixBasePathPutsTheServerBeforeThePatternAndTheSessionBeforeTheQuery() throws Exception {
    HttpResponse<String> res = get("fix-base-path.jsp");
    // The session id is the cookie value between the first '=' and the first ';', rewritten into
    // the URL form ";jsessionid=" that the links are expected to carry.
    String cookie = res.headers().firstValue("Set-Cookie").orElseThrow();
    String session = ";jsessionid=" + cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
    assertEquals("<img src=\"" + server + "/images/logo.png" + session + "\"> <a href=\"" + server
        + "/images/big.png" + session + "?size=2\">big</a> <img src=\"other.png\">", res.body().trim());
  }

  @Test
  void fixBasePathTakesTheServerOfEachRequest() throws Exception {
    // HTTP/1.0 closes the connection after the reply, so readAllBytes returns. The socket goes to
    // the connector's real port, while the Host header names whatever server the test chooses.
    for (String host : new String[] {"alpha:1111", "beta:2222"})
      try (Socket s = new Socket("127.0.0.1", tomcat.getConnector().getLocalPort())) {
        s.getOutputStream().write(("GET /fix-base-path.jsp HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes());
        String res = new String(s.getInputStream().readAllBytes());
        // The link must name the host from the request's own Host header, not the address the
        // server listens on.
        assertTrue(res.contains("<img src=\"http://" + host + "/images/logo.png;jsessionid="), res);
      }
  }
}
