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
  
  /**
   * Replaces every occurrence of key with value, and a null value counts as empty. Scanning
   * resumes after the inserted text, so text added by value is not matched again. Here "<br/>"
   * becomes "<br>" and "<br />" becomes "<br >".
   */
  private static String replaceString(String patern, String key, String value){
    if (patern == null)
      return patern;
    if (key == null)
      return patern;
    if (value == null)
      value = "";
    int ind = patern.indexOf(key);
    while (ind != -1){
      patern = patern.substring(0, ind) + value + patern.substring(ind + key.length());
      ind += value.length();
      ind = patern.indexOf(key, ind);
    }
    return patern;
  }
  
}
