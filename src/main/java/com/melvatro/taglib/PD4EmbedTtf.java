package com.melvatro.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Usage: <melvatro:embed-ttf from="http://....." embed="true|false" />
 * (or from="file.ttf")
 *
 * Passes the true type font file location to the enclosing transform tag.
 * 
 * Example:
 * <melvatro:transform srcUrl="sample1.html" pageMark="paymarkData" >
 * <melvatro:embed-ttf from="verdana.ttf">
 * <melvatro:embed-ttf from="verdanabd.ttf">
 * <melvatro:embed-ttf from="verdanai.ttf">
 * <melvatro:embed-ttf from="verdanaz.ttf">
 * </melvatro:transform>
 */
public class PD4EmbedTtf extends TagSupport{
  private static final long serialVersionUID = -7705451774679789861L;

  private String      path = null;
  private boolean     embed = true;
  
  public int doStartTag() throws JspException {
    return SKIP_BODY;
  }

  /**
   * Walks up to the nearest enclosing transform tag and registers the font with it. Without such a
   * tag the attributes are dropped. Any exception is swallowed.
   */
  public int doEndTag() throws JspException {
    try {
      Tag t = getParent();
      while (t != null && ! (t instanceof MELVATROTransformerTag)){
        t = t.getParent();
      }
      if (t != null && t instanceof MELVATROTransformerTag){
        ((MELVATROTransformerTag) t).setEmbedTtfFrom(path, embed);
      }
      return 0;
    }
    catch (Exception ex){
      return 0;
    }
  }

  public String getEmbed() {
    return "" + embed;
  }

  public void setEmbed(String embed) {
    // Only the exact string "false" turns embedding off. Null, "FALSE" or any other value leaves
    // it on.
    this.embed = !("false".equals(embed));
  }

  public String getFrom() {
    return path;
  }

  public void setFrom(String path) {
    this.path = path;
  }

}
