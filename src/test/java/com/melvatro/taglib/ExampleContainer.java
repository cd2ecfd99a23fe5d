package com.melvatro.taglib;

import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the example web application on a free port of 127.0.0.1 for the tests of a class that extends this one.
 */
abstract class ExampleContainer {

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
}
