/*
 * A base tag for page headers and footers. Its attribute setters build up a PD4PageMark. doEndTag
 * first adds the watermark and page background settings. It then uses the trimmed body, if not
 * empty, as the HTML template. Finally it passes the mark to the nearest enclosing
 * MELVATROTransformerTag. A PD4HeaderTag instance calls setLegacyHeader and a PD4FooterTag
 * instance calls setLegacyFooter. Most getters read values back from the mark as strings.
 */
package com.melvatro.taglib;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.wellarel.melvatro.PD4PageMark;

/**
 * Base for the header and footer tags: collects the page mark settings
 * and hands them to the enclosing transform tag.
 *
 */
public class PD4HeaderFooterTag extends BodyTagSupport {

  /**
   * Page-mark setters write straight into this object. doEndTag hands it to the transform tag and
   * then replaces it, so later setter calls never alter a mark already handed over.
   */
  private PD4PageMark pageMark = new PD4PageMark();
  private String watermarkBounds;
  private String watermarkUrl;
  private String watermarkOpacity;
  private String pageBackgroundImageUrl;
  /**
   * This is held apart from pageMark and copied into it only in doEndTag.
   */
  private Color pageBackgroundColor;

  public int doStartTag() throws JspException {
    return EVAL_BODY_BUFFERED;
  }

  public int doEndTag() throws JspException {
    // A watermark is added only for a URL that is not blank. Opacity defaults to 100 when empty
    // and is clamped to 0..100, so "150" gives 100 and "-5" gives 0.
    if (watermarkUrl != null && watermarkUrl.trim().length() > 0){
      int opacity = 100;
      try {
        opacity = (watermarkOpacity == null || watermarkOpacity.length() == 0) ? 100 : Integer.parseInt(watermarkOpacity);
        opacity = Math.max(0, opacity);
        opacity = Math.min(100, opacity);
      }catch (NumberFormatException e){
        throw new JspTagException("Invalid watermark opacity value: " + watermarkOpacity);
      }
      
      Rectangle bounds = null;
      try {
        // The bounds must be "x,y,width,height" as four integers, for example "10,20,300,200".
        // Extra tokens are ignored. Fewer tokens, non-integers (including spaces after the commas,
        // which parseInt does not trim) or null bounds all raise the exception below.
        StringTokenizer st = new StringTokenizer(watermarkBounds, ",");
        int x = Integer.parseInt(st.nextToken());
        int y = Integer.parseInt(st.nextToken());
        int width = Integer.parseInt(st.nextToken());
        int height = Integer.parseInt(st.nextToken());
        bounds = new Rectangle(x, y, width, height);
      }catch (Exception e){
        throw new JspTagException("Invalid watermark image bounds (x, y, width, height): " + watermarkBounds);
      }

      pageMark.setWatermark(watermarkUrl, bounds, opacity);
    }
    // Background settings apply whether or not a watermark was given.
    if (pageBackgroundColor != null)
      pageMark.setPageBackgroundColor(pageBackgroundColor);
    if (pageBackgroundImageUrl != null)
      pageMark.setPageBackgroundImageUrl(pageBackgroundImageUrl);
    
    BodyContent body = getBodyContent();
    if (body != null) {
      String content = body.getString();
      // A body that is only whitespace leaves any existing template in place.
      if (content != null) {
        content = content.trim();
        if (content.length() != 0)
          pageMark.setHtmlTemplate(content);
      }
    }
    try {
      // This walks up through the ancestor tags to the first MELVATROTransformerTag. When there is
      // none, or the hand-off throws, the exception is swallowed and the mark is dropped without
      // notice.
      Tag t = getParent();
      while (t != null && !(t instanceof MELVATROTransformerTag)) {
        t = t.getParent();
      }
      if (t != null && t instanceof MELVATROTransformerTag) {
        if (this instanceof PD4HeaderTag)
          ((MELVATROTransformerTag)t).setLegacyHeader(pageMark);
        if (this instanceof PD4FooterTag)
          ((MELVATROTransformerTag)t).setLegacyFooter(pageMark);
      }
    } catch (Exception e) {
    }
    // A fresh mark means the next use of this handler starts from PD4PageMark defaults. The
    // watermark and background fields are not reset here.
    pageMark = new PD4PageMark();
    return 0;
  }

  public String getAreaHeight() {
    return "" + pageMark.getAreaHeight();
  }

  public String getColor() {
    // The returned value is the packed ARGB value in decimal, so opaque red gives "-65536".
    return "" + pageMark.getColor().getRGB();
  }

  public String getInitialPageNumber() {
    return "" + pageMark.getInitialPageNumber();
  }

  /**
   * An alignment value other than the three constants gives null.
   */
  public String getPageNumberAlignment() {
    switch (pageMark.getPageNumberAlignment()) {
      case PD4PageMark.LEFT_ALIGN:
        return "left";
      case PD4PageMark.CENTER_ALIGN:
        return "center";
      case PD4PageMark.RIGHT_ALIGN:
        return "right";
    }
    return null;
  }

  public String getPageNumberTemplate() {
    return pageMark.getPageNumberTemplate();
  }

  public String getPagesToSkip() {
    return "" + pageMark.getPagesToSkip();
  }

  public String getTitleAlignment() {
    switch (pageMark.getTitleAlignment()) {
      case PD4PageMark.LEFT_ALIGN:
        return "left";
      case PD4PageMark.CENTER_ALIGN:
        return "center";
      case PD4PageMark.RIGHT_ALIGN:
        return "right";
    }
    return null;
  }

  public String getTitleTemplate() {
    return pageMark.getTitleTemplate();
  }

  public void setAreaHeight(String value) {
    // A value that is not an integer throws NumberFormatException to the caller.
    int height = Integer.parseInt(value);
    pageMark.setAreaHeight(height);
  }

  public void setColor(String color) {
    // Color.decode accepts "#RRGGBB", "0x" hex or decimal forms, so "#FF0000" is red. Other text
    // throws NumberFormatException.
    Color c = Color.decode(color);
    pageMark.setColor(c);
  }

  public void setInitialPageNumber(String value) {
    int number = Integer.parseInt(value);
    pageMark.setInitialPageNumber(number);
  }

  /**
   * Matching ignores case. Any other word leaves the current alignment unchanged.
   */
  public void setPageNumberAlignment(String value) {
    String s = value.toLowerCase();
    if (s.equals("left")) {
      pageMark.setPageNumberAlignment(PD4PageMark.LEFT_ALIGN);
    } else if (s.equals("center")) {
      pageMark.setPageNumberAlignment(PD4PageMark.CENTER_ALIGN);
    } else if (s.equals("right")) {
      pageMark.setPageNumberAlignment(PD4PageMark.RIGHT_ALIGN);
    }
  }

  public void setPageNumberTemplate(String template) {
    pageMark.setPageNumberTemplate(template);
  }

  public void setPagesToSkip(String value) {
    int count = Integer.parseInt(value);
    pageMark.setPagesToSkip(count);
  }

  public void setTitleAlignment(String value) {
    String s = value.toLowerCase();
    if (s.equals("left")) {
      pageMark.setTitleAlignment(PD4PageMark.LEFT_ALIGN);
    } else if (s.equals("center")) {
      pageMark.setTitleAlignment(PD4PageMark.CENTER_ALIGN);
    } else if (s.equals("right")) {
      pageMark.setTitleAlignment(PD4PageMark.RIGHT_ALIGN);
    }
  }

  public void setTitleTemplate(String template) {
    pageMark.setTitleTemplate(template);
  }
  public int getFontSize(){
    return pageMark.getFontSize();
  }
  public void setFontSize(int size){
    pageMark.setFontSize(size);
  }
  public String getFontFace(){
    return pageMark.getFont().getFontName();
  }
  public void setFontFace(String name){
    // The new face keeps the current style and the mark's font size.
    Font nf = new Font(name, pageMark.getFont().getStyle(), pageMark.getFontSize());
    pageMark.setFont(nf);
  }
  public String getFontStyle(){
    // The style bits are mapped back to the names setFontStyle accepts.
    switch (pageMark.getFont().getStyle()){
      case Font.BOLD: return "bold";
      case Font.BOLD | Font.ITALIC: return "bolditalic";
      case Font.ITALIC: return "italic";
      case Font.PLAIN: return "plain";
    }
    return "plain";
  }
  /**
   * Names other than the four listed fall back to plain. The current face and size are kept.
   */
  public void setFontStyle(String name){
    int style = Font.PLAIN;
    if (name.equalsIgnoreCase("plain"))
      style = Font.PLAIN;
    else if (name.equalsIgnoreCase("italic"))
      style = Font.ITALIC;
    else if (name.equalsIgnoreCase("bold"))
      style = Font.BOLD;
    else if (name.equalsIgnoreCase("bolditalic"))
      style = Font.BOLD | Font.ITALIC;
    Font nf = new Font(pageMark.getFont().getFontName(), style, pageMark.getFontSize());
    pageMark.setFont(nf);
  }
  public String getWatermarkBounds() {
    return watermarkBounds;
  }

  public String getWatermarkOpacity() {
    return watermarkOpacity;
  }

  public String getWatermarkUrl() {
    return watermarkUrl;
  }

  public void setWatermarkBounds(String value) {
    this.watermarkBounds = value;
  }

  public void setWatermarkOpacity(String value) {
    this.watermarkOpacity = value;
  }

  public void setWatermarkUrl(String value) {
    this.watermarkUrl = value;
  }
  
  public String getPageBackgroundColor() {
    // This reads the decoded color, so it needs setPageBackgroundColor to have been called first.
    return "" + pageBackgroundColor.getRGB();
  }
  
  public void setPageBackgroundColor(String pageBackgroundColor) {
    Color c = Color.decode(pageBackgroundColor);
    this.pageBackgroundColor = c;
  }
  
  public String getPageBackgroundImageUrl() {
    return pageBackgroundImageUrl;
  }
  
  public void setPageBackgroundImageUrl(String pageBackgroundImageUrl) {
    this.pageBackgroundImageUrl = pageBackgroundImageUrl;
  }
}
