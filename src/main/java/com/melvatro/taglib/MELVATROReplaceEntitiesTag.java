/*
 * A JSP body tag that buffers its body and prints it with numeric character references turned into
 * the characters they name. The body is scanned left to right from one "&#" to the next. Plain
 * text between references is copied through unchanged.
 */
package com.melvatro.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MELVATROReplaceEntitiesTag extends BodyTagSupport{
  private static final long serialVersionUID = 7221534478152305155L;
  private static final String PREFIX = "&#";

  public int doStartTag() throws JspException {
    return EVAL_BODY_BUFFERED;
  }

  public int doEndTag() throws JspException {
    BodyContent body = getBodyContent();
    if (body != null) {
      String content = body.getString();
      try {
        pageContext.getOut().print(replaceEntities(content) );
      } catch (IOException e) {
        throw new JspException(e);
      }
    }
    return 0;
  }

  /**
   * Turns numeric character references into characters: "&#65;" and "&#x41;" both give "A". Only a
   * lowercase x marks hex. A "&#" with no later ';' or with unparsable digits is copied literally.
   */
  private static String replaceEntities(String body){
    if (body == null)
      return body;
    StringBuilder sb = new StringBuilder();
    int startInd = body.indexOf(PREFIX);
    int endInd = -1;
    while (startInd != -1){
      // endInd starts at -1, so the first copy begins at index 0. Later copies begin just past the
      // last ';' or "&#" consumed.
      String sb1 = body.substring(endInd + 1, startInd);
      sb.append(sb1);
      endInd = body.indexOf(';', startInd + 2);
      if (endInd < 0)     {
        sb.append(PREFIX);
        // Setting endInd to startInd + 1 makes the next copy begin right after the "&#" already
        // appended. Scanning resumes from there.
        endInd = startInd + 1;
      } else {
        String s = body.substring(startInd + 2, endInd);
        try {
          int num;
          if (s.startsWith("x")) {
            num = Integer.parseInt(s.substring(1), 16);
          } else {
            num = Integer.parseInt(s);
          }
          if (Character.isValidCodePoint(num)) {
            sb.appendCodePoint(num);
          } else {
            sb.append((char) num);
          }
        } catch (NumberFormatException e) {
          sb.append(PREFIX);
          endInd = startInd + 1;
        }

      }
      startInd = body.indexOf(PREFIX, endInd + 1);
    }
    // This appends the tail after the last consumed character. When the body has no "&#", endInd
    // is still -1 and the whole body is copied.
    sb.append(body.substring(endInd + 1));
    return sb.toString();
  }

}
