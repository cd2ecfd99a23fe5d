package com.melvatro.taglib;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Prefixes every occurrence of the pattern in the body with the base path
 * (by default the current server base).
 *
 */
public class PD4FixBasePathTag extends BodyTagSupport{
  private static final long serialVersionUID = 7946725327048087745L;
  private String pattern, basePath;
  private boolean addSessionID, debug;

  public int doStartTag() throws JspException {
    return EVAL_BODY_BUFFERED;
  }

  public int doEndTag() throws JspException {
    BodyContent body = getBodyContent();
    if (body != null) {
      String content = body.getString();
      try {
        pageContext.getOut().print(replaceStrings(content));
      } catch (IOException e) {
        throw new JspException(e);
      }
    }
    return 0;
  }

  private String replaceStrings(String body){
    if (body == null){
      if (debug)
        System.out.println("body is null");
      return body;
    }

    if (debug) {
      System.out.println("body: " + body);
      System.out.println("pattern: " + pattern);
      System.out.println("addSessionID: " + addSessionID);
    }

    int ind = body.indexOf(pattern);
    if (ind < 0){
      return body;
    }
    HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
    String basePath = this.basePath;
    if (basePath == null){
      basePath = (req.isSecure() ? "https" : "http") + "://" + req.getServerName() + ":" + req.getServerPort();
    }
    if (debug)
      System.out.println("basePath: " + basePath);

    StringBuilder sb = new StringBuilder();

    // lastInd marks the start of body text not yet copied. Each match is copied after the base
    // path has been written in front of it.
    int lastInd = 0;
    while (ind != -1){
      String sb1 = body.substring(lastInd, ind);
      sb.append(sb1);
      sb.append(basePath);
      lastInd = ind;
      // The matched URL is copied up to the first '?', double quote or whitespace before the next
      // '>' (or the end of the body). The session id is then appended there, so it comes before
      // any query string.
      if (addSessionID) {
        // the URL ends at a query string, quote or whitespace within the tag
        int tagEndInd = body.indexOf(">", lastInd + 1);
        if (tagEndInd < 0)
          tagEndInd = body.length();
        int i = lastInd + 1;
        for (; i < tagEndInd; i++) {
          char c = body.charAt(i);
          if (c == '?' || c == '\"' || c == ' ' || c == '\t' || c == '\n' || c == '\r')
            break;
        }
        sb1 = body.substring(lastInd, i);
        sb.append(sb1);
        // getSession() creates a session when none exists.
        sb.append(";jsessionid=" + req.getSession().getId());
        lastInd = i;
      }
      // Searching from lastInd + 1 keeps the match just handled from being found again.
      ind = body.indexOf(pattern, lastInd + 1);
    }
    sb.append(body.substring(lastInd));
    if (debug)
      System.out.println("body after: " + sb.toString());
    return sb.toString();
  }

  public String getAddSessionID() {
    return "" + addSessionID;
  }

  public void setAddSessionID(String addSessionId) {
    this.addSessionID = "true".equalsIgnoreCase(addSessionId);
  }

  public String getBasePath() {
    return basePath;
  }

  public void setBasePath(String basePath) {
    this.basePath = basePath;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public String getDebug() {
    return "" + debug;
  }

  public void setDebug(String debug) {
    this.debug = "true".equalsIgnoreCase(debug);
  }
}
