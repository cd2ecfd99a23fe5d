/*
 * A JSP body tag that buffers its body and writes it to the page with every "/>" turned into ">",
 * so "<br/>" is printed as "<br>".
 */
package com.melvatro.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MELVATROCleanXhtmlTag extends BodyTagSupport{
  private static final long serialVersionUID = -8181413759230384441L;

  public int doStartTag() throws JspException {
    return EVAL_BODY_BUFFERED;
  }

  public int doEndTag() throws JspException {
    BodyContent body = getBodyContent();
    if (body != null) {
      String content = body.getString();
      try {
        pageContext.getOut().print(replaceString(content, "/>", ">") );
      } catch (IOException e) {
        throw new JspException(e);
      }
    }
    return 0;
  }
  
  private static String replaceString(String pattern, String key, String value){
    if (pattern == null)
      return pattern;
    if (key == null)
      return pattern;
    if (value == null)
      value = "";
    int ind = pattern.indexOf(key);
    while (ind != -1){
      pattern = pattern.substring(0, ind) + value + pattern.substring(ind + key.length());
      // The search resumes after the inserted text, so replacement text is never rescanned. For
      // example "<br/><hr/>" becomes "<br><hr>".
      ind += value.length();
      ind = pattern.indexOf(key, ind);
    }
    return pattern;
  }
  
}
