/*
 * redirect swaps System.err for a PrintStreamRedirector that wraps a new instance and keeps the
 * previous stream. finish puts that stream back and returns the buffer filled in the meantime.
 * While a redirector is installed, another redirect call returns null, and finish(null) returns a
 * shared empty builder, so any redirect result can be passed to finish.
 */
package com.melvatro.css.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Captures stderr output of a given thread (and of threads whose names contain "mage")
 * into a buffer, passing everything else on to the original stderr.
 * Disabled when the system property melvatro.enable.stderr.redirects is not "true".
 */
public class StderrRedirector extends OutputStream {
  private static final StringBuilder EMPTY_STRING_BUILDER = new StringBuilder();
  private static final String MELVATRO_ENABLE_STDERR_REDIRECTS = "melvatro.enable.stderr.redirects";
  private StringBuilder sb;
  private Thread redirectorThread;
  private PrintStream originalStderr;
  private static boolean disable = false;

  static {
    try {
      // An unset property reads as true, leaving redirects on; if reading it throws, disable stays
      // false.
      disable = !"true".equalsIgnoreCase(System.getProperty(MELVATRO_ENABLE_STDERR_REDIRECTS, "true"));
    } catch (Throwable e){}
  }

  public static class PrintStreamRedirector extends PrintStream{
    public PrintStreamRedirector(OutputStream os) {
      super(os);
    }
  }

  public StderrRedirector(Thread redirectorThread, PrintStream originalStderr, StringBuilder sb) {
    super();
    this.sb = sb;
    this.redirectorThread = redirectorThread;
    this.originalStderr = originalStderr;
  }

  @Override
  public void write(int b) throws IOException {
    Thread thread = Thread.currentThread();
    // The name test needs 'mage' after the first character; a thread name that starts with it does
    // not match.
    if (thread == this.redirectorThread || (thread.getName()!=null && thread.getName().indexOf("mage")>0)) {
      // Each byte becomes one char, so a character written as several bytes is stored as several
      // chars.
      sb.append((char)b);
    } else {
      originalStderr.write(b);
    }
  }

  public static StderrRedirector redirect(Thread redirectorThread) {
    StderrRedirector redirector = null;
    // The instanceof check keeps a second redirect from wrapping a stream that is already
    // redirected.
    if (!disable && !(System.err instanceof PrintStreamRedirector)) {
      StringBuilder sb = new StringBuilder();
      PrintStream original = System.err;
      redirector = new StderrRedirector(redirectorThread, original, sb);
      System.setErr(new PrintStreamRedirector(redirector));
    }
    return redirector;
  }

  public static StringBuilder finish(StderrRedirector instance) {
    if (instance == null) {
      return EMPTY_STRING_BUILDER;
    }
    System.setErr(instance.originalStderr);
    return instance.sb;
  }

}
