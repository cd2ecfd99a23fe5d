package com.melvatro.taglib;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Serves the example web application in src/test/webapp with embedded Tomcat on 127.0.0.1.
 * Arguments: [port], 8080 by default.
 */
public class ExampleServer {

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    Tomcat tomcat = start(port, Files.createTempDirectory("melvatro-tomcat").toFile());
    System.out.println("MELVATRO example: http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/");
    tomcat.getServer().await();
  }

  /**
   * Starts the example on the port (0 takes a free one), with Tomcat's work files under base.
   */
  public static Tomcat start(int port, File base) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(base.getPath());
    tomcat.setPort(port);
    tomcat.getConnector().setProperty("address", "127.0.0.1");
    Context ctx = tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath());
    // Under a launcher's own class loader (mvn exec:java) the system class loader lacks Tomcat.
    ctx.setParentClassLoader(ExampleServer.class.getClassLoader());
    // melvatro.tld lies in META-INF of a class path folder (target/classes), not of a jar.
    ((StandardJarScanner) ctx.getJarScanner()).setScanAllDirectories(true);
    // <melvatro:save-file> writes to the real path of /saved: a folder outside the source tree.
    File saved = new File(base, "saved");
    saved.mkdirs();
    WebResourceRoot resources = new StandardRoot(ctx);
    resources.addPreResources(new DirResourceSet(resources, "/saved", saved.getAbsolutePath(), "/"));
    ctx.setResources(resources);
    tomcat.start();
    return tomcat;
  }
}
