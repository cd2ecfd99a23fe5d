package com.melvatro.taglib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The body-filter tags in the example web application, served by the running container.
 */
class BodyFilterTagsTest {

  @TempDir
  static Path base;
  static Tomcat tomcat;
  static String server;

  @BeforeAll
  static void start() throws Exception {
    tomcat = ExampleServer.start(0, base.toFile());
    server = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
  }

  @AfterAll
  static void stop() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }

  static HttpResponse<String> get(String page) throws Exception {
    HttpResponse<String> res = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(server + "/" + page)).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, res.statusCode(), res.body());
    return res;
  }

  @Test
  void cleanXhtmlDropsTheSlashOfEveryEmptyElement() throws Exception {
    assertEquals("<p>one<br>two<br >three</p><hr><img src=\"logo.png\" alt=\"logo\">",
        get("clean-xhtml.jsp").body().trim());
  }

  @Test
  void replaceEntitiesDecodesDecimalAndLowercaseHexReferencesOnly() throws Exception {
    assertEquals("<p>MEL &#X41; &#zz; &#169 and &#</p>", get("replace-entities.jsp").body().trim());
  }

  @Test
  void fixBasePathPutsTheServerBeforeThePatternAndTheSessionBeforeTheQuery() throws Exception {
    HttpResponse<String> res = get("fix-base-path.jsp");
    String cookie = res.headers().firstValue("Set-Cookie").orElseThrow();
    String session = ";jsessionid=" + cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
    assertEquals("<img src=\"" + server + "/images/logo.png" + session + "\"> <a href=\"" + server
        + "/images/big.png" + session + "?size=2\">big</a> <img src=\"other.png\">", res.body().trim());
  }
}
